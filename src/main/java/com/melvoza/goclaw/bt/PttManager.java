/*
 * Finds, lists and connects push-to-talk devices by matching their Bluetooth names to one of three
 * connection types, and forwards their events to one PttCallback on the main thread. startScan
 * runs classic discovery and a BLE scan together. stopScan, called directly or by a 15-second
 * timeout, tears both down and reports onScanFinished. connectDevice first drops any earlier
 * connection, then builds an RFCOMM or BLE handler whose listener posts to the main-thread
 * Handler; media button devices get no handler here. setupBluetoothAudio and
 * teardownBluetoothAudio switch audio mode and SCO routing independently of the button link.
 */
package com.melvoza.goclaw.bt;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Unified PTT manager that detects, connects, and handles all supported
 * PTT button types: MediaSession (KST_vHMIC), RFCOMM (B01PTT/ABBREE/PTT-KEY), BLE GATT (Herdt).
 */
public class PttManager {

    private static final String TAG = "PttManager";

    // ── Device type constants ───────────────────────────────────────────────
    public static final int TYPE_MEDIA_BUTTON = 0;
    /**
     * These values are returned by detectDeviceType and passed to connectDevice, and -1 means
     * unrecognised.
     */
    public static final int TYPE_RFCOMM = 1;
    public static final int TYPE_BLE = 2;

    // ── Known device names ─────────────────────────────────────────────────
    private static final String[] MEDIA_BUTTON_NAMES = {"KST_vHMIC"};
    /**
     * A name matches when it starts with one of these entries, so names carrying a suffix also
     * match.
     */
    private static final String[] RFCOMM_NAMES = {"B01PTT", "ABBREE", "PTT-KEY"};
    private static final String[] BLE_NAMES = {"Herdt980D", "Herdt-Zello"};

    // ── Callback interface ─────────────────────────────────────────────────
    public interface PttCallback {
        void onDeviceFound(BluetoothDevice device, int type);
        void onScanFinished();
        void onDeviceConnected(String name, int type);
        void onDeviceDisconnected();
        void onPttPressed();
        void onPttReleased();
        void onError(String message);
    }

    private final Context context;
    private final BluetoothAdapter adapter;
    private final AudioManager audioManager;
    /**
     * Every PttCallback call is posted through this main-looper handler. Events from the discovery
     * receiver, the BLE scan callback and the handlers' own threads therefore reach the client on
     * the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private PttCallback callback;

    // Scanning state
    private BroadcastReceiver discoveryReceiver;
    private ScanCallback bleScanCallback;
    /**
     * Blocks a second startScan while one is running, so the receiver and BLE callback are created
     * once per scan.
     */
    private boolean scanning = false;
    /**
     * Held as a field so stopScan can remove the pending timeout by identity.
     */
    private final Runnable scanTimeout = this::stopScan;

    // Connection state — only one device at a time
    private BluetoothDevice connectedDevice;
    /**
     * -1 while nothing is connected.
     */
    private int connectedType = -1;
    private RfcommPttHandler rfcommHandler;
    private BlePttHandler bleHandler;

    // ── Constructor ────────────────────────────────────────────────────────

