/*
 * Base dialog that injects its dependencies in onCreate, taking them from the object graph held by
 * the application. It also restores the FRAGMENT_FOR_RESULT string there and writes it back in
 * onSaveInstanceState, so the value survives recreation. The dialog uses the default dialog style
 * and closes when touched outside.
 */
package com.alvavia.unifivideo.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvavia.unifivideo.R;
import com.alvavia.unifivideo.fragment.BaseFragment;
import com.alvavia.unifivideo.otto.UIBus;
import com.alvavia.unifivideo.util.ObjectGraphProvider;

import dagger.ObjectGraph;

import javax.inject.Inject;

public class BaseDialogFragment extends DialogFragment {

    //Injections
    protected  ObjectGraph objectGraph;
    @Inject
    protected UIBus mUIBus;

    public static String LOG_TAG = BaseFragment.class.getSimpleName();
    //Dialog Identifier for who is monitoring this dialog for result
    protected String fragmentForResult;

    //region Overrides

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context must implement ObjectGraphProvider, or this cast throws
        // ClassCastException. Injection happens here, so subclasses can use mUIBus once
        // super.onCreate has returned.
        ObjectGraphProvider objectGraphProvider = (ObjectGraphProvider)getActivity().getApplicationContext();
        objectGraph = objectGraphProvider.getObjectGraph();
        objectGraph.inject(this);

        // Saved state wins over arguments; if both are absent the field stays null.
        if (savedInstanceState != null) {
            fragmentForResult = savedInstanceState.getString("FRAGMENT_FOR_RESULT");
        } else if (getArguments() != null) {
            fragmentForResult = getArguments().getString("FRAGMENT_FOR_RESULT");
        }

        // Set default style for all DialogFragments to the default (0)
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DefaultDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        getDialog().setCanceledOnTouchOutside(true);
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("FRAGMENT_FOR_RESULT", fragmentForResult);
    }

    //endregion
}
