/*
 * Inflates the setup layout, binds its views with ButterKnife and puts getTitle's text in the
 * title view; onNext then picks the next screen from a system feature check. The next screen is
 * not shown here but posted as a ShowFragmentEvent on mUIBus, so whatever subscribes to that bus
 * performs the switch. setFonts reads the same seven bound fields, so the views it styles exist
 * only once onCreateView has run.
 */
package com.alvavia.unifivideo.fragment.setupDevice;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.alvavia.unifivideo.R;
import com.alvavia.unifivideo.fragment.BaseFragment;
import com.alvavia.unifivideo.fragment.setupDevice.btle.SetupBtleDeviceFragment;
import com.alvavia.unifivideo.otto.event.ShowFragmentEvent;
import com.alvavia.unifivideo.util.FontManager;

import timber.log.Timber;

/**
 * First screen of adding a camera: tells the steps, then goes on to finding the camera over
 * Bluetooth LE where the phone has it, else over the camera's setup Wi-Fi network.
 */
public class SetupDeviceFragment extends BaseFragment {

    // Bound in SetupDeviceFragment_ViewBinding
    TextView mTitle;
    TextView mNext;
    TextView mTitle1;
    TextView mTitle2;
    TextView mTitle3;
    TextView mSubtitle;
    TextView mInstructions;

    public static BaseFragment newInstance(Bundle args) {
        BaseFragment fragment = new SetupDeviceFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setup_device, container, false);
        // Binding must come before setText, or mTitle is still null and the call throws.
        ButterKnife.bind(this, view);
        mTitle.setText(getTitle());
        return view;
    }

    @Override
    public String getTitle() {
        // The text is read from resources on each call, so it follows the current locale.
        return getString(R.string.setup_device_title);
    }

    public void onNext(View view) {
        BaseFragment next;
        // getActivity() is dereferenced, so this needs the fragment attached to an activity.
        if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Timber.d("Looking for the camera over Bluetooth LE.");
            // This screen is built with no arguments, while the Wi-Fi path goes through
            // newInstance with a null bundle.
            next = new SetupBtleDeviceFragment();
        } else {
            Timber.d("Looking for the camera's setup Wi-Fi network.");
            next = SetupDeviceSelectCameraFragment.newInstance(null);
        }
        mUIBus.post(new ShowFragmentEvent(next));
    }

    @Override
    protected void setFonts() {
        // A single Lato Regular typeface is applied to all seven text views in one call.
        fontManager.setTypefaceForView(FontManager.FontName.FONT_LATO_REGULAR, mTitle, mNext, mTitle1, mTitle2,
                mTitle3, mSubtitle, mInstructions);
    }
}
