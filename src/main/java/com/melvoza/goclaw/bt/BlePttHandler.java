/*
 * Connects to one BLE device as a GATT client and turns notifications from a single characteristic
 * into press and release events. connect opens the link. The GATT callback then runs service
 * discovery once connected, looks up the service and characteristic, and enables notifications
 * both locally and on the device. After that, each notification is reduced to pressed or released.
 * A pressed flag shared across notifications means the listener hears only changes of state.
 * Listener methods are called directly from the GATT callbacks, so callers handle threading
 * themselves.
 */
package com.melvoza.goclaw.bt;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import java.util.UUID;

/**
 * Handles PTT button events from BLE GATT devices (Herdt980D, Herdt-Zello).
 * Connects as a GATT client and subscribes to notifications on the PTT characteristic.
 */
@SuppressLint("MissingPermission")
public class BlePttHandler {

    private static final String TAG = "BlePTT";

    /**
     * The service that must be present after discovery; if it is absent, onError reports the PTT
     * service as not found and nothing is subscribed.
     */
    private static final UUID SERVICE_UUID =
            UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID CHAR_UUID =
            UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    /**
     * Writing ENABLE_NOTIFICATION_VALUE to this descriptor tells the device to send notifications,
     * while setCharacteristicNotification only enables their delivery on the phone side.
     */
    private static final UUID CCCD_UUID =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public interface Listener {
        void onPttPress();
        void onPttRelease();
        void onDisconnected();
        void onError(String message);
    }

    private final Context context;
    private final BluetoothDevice device;
    private final Listener listener;
    private BluetoothGatt gatt;
    /**
     * Last reported state. It starts released, so the first notification holding any non-zero byte
     * yields a press, and repeats of the same state are swallowed.
     */
    private boolean pressed = false;

    public BlePttHandler(Context context, BluetoothDevice device, Listener listener) {
        this.context = context;
        this.device = device;
        this.listener = listener;
    }

    public void connect() {
        try {
            // autoConnect is false, so this asks for a direct connection. The handle is kept so
            // disconnect can close it; on a SecurityException gatt stays as it was and the error
            // goes to onError.
            gatt = device.connectGatt(context, false, gattCallback);
        } catch (SecurityException e) {
            listener.onError("BLE permission denied");
        }
    }

    public void disconnect() {
        if (gatt != null) {
            try {
                // The link is disconnected, then the client is closed. gatt is then nulled, so a
                // second call does nothing.
                gatt.disconnect();
                gatt.close();
            } catch (SecurityException ignored) {}
            gatt = null;
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.d(TAG, "GATT connected");
                try {
                    // getService returns nothing until discovery completes, so the lookup waits
                    // for onServicesDiscovered.
                    g.discoverServices();
                } catch (SecurityException ignored) {}
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.d(TAG, "GATT disconnected");
                // States other than connected and disconnected, such as connecting, are ignored.
                listener.onDisconnected();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                listener.onError("Service discovery failed");
                return;
            }
            BluetoothGattService svc = g.getService(SERVICE_UUID);
            if (svc == null) {
                listener.onError("PTT service not found");
                return;
            }
            BluetoothGattCharacteristic ch = svc.getCharacteristic(CHAR_UUID);
            if (ch == null) {
                listener.onError("PTT characteristic not found");
                return;
            }
            // Enable notifications
            try {
                g.setCharacteristicNotification(ch, true);
                BluetoothGattDescriptor desc = ch.getDescriptor(CCCD_UUID);
                if (desc != null) {
                    desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    // If the descriptor is missing, only the local notification flag is set, and
                    // the log line below still runs.
                    g.writeDescriptor(desc);
                }
                Log.d(TAG, "Notifications enabled");
            } catch (SecurityException e) {
                listener.onError("BLE permission denied");
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {
            // The value is the latest notified content of the characteristic; null or empty values
            // are skipped, so they never count as a release.
            byte[] value = ch.getValue();
            if (value == null || value.length == 0) return;

            // Any non-zero byte means press, all zero bytes mean release
            boolean isPress = false;
            // Example: bytes [0x00, 0x01] give a press, and [0x00, 0x00] give a release.
            for (byte b : value) {
                if (b != 0) { isPress = true; break; }
            }

            // Only transitions reach the listener, so two press notifications in a row produce one
            // onPttPress.
            if (isPress && !pressed) {
                pressed = true;
                Log.d(TAG, "BLE PTT PRESS");
                listener.onPttPress();
            } else if (!isPress && pressed) {
                pressed = false;
                Log.d(TAG, "BLE PTT RELEASE");
                listener.onPttRelease();
            }
        }
    };
}
