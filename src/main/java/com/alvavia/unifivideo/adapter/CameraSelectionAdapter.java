/*
 * Turns each row of a camera cursor into a list item. newView inflates the row and caches its
 * views in a ViewHolder, and bindView rebuilds a Camera from the cursor and fills in the name,
 * state dot, snapshot and highlight. The snapshot request is built from the injected Session and
 * Picasso, so injection must happen before the list binds its first row. selectCameraID only
 * stores an id that later binds compare against.
 */
package com.alvavia.unifivideo.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.alvavia.unifivideo.R;
import com.alvavia.unifivideo.db.CameraDB;
import com.alvavia.unifivideo.entity.Camera;
import com.alvavia.unifivideo.util.FontManager;
import com.alvavia.unifivideo.util.ImageRequestBuilder;
import com.alvavia.unifivideo.util.Session;

import javax.inject.Inject;

import timber.log.Timber;

/**
 * Cursor-backed list of the recorder's cameras: snapshot, name and a dot for the camera's state.
 * The selected camera's row is highlighted. Injected by its fragment after construction.
 */
public class CameraSelectionAdapter extends CursorAdapter {

    /**
     * Stored as the row's tag in newView and read back in bindView, so findViewById runs once per
     * inflated row rather than on every bind.
     */
    public static class ViewHolder {
        public ImageView cameraImage;
        public ImageView stateImage;
        public TextView nameView;
    }

    @Inject Session mSession;
    @Inject Picasso mPicasso;

    private final FontManager mFontManager;
    /**
     * One builder is shared by all rows; bindView sets its camera, session kind, firmware version,
     * endpoint and Picasso again before each build.
     */
    private final ImageRequestBuilder mImgRequestBuilder = new ImageRequestBuilder();
    private String mSelectedCameraId;

    public CameraSelectionAdapter(Context context, Cursor cursor, FontManager fontManager) {
        // Flags 0 register no content observer, so the list does not refresh itself when the data
        // behind the cursor changes; a new cursor has to be swapped in.
        super(context, cursor, 0);
        mFontManager = fontManager;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.list_item_camera, parent, false);

        ViewHolder holder = new ViewHolder();
        holder.cameraImage = (ImageView) view.findViewById(R.id.camera_list_image);
        holder.stateImage = (ImageView) view.findViewById(R.id.camera_list_state);
        holder.nameView = (TextView) view.findViewById(R.id.camera_list_name);
        view.setTag(holder);

        mFontManager.setTypefaceForView(FontManager.FontName.FONT_LATO_REGULAR, holder.nameView);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        try {
            ViewHolder holder = (ViewHolder) view.getTag();
            Camera camera = CameraDB.createCamera(cursor);

            holder.nameView.setText(camera.getName());

            String state = camera.getState();
            // The comparisons are null-safe: a null state, like any state other than these two,
            // falls to the orange dot.
            if ("CONNECTED".equals(state)) {
                holder.stateImage.setImageResource(R.drawable.icon_circle_green);
            } else if ("DISCONNECTED".equals(state)) {
                holder.stateImage.setImageResource(R.drawable.icon_circle_red);
            } else {
                holder.stateImage.setImageResource(R.drawable.icon_circle_orange);
            }

            mImgRequestBuilder.setCamera(camera);
            mImgRequestBuilder.setIsCloudSession(mSession.isCloudConnection());
            mImgRequestBuilder.setFIRMWAREVersion(mSession.getNvr().getFirmwareVersion());
            mImgRequestBuilder.setEndpoint(mSession.getEndpoint());
            mImgRequestBuilder.setPicasso(mPicasso);
            mImgRequestBuilder.buildSnapShot()
                    .fit()
                    .placeholder(R.drawable.camera__img__icon)
                    .error(R.drawable.camera__camera__icon)
                    .into(holder.cameraImage);

            if (mSelectedCameraId != null && mSelectedCameraId.equals(camera.getId())) {
                view.setBackgroundResource(R.drawable.camera_selected_background);
            } else {
                // Rows are recycled, so the highlight is cleared explicitly.
                view.setBackground(null);
            }
        } catch (Exception e) {
            // Any failure while binding is only logged, so a row can stay partly filled, for
            // example with the new name but the image of the camera it showed before.
            Timber.e(e, "Unable to bind view.");
        }
    }

    public Camera getCamera(int position) {
        // CursorAdapter.getItem moves the cursor to that position and returns it, so each call
        // builds a new Camera from that row.
        return CameraDB.createCamera((Cursor) getItem(position));
    }

    /**
     * Highlights the row of this camera; null highlights none.
     */
    public void selectCameraID(String cameraId) {
        // Takes effect only when rows are bound again; rows already on screen keep their
        // background until the list redraws them, for example after notifyDataSetChanged.
        mSelectedCameraId = cameraId;
    }
}
