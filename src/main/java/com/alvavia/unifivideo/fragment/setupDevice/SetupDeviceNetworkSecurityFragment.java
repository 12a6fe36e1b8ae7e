/*
 * Shows a two-option choice between no network security and WPA for a camera being set up, and
 * keeps the choice in a CameraSetupInfo parcel. The parcel arrives through the saved state or the
 * fragment arguments in onCreate. onCreateView shows it by calling setView, setFont, addListener
 * and loadData in that order, and onSaveInstanceState writes it back. Tapping an option updates
 * both rows and stores the choice on the parcel. finishFragment then hands the parcel to the host
 * activity under the same CAMERA_SETUP_INFO key and pops the back stack.
 */
package com.alvavia.unifivideo.fragment.setupDevice;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.alvavia.unifivideo.R;
import com.alvavia.unifivideo.entity.CameraSetupInfo;
import com.alvavia.unifivideo.fragment.BaseFragment;
import com.alvavia.unifivideo.util.FontManager;
import com.alvavia.unifivideo.util.FragmentResultManager;

public class SetupDeviceNetworkSecurityFragment extends BaseFragment {

    private TextView mTitleText;
    private LinearLayout noneLayout;
    private TextView mNoneText;
    private ImageView noneImage;
    private LinearLayout wpaLayout;
    private TextView mWpaText;
    private ImageView wpaImage;

    /**
     * Setup state shared by every method here. loadData and both click handlers dereference it, so
     * it must arrive through the arguments or saved state before the view is created.
     */
    private CameraSetupInfo mCameraSetupInfo;

    public static SetupDeviceNetworkSecurityFragment newInstance(Bundle args) {

        SetupDeviceNetworkSecurityFragment fragment = new SetupDeviceNetworkSecurityFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state is checked before the arguments, so a choice made before recreation is not
        // replaced by the value first passed in. If neither holds a parcel, the field stays null.
        if (savedInstanceState != null) {
            mCameraSetupInfo = savedInstanceState.getParcelable("CAMERA_SETUP_INFO");
        } else if (getArguments() != null) {
            mCameraSetupInfo = getArguments().getParcelable("CAMERA_SETUP_INFO");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same key onCreate reads back, so the current selection survives recreation.
        outState.putParcelable("CAMERA_SETUP_INFO", mCameraSetupInfo);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_setup_device_network_security, container, false);
        ButterKnife.bind(SetupDeviceNetworkSecurityFragment.this, view);

        // setView must run before setFont, addListener and loadData, because all of them use the
        // fields it fills.
        setView(view);

        setFont();

        addListener();

        loadData();

        return view;
    }

    @Override
    public String getTitle() {
        return getString(R.string.title_activity_setup_device_network_selection);
    }

    private void loadData() {
        // Only WPA checks the WPA row; NONE and any other value fall to the default branch and
        // check the no-security row. Only the checked image is set here, so the other row keeps
        // whatever image the layout gives it.
        switch (mCameraSetupInfo.getProvisionedNetworkSecurity()) {
            case WPA:
                wpaImage.setImageDrawable(getResources().getDrawable(R.drawable.control_selectcheck));
                mNoneText.setTextColor(getResources().getColor(R.color.gray));
                break;
            default:
                noneImage.setImageDrawable(getResources().getDrawable(R.drawable.control_selectcheck));
                mWpaText.setTextColor(getResources().getColor(R.color.gray));
                break;
        }
    }

    private void addListener() {

        noneLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mNoneText.setTextColor(getResources().getColor(R.color.black));
                mWpaText.setTextColor(getResources().getColor(R.color.gray));

                noneImage.setImageDrawable(getResources().getDrawable(R.drawable.control_selectcheck));
                wpaImage.setImageDrawable(getResources().getDrawable(R.drawable.control_selectunchecked));

                // The parcel is changed in place before finishFragment puts it into the result
                // bundle.
                mCameraSetupInfo.setProvisionedNetworkSecurity(CameraSetupInfo.NETWORK_SECURITY.NONE);

                finishFragment();
            }
        });

        wpaLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mNoneText.setTextColor(getResources().getColor(R.color.gray));
                mWpaText.setTextColor(getResources().getColor(R.color.black));

                noneImage.setImageDrawable(getResources().getDrawable(R.drawable.control_selectunchecked));
                wpaImage.setImageDrawable(getResources().getDrawable(R.drawable.control_selectcheck));

                mCameraSetupInfo.setProvisionedNetworkSecurity(CameraSetupInfo.NETWORK_SECURITY.WPA);

                finishFragment();
            }
        });
    }

    private void setFont() {
        // fontManager is inherited; the title and both option labels get the same typeface.
        fontManager.setTypefaceForView(FontManager.FontName.FONT_LATO_REGULAR,
                mTitleText, mNoneText, mWpaText);
    }

    private void setView(View view) {
        mTitleText = (TextView) view.findViewById(R.id.setup_device_network_security_tittle);
        noneLayout = (LinearLayout) view.findViewById(R.id.setup_device_network_security_none);
        mNoneText = (TextView) view.findViewById(R.id.setup_device_network_security_none_text);
        noneImage = (ImageView) view.findViewById(R.id.setup_device_network_security_none_image);
        wpaLayout = (LinearLayout) view.findViewById(R.id.setup_device_network_security_wpa);
        mWpaText = (TextView) view.findViewById(R.id.setup_device_network_security_wpa_text);
        wpaImage = (ImageView) view.findViewById(R.id.setup_device_network_security_wpa_image);
    }

    private void finishFragment() {

        // Nothing is delivered, and the fragment stays on screen, unless a result target is set
        // and the host activity implements FragmentResultManager. The UI and parcel changes from
        // the click remain either way.
        if (fragmentForResult != null &&
                getActivity() instanceof FragmentResultManager) {

            Bundle data = new Bundle();
            data.putParcelable("CAMERA_SETUP_INFO", mCameraSetupInfo);

            ((FragmentResultManager) getActivity()).setFragmentResult(fragmentForResult, data);
            // Leaves this screen only after the activity has been handed the result.
            getFragmentManager().popBackStack();
        }
    }
}
