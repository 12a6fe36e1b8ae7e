/*
 * Camera setup screen where the user gives the Wi-Fi network name and password, and can optionally
 * give a static address, subnet, gateway and two DNS servers, each entered as four boxes. The
 * CameraSetupInfo parcel comes from saved state or arguments in onCreate, is replaced in onResume
 * by a result from the security-selection screen, and is saved again in onSaveInstanceState. When
 * the view is built, the boxes are prefilled from the injected NetworkManager, and on continue
 * they are written back to it, so entries last between visits. Continue copies the fields into the
 * setup info and posts the provisioning screen. onCancel rejoins the original Wi-Fi network and
 * unwinds the setup entries on the back stack.
 */
package com.alvavia.unifivideo.fragment.setupDevice;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.alvavia.unifivideo.R;
import com.alvavia.unifivideo.activity.MainMenuActivity;
import com.alvavia.unifivideo.entity.CameraSetupInfo;
import com.alvavia.unifivideo.fragment.BaseFragment;
import com.alvavia.unifivideo.otto.event.ShowFragmentEvent;
import com.alvavia.unifivideo.util.AlertUtils;
import com.alvavia.unifivideo.util.FontManager;
import com.alvavia.unifivideo.util.FragmentResultManager;
import com.alvavia.unifivideo.util.NetworkManager;
import com.alvavia.unifivideo.util.NetworkUtils;

import javax.inject.Inject;

import timber.log.Timber;


public class SetupDeviceConfigureNetworkFragment extends BaseFragment {
    public static final String LOG_TAG = SetupDeviceConfigureNetworkFragment.class.getSimpleName();

    @Bind(R.id.button_continue)
    Button continueButton;

    @Bind(R.id.layout_advanced)
    LinearLayout advancedLayout;

    @Bind(R.id.layout_password)
    LinearLayout passwordLayout;

    @Bind(R.id.layout_static)
    LinearLayout staticLayout;

    @Bind(R.id.edit_network_name)
    EditText mNetworkName;

    @Bind(R.id.text_advanced)
    TextView advancedText;

    @Bind(R.id.text_general_basic)
    TextView basicText;

    @Bind(R.id.text_title)
    TextView tittleText;

    @Bind(R.id.text_subtitle)
    TextView subTittleText;

    @Bind(R.id.text_security)
    TextView securityText;

    @Bind(R.id.text_security_selection)
    TextView securitySelectionText;

    @Bind(R.id.text_static)
    TextView staticText;

    @Bind(R.id.text_subnet)
    TextView subnetText;

    @Bind(R.id.text_gateway)
    TextView gatewayText;

    @Bind(R.id.text_primary_dns)
    TextView primaryDNSText;

    @Bind(R.id.text_secondary_dns)
    TextView secondaryDNSText;

    @Bind(R.id.static_point_0)
    TextView staticPointText;

    @Bind(R.id.edit_password)
    EditText passwordEditText;

    @Bind(R.id.edit_security_layout)
    LinearLayout securityLayout;

    @Bind(R.id.password_separator)
    LinearLayout passwordSeparator;

    @Bind(R.id.edit_static_ip1)
    EditText staticIP1Text;

    @Bind(R.id.edit_static_ip2)
    EditText staticIP2Text;

    @Bind(R.id.edit_static_ip3)
    EditText staticIP3Text;

    @Bind(R.id.edit_static_ip4)
    EditText staticIP4Text;

    @Bind(R.id.edit_subnet_ip1)
    EditText subnetIP1Text;

    @Bind(R.id.edit_subnet_ip2)
    EditText subnetIP2Text;

    @Bind(R.id.edit_subnet_ip3)
    EditText subnetIP3Text;

    @Bind(R.id.edit_subnet_ip4)
    EditText subnetIP4Text;

    @Bind(R.id.edit_gateway_ip1)
    EditText gatewayIP1Text;

    @Bind(R.id.edit_gateway_ip2)
    EditText gatewayIP2Text;

    @Bind(R.id.edit_gateway_ip3)
    EditText gatewayIP3Text;

    @Bind(R.id.edit_gateway_ip4)
    EditText gatewayIP4Text;

