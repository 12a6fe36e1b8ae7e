/*
 * Shows a fixed list of cameras, each row with its name and a checked or unchecked mark. getView
 * recycles rows through a ViewHolder tag and asks isSelected whether the camera's UUID appears
 * among the selected cameras. Both lists are kept as given, not copied, so a row shows what they
 * hold at the moment it is drawn.
 */
package com.alvavia.unifivideo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvavia.unifivideo.R;
import com.alvavia.unifivideo.entity.Camera;
import com.alvavia.unifivideo.util.FontManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The cameras to pick for a recording filter, each with a check mark when it is in the filter.
 * Cameras are matched by UUID. The fragment builds a new adapter after every change.
 */
public class RecordingFilterSelectionAdapter extends BaseAdapter {

    static class ViewHolder {
        TextView nameView;
        ImageView checkImage;
    }

    private final ArrayList<Camera> mCameras;
    private final Context mContext;
    /**
     * May be null, which shows every camera unchecked.
     */
    private final List<Camera> mSelectedCameras;
    private final FontManager mFontManager;

    public RecordingFilterSelectionAdapter(ArrayList<Camera> cameras, Context context, List<Camera> selectedCameras) {
        mCameras = cameras;
        mContext = context;
        mSelectedCameras = selectedCameras;
        mFontManager = FontManager.getInstance(context);
    }

    @Override
    public int getCount() {
        return mCameras.size();
    }

    @Override
    public Object getItem(int position) {
        return mCameras.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not follow a camera if the list changes order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View view = convertView;
        // A null convertView means there is no row to reuse, so the row is inflated and its font
        // set once; otherwise the tag from that first pass supplies the views.
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.list_item_recording_filter_camera, parent, false);
            holder = new ViewHolder();
            holder.nameView = (TextView) view.findViewById(R.id.recording_filter_camera_name);
            holder.checkImage = (ImageView) view.findViewById(R.id.recording_filter_camera_check);
            mFontManager.setTypefaceForView(FontManager.FontName.FONT_LATO_REGULAR, holder.nameView);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        Camera camera = mCameras.get(position);
        holder.nameView.setText(camera.getName());
        holder.checkImage.setImageResource(isSelected(camera) ? R.drawable.control_selectcheck : R.drawable.control_selectunchecked);
        return view;
    }

    private boolean isSelected(Camera camera) {
        // Matching by UUID lets a separate copy of a camera count as selected, such as one rebuilt
        // from a parcel. Example: the selection holds a camera with uuid "a"; another Camera
        // object with uuid "a" gets the check, while one with a null uuid never does.
        if (mSelectedCameras == null || camera.getUuid() == null) {
            return false;
        }
        for (Camera selected : mSelectedCameras) {
            if (camera.getUuid().equals(selected.getUuid())) {
                return true;
            }
        }
        return false;
    }
}
