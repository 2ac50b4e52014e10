/*
 * Drives the app end to end under Robolectric with a fake bonded Bluetooth device, and checks that
 * button presses reach the recording service as press and release callbacks. Presses come from an
 * RFCOMM button or from media key intents. setUp prepares AppHost and grants scan and connect
 * permissions. launch then installs a callback that appends "press", "release" or error text to a
 * shared list, and waitForRecorder polls until that list matches the expected sequence. The
 * reconnect test fills Prefs with a stored address and type before each launch, so its outcome
 * depends on the auto-reconnect flag read when the app starts.
 */
package com.melvoza.goclaw.bt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.media3.session.MediaSessionService;

import com.melvoza.goclaw.AppHost;
import com.melvoza.goclaw.MainActivity;
import com.melvoza.goclaw.R;
import com.melvoza.goclaw.audio.RecordingService;
import com.melvoza.goclaw.util.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/** Bluetooth PTT buttons, with Robolectric's Bluetooth shadows standing in for the radio. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothPttTest {

    /**
     * One address serves both the bonded device and the stored preference, so the prefs and the
     * adapter's bonded set point at the same device.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * A thread-safe list, since the recording callbacks and the polling check may run on different
     * threads.
     */
    private final List<String> recorder = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        AppHost.prepare();
        // Both Bluetooth permissions are granted on the app object AppHost hands out, before any
        // test launches the activity.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
    }

    /**
     * Names the device at ADDRESS and makes it the adapter's only bonded device; a second call
     * replaces the bonded set rather than adding to it.
     */
    private static BluetoothDevice bondedDevice(String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(name);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        return device;
    }

    /** Starts the app and notes what reaches the recording service from then on. */
    private MainActivity launch() {
        MainActivity activity = AppHost.launch().get();
        // The callback is set only after launch returns, so anything the service reported during
        // startup is not recorded and only later events count.
        AppHost.recording.get().setCallback(new RecordingService.RecordingCallback() {
            @Override public void onRecordingStarted() { recorder.add("press"); }
            @Override public void onRecordingStopped(File audioFile) { recorder.add("release"); }
            @Override public void onError(String error) { recorder.add(error); }
            @Override public void onMessage(String message) {}
            @Override public void onStandbyStarted() {}
            @Override public void onStandbyStopped() {}
        });
        return activity;
    }

    private void waitForRecorder(String... events) {
        // The condition holds only when the list equals the given events exactly and in order, so
        // an extra or early event keeps it from ever holding.
        AppHost.waitFor("recorder " + String.join(",", events),
                () -> recorder.equals(Arrays.asList(events)));
    }

    @Test
    public void bondedButtonIsListedAndTappingConnectsItsPressesToTheRecorder() throws Exception {
        BluetoothDevice device = bondedDevice("B01PTT");
        MainActivity activity = launch();
        activity.findViewById(R.id.btn_bt).performClick();
        // Tapping the Bluetooth button opens the scan screen without finishing synchronously, so
        // the test waits for the list view to exist before reading it.
        AppHost.waitFor("scan screen", () -> activity.findViewById(R.id.list_ptt_devices) != null);

        ListView list = activity.findViewById(R.id.list_ptt_devices);
        // The list has exactly one row because the bonded set holds only this device.
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("B01PTT", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("Serial (SPP)", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());

        list.performItemClick(row, 0, 0);
        // Selecting row 0 starts the connection, and the stored last address is the sign that it
        // finished; only then are the connected type and the status label checked.
        AppHost.waitFor("stored device", () -> ADDRESS.equals(activity.getPrefs().getLastPttAddress()));
        assertEquals(PttManager.TYPE_RFCOMM, activity.getPttManager().getConnectedType());
        // The status label joins the device name with the type label shown in the row's second
        // line.
        assertEquals("B01PTT (Serial (SPP))", ((TextView) activity.findViewById(R.id.text_ptt_connected))
                .getText().toString());

        // The shadow hands every RFCOMM connect the same socket, so its input can be fed here.
        java.io.OutputStream button = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID()))
                .getInputStreamFeeder();
        // The release line is written only after the press has been seen, so the two events cannot
        // arrive in the wrong order.
        button.write("+PTT=P\r\n".getBytes());
        waitForRecorder("press");
        button.write("+PTT=R\r\n".getBytes());
        waitForRecorder("press", "release");
    }

    @Test
    public void mediaButtonKeysPressAndRelease() throws Exception {
        launch();
        MediaButtonService service = AppHost.mediaButtons.get();
        // Fast forward maps to press and rewind to release, and each call gets its own start id.
        service.onStartCommand(mediaKey(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD), 0, 1);
        waitForRecorder("press");
        service.onStartCommand(mediaKey(KeyEvent.KEYCODE_MEDIA_REWIND), 0, 2);
        waitForRecorder("press", "release");
        // A media controller binding with the session action gets the session, not the app's binder.
        assertEquals("androidx.media3.session.IMediaSessionService", service.onBind(
                new Intent(MediaSessionService.SERVICE_INTERFACE)).getInterfaceDescriptor());
    }

    /**
     * Only an ACTION_DOWN event is built, so the release in the media test comes from the rewind
     * key code rather than from a key-up.
     */
    private static Intent mediaKey(int keyCode) {
        return new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    @Test
    public void startReconnectsTheStoredDeviceOnlyWithAutoReconnectOn() {
        // The device has to be bonded so that a reconnect at start can find the stored address.
        bondedDevice("B01PTT");
        Prefs prefs = new Prefs(AppHost.app());
        prefs.setLastPttAddress(ADDRESS);
        prefs.setLastPttType(PttManager.TYPE_RFCOMM);
        // With auto-reconnect off, the manager must stay unconnected even though the address and
        // type are stored.
        prefs.setAutoReconnectBt(false);
        assertFalse(launch().getPttManager().isConnected());

        // The same stored settings with only the flag flipped; this second launch must connect to
        // ADDRESS.
        prefs.setAutoReconnectBt(true);
        BluetoothDevice connected = launch().getPttManager().getConnectedDevice();
        assertEquals(ADDRESS, connected.getAddress());
    }
}
