package com.alvavia.emsplayer.model;

import com.alvavia.emsplayer.util.JSONUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A recording's playlist as the recorder serves it: {"periods": [period, ...]}, each period as
 * Period reads it. A missing or null "periods" leaves the list empty.
 */
public class Playlist {
    private List<Period> periods = new ArrayList<>();

    public Playlist(JSONObject json) throws JSONException {
        JSONArray jsonPeriods = JSONUtils.getJSONArray(json, "periods", new JSONArray());
        for (int i = 0; i < jsonPeriods.length(); i++) {
            periods.add(new Period(jsonPeriods.getJSONObject(i)));
        }
    }

    public List<Period> getPeriods() {
        return periods;
    }

    /**
     * The total of all segment durations in ms, the same measure PlaylistLoader.seekTo walks, so
     * every position below it selects a segment.
     */
    public long getDuration() {
        long duration = 0;
        for (Period period : periods) {
            for (Segment segment : period.getSegments()) {
                duration += segment.getDuration();
            }
        }
        return duration;
    }
}