    public PttManager(Context context) {
        this.context = context;
        BluetoothManager bm = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // adapter is null when the Bluetooth service is unavailable. The scan and paired-list
        // methods check for this and do nothing or return empty.
        this.adapter = (bm != null) ? bm.getAdapter() : null;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void setCallback(PttCallback callback) {
        this.callback = callback;
    }

    // ── Device type detection ───────────────────────────────────────────────

    public int detectDeviceType(String name) {
        // The lists are checked in order: media, then RFCOMM, then BLE, and the first prefix match
        // wins. Example: "ABBREE-01" starts with "ABBREE", giving TYPE_RFCOMM (1). "KST" gives -1
        // because the name must contain the whole prefix.
        if (name == null) return -1;
        for (String n : MEDIA_BUTTON_NAMES) {
            if (name.startsWith(n)) return TYPE_MEDIA_BUTTON;
        }
        for (String n : RFCOMM_NAMES) {
            if (name.startsWith(n)) return TYPE_RFCOMM;
        }
        for (String n : BLE_NAMES) {
            if (name.startsWith(n)) return TYPE_BLE;
        }
        return -1;
    }

    // ── Scanning ───────────────────────────────────────────────────────────

    @SuppressLint("MissingPermission")
    public void startScan() {
        if (adapter == null || scanning) return;
        scanning = true;

        // Listen for classic Bluetooth discovery results
        discoveryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                String action = intent.getAction();
                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (device != null) {
                        try {
                            // getName can throw SecurityException. A null or unknown name gives -1
                            // and the device is dropped.
                            String name = device.getName();
                            int type = detectDeviceType(name);
                            if (type >= 0 && callback != null) {
                                // Nothing here removes duplicates, so a device seen by both scans,
                                // or seen repeatedly, is reported more than once.
                                handler.post(() -> callback.onDeviceFound(device, type));
                            }
                        } catch (SecurityException e) {
                            Log.e(TAG, "BT permission error: " + e.getMessage());
                        }
                    }
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                    // Nothing to do here; the scan is stopped by the timeout
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // The receiver is registered before startDiscovery so no ACTION_FOUND broadcast is missed;
        // stopScan unregisters it.
        context.registerReceiver(discoveryReceiver, filter);

        try {
            adapter.startDiscovery();
        } catch (SecurityException e) {
            Log.e(TAG, "Discovery permission error: " + e.getMessage());
        }

        // Also scan for BLE devices
        BluetoothLeScanner bleScanner = adapter.getBluetoothLeScanner();
        // The scanner can be null, for example when Bluetooth is off. In that case only classic
        // discovery runs, but the timeout is still armed.
        if (bleScanner != null) {
            bleScanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    BluetoothDevice device = result.getDevice();
                    try {
                        String name = device.getName();
                        int type = detectDeviceType(name);
                        if (type >= 0 && callback != null) {
                            handler.post(() -> callback.onDeviceFound(device, type));
                        }
                    } catch (SecurityException e) {
                        Log.e(TAG, "BLE scan permission error");
                    }
                }
            };

            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();
            try {
                // A null filter list reports every advertiser; filtering by name happens in
                // onScanResult.
                bleScanner.startScan(null, settings, bleScanCallback);
            } catch (SecurityException e) {
                Log.e(TAG, "BLE scan permission error: " + e.getMessage());
            }
        }

