/*
 * Opens a serial-port-profile socket on a background thread and turns newline-terminated text
 * lines into press and release events. connect starts the thread, which opens the socket, reads
 * chunks into a buffer, splits out complete lines and calls the listener from that thread.
 * disconnect clears the running flag and closes the socket, which makes the blocked read end. The
 * thread then finishes and, with running false, reports neither an IO error nor a disconnect.
 * close is synchronized because both the reader's finally block and disconnect call it.
 */
package com.melvoza.goclaw.bt;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * Handles PTT button events from RFCOMM/SPP devices (B01PTT, ABBREE, PTT-KEY).
 * Reads serial AT-style messages: +PTT=P (press), +PTT=R (release).
 */
public class RfcommPttHandler {

    private static final String TAG = "RfcommPTT";
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public interface Listener {
        void onPttPress();
        void onPttRelease();
        void onDisconnected();
        void onError(String message);
    }

    private final BluetoothDevice device;
    private final Listener listener;
    /**
     * volatile so that disconnect, on another thread, sees the socket the reader opened.
     */
    private volatile BluetoothSocket socket;
    private Thread readThread;
    /**
     * Cleared by disconnect. The reader checks it after errors to tell a requested close from a
     * lost link.
     */
    private volatile boolean running = false;

    public RfcommPttHandler(BluetoothDevice device, Listener listener) {
        this.device = device;
        this.listener = listener;
    }

    @SuppressLint("MissingPermission")
    public void connect() {
        running = true;
        readThread = new Thread(() -> {
            try {
                // Stored in the field before connect blocks, so a disconnect during connecting can
                // close it.
                BluetoothSocket socket = this.socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                socket.connect();
                Log.d(TAG, "RFCOMM connected to " + device.getName());

                InputStream in = socket.getInputStream();
                StringBuilder buffer = new StringBuilder();
                byte[] data = new byte[256];

                while (running) {
                    int len = in.read(data);
                    // A negative count means the remote end closed the stream; the loop exits to
                    // the finally block.
                    if (len < 0) break;

                    // Bytes are decoded with the platform default charset. A line split across two
                    // reads stays in the buffer until its newline arrives.
                    buffer.append(new String(data, 0, len));

                    // Process complete lines
                    int newlineIdx;
                    while ((newlineIdx = buffer.indexOf("\n")) >= 0) {
                        // trim strips a trailing carriage return. Example: "+PTT=P\r\n" becomes
                        // "+PTT=P", a press; lines matching neither marker are dropped.
                        String line = buffer.substring(0, newlineIdx).trim();
                        buffer.delete(0, newlineIdx + 1);

                        if (line.contains("+PTT=P")) {
                            Log.d(TAG, "PTT PRESS");
                            listener.onPttPress();
                        } else if (line.contains("+PTT=R")) {
                            Log.d(TAG, "PTT RELEASE");
                            listener.onPttRelease();
                        }
                    }
                }
            } catch (SecurityException e) {
                Log.e(TAG, "Permission error: " + e.getMessage());
                listener.onError("BT permission denied");
            } catch (IOException e) {
                // After disconnect, closing the socket makes read throw. The cleared running flag
                // keeps that from being reported as an error.
                if (running) {
                    Log.e(TAG, "RFCOMM error: " + e.getMessage());
                    listener.onError("Connection lost: " + e.getMessage());
                }
            } finally {
                close();
                // Only an end the caller did not request produces onDisconnected.
                if (running) listener.onDisconnected();
            }
        }, "RFCOMM-PTT");
        readThread.start();
    }

    public void disconnect() {
        running = false;
        close();
    }

    private synchronized void close() {
        if (socket != null) {
            try { socket.close(); } catch (IOException ignored) {}
            socket = null;
        }
    }
}
