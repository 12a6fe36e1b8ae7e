/*
 * Holds the criteria for filtering recordings (chosen cameras, a date range, motion and full-time
 * flags, a lock state) and carries them between Android components as a Parcelable. On
 * construction it computes preset bounds for today, the last week and the last month in the given
 * zone. setDateFilter copies one of these presets into dateFrom and dateTo, and the has* methods
 * report whether any criterion is active. writeToParcel and the Parcel constructor must handle the
 * fields in exactly the same order.
 */
package com.alvavia.unifivideo.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.DurationFieldType;
import org.joda.time.MutableDateTime;

public class RecordingFilter implements Parcelable {

    public static final String LOG_TAG = RecordingFilter.class.getSimpleName();

    /**
     * Never null: it starts as an empty list and setCameras swaps a null argument for a new empty
     * list, so hasCameraFilter can call size() directly.
     */
    private List<Camera> cameras = new ArrayList<>();

    private DateTime dateFrom;

    private DateTime dateTo;

    private boolean motionRecord;

    private boolean fullTimeRecord;

    private LOCK_FILTER lockFilter;

    private DATE_FILTER dateFilter;

    /**
     * The four preset bounds are fixed when the object is built and are not refreshed, so a filter
     * kept past midnight still points at the day it was created.
     */
    private DateTime todayStart;

    private DateTime todayEnd;

    private DateTime lastWeekStart;

    private DateTime lastMonthStart;

    private TimeZone timeZone;

    public RecordingFilter(TimeZone timeZone) {
        this.timeZone = timeZone;
        initPresets();
    }

    /**
     * Used only by the Parcel constructor; timeZone is still null here, and every value this
     * computes is overwritten by what is read from the parcel.
     */
    private RecordingFilter() {
        initPresets();
    }

    private void initPresets() {

        // Joda's forTimeZone maps a null TimeZone to the default zone, which is the case when
        // called from the private constructor.
        DateTime now = DateTime.now(DateTimeZone.forTimeZone(this.timeZone));

        MutableDateTime nowTemp1 = now.toMutableDateTime();
        nowTemp1.setMillisOfSecond(999);
        nowTemp1.setSecondOfMinute(59);
        // setMinuteOfDay(59) moves the clock to 00:59, so the hour has to be set after it; in this
        // order the result is 23:59:59.999 of the current day.
        nowTemp1.setMinuteOfDay(59);
        nowTemp1.setHourOfDay(23);
        this.todayEnd = nowTemp1.toDateTime();

        MutableDateTime nowTemp2 = now.toMutableDateTime();
        nowTemp2.setMillisOfSecond(0);
        nowTemp2.setSecondOfMinute(0);
        // Same ordering as above: minute-of-day 0 gives 00:00, and the hour is then set again to
        // 0, giving midnight at the start of today.
        nowTemp2.setMinuteOfDay(0);
        nowTemp2.setHourOfDay(0);
        this.todayStart = nowTemp2.toDateTime();

        // Last week starts at midnight seven days before today
        MutableDateTime nowTemp3 = new MutableDateTime(this.todayStart);
        nowTemp3.add(DurationFieldType.days(), -7);
        this.lastWeekStart = nowTemp3.toDateTime();

        MutableDateTime nowTemp4 = new MutableDateTime(this.todayStart);
        // Joda clamps to the last valid day of the month, so a todayStart of 31 March 00:00
        // becomes 28 or 29 February 00:00.
        nowTemp4.add(DurationFieldType.months(), -1);
        this.lastMonthStart = nowTemp4.toDateTime();
    }

    public static final Creator<RecordingFilter> CREATOR
            = new Creator<RecordingFilter>() {
        public RecordingFilter createFromParcel(Parcel in) {
            return new RecordingFilter(in);
        }

        public RecordingFilter[] newArray(int size) {
            return new RecordingFilter[size];
        }
    };

    /**
     * Must mirror writeToParcel field for field; a long of 0 stands for a null DateTime.
     */
    public RecordingFilter(Parcel source) {
        this();
        // The class loader is passed so the Camera entries in the list can be rebuilt.
        source.readList(this.cameras, this.getClass().getClassLoader());

        {
            long tempValue = source.readLong();
            // new DateTime(millis) uses the default zone, not the parcelled timeZone; an instant
            // at exactly epoch millis 0 would come back as null.
            this.dateFrom = tempValue != 0 ? new DateTime(tempValue) : null;
        }

        {
            long tempValue = source.readLong();
            this.dateTo = tempValue != 0 ? new DateTime(tempValue) : null;
        }

        this.motionRecord = source.readInt() == 1;
        this.fullTimeRecord = source.readInt() == 1;
        this.lockFilter = (LOCK_FILTER) source.readSerializable();
        this.dateFilter = (DATE_FILTER) source.readSerializable();

        {
            long tempValue = source.readLong();
            this.todayStart = tempValue != 0 ? new DateTime(tempValue) : null;
        }

        {
            long tempValue = source.readLong();
            this.todayEnd = tempValue != 0 ? new DateTime(tempValue) : null;
        }

        {
            long tempValue = source.readLong();
            this.lastWeekStart = tempValue != 0 ? new DateTime(tempValue) : null;
        }

        {
            long tempValue = source.readLong();
            this.lastMonthStart = tempValue != 0 ? new DateTime(tempValue) : null;
        }

        // The zone is restored last and the presets read above are kept as they are rather than
        // being recomputed in this zone.
        this.timeZone = (TimeZone) source.readSerializable();
    }

    public void setLockFilter(LOCK_FILTER lockFilter) {
        this.lockFilter = lockFilter;
    }