        // Auto-stop after 15 seconds
        handler.postDelayed(scanTimeout, 15000);
    }

    @SuppressLint("MissingPermission")
    public void stopScan() {
        // stopScan also runs when no scan is active, for example from destroy. Each step checks
        // its own state, and onScanFinished is posted on every call that has a callback.
        scanning = false;
        handler.removeCallbacks(scanTimeout);

        try {
            if (adapter != null) adapter.cancelDiscovery();
        } catch (SecurityException ignored) {}

        if (bleScanCallback != null) {
            BluetoothLeScanner bleScanner = (adapter != null) ? adapter.getBluetoothLeScanner() : null;
            if (bleScanner != null) {
                try {
                    bleScanner.stopScan(bleScanCallback);
                } catch (SecurityException ignored) {}
            }
            bleScanCallback = null;
        }

        if (discoveryReceiver != null) {
            try {
                // unregisterReceiver throws if the receiver is not registered; any exception is
                // swallowed so the rest of teardown continues.
                context.unregisterReceiver(discoveryReceiver);
            } catch (Exception ignored) {}
            discoveryReceiver = null;
        }

        if (callback != null) {
            handler.post(() -> callback.onScanFinished());
        }
    }

    // ── Paired devices ──────────────────────────────────────────────────────

    @SuppressLint("MissingPermission")
    public List<BluetoothDevice> getPairedPttDevices() {
        // A list is always returned; it is empty when there is no adapter or listing hits a
        // permission error.
        List<BluetoothDevice> result = new ArrayList<>();
        if (adapter == null) return result;

        try {
            // Only bonded devices whose names match a known prefix are kept. Their type is not
            // returned, so callers use detectDeviceType again.
            Set<BluetoothDevice> bonded = adapter.getBondedDevices();
            for (BluetoothDevice d : bonded) {
                String name = d.getName();
                if (detectDeviceType(name) >= 0) {
                    result.add(d);
                }
            }
        } catch (SecurityException e) {
            Log.e(TAG, "Permission error listing paired devices");
        }
        return result;
    }

    // ── Connect / Disconnect ────────────────────────────────────────────────

    @SuppressLint("MissingPermission")
    public void connectDevice(BluetoothDevice device, int type) {
        // Only one device is held at a time, so any existing handler is closed before a new one is
        // built.
        disconnectDevice();

        try {
            switch (type) {
                case TYPE_RFCOMM:
                    rfcommHandler = new RfcommPttHandler(device, new RfcommPttHandler.Listener() {
                        @Override public void onPttPress() { handler.post(() -> { if (callback != null) callback.onPttPressed(); }); }
                        @Override public void onPttRelease() { handler.post(() -> { if (callback != null) callback.onPttReleased(); }); }
                        // Runs on the main thread, where the shared connection fields are cleared
                        // before the client hears onDeviceDisconnected.
                        @Override public void onDisconnected() { handler.post(() -> { connectedDevice = null; connectedType = -1; if (callback != null) callback.onDeviceDisconnected(); }); }
                        @Override public void onError(String msg) { handler.post(() -> { if (callback != null) callback.onError(msg); }); }
                    });
                    rfcommHandler.connect();
                    break;

                case TYPE_BLE:
                    bleHandler = new BlePttHandler(context, device, new BlePttHandler.Listener() {
                        @Override public void onPttPress() { handler.post(() -> { if (callback != null) callback.onPttPressed(); }); }
                        @Override public void onPttRelease() { handler.post(() -> { if (callback != null) callback.onPttReleased(); }); }
                        @Override public void onDisconnected() { handler.post(() -> { connectedDevice = null; connectedType = -1; if (callback != null) callback.onDeviceDisconnected(); }); }
                        @Override public void onError(String msg) { handler.post(() -> { if (callback != null) callback.onError(msg); }); }
                    });
                    bleHandler.connect();
                    break;

                case TYPE_MEDIA_BUTTON:
                    // MediaSession is handled separately via MediaButtonService
                    break;
            }

            // These are set as soon as the handler's connect call returns, while RFCOMM is still
            // connecting on its own thread and BLE asynchronously. Media button and unrecognised
            // types are recorded and reported connected with no handler.
            connectedDevice = device;
            connectedType = type;
            // getName can throw SecurityException. That is reported through onError below, after
            // the handler has already started connecting.
            String name = device.getName();
            if (callback != null) {
                handler.post(() -> callback.onDeviceConnected(name, type));
            }
        } catch (SecurityException e) {
            if (callback != null) {
                handler.post(() -> callback.onError("BT permission denied: " + e.getMessage()));
            }
        }
    }

    public void disconnectDevice() {
        if (rfcommHandler != null) {
            rfcommHandler.disconnect();
            rfcommHandler = null;
        }
        if (bleHandler != null) {
            bleHandler.disconnect();
            bleHandler = null;
        }
        connectedDevice = null;
        connectedType = -1;
    }

    // ── Bluetooth Audio (SCO) ───────────────────────────────────────────────

    @SuppressWarnings("deprecation")
    public void setupBluetoothAudio() {
        if (audioManager == null) return;
        // Communication mode is set before SCO is started and switched on; teardown undoes the
        // steps in reverse order.
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.startBluetoothSco();
        audioManager.setBluetoothScoOn(true);
    }

    @SuppressWarnings("deprecation")
    public void teardownBluetoothAudio() {
        if (audioManager == null) return;
        audioManager.setBluetoothScoOn(false);
        audioManager.stopBluetoothSco();
        audioManager.setMode(AudioManager.MODE_NORMAL);
    }

    // ── State queries ────────────────────────────────────────────────────────

    public boolean isConnected() {
        // True from connectDevice until disconnectDevice runs or a handler reports a disconnect.
        return connectedDevice != null;
    }

    public BluetoothDevice getConnectedDevice() {
        return connectedDevice;
    }

    public int getConnectedType() {
        return connectedType;
    }

    public boolean isScanning() {
        return scanning;
    }

    public String getTypeName(int type) {
        switch (type) {
            case TYPE_MEDIA_BUTTON: return "Media Button";
            case TYPE_RFCOMM: return "Serial (SPP)";
            case TYPE_BLE: return "BLE GATT";
            default: return "Unknown";
        }
    }

    public void destroy() {
        // Stopping the scan posts onScanFinished when a callback is set. Audio teardown runs even
        // if setup never did.
        stopScan();
        disconnectDevice();
        teardownBluetoothAudio();
    }
}
