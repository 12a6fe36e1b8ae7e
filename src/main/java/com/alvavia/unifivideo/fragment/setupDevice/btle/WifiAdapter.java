/*
 * RecyclerView adapter that lists Wi-Fi networks by ESSID and reports the one the user taps. Each
 * holder inflates btle_wifi_item and attaches a click listener once; each bind stores the row's
 * AvailableWifi in the item view's tag, and the listener reads the tag back on tap. Because of
 * this, a recycled view always reports the row it currently shows. The list is kept by reference,
 * so changes made to it elsewhere appear only after the usual notify calls.
 */
package com.alvavia.unifivideo.fragment.setupDevice.btle;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvavia.unifivideo.R;

import java.util.List;

class WifiAdapter extends RecyclerView.Adapter<WifiAdapter.WifiHolder> {

    interface OnWifiSelectedListener {
        void onWifiSelected(AvailableWifi availableWifi);
    }

    private LayoutInflater mInflater;
    private final List<AvailableWifi> mWifiList;
    private final OnWifiSelectedListener mOnWifiSelectedListener;


    WifiAdapter(Context context,
                            List<AvailableWifi> wifiList,
                            OnWifiSelectedListener onWifiSelectedListener) {
        // Stored as given; a null list shows zero rows through getItemCount.
        mWifiList = wifiList;
        mInflater = LayoutInflater.from(context);
        mOnWifiSelectedListener = onWifiSelectedListener;
    }

    @Override public WifiHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new WifiHolder(mInflater.inflate(R.layout.btle_wifi_item, parent, false));
    }

    @Override public void onBindViewHolder(WifiHolder holder, int position) {
        holder.applyData(mWifiList.get(position));
    }

    @Override public int getItemCount() {
        // Returning 0 for a null list means onBindViewHolder, which indexes the list directly, is
        // never called.
        return mWifiList == null ? 0 : mWifiList.size();
    }


    /**
     * Non-static so it can create WifiClickListener, which needs the adapter's selection listener.
     */
    final class WifiHolder extends RecyclerView.ViewHolder {

        private final TextView ssid;

        WifiHolder(View itemView) {
            super(itemView);
            ssid = (TextView) itemView.findViewById(R.id.ssid);
            // Set once per holder; it reads the tag at click time instead of capturing a position.
            itemView.setOnClickListener(new WifiClickListener());
        }

        void applyData(AvailableWifi availableWifi) {
            ssid.setText(availableWifi.getEssid());
            // Rewritten on every bind so the tag always matches the row this view currently shows.
            itemView.setTag(availableWifi);
        }
    }

    private final class WifiClickListener implements View.OnClickListener {

        @Override public void onClick(View view) {
            // Gets the AvailableWifi stored by applyData for this row.
            final AvailableWifi availableWifi = (AvailableWifi) view.getTag();
            mOnWifiSelectedListener.onWifiSelected(availableWifi);
        }
    }
}
