/*
 * Lets the user name the camera being set up, then hands the updated setup info to the
 * network-selection step. The CameraSetupInfo comes from saved state or the arguments under
 * CAMERA_SETUP_INFO, fills the name field when the view is built, and is saved again with each
 * state save. The continue button is enabled only while the field has text; continueClicked,
 * reached by the button or by Enter, validates the name, stores it and posts a ShowFragmentEvent
 * with the next fragment. Back and cancel both reconnect to the original WiFi network and pop the
 * back stack past the setup screens.
 */
package com.alvavia.unifivideo.fragment.setupDevice;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.alvavia.unifivideo.R;
import com.alvavia.unifivideo.activity.MainMenuActivity;
import com.alvavia.unifivideo.entity.CameraSetupInfo;
import com.alvavia.unifivideo.fragment.BaseFragment;
import com.alvavia.unifivideo.otto.event.ShowFragmentEvent;
import com.alvavia.unifivideo.util.AlertUtils;
import com.alvavia.unifivideo.util.FontManager;
import com.alvavia.unifivideo.util.NetworkUtils;

import timber.log.Timber;

public class SetupDeviceNameFragment extends BaseFragment {

  /**
   * Setup state passed along the steps: it is read from a bundle on creation, updated with the
   * chosen name, and handed forward in a new bundle.
   */
  private CameraSetupInfo mCameraSetupInfo;

    public static SetupDeviceNameFragment newInstance(Bundle arguments) {
    SetupDeviceNameFragment fragment = new SetupDeviceNameFragment();
    fragment.setArguments(arguments);
    return fragment;
  }

