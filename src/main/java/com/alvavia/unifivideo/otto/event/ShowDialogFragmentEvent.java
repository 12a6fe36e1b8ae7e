/*
 * Event carrying the dialog fragment to show, set once through the constructor.
 */
package com.alvavia.unifivideo.otto.event;

import android.os.Bundle;

import com.alvavia.unifivideo.dialog.BaseDialogFragment;

public class ShowDialogFragmentEvent {

    BaseDialogFragment mFragment;

    Bundle mBundle;

    boolean mAddToBackStack;

    public ShowDialogFragmentEvent(BaseDialogFragment fragment){
        mFragment = fragment;
    }

    public BaseDialogFragment getFragment() {
        return mFragment;
    }

}
