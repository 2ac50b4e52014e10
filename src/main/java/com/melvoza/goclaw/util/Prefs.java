/*
 * Typed getters and setters over one private SharedPreferences file, each pair sharing a string
 * key and a default that the getter returns when nothing is stored. Setters use apply, so writes
 * update memory at once and reach disk asynchronously. isPaired and isPttToggleMode are derived
 * from stored values, and session nicknames use one key per session.
 */
package com.melvoza.goclaw.util;

import android.content.Context;
import android.content.SharedPreferences;

public class Prefs {

    /**
     * Changing this file name or any key below makes values saved under the old name unreachable.
     */
    private static final String NAME = "goclaw_prefs";

    private final SharedPreferences sp;

    public Prefs(Context ctx) {
        // MODE_PRIVATE keeps the file readable only by this app.
        sp = ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public String getServerUrl() {
        return sp.getString("server_url", "");
    }

    public void setServerUrl(String url) {
        // apply returns before the disk write, but a read right after already sees the new value
        // because the in-memory copy is updated first.
        sp.edit().putString("server_url", url).apply();
    }

    public String getRelayUrl() {
        return sp.getString("relay_url", "");
    }

    public void setRelayUrl(String url) {
        sp.edit().putString("relay_url", url).apply();
    }

    public String getToken() {
        return sp.getString("token", "");
    }

    public void setToken(String token) {
        sp.edit().putString("token", token).apply();
    }

    public String getApplianceName() {
        return sp.getString("appliance_name", "");
    }

    public void setApplianceName(String name) {
        sp.edit().putString("appliance_name", name).apply();
    }

    public boolean isPaired() {
        // Pairing needs both a relay URL and a token; the server URL plays no part, so a device
        // with only server_url set reports false.
        return !getRelayUrl().isEmpty() && !getToken().isEmpty();
    }

    public String getCurrentSession() {
        // Both session getters default to "main", so until either is set the current session and
        // the default session are the same.
        return sp.getString("current_session", "main");
    }

    public void setCurrentSession(String session) {
        sp.edit().putString("current_session", session).apply();
    }

    public String getDefaultSession() {
        return sp.getString("default_session", "main");
    }

    public void setDefaultSession(String session) {
        sp.edit().putString("default_session", session).apply();
    }

    public boolean isAutoPlayTts() {
        return sp.getBoolean("auto_play_tts", true);
    }

    public void setAutoPlayTts(boolean v) {
        sp.edit().putBoolean("auto_play_tts", v).apply();
    }

    public boolean isShowTimestamps() {
        return sp.getBoolean("show_timestamps", false);
    }

    public void setShowTimestamps(boolean v) {
        sp.edit().putBoolean("show_timestamps", v).apply();
    }

    public boolean isAutoHideKeyboard() {
        return sp.getBoolean("auto_hide_keyboard", true);
    }

    public void setAutoHideKeyboard(boolean v) {
        sp.edit().putBoolean("auto_hide_keyboard", v).apply();
    }

    public String getPttMode() {
        return sp.getString("ptt_mode", "hold");
    }

    public void setPttMode(String mode) {
        sp.edit().putString("ptt_mode", mode).apply();
    }

    public boolean isPttToggleMode() {
        // Any stored mode other than exactly "toggle", including the default "hold", reports
        // false.
        return "toggle".equals(getPttMode());
    }

    public int getFontSizeIndex() {
        // Returns 1 until something else is stored; no range check is made, so callers must keep
        // the index within their own bounds.
        return sp.getInt("font_size", 1);
    }

    public void setFontSizeIndex(int idx) {
        sp.edit().putInt("font_size", idx).apply();
    }

    // ── Last-connected PTT device ──

    public String getLastPttAddress() {
        return sp.getString("last_ptt_address", "");
    }

    public void setLastPttAddress(String addr) {
        sp.edit().putString("last_ptt_address", addr).apply();
    }

    public int getLastPttType() {
        // Address and type are written by separate calls, so setting only one leaves the other
        // from the previous device.
        return sp.getInt("last_ptt_type", -1); // -1 = none
    }

    public void setLastPttType(int type) {
        sp.edit().putInt("last_ptt_type", type).apply();
    }

    // ── Sound cues ──

    public boolean isPttSoundCues() {
        return sp.getBoolean("ptt_sound_cues", true);
    }

    public void setPttSoundCues(boolean v) {
        sp.edit().putBoolean("ptt_sound_cues", v).apply();
    }

    // ── Haptic feedback ──

    public boolean isHapticFeedback() {
        return sp.getBoolean("haptic_feedback", true);
    }

    public void setHapticFeedback(boolean v) {
        sp.edit().putBoolean("haptic_feedback", v).apply();
    }

    // ── Auto reconnect ──

    public boolean isAutoReconnectBt() {
        return sp.getBoolean("auto_reconnect_bt", true);
    }

    public void setAutoReconnectBt(boolean v) {
        sp.edit().putBoolean("auto_reconnect_bt", v).apply();
    }

    // ── Audio source ──

    public String getAudioSource() {
        return sp.getString("audio_source", "auto");
    }

    public void setAudioSource(String src) {
        sp.edit().putString("audio_source", src).apply();
    }

    // ── Recording quality ──

    public int getRecordingQuality() {
        // Integer modes default to 0; their meaning is decided by the callers.
        return sp.getInt("recording_quality", 0);
    }

    public void setRecordingQuality(int q) {
        sp.edit().putInt("recording_quality", q).apply();
    }

    // ── File view mode ──

    public int getFileViewMode() {
        return sp.getInt("file_view_mode", 0);
    }

    public void setFileViewMode(int mode) {
        sp.edit().putInt("file_view_mode", mode).apply();
    }

    // ── FCM token ──

    public String getFcmToken() {
        return sp.getString("fcm_token", "");
    }

    public void setFcmToken(String token) {
        sp.edit().putString("fcm_token", token).apply();
    }

    // ── Session aliases ──

    public String getSessionNickname(String sessionKey) {
        // Keys are "nickname_" plus the session key, so session "main" is stored under
        // nickname_main; an empty result means no nickname.
        return sp.getString("nickname_" + sessionKey, "");
    }

    public void setSessionNickname(String sessionKey, String name) {
        // Storing an empty name reads back the same as never having set one.
        sp.edit().putString("nickname_" + sessionKey, name).apply();
    }
}