  private Drawable blueBackground;
  private Drawable greyBackground;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Saved state takes priority over the arguments, so a name stored before a recreation is kept
    // instead of the value first passed in.
    if (savedInstanceState != null) {
      mCameraSetupInfo = savedInstanceState.getParcelable("CAMERA_SETUP_INFO");
    } else if (getArguments() != null) {
      mCameraSetupInfo = getArguments().getParcelable("CAMERA_SETUP_INFO");
    }
    // The WiFi network info is only written to the debug log.
    ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    if(networkInfo != null) {
      Timber.d(networkInfo.toString());
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_setup_device_name, container, false);
    ButterKnife.bind(this, view);
    PorterDuff.Mode mMode = PorterDuff.Mode.SRC_ATOP;
    blueBackground = getResources().getDrawable(R.drawable.btn_small_rect);
    // Both backgrounds are loaded on each view creation and swapped by setContinueEnableButton.
    // Only the grey one gets a gray SRC_ATOP filter, which tints its drawn pixels and keeps the
    // shape's transparent areas.
    greyBackground = getResources().getDrawable(R.drawable.btn_small_rect_to_grey);
    greyBackground.setColorFilter(getResources().getColor(R.color.gray), mMode);
    // Throws if neither saved state nor the arguments supplied the setup info, because
    // mCameraSetupInfo is still null at that point.
    mCameraEdiText.setText(mCameraSetupInfo.getCameraName());
    addListener();
    return view;
  }

  @Override
  public void onResume() {
    super.onResume();
    // On returning to this screen, the button is re-evaluated and the field re-enabled, since the
    // Enter handler disables the field before continuing.
    setContinueEnableButton(mCameraEdiText.getText().toString().length() > 0);
    mCameraEdiText.setEnabled(true);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putParcelable("CAMERA_SETUP_INFO", mCameraSetupInfo);
  }

  /**
   * These view fields are package-private so the binding class in the same package can assign and
   * clear them; they are null before binding and after unbind.
   */
  TextView mTitle;

  TextView mNext;

  TextView mTitleText;

  TextView mInstructionsText;

  EditText mCameraEdiText;

  @Override public String getTitle() {
    return getString(R.string.title_activity_setup_device_name);
  }

  /**
   * The check trims the name but the stored value is not trimmed. For input "  " the trimmed
   * length is 0 and an alert is shown, while " Cam " passes and is saved with its spaces.
   */
  public void continueClicked() {
    hideSoftKeyboard();
    String name = mCameraEdiText.getText().toString();
    if (name.trim().length() == 0) {
      AlertUtils.showAlert(
          getActivity(),
          getString(R.string.setup_device_name_validation_error),
          getString(R.string.setup_device_name_enter_valid_name),
          null
      );
      // The field is re-enabled because the Enter path disabled it before calling here; otherwise
      // the user could not correct the name.
      mCameraEdiText.setEnabled(true);
      return;
    }
    mCameraSetupInfo.setCameraName(mCameraEdiText.getText().toString());
    Bundle bundle = new Bundle();
    bundle.putParcelable("CAMERA_SETUP_INFO", mCameraSetupInfo);
    // The renamed instance goes into a fresh bundle under the same key this fragment reads, so the
    // next screen receives the updated name.
    mUIBus.post(new ShowFragmentEvent(SetupDeviceSelectNetworkFragment.newInstance(bundle)));
  }

  /**
   * Reconnects to the original network first, even when nothing is popped. It then walks the back
   * stack from the top, skipping the name and unauthorized entries, and pops to the first other
   * entry while keeping that entry. For example, with SetupDeviceFragment,
   * SetupDeviceUnauthorizedFragment and SetupDeviceNameFragment at indices 0 to 2, indices 2 and 1
   * are skipped and SetupDeviceFragment is shown. It returns false when every entry is skipped,
   * and every entry must have a name.
   */
  @Override
  public boolean onBackPressed() {
    NetworkUtils.connectToWifiNetwork(getActivity(),mSession.getOriginalNetworkSSID());
    FragmentManager fm = getFragmentManager();
    for (int i = fm.getBackStackEntryCount() - 1; i>=0 ; i--) {
      FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(i);
      Timber.d(i + ": " + entry.getName());
      if (entry.getName().equals(SetupDeviceNameFragment.class.getSimpleName()) ||
          entry.getName().equals(SetupDeviceUnauthorizedFragment.class.getSimpleName())) {
        // Do nothing
      } else {
        Timber.d("popping back to " + entry.getName());
        fm.popBackStack(entry.getName(), 0);
        return true;
      }
    }
    return false;
  }

  /**
   * Broader than onBackPressed: any entry whose name starts with SetupDevice is skipped, so the
   * pop lands on the last screen before the setup flow. If there is no such entry, it starts
   * MainMenuActivity without finishing the current activity.
   */
  public void onCancel() {
    NetworkUtils.connectToWifiNetwork(getActivity(), mSession.getOriginalNetworkSSID());
    FragmentManager fm = getFragmentManager();
    for (int i = fm.getBackStackEntryCount() - 1; i >= 0; i--) {
      FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(i);
      if (entry.getName().startsWith("SetupDevice")) {
        // Do nothing
      } else {
        fm.popBackStack(entry.getName(),0);
        return;
      }
    }

    Intent mainMenuIntent = new Intent(getActivity(), MainMenuActivity.class);
    getActivity().startActivity(mainMenuIntent);
  }

  @Override protected void setFonts() {
    fontManager.setTypefaceForView(FontManager.FontName.FONT_LATO_REGULAR, mTitleText, mInstructionsText,
        mCameraEdiText, mContinueButton, mTitle, mNext);
  }

  Button mContinueButton;

  private void addListener() {
    mCameraEdiText.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

      @Override public void afterTextChanged(Editable s) {
        // Any character counts, including spaces, so a whitespace-only name enables the button and
        // is rejected later in continueClicked.
        setContinueEnableButton(s.length() > 0);
      }
    });

    mCameraEdiText.setOnKeyListener(new View.OnKeyListener() {
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Enter on an empty field is consumed and does nothing. With text, key down disables the
        // field first so further Enter presses cannot trigger continue again.
        if ((keyCode == KeyEvent.KEYCODE_ENTER)) {
          if (mCameraEdiText.getText().length() > 0) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
              mCameraEdiText.setEnabled(false);
              SetupDeviceNameFragment.this.continueClicked();
            }
          } else {
            return true;
          }
        }
        // Returning false for other keys, and for the Enter up event, lets the EditText handle
        // them normally.
        return false;
      }
    });
  }

  /**
   * The enabled state and the background change together, so the button's look matches whether it
   * accepts clicks.
   */
  private void setContinueEnableButton(boolean enable) {
    if (enable) {
      mContinueButton.setEnabled(true);
      mContinueButton.setBackgroundDrawable(blueBackground);
    } else {
      mContinueButton.setEnabled(false);
      mContinueButton.setBackgroundDrawable(greyBackground);
    }
  }

}
