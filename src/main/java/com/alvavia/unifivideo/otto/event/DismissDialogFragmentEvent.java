/*
 * Event naming a dialog fragment and carrying a results Bundle for subscribers.
 */
package com.alvavia.unifivideo.otto.event;

import android.os.Bundle;

public class DismissDialogFragmentEvent {

    String dialogFragmentName;
    Bundle results;

    public DismissDialogFragmentEvent(String dialogFragmentName, Bundle results){
        this.dialogFragmentName = dialogFragmentName;

        // Null results become an empty Bundle, so getResults never returns null. The fragment name
        // is stored as given and may be null.
        if(results != null) {
            this.results = results;
        } else {
            this.results = new Bundle();
        }
    }

    public String getDialogFragmentName() {
        return dialogFragmentName;
    }

    public Bundle getResults() {
        return results;
    }

    @Override
    public String toString() {
        return "DismissDialogFragmentEvent{" +
                "dialogFragmentName='" + dialogFragmentName + '\'' +
                ", results=" + results +
                '}';
    }
}