    /**
     * Both isLocked and isUnlocked return false while no lock filter is set.
     */
    public boolean isLocked() {
        return this.lockFilter == LOCK_FILTER.LOCKED;
    }

    public boolean isUnlocked() {
        return this.lockFilter == LOCK_FILTER.UNLOCKED;
    }

    public List<Camera> getCameras() {
        return cameras;
    }

    /**
     * The list is stored by reference, so later changes to the caller's list, or to the list
     * returned by getCameras, change this filter.
     */
    public void setCameras(List<Camera> cameras) {
        if (cameras != null) {
            this.cameras = cameras;
        } else {
            this.cameras = new ArrayList<>();
        }
    }

    public DateTime getDateFrom() {
        return dateFrom;
    }

    public void setDateFrom(DateTime dateFrom) {
        this.dateFrom = dateFrom;
    }

    public DateTime getDateTo() {
        return dateTo;
    }

    public void setDateTo(DateTime dateTo) {
        this.dateTo = dateTo;
    }

    public DATE_FILTER getDateFilter() {
        return dateFilter;
    }

    /**
     * TODAY, LAST_WEEK and LAST_MONTH all end at todayEnd; for example, with today the 10th,
     * LAST_WEEK gives the 3rd 00:00 to the 10th 23:59:59.999, eight calendar dates. CUSTOM and
     * null clear both bounds, so a caller choosing CUSTOM has to set dateFrom and dateTo
     * afterwards.
     */
    public void setDateFilter(DATE_FILTER dateFilter) {

        this.dateFilter = dateFilter;

        if (dateFilter != null) {
            switch (dateFilter) {
                case TODAY:
                    this.dateFrom = todayStart;
                    this.dateTo = todayEnd;
                    break;
                case LAST_WEEK:
                    this.dateFrom = lastWeekStart;
                    this.dateTo = todayEnd;
                    break;
                case LAST_MONTH:
                    this.dateFrom = lastMonthStart;
                    this.dateTo = todayEnd;
                    break;
                case CUSTOM:
                    this.dateFrom = null;
                    this.dateTo = null;
                    break;
            }
        } else {
            this.dateFrom = null;
            this.dateTo = null;
        }

    }

    public boolean isMotionRecord() {
        return motionRecord;
    }

    public void setMotionRecord(boolean motionRecord) {
        this.motionRecord = motionRecord;
    }

    public boolean isFullTimeRecord() {
        return fullTimeRecord;
    }

    public void setFullTimeRecord(boolean fullTimeRecord) {
        this.fullTimeRecord = fullTimeRecord;
    }

    public TimeZone getTimeZone() {
        return this.timeZone;
    }

    /**
     * Changing the zone does not recompute todayStart, todayEnd or the other presets.
     */
    public void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    @Override
    public String toString() {
        return "RecordingFilter{" +
                "cameras=" + cameras +
                ", dateFrom=" + dateFrom +
                ", dateTo=" + dateTo +
                ", motionRecord=" + motionRecord +
                ", fullTimeRecord=" + fullTimeRecord +
                ", lockFilter=" + lockFilter +
                ", dateFilter=" + dateFilter +
                ", todayStart=" + todayStart +
                ", todayEnd=" + todayEnd +
                ", lastWeekStart=" + lastWeekStart +
                ", lastMonthStart=" + lastMonthStart +
                ", timeZone=" + timeZone +
                '}';
    }

    public enum LOCK_FILTER {
        LOCKED,
        UNLOCKED
    }

    public enum DATE_FILTER {
        TODAY,
        LAST_WEEK,
        LAST_MONTH,
        CUSTOM
    }

    public boolean hasFilters() {
        return hasCameraFilter() || hasMotionFilter() || hasLockFilter() || hasDateFilters();
    }

    /**
     * A single bound is enough to count as an active date filter.
     */
    public boolean hasDateFilters() {
        return getDateFrom() != null || getDateTo() != null;
    }

    public boolean hasCameraFilter() {
        return this.cameras.size() > 0;
    }

    public boolean hasMotionFilter() {
        return isMotionRecord() || isFullTimeRecord();
    }

    /**
     * Either LOCKED or UNLOCKED counts as an active lock filter; only null means none.
     */
    public boolean hasLockFilter() {
        return this.lockFilter != null;
    }

    public DateTime getTodayStart() {
        return todayStart;
    }

    public DateTime getTodayEnd() {
        return todayEnd;
    }

    public DateTime getLastWeekStart() {
        return lastWeekStart;
    }

    public DateTime getLastMonthStart() {
        return lastMonthStart;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(this.cameras);
        // Null dates are written as 0, the marker the Parcel constructor turns back into null.
        dest.writeLong(this.dateFrom != null ? this.dateFrom.getMillis() : 0);
        dest.writeLong(this.dateTo != null ? this.dateTo.getMillis() : 0);
        dest.writeInt(this.motionRecord ? 1 : 0);
        dest.writeInt(this.fullTimeRecord ? 1 : 0);
        dest.writeSerializable(this.lockFilter);
        dest.writeSerializable(this.dateFilter);
        dest.writeLong(this.todayStart != null ? this.todayStart.getMillis() : 0);
        dest.writeLong(this.todayEnd != null ? this.todayEnd.getMillis() : 0);
        dest.writeLong(this.lastWeekStart != null ? this.lastWeekStart.getMillis() : 0);
        dest.writeLong(this.lastMonthStart != null ? this.lastMonthStart.getMillis() : 0);
        dest.writeSerializable(this.timeZone);
    }
}