    @Bind(R.id.edit_primary_dns_ip1)
    EditText primaryDNSIP1Text;

    @Bind(R.id.edit_primary_dns_ip2)
    EditText primaryDNSIP2Text;

    @Bind(R.id.edit_primary_dns_ip3)
    EditText primaryDNSIP3Text;

    @Bind(R.id.edit_primary_dns_ip4)
    EditText primaryDNSIP4Text;

    @Bind(R.id.edit_secondary_dns_ip1)
    EditText secondaryDNSIP1Text;

    @Bind(R.id.edit_secondary_dns_ip2)
    EditText secondaryDNSIP2Text;

    @Bind(R.id.edit_secondary_dns_ip3)
    EditText secondaryDNSIP3Text;

    @Bind(R.id.edit_secondary_dns_ip4)
    EditText secondaryDNSIP4Text;

    @Inject
    NetworkManager networkManager;

    /**
     * Backgrounds for the continue button when enabled and when disabled; both are built once in
     * onCreate.
     */
    private Drawable blueBackground;
    private Drawable greyBackground;
    private CameraSetupInfo mCameraSetupInfo;

    /**
     * Set by executeContinueProcess so that repeated taps or Enter presses are ignored. It is
     * cleared only when the SSID check fails, so after a successful continue this instance stays
     * locked.
     */
    private boolean mConfigurationInProcess = false;

    @Bind(R.id.text_continue_title_navbar)
    TextView mTitle;

    @Bind(R.id.text_continue_button)
    TextView mNext;

    /**
     * args should carry CAMERA_SETUP_INFO, because onResume, loadData and updateUI read the setup
     * info without a null check.
     */
    public static SetupDeviceConfigureNetworkFragment newInstance(Bundle args) {
        SetupDeviceConfigureNetworkFragment fragment = new SetupDeviceConfigureNetworkFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes priority over the arguments, so a recreated fragment keeps changes
        // made to the setup info, such as a chosen security mode.
        if (savedInstanceState != null) {
            mCameraSetupInfo = savedInstanceState.getParcelable("CAMERA_SETUP_INFO");
        } else if (getArguments() != null) {
            mCameraSetupInfo = getArguments().getParcelable("CAMERA_SETUP_INFO");
        }

        PorterDuff.Mode mMode = PorterDuff.Mode.SRC_ATOP;
        this.blueBackground = this.getResources().getDrawable(R.drawable.btn_small_rect);
        this.greyBackground = this.getResources().getDrawable(R.drawable.btn_small_rect_to_grey);
        // Only the grey drawable is tinted. SRC_ATOP paints the gray color over the drawable's
        // opaque pixels and keeps its shape.
        this.greyBackground.setColorFilter(this.getResources().getColor(R.color.gray), mMode);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setup_device_configure_network, container, false);
        ButterKnife.bind(this, view);

        // addListener runs before loadData, so each setText on the network name or password in
        // loadData already triggers updateUI through the text watchers.
        addListener();
        loadData();
        // Sizes the address boxes from widths that the layout has at this point.
        setIPSize();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A result keyed by this class's simple name replaces the setup info. That is the same
        // name sent as FRAGMENT_FOR_RESULT when the security screen is opened.
        if (getActivity() instanceof FragmentResultManager) {
            FragmentResultManager fragmentResultManager = (FragmentResultManager) getActivity();
            Bundle result = fragmentResultManager.getFragmentResult(SetupDeviceConfigureNetworkFragment.class.getSimpleName());
            if (result != null && result.containsKey("CAMERA_SETUP_INFO")) {
                mCameraSetupInfo = result.getParcelable("CAMERA_SETUP_INFO");
            }
        }

        Timber.d("onResume: " + mCameraSetupInfo);
        // WPA shows the password row. Any other security value hides the row and clears the
        // password, and through the text watcher that clearing also reruns updateUI.
        switch (mCameraSetupInfo.getProvisionedNetworkSecurity()) {
            case WPA:
                securitySelectionText.setText(R.string.setup_device_network_security_wpa);
                passwordLayout.setVisibility(View.VISIBLE);
                passwordSeparator.setVisibility(View.VISIBLE);
                break;
            default:
                securitySelectionText.setText(R.string.setup_device_network_security_none);
                passwordLayout.setVisibility(View.GONE);
                passwordSeparator.setVisibility(View.GONE);
                passwordEditText.setText("");
                break;
        }

