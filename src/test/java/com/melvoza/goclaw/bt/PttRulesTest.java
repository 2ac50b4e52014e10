/*
 * Tests PttManager's name-based type detection and its scan timeout, and how the RFCOMM and BLE
 * handlers turn button input into press and release. Handlers are built directly against a fake
 * remote device with connect permission granted. They report through listeners that append to the
 * shared events list, and waitForEvents polls until that list equals the expected sequence. RFCOMM
 * input is fed through the shadow socket's input feeder. BLE input is fed by calling the GATT
 * callback that the shadow captured when the handler connected.
 */
package com.melvoza.goclaw.bt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Looper;

import com.melvoza.goclaw.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/** The rules of PTT device detection and of the RFCOMM and BLE button protocols. */
@RunWith(RobolectricTestRunner.class)
public class PttRulesTest {

    /**
     * Thread-safe because handler threads append while the test thread polls.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private BluetoothDevice device;

    /**
     * Each callback is recorded as a word, and errors are recorded as their message text.
     */
    private final RfcommPttHandler.Listener rfcommListener = new RfcommPttHandler.Listener() {
        @Override public void onPttPress() { events.add("press"); }
        @Override public void onPttRelease() { events.add("release"); }
        @Override public void onDisconnected() { events.add("disconnected"); }
        @Override public void onError(String message) { events.add(message); }
    };

    @Before
    public void setUp() {
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
    }

    private void waitForEvents(String... expected) {
        AppHost.waitFor(Arrays.toString(expected), () -> events.equals(Arrays.asList(expected)));
    }

    @Test
    public void detectDeviceTypeMatchesKnownNamePrefixes() {
        PttManager manager = new PttManager(AppHost.app());
        assertEquals(PttManager.TYPE_MEDIA_BUTTON, manager.detectDeviceType("KST_vHMIC"));
        assertEquals(PttManager.TYPE_RFCOMM, manager.detectDeviceType("B01PTT-7F2A"));
        assertEquals(PttManager.TYPE_RFCOMM, manager.detectDeviceType("PTT-KEY"));
        assertEquals(PttManager.TYPE_BLE, manager.detectDeviceType("Herdt-Zello"));
        // "My B01PTT" yields -1, so a known prefix must open the name rather than appear anywhere
        // in it; a null name also yields -1.
        assertEquals(-1, manager.detectDeviceType("My B01PTT"));
        assertEquals(-1, manager.detectDeviceType(null));
    }

    @Test
    public void aStoppedScansTimeoutDoesNotEndTheNextScan() {
        PttManager manager = new PttManager(AppHost.app());
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        manager.startScan();
        manager.stopScan();
        main.idleFor(Duration.ofSeconds(5));
        manager.startScan();
        main.idleFor(Duration.ofSeconds(11));
        assertTrue(manager.isScanning());
        main.idleFor(Duration.ofSeconds(5));
        assertFalse(manager.isScanning());
    }

    @Test
    public void rfcommLinesAreSplitAndMatchedAnywhereInTheLine() throws Exception {
        new RfcommPttHandler(device, rfcommListener).connect();
        // The shadow hands back the same socket the handler connected, so this feeder writes into
        // the handler's input.
        OutputStream button = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID()))
                .getInputStreamFeeder();
        // The marker is split across two writes and must be joined into one line; the following
        // "OK" line fires nothing.
        button.write("+PTT".getBytes());
        button.write("=P\r\nOK\r\n".getBytes());
        waitForEvents("press");
        // "+PTT=R" sits in the middle of "AT+PTT=R;" and still counts as release; the trailing
        // "+PT" has no line end yet.
        button.write("AT+PTT=R;\n+PT".getBytes());
        waitForEvents("press", "release");
        // The end of the stream ends the link; the unfinished line fires nothing.
        button.close();
        waitForEvents("press", "release", "disconnected");
    }

    @Test
    public void rfcommDisconnectOnRequestIsNotReported() throws Exception {
        RfcommPttHandler handler = new RfcommPttHandler(device, rfcommListener);
        handler.connect();
        OutputStream button = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID()))
                .getInputStreamFeeder();
        button.write("+PTT=P\n".getBytes());
        waitForEvents("press");
        // Disconnecting before the stream ends marks the end of stream as requested, so no
        // "disconnected" event may follow.
        handler.disconnect();
        button.close();
        // An event that should never come cannot be polled for, so a fixed pause gives the reader
        // thread time to report one if it would.
        Thread.sleep(200);
        assertEquals(Arrays.asList("press"), events);
    }

    @Test
    public void blePressAndReleaseFireOnlyOnEdges() {
        new BlePttHandler(AppHost.app(), device, new BlePttHandler.Listener() {
            @Override public void onPttPress() { events.add("press"); }
            @Override public void onPttRelease() { events.add("release"); }
            @Override public void onDisconnected() { events.add("disconnected"); }
            @Override public void onError(String message) { events.add(message); }
        }).connect();
        // The first GATT opened by connect, whose captured callback stands in for the device's
        // notifications.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(
                UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"), 0, 0);
        // Traced: {0} no change, {1} press, {5} still held so nothing, {} nothing and not read as
        // a release, {0,0} release, {0} nothing, {0,2} press, because a nonzero byte after the
        // first still counts as held.
        for (byte[] value : new byte[][]{{0}, {1}, {5}, {}, {0, 0}, {0}, {0, 2}}) {
            ch.setValue(value);
            callback.onCharacteristicChanged(gatt, ch);
        }
        assertEquals(Arrays.asList("press", "release", "press"), events);
    }
}
