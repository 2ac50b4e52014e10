/*
 * Shows devices in a RecyclerView list, one row per DeviceItem, and hands a tapped row's item to a
 * listener. ListAdapter diffs each submitted list with DIFF_CALLBACK, matching rows by id and
 * rebinding a row only when a field it shows has changed. The view holder writes the name, the IP
 * with last-seen text, and a status dot colored by the blocked flag.
 */
package com.melvoza.goclaw.ui.devices;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.melvoza.goclaw.R;
import com.melvoza.goclaw.model.DeviceItem;

import java.util.Objects;

public class DeviceAdapter extends ListAdapter<DeviceItem, DeviceAdapter.DeviceViewHolder> {

    /**
     * Receives the DeviceItem of the tapped row; the adapter itself takes no action on it.
     */
    public interface OnDeviceActionListener {
        void onDeviceClick(DeviceItem item);
    }

    /**
     * May be null, in which case row clicks do nothing.
     */
    private final OnDeviceActionListener listener;

    private static final DiffUtil.ItemCallback<DeviceItem> DIFF_CALLBACK =
            new DiffUtil.ItemCallback<DeviceItem>() {
                @Override
                public boolean areItemsTheSame(@NonNull DeviceItem a, @NonNull DeviceItem b) {
                    // Rows are the same device when their ids are equal; Objects.equals treats two
                    // null ids as equal.
                    return Objects.equals(a.id, b.id);
                }

                @Override
                public boolean areContentsTheSame(@NonNull DeviceItem a, @NonNull DeviceItem b) {
                    // Every field that bind() shows decides a rebind.
                    return Objects.equals(a.id, b.id)
                            && a.blocked == b.blocked
                            && Objects.equals(a.lastSeenAt, b.lastSeenAt)
                            && Objects.equals(a.ipAddress, b.ipAddress)
                            && Objects.equals(a.getDisplayName(), b.getDisplayName());
                }
            };

    public DeviceAdapter(OnDeviceActionListener listener) {
        super(DIFF_CALLBACK);
        this.listener = listener;
    }

    @NonNull
    @Override
    public DeviceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_device, parent, false);
        return new DeviceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DeviceViewHolder holder, int position) {
        DeviceItem item = getItem(position);
        holder.bind(item);
    }

    /**
     * Inner rather than static so its click handler can reach the adapter's listener field.
     */
    class DeviceViewHolder extends RecyclerView.ViewHolder {
        final View statusDot;
        final TextView deviceName;
        final TextView deviceMeta;

        DeviceViewHolder(@NonNull View itemView) {
            super(itemView);
            statusDot = itemView.findViewById(R.id.device_status_dot);
            deviceName = itemView.findViewById(R.id.device_name);
            deviceMeta = itemView.findViewById(R.id.device_meta);
        }

        void bind(DeviceItem item) {
            deviceName.setText(item.getDisplayName());
            deviceMeta.setText(item.ipAddress + " · " + (item.lastSeenAt != null ? item.lastSeenAt : ""));

            // Red for a blocked device and green otherwise, both ARGB with full alpha.
            int dotColor = item.blocked ? 0xFFFF1744 : 0xFF00E676;
            statusDot.setBackgroundColor(dotColor);

            // Set again on every bind so a recycled row reports the item it shows now, not the one
            // it showed before.
            itemView.setOnClickListener(v -> {
                if (listener != null) listener.onDeviceClick(item);
            });
        }
    }
}