        // Still needed under WPA, because the security mode can change without any text change
        // that would fire a watcher.
        updateUI();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Same key that onCreate reads back, so a recreated fragment restores this setup info.
        outState.putParcelable("CAMERA_SETUP_INFO", mCameraSetupInfo);
    }

    @Override
    public String getTitle() {
        return getString(R.string.title_activity_setup_device_network);
    }

    /**
     * Converts density-independent pixels to pixels for the current screen. For example, 100 at
     * density 2.0 gives 200.
     */
    public int pdToPx(int p) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, p, metrics);
    }


    public void onCancel() {
        // Rejoins the network recorded in the session before setup began, then restores the screen
        // stack.
        NetworkUtils.connectToWifiNetwork(getActivity(), mSession.getOriginalNetworkSSID());

        // Pop back to the newest entry that is not part of the device setup flow
        for (int i = getFragmentManager().getBackStackEntryCount() - 1; i >= 0; i--) {
            FragmentManager.BackStackEntry entry = getFragmentManager().getBackStackEntryAt(i);
            if (entry.getName().startsWith("SetupDevice")) {
                continue;
            } else {
                // Flag 0 pops every entry above the named one but keeps that entry, so it becomes
                // the visible screen.
                getFragmentManager().popBackStack(entry.getName(), 0);
                return;
            }
        }

        // Reached when the back stack is empty or every entry in it belongs to setup; the main
        // menu is then started instead.
        Intent intent = new Intent(getActivity(), MainMenuActivity.class);
        getActivity().startActivity(intent);
    }

    @Override
    protected void setFonts() {
        // Every label, address box, button and navbar text on this screen gets the same regular
        // typeface.
        fontManager.setTypefaceForView(FontManager.FontName.FONT_LATO_REGULAR,
                tittleText, securityText, securitySelectionText, advancedText, staticText, staticIP1Text, staticIP2Text, staticIP3Text, staticIP4Text,
                subnetText, subnetIP1Text, subnetIP2Text, subnetIP3Text, subnetIP4Text, gatewayText, gatewayIP1Text, gatewayIP2Text, gatewayIP3Text, gatewayIP4Text,
                primaryDNSText, primaryDNSIP1Text, primaryDNSIP2Text, primaryDNSIP3Text, primaryDNSIP4Text, secondaryDNSText, secondaryDNSIP1Text, secondaryDNSIP2Text,
                secondaryDNSIP3Text, secondaryDNSIP4Text, basicText, continueButton, passwordEditText, subTittleText, mNetworkName, mTitle, mNext);
    }

    private void setIPSize() {
        // Divides the static row into four equal box widths, after removing 100 dp of margin and
        // four separator widths. For example, a 1000 px row at density 2 with 10 px dots gives
        // (1000 - 200 - 40) / 4 = 190 px. Integer division drops any remainder, and the same width
        // is applied to all five address rows.
        int sizeWidth = (staticLayout.getWidth() - pdToPx(100) - staticPointText.getWidth() * 4) / 4;

        staticIP1Text.setWidth(sizeWidth);
        staticIP2Text.setWidth(sizeWidth);
        staticIP3Text.setWidth(sizeWidth);
        staticIP4Text.setWidth(sizeWidth);

        subnetIP1Text.setWidth(sizeWidth);
        subnetIP2Text.setWidth(sizeWidth);
        subnetIP3Text.setWidth(sizeWidth);
        subnetIP4Text.setWidth(sizeWidth);

        gatewayIP1Text.setWidth(sizeWidth);
        gatewayIP2Text.setWidth(sizeWidth);
        gatewayIP3Text.setWidth(sizeWidth);
        gatewayIP4Text.setWidth(sizeWidth);

        primaryDNSIP1Text.setWidth(sizeWidth);
        primaryDNSIP2Text.setWidth(sizeWidth);
        primaryDNSIP3Text.setWidth(sizeWidth);
        primaryDNSIP4Text.setWidth(sizeWidth);

        secondaryDNSIP1Text.setWidth(sizeWidth);
        secondaryDNSIP2Text.setWidth(sizeWidth);
        secondaryDNSIP3Text.setWidth(sizeWidth);
        secondaryDNSIP4Text.setWidth(sizeWidth);
    }

    private void loadData() {
        // A known SSID is shown and locked. Otherwise the field is cleared and enabled so the name
        // can be typed.
        if (!TextUtils.isEmpty(mCameraSetupInfo.getProvisionedNetworkSSID())) {
            mNetworkName.setText(mCameraSetupInfo.getProvisionedNetworkSSID());
            mNetworkName.setEnabled(false);
        } else {
            mNetworkName.setText("");
            mNetworkName.setEnabled(true);
        }

        // Each stored value overwrites its field only when it is non-null, so fields never saved
        // keep their layout defaults.
        if (networkManager.getPassword() != null) {
            passwordEditText.setText(networkManager.getPassword());
        }

        if (networkManager.getStaticIP1() != null) {
            staticIP1Text.setText(networkManager.getStaticIP1());
        }

        if (networkManager.getStaticIP2() != null) {
            staticIP2Text.setText(networkManager.getStaticIP2());
        }

        if (networkManager.getStaticIP3() != null) {
            staticIP3Text.setText(networkManager.getStaticIP3());
        }

        if (networkManager.getStaticIP4() != null) {
            staticIP4Text.setText(networkManager.getStaticIP4());
        }

        if (networkManager.getSubnetIP1() != null) {
            subnetIP1Text.setText(networkManager.getSubnetIP1());
        }

        if (networkManager.getSubnetIP2() != null) {
            subnetIP2Text.setText(networkManager.getSubnetIP2());
        }

        if (networkManager.getSubnetIP3() != null) {
            subnetIP3Text.setText(networkManager.getSubnetIP3());
        }

        if (networkManager.getSubnetIP4() != null) {
            subnetIP4Text.setText(networkManager.getSubnetIP4());
        }

        if (networkManager.getGatewayIP1() != null) {
            gatewayIP1Text.setText(networkManager.getGatewayIP1());
        }

        if (networkManager.getGatewayIP2() != null) {
            gatewayIP2Text.setText(networkManager.getGatewayIP2());
        }

        if (networkManager.getGatewayIP3() != null) {
            gatewayIP3Text.setText(networkManager.getGatewayIP3());
        }

        if (networkManager.getGatewayIP4() != null) {
            gatewayIP4Text.setText(networkManager.getGatewayIP4());
        }

        if (networkManager.getPrimaryDNSIP1() != null) {
            primaryDNSIP1Text.setText(networkManager.getPrimaryDNSIP1());
        }

        if (networkManager.getPrimaryDNSIP2() != null) {
            primaryDNSIP2Text.setText(networkManager.getPrimaryDNSIP2());
        }

        if (networkManager.getPrimaryDNSIP3() != null) {
            primaryDNSIP3Text.setText(networkManager.getPrimaryDNSIP3());
        }

        if (networkManager.getPrimaryDNSIP4() != null) {
            primaryDNSIP4Text.setText(networkManager.getPrimaryDNSIP4());
        }

        if (networkManager.getSecondaryDNSIP1() != null) {
            secondaryDNSIP1Text.setText(networkManager.getSecondaryDNSIP1());
        }

        if (networkManager.getSecondaryDNSIP2() != null) {
            secondaryDNSIP2Text.setText(networkManager.getSecondaryDNSIP2());
        }

        if (networkManager.getSecondaryDNSIP3() != null) {
            secondaryDNSIP3Text.setText(networkManager.getSecondaryDNSIP3());
        }

        if (networkManager.getSecondaryDNSIP4() != null) {
            secondaryDNSIP4Text.setText(networkManager.getSecondaryDNSIP4());
        }

        // The advanced section always starts collapsed. The mode sent on continue is therefore
        // dhcp unless the user expands it.
        advancedLayout.setVisibility(View.GONE);
    }

    /**
     * true enables the button with the blue background, false disables it with the grey one.
     */
    private void setContinueEnableButton(boolean type) {
        if (type) {
            continueButton.setEnabled(true);
            continueButton.setBackgroundDrawable(blueBackground);
        } else {
            continueButton.setEnabled(false);
            continueButton.setBackgroundDrawable(greyBackground);
        }
    }

    private void updateUI() {
        boolean isNetworkName = mNetworkName.getText().length() > 0;
        boolean isWPA = mCameraSetupInfo.getProvisionedNetworkSecurity() == CameraSetupInfo.NETWORK_SECURITY.WPA;
        boolean isPassword = passwordEditText.getText().length() > 0;

        // The security row opens the selection screen only once a network name is present; its
        // labels turn gray while the name is empty.
        securityLayout.setClickable(isNetworkName);
        securityText.setTextColor(getResources().getColor(isNetworkName ? R.color.black : R.color.gray));
        securitySelectionText.setTextColor(getResources().getColor(isNetworkName ? R.color.black : R.color.gray));

        // Under WPA, continue needs a non-empty password; for any other mode it is always enabled.
        // The SSID itself is checked later, in executeContinueProcess.
        if (isWPA) {
            if (isPassword) {
                setContinueEnableButton(true);
            } else {
                setContinueEnableButton(false);
            }
        } else {
            setContinueEnableButton(true);
        }
    }

    private void addListener() {
        passwordEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter with an empty password is consumed and does nothing. Otherwise continue
                // runs and false lets the key event go on. The listener sees both key down and key
                // up, but the in-process flag stops the second call.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (passwordEditText.getText().length() <= 0) {
                        return true;
                    }
                    executeContinueProcess();
                }
                return false;
            }
        });

        mNetworkName.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable arg0) {
                updateUI();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

        });

        passwordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable arg0) {
                updateUI();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

        });

        // Expanding hides the link and shows the static-address section. basicText below reverses
        // this, and on continue that visibility decides the network mode.
        advancedText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                advancedText.setVisibility(View.GONE);
                advancedLayout.setVisibility(View.VISIBLE);
            }
        });

        basicText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                advancedText.setVisibility(View.VISIBLE);
                advancedLayout.setVisibility(View.GONE);
            }
        });

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                executeContinueProcess();
            }
        });

        securityLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The current setup info travels with the request, so the security screen starts
                // from the same state.
                hideSoftKeyboard();

                Bundle bundle = new Bundle();
                bundle.putParcelable("CAMERA_SETUP_INFO", mCameraSetupInfo);
                // This class's simple name is the key onResume later looks up with
                // getFragmentResult.
                bundle.putString("FRAGMENT_FOR_RESULT", SetupDeviceConfigureNetworkFragment.class.getSimpleName());
                mUIBus.post(new ShowFragmentEvent(SetupDeviceNetworkSecurityFragment.newInstance(bundle)));
            }
        });
    }

    private void executeContinueProcess() {
        hideSoftKeyboard();

        // A second call while one is running only hides the keyboard and returns.
        if (mConfigurationInProcess) {
            return;
        }

        mConfigurationInProcess = true;

        String ssid;
        // An SSID from the setup info always wins; the typed network name is used only when it
        // is null or empty, as loadData then enables the field.
        if (!TextUtils.isEmpty(mCameraSetupInfo.getProvisionedNetworkSSID())) {
            ssid = mCameraSetupInfo.getProvisionedNetworkSSID();
        } else {
            ssid = mNetworkName.getText().toString();
        }

        // Validation failure clears the flag so the user can correct the name and try again.
        if (TextUtils.isEmpty(ssid)) {
            AlertUtils.showToast(getActivity(),
                    AlertUtils.ALERT_TYPE.ALERT,
                    getString(R.string.validation_error),
                    getString(R.string.setup_device_invalid_ssid));
            mConfigurationInProcess = false;
            return;
        }

        // Saved to NetworkManager first, so loadData can prefill the boxes if this screen is built
        // again.
        setNetworkInfo();

        // Each address joins its four boxes with dots even when some are blank. For example, 192,
        // 168, 1 and an empty fourth box give "192.168.1.".
        mCameraSetupInfo.setStaticIP(staticIP1Text.getText().toString() + "." + staticIP2Text.getText().toString() + "."
                + staticIP3Text.getText().toString() + "." + staticIP4Text.getText().toString());
        mCameraSetupInfo.setSubnetIP(subnetIP1Text.getText().toString() + "." + subnetIP2Text.getText().toString() + "."
                + subnetIP3Text.getText().toString() + "." + subnetIP4Text.getText().toString());
        mCameraSetupInfo.setGatewayIP(gatewayIP1Text.getText().toString() + "." + gatewayIP2Text.getText().toString() + "."
                + gatewayIP3Text.getText().toString() + "." + gatewayIP4Text.getText().toString());
        mCameraSetupInfo.setPrimaryDNS(primaryDNSIP1Text.getText().toString() + "." + primaryDNSIP2Text.getText().toString() + "."
                + primaryDNSIP3Text.getText().toString() + "." + primaryDNSIP4Text.getText().toString());
        mCameraSetupInfo.setSecondaryDNS(secondaryDNSIP1Text.getText().toString() + "." + secondaryDNSIP2Text.getText().toString() + "."
                + secondaryDNSIP3Text.getText().toString() + "." + secondaryDNSIP4Text.getText().toString());
        mCameraSetupInfo.setProvisionedNetworkSSID(ssid);
        // Static mode depends only on whether the advanced section is open at this moment, not on
        // whether its boxes hold values.
        mCameraSetupInfo.setProvisionedNetworkMode((advancedLayout.getVisibility() == View.VISIBLE) ? "static" : "dhcp");
        // The key is always copied. For non-WPA modes onResume has already emptied the field, so
        // the key is then an empty string.
        mCameraSetupInfo.setProvisionedNetworkKey(passwordEditText.getText().toString());

        Bundle bundle = new Bundle();
        bundle.putParcelable("CAMERA_SETUP_INFO", mCameraSetupInfo);

        // The bundle carries the updated setup info to the provisioning screen.
        mUIBus.post(new ShowFragmentEvent(SetupDeviceProvisioningFragment.newInstance(bundle)));
    }

    private void setNetworkInfo() {
        // Every box is stored as typed, including empty strings. Because these are non-null,
        // loadData later writes them back rather than keeping the layout defaults.
        networkManager.setPassword(passwordEditText.getText().toString());

        networkManager.setGatewayIP1(gatewayIP1Text.getText().toString());
        networkManager.setGatewayIP2(gatewayIP2Text.getText().toString());
        networkManager.setGatewayIP3(gatewayIP3Text.getText().toString());
        networkManager.setGatewayIP4(gatewayIP4Text.getText().toString());
        networkManager.setStaticIP1(staticIP1Text.getText().toString());
        networkManager.setStaticIP2(staticIP2Text.getText().toString());
        networkManager.setStaticIP3(staticIP3Text.getText().toString());
        networkManager.setStaticIP4(staticIP4Text.getText().toString());
        networkManager.setSubnetIP1(subnetIP1Text.getText().toString());
        networkManager.setSubnetIP2(subnetIP2Text.getText().toString());
        networkManager.setSubnetIP3(subnetIP3Text.getText().toString());
        networkManager.setSubnetIP4(subnetIP4Text.getText().toString());
        networkManager.setPrimaryDNSIP1(primaryDNSIP1Text.getText().toString());
        networkManager.setPrimaryDNSIP2(primaryDNSIP2Text.getText().toString());
        networkManager.setPrimaryDNSIP3(primaryDNSIP3Text.getText().toString());
        networkManager.setPrimaryDNSIP4(primaryDNSIP4Text.getText().toString());
        networkManager.setSecondaryDNSIP1(secondaryDNSIP1Text.getText().toString());
        networkManager.setSecondaryDNSIP2(secondaryDNSIP2Text.getText().toString());
        networkManager.setSecondaryDNSIP3(secondaryDNSIP3Text.getText().toString());
        networkManager.setSecondaryDNSIP4(secondaryDNSIP4Text.getText().toString());
    }
}
