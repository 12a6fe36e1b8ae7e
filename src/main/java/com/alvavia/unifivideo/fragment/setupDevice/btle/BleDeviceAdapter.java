/*
 * Feeds discovered Bluetooth LE devices into a RecyclerView, one row per device, and hands a
 * tapped row's device to a listener. Binding writes the device's label into the row and stores the
 * device as the row view's tag. The click listener reads that tag back, so a row reports whichever
 * device it was last bound to.
 */
package com.alvavia.unifivideo.fragment.setupDevice.btle;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.idevicesinc.sweetblue.BleDevice;
import com.alvavia.unifivideo.R;

import java.util.List;

class BleDeviceAdapter extends RecyclerView.Adapter<BleDeviceAdapter.DeviceHolder> {

    /**
     * Held by reference, not copied: the owner appends devices to this same list and then calls a
     * notify method so the new rows appear.
     */
    private final List<BleDevice> mDiscoveredDevices;
    private final LayoutInflater mInflater;
    private final OnBleDeviceSelectedListener mOnBleDeviceSelectedListener;

    BleDeviceAdapter(Context context, @NonNull List<BleDevice> devices, @NonNull OnBleDeviceSelectedListener listener) {
        mDiscoveredDevices = devices;
        mInflater = LayoutInflater.from(context);
        mOnBleDeviceSelectedListener = listener;
    }

    @Override
    public DeviceHolder onCreateViewHolder(ViewGroup parent, int i) {
        return new DeviceHolder(mInflater.inflate(R.layout.btle_device_item, parent, false));
    }

    @Override
    public void onBindViewHolder(DeviceHolder holder, int i) {
        holder.applyData(mDiscoveredDevices.get(i));
    }

    @Override
    public int getItemCount() {
        return mDiscoveredDevices.size();
    }

    final class DeviceHolder extends RecyclerView.ViewHolder {


        private final TextView mDeviceName;

        DeviceHolder(View itemView) {
            super(itemView);
            mDeviceName = ((TextView) itemView.findViewById(R.id.device_name));
            // Each holder gets its own click listener, which finds the device through the row's
            // tag rather than through an adapter position.
            itemView.setOnClickListener(new DeviceClickListener());
        }

        void applyData(BleDevice device) {
            // Falls back to the hardware address when the device reports no name.
            mDeviceName.setText(device.getNative().getName() != null ? device.getNative().getName() : device.getNative().getAddress());
            itemView.setTag(device);
        }

    }

    interface OnBleDeviceSelectedListener {
        void onBleDeviceSelected(BleDevice device);
    }

    private final class DeviceClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            BleDevice device = (BleDevice) v.getTag();
            mOnBleDeviceSelectedListener.onBleDeviceSelected(device);
        }
    }

}
