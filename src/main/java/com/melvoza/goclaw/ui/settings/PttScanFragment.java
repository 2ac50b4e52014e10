/*
 * Shows a list of Bluetooth PTT devices, seeded with the paired ones and grown by scan results,
 * plus a line naming the device that the activity's PttManager holds. The local scanManager only
 * scans and classifies device names by type. Connecting and disconnecting go to the activity's
 * manager, after which updateConnected reads that manager's state back. Every scan first asks for
 * Bluetooth permissions on API 31 and up. The scan button is disabled while a scan runs and is
 * enabled again by onScanFinished.
 */
package com.melvoza.goclaw.ui.settings;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.melvoza.goclaw.MainActivity;
import com.melvoza.goclaw.R;
import com.melvoza.goclaw.bt.PttManager;
import com.google.android.material.button.MaterialButton;

/**
 * Lists paired PTT buttons and those a scan finds, and connects the tapped one through the
 * activity's PttManager. Scanning runs on a PttManager of its own, so the activity's callback,
 * which routes presses to the recorder, stays in place.
 */
@SuppressLint("MissingPermission")
public class PttScanFragment extends Fragment {

    /**
     * Created in onViewCreated; its callback is cleared and its scan stopped in onDestroyView.
     */
    private PttManager scanManager;
    private ArrayAdapter<BluetoothDevice> deviceAdapter;
    private TextView textConnected;
    private MaterialButton btnDisconnect, btnScan;

    /** Bluetooth permissions (API 31+) are asked before anything is listed or scanned. */
    private final ActivityResultLauncher<String[]> btPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                // The scan starts only when no permission in the result was refused; startScan
                // itself returns if the view has gone by then.
                if (!result.containsValue(false)) {
                    startScan();
                } else if (isAdded()) {
                    // The toast needs a context, so it is shown only while the fragment is
                    // attached.
                    Toast.makeText(requireContext(), "Bluetooth permission denied", Toast.LENGTH_SHORT).show();
                }
            });

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ptt_scan, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Captured once and used by the row and disconnect listeners below.
        PttManager activityManager = ((MainActivity) requireActivity()).getPttManager();
        scanManager = new PttManager(requireContext());

        view.findViewById(R.id.btn_back).setOnClickListener(v -> {
            // Pops only when there is an entry; with an empty back stack the button does nothing.
            if (getParentFragmentManager().getBackStackEntryCount() > 0) {
                getParentFragmentManager().popBackStack();
            }
        });
        textConnected = view.findViewById(R.id.text_ptt_connected);
        btnDisconnect = view.findViewById(R.id.btn_disconnect);
        btnScan = view.findViewById(R.id.btn_scan);
        ListView list = view.findViewById(R.id.list_ptt_devices);

        // Each row shows the device name and its PTT type.
        deviceAdapter = new ArrayAdapter<BluetoothDevice>(requireContext(),
                android.R.layout.simple_list_item_2, android.R.id.text1) {
            @NonNull
            @Override
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                // The superclass fills text1 with the device's toString; it is overwritten with
                // the name on the next line.
                View row = super.getView(position, convertView, parent);
                // The same name is both shown and passed to scanManager's type detection for the
                // second line.
                String name = getItem(position).getName();
                ((TextView) row.findViewById(android.R.id.text1)).setText(name);
                ((TextView) row.findViewById(android.R.id.text2))
                        .setText(scanManager.getTypeName(scanManager.detectDeviceType(name)));
                return row;
            }
        };
        list.setAdapter(deviceAdapter);
        list.setOnItemClickListener((parent, row, position, id) -> {
            BluetoothDevice device = deviceAdapter.getItem(position);
            // The type comes from scanManager's detection on the device name; the activity's
            // manager does the connecting.
            activityManager.connectDevice(device, scanManager.detectDeviceType(device.getName()));
            // The connected line is re-read right away, so it shows what the activity's manager
            // reports at that moment.
            updateConnected();
        });

        btnDisconnect.setOnClickListener(v -> {
            activityManager.disconnectDevice();
            updateConnected();
        });
        btnScan.setOnClickListener(v -> requestScan());

        scanManager.setCallback(new PttManager.PttCallback() {
            @Override
            public void onDeviceFound(BluetoothDevice device, int type) {
                // getPosition compares with equals, and BluetoothDevice equality is by address. A
                // device found twice, or already listed as paired, is therefore added only once.
                if (deviceAdapter.getPosition(device) < 0) deviceAdapter.add(device);
            }

            @Override
            public void onScanFinished() {
                // Undoes the disabled state and "scanning" label set in startScan.
                btnScan.setEnabled(true);
                btnScan.setText(R.string.scan);
            }

            // Connections go through the activity's manager, so this manager's connection and
            // press events are ignored here.
            @Override public void onDeviceConnected(String name, int type) {}
            @Override public void onDeviceDisconnected() {}
            @Override public void onPttPressed() {}
            @Override public void onPttReleased() {}
            @Override public void onError(String message) {}
        });

        // The current connection is shown first, then a scan starts as soon as the screen opens.
        updateConnected();
        requestScan();
    }

    private void requestScan() {
        // VERSION_CODES.S is API 31, where BLUETOOTH_SCAN and BLUETOOTH_CONNECT are runtime
        // permissions; older versions scan directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            btPermissionLauncher.launch(new String[]{
                    Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT});
        } else {
            startScan();
        }
    }

    private void startScan() {
        // The permission result can arrive after the view is destroyed, when the adapter and
        // button belong to views that are gone.
        if (getView() == null) return;
        // Clearing first means each scan starts from the paired devices only, and found devices
        // are then appended by onDeviceFound.
        deviceAdapter.clear();
        deviceAdapter.addAll(scanManager.getPairedPttDevices());
        btnScan.setEnabled(false);
        btnScan.setText(R.string.scanning);
        scanManager.startScan();
    }

    /** Shows the activity's connected device, or "disconnected" with no disconnect button. */
    private void updateConnected() {
        // Fetched from the activity on each call rather than kept in a field.
        PttManager activityManager = ((MainActivity) requireActivity()).getPttManager();
        BluetoothDevice device = activityManager.getConnectedDevice();
        if (device != null) {
            textConnected.setText(device.getName() + " ("
                    + activityManager.getTypeName(activityManager.getConnectedType()) + ")");
        } else {
            textConnected.setText(R.string.disconnected);
        }
        // The disconnect button is visible only while a device is connected.
        btnDisconnect.setVisibility(device != null ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The scan stops when the screen goes; the callback is dropped first, since the views are gone.
        scanManager.setCallback(null);
        scanManager.stopScan();
    }
}
