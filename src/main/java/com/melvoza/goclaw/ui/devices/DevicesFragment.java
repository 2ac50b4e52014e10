/*
 * Lists the devices known to the shared client and lets the user block, unblock or delete one. The
 * ChatViewModel comes from the activity scope, so this screen uses the same client as the chat
 * screen; if that client is null, nothing loads. loadDevices fetches the list and submits a copy
 * to the DeviceAdapter. Tapping a row opens a dialog, and each action that succeeds reloads the
 * whole list so the rows show the server's new state.
 */
package com.melvoza.goclaw.ui.devices;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvoza.goclaw.R;
import com.melvoza.goclaw.model.DeviceItem;
import com.melvoza.goclaw.net.ClawdioClient;
import com.melvoza.goclaw.ui.chat.ChatViewModel;

import java.util.ArrayList;
import java.util.List;

public class DevicesFragment extends Fragment {

    /**
     * Activity-scoped and shared with the activity's other fragments; set in onViewCreated before
     * loadDevices first runs.
     */
    private ChatViewModel chatViewModel;
    private DeviceAdapter adapter;
    private TextView emptyText;
    /**
     * Holds the devices from the last successful load; each load clears it and refills it in
     * place.
     */
    private final List<DeviceItem> deviceList = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_devices, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Using requireActivity() as the owner returns the instance the activity already holds
        // instead of one per fragment.
        chatViewModel = new ViewModelProvider(requireActivity()).get(ChatViewModel.class);

        RecyclerView recycler = view.findViewById(R.id.recycler_devices);
        emptyText = view.findViewById(R.id.empty_text);
        adapter = new DeviceAdapter(new DeviceAdapter.OnDeviceActionListener() {
            @Override
            public void onDeviceClick(DeviceItem item) {
                showDeviceActions(item);
            }
        });

        recycler.setLayoutManager(new LinearLayoutManager(requireContext()));
        recycler.setAdapter(adapter);

        loadDevices();
    }

    private void loadDevices() {
        ClawdioClient client = chatViewModel.getClient();
        // Without a client the list stays empty and emptyText is left as the layout set it.
        if (client == null) return;

        client.getDevices(new ClawdioClient.Callback<List<DeviceItem>>() {
            @Override
            public void onSuccess(List<DeviceItem> result) {
                deviceList.clear();
                if (result != null) deviceList.addAll(result);
                // A new copy is submitted because ListAdapter ignores a list that is the same
                // object it already holds. Passing deviceList itself, which is refilled in place,
                // would show no change.
                adapter.submitList(new ArrayList<>(deviceList));
                // The empty message appears only when the server returned no devices or a null
                // result.
                emptyText.setVisibility(deviceList.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onError(String error) {
                // The error text replaces the empty message, and rows from an earlier successful
                // load stay in the adapter.
                emptyText.setVisibility(View.VISIBLE);
                emptyText.setText("Error: " + error);
            }
        });
    }

    private void showDeviceActions(DeviceItem item) {
        // The order matters: index 0 is the block toggle and index 1 is Delete, and the click
        // handler below tells them apart by which.
        String[] options = item.blocked
                ? new String[]{"Unblock", "Delete"}
                : new String[]{"Block", "Delete"};

        // AlertDialog drops its list when it has a message, so the details go in a view below it.
        TextView details = new TextView(requireContext());
        // 24dp converted to pixels, for example 72 px at density 3.0. The bottom padding is half
        // of that.
        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        details.setPadding(pad, 0, pad, pad / 2);
        details.setText("IP: " + item.ipAddress
                + "\nFingerprint: " + item.jwtFingerprint
                + "\nLast seen: " + item.lastSeenAt
                + (item.blocked ? "\nBLOCKED: " + item.blockReason : ""));

        new AlertDialog.Builder(requireContext())
                .setTitle(item.getDisplayName())
                .setView(details)
                .setItems(options, (dialog, which) -> {
                    ClawdioClient client = chatViewModel.getClient();
                    if (client == null) return;
                    // The answer may come after the user left this screen, when requireContext()
                    // would throw, so the toasts use the application's context.
                    android.content.Context context = requireContext().getApplicationContext();

                    // which is the index of the tapped option; any index other than 0 is handled
                    // as Delete.
                    if (which == 0) {
                        if (item.blocked) {
                            client.unblockDevice(item.id, new ClawdioClient.Callback<Void>() {
                                @Override public void onSuccess(Void r) { loadDevices(); Toast.makeText(context, "Unblocked", Toast.LENGTH_SHORT).show(); }
                                @Override public void onError(String e) { Toast.makeText(context, "Error: " + e, Toast.LENGTH_SHORT).show(); }
                            });
                        } else {
                            // The same fixed reason is sent with every block made from this
                            // screen.
                            client.blockDevice(item.id, "Blocked from GoClaw", new ClawdioClient.Callback<Void>() {
                                @Override public void onSuccess(Void r) { loadDevices(); Toast.makeText(context, "Blocked", Toast.LENGTH_SHORT).show(); }
                                @Override public void onError(String e) { Toast.makeText(context, "Error: " + e, Toast.LENGTH_SHORT).show(); }
                            });
                        }
                    } else {
                        client.deleteDevice(item.id, new ClawdioClient.Callback<Void>() {
                            // Each success calls loadDevices, so the rows reflect the server's
                            // state rather than a local edit.
                            @Override public void onSuccess(Void r) { loadDevices(); Toast.makeText(context, "Removed", Toast.LENGTH_SHORT).show(); }
                            @Override public void onError(String e) { Toast.makeText(context, "Error: " + e, Toast.LENGTH_SHORT).show(); }
                        });
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }
}
