/*
 * Binds a cursor of recording rows to list rows and groups them under sticky date headers. Each
 * row shows the camera name, the start time in the session's time zone, the duration, a lock icon
 * and a snapshot thumbnail. newView inflates a row and caches its child views in a ViewHolder tag.
 * bindView then turns the current cursor row into a Recording through RecordingDB and fills that
 * holder. getHeaderId and getHeaderView both format a recording's start as a long date in the
 * session zone, so rows with the same date text share one header. The constructor injects
 * dependencies from the application's object graph.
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
import com.alvavia.unifivideo.db.RecordingDB;
import com.alvavia.unifivideo.entity.Camera;
import com.alvavia.unifivideo.entity.Recording;
import com.alvavia.unifivideo.fragment.recording.ViewRecordingFragment;
import com.alvavia.unifivideo.util.CameraManager;
import com.alvavia.unifivideo.util.FontManager;
import com.alvavia.unifivideo.util.ImageRequestBuilder;
import com.alvavia.unifivideo.util.ObjectGraphProvider;
import com.alvavia.unifivideo.util.Session;

import java.util.TimeZone;

import javax.inject.Inject;
import javax.inject.Named;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

import timber.log.Timber;

public class RecordingSelectionAdapter extends CursorAdapter implements StickyListHeadersAdapter {

    class ViewHolder {
        TextView nameView;
        TextView hourView;
        TextView durationView;
        ImageView recordingImage;
    }

    class HeaderViewHolder {
        TextView text;
    }

    protected ViewRecordingFragment mParent;
    protected Context mContext;

    /**
     * A single builder serves every row binding, so setRecordingImage sets each of its inputs
     * again before each request instead of relying on values left from an earlier row.
     */
    private ImageRequestBuilder mImgRequestBuilder = new ImageRequestBuilder();
    public static final String LOG_TAG = RecordingSelectionAdapter.class.getSimpleName();
    @Inject CameraManager mCameraManager;
    @Inject Session mSession;
    @Inject Picasso mPicasso;
    @Inject @Named("TimeFormat") DateTimeFormatter mTimeFormatter;
    private FontManager fontManager;

    public RecordingSelectionAdapter(final ViewRecordingFragment parent, final Cursor cursor) {
        super(parent.getActivity(), cursor, 0);
        mParent = parent;
        mContext = mParent.getActivity();
        // The @Inject fields stay null until the injection in the next statement runs, and that
        // statement requires the application context to implement ObjectGraphProvider.
        fontManager = FontManager.getInstance(mContext);
        ((ObjectGraphProvider) mContext.getApplicationContext()).inject(this);
    }

    /**
     * Runs only when no recycled row is available. It caches the child views in a ViewHolder tag
     * so bindView can skip repeated lookups, and it applies the font once per inflated row.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.list_item_recording, null);

        ViewHolder holder = new ViewHolder();
        holder.nameView = (TextView) view.findViewById(R.id.recording_selection_name);
        holder.hourView = (TextView) view.findViewById(R.id.recording_selection_hour);
        holder.durationView = (TextView) view.findViewById(R.id.recording_selection_duration);
        holder.recordingImage = (ImageView) view.findViewById(R.id.recording_image);

        view.setTag(holder);

        fontManager.setTypefaceForView(FontManager.FontName.FONT_LATO_REGULAR, holder.nameView, holder.hourView, holder.durationView);
        return view;
    }

    /**
     * CursorAdapter has already moved the cursor to this row's position, so createRecording reads
     * the right row. Each visible field is then set explicitly, so that a recycled row does not
     * keep values from its previous recording.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        try {
            ViewHolder holder = (ViewHolder) view.getTag();
            Recording recording = RecordingDB.createRecording(cursor);
            holder.recordingImage.setTag(recording.getId());

            Camera camera = mCameraManager.getCamera(recording.getCameraId(), recording.getCameraUuid());
            String cameraName;
            // The lookup by camera id and uuid can find nothing, for example after a camera is
            // removed; the row then shows the localized unknown-camera label.
            if (camera == null) {
                cameraName = mContext.getResources().getString(R.string.camera_name_unknown);
            } else {
                cameraName = camera.getName();
            }
            holder.nameView.setText(cameraName);

            TimeZone timeZone = mSession.getTimeZone();
            // The start time is placed in the session's zone, so the hour shown follows the
            // session's time zone rather than the device's.
            DateTime dt = new DateTime(recording.getStartTime(), DateTimeZone.forTimeZone(timeZone));
            holder.hourView.setText(dt.toString(mTimeFormatter));


            setImage(view, recording);
            setDuration(recording, holder);
            setRecordingImage(recording, holder);

            // Indicating active cell
            if (mParent.getSelectedRecording() != null && mParent.getSelectedRecording().getId().equals(recording.getId())) {
                view.setBackground(mContext.getResources().getDrawable(R.drawable.camera_selected_background));
            } else {
                // Resetting to null matters because rows are recycled: a row that once held the
                // selected recording would otherwise keep its highlight.
                view.setBackground(null);
            }

        } catch (Exception e) {
            // Any exception is logged and swallowed, which leaves the row with whatever fields
            // were set before the failure.
            Timber.e(e, "Unable to bind view.");
        }
    }

    /**
     * On a CursorAdapter, getItem moves the shared cursor to the position and returns it, so this
     * call repositions the same cursor that bindView reads.
     */
    public Recording getRecording(int position) {
        return RecordingDB.createRecording((Cursor) getItem(position));
    }


    /**
     * A convertView and its cached HeaderViewHolder are reused when supplied; otherwise the header
     * layout is inflated against the parent without being attached.
     */
    @Override
    public View getHeaderView(int i, View convertView, ViewGroup viewGroup) {
        HeaderViewHolder holder;
        View view;

        if (convertView == null) {
            holder = new HeaderViewHolder();

            LayoutInflater inflater = LayoutInflater.from(mContext);
            view = inflater.inflate(R.layout.template_recording_header, viewGroup, false);

            holder.text = (TextView) view.findViewById(R.id.text1);

            fontManager.setTypefaceForView(FontManager.FontName.FONT_LATO_REGULAR, holder.text);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (HeaderViewHolder) view.getTag();
        }

        // The text uses the same zone and format as getHeaderId, so what a header says matches how
        // its rows were grouped.
        Recording recording = getRecording(i);

        TimeZone timeZone = mSession.getTimeZone();

        DateTime date = new DateTime(recording.getStartTime(), DateTimeZone.forTimeZone(timeZone));
        String dateString = date.toString(DateTimeFormat.longDate());
        holder.text.setText(dateString);

        return view;
    }

    /**
     * Rows whose start times format to the same long date get the same id and therefore share a
     * header. For example, a recording at 23:30 UTC groups under the following day when the
     * session zone is UTC+2.
     */
    @Override
    public long getHeaderId(int i) {
        Recording recording = getRecording(i);
        TimeZone timeZone = mSession.getTimeZone();

        DateTime date = new DateTime(recording.getStartTime(), DateTimeZone.forTimeZone(timeZone));
        String dateString = date.toString(DateTimeFormat.longDate());
        return dateString.hashCode();
    }


    /**
     * Picasso shows the placeholder while loading and the error drawable if the snapshot request
     * fails, scaling the image to fit the view.
     */
    private void setRecordingImage(Recording recording, ViewHolder holder) {
        mImgRequestBuilder.setCamera(mCameraManager.getCamera(recording.getCameraId(), recording.getCameraUuid()));
        mImgRequestBuilder.setIsCloudSession(mSession.isCloudConnection());
        mImgRequestBuilder.setFIRMWAREVersion(mSession.getNvr().getFirmwareVersion());
        mImgRequestBuilder.setEndpoint(mSession.getEndpoint());
        mImgRequestBuilder.setPicasso(mPicasso);
        mImgRequestBuilder.buildRecordingSnapShot(recording)
                .fit()
                .placeholder(R.drawable.camera__img__icon)
                .error(R.drawable.camera__camera__icon)
                .into(holder.recordingImage);
    }

    /**
     * Integer division drops fractions: end minus start of 125,400 ms gives 125 s, which is passed
     * as 2 minutes and 5 seconds, and the leftover 400 ms is lost.
     */
    private void setDuration(Recording recording, ViewHolder holder) {
        int totalSeconds = (int) ((recording.getEndTime().getTime() - recording.getStartTime().getTime()) / 1000L);
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        holder.durationView.setText(mContext.getString(R.string.recording_duration, minutes, seconds));
    }

    /**
     * The lock icon follows the recording's locked flag, while the tag icon is hidden for every
     * row.
     */
    private void setImage(View view, Recording recording) {
        ImageView lockIcon = (ImageView) view.findViewById(R.id.recording_selection_lock);
        ImageView tagIcon = (ImageView) view.findViewById(R.id.recording_selection_tag);

        if (recording.isLocked()) {
            lockIcon.setVisibility(View.VISIBLE);
        } else {
            lockIcon.setVisibility(View.GONE);
        }
        tagIcon.setVisibility(View.GONE);
    }
}
