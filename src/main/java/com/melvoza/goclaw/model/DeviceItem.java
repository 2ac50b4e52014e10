/*
 * Holds one device record in public fields, and builds a display name that falls back from the
 * name to a short fingerprint prefix.
 */
package com.melvoza.goclaw.model;

public class DeviceItem {
    public String id;
    public String name;
    public String jwtFingerprint;
    public String ipAddress;
    public String userAgent;
    public String firstSeenAt;
    public String lastSeenAt;
    public boolean blocked;
    public String blockReason;

    public String getDisplayName() {
        if (name != null && !name.isEmpty()) return name;
        // The fingerprint must be longer than eight characters, so an exactly eight-character one
        // such as abcd1234 gives Unknown Device.
        if (jwtFingerprint != null && jwtFingerprint.length() > 8) {
            return "Device " + jwtFingerprint.substring(0, 8);
        }
        return "Unknown Device";
    }
}
