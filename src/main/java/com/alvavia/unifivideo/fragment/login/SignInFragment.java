/*
 * Shows the sign-in screen: onCreateView inflates the layout, binds the fields through
 * ButterKnife, fills in the version text and tints the sign-in text and image light blue. Clicks
 * reach connectDirectlyClicked and termsOfServiceClicked through the binding class. The first
 * posts an event on the UI bus to show SsoFragment, and the second opens a web page.
 */
package com.alvavia.unifivideo.fragment.login;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.alvavia.unifivideo.R;
import com.alvavia.unifivideo.fragment.BaseFragment;
import com.alvavia.unifivideo.otto.event.ShowFragmentEvent;
import com.alvavia.unifivideo.util.FontManager;

public class SignInFragment extends BaseFragment {

    /**
     * Package-private so the binding class in the same package can assign them; null until
     * ButterKnife.bind runs.
     */
    ImageView mSignInImage;
    TextView mSignInText;
    TextView mTermsOfService;
    TextView mAppVersion;

    public static SignInFragment newInstance(Bundle extras) {
        SignInFragment fragment = new SignInFragment();
        fragment.setArguments(extras);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment host adds the returned view itself.
        View view =  inflater.inflate(R.layout.fragment_sign_in, container, false);

        // Must come before any use of the fields below; setFonts also reads them, so it needs a
        // bound view too.
        ButterKnife.bind(this, view);

        // Fills the format string with fixed literal arguments rather than values read at run
        // time.
        mAppVersion.setText(getString(R.string.app_version_text, "1.3.6", 10306005));

        mSignInText.setTextColor(getResources().getColor(R.color.light_blue));
        mSignInImage.setColorFilter(getResources().getColor(R.color.light_blue), PorterDuff.Mode.SRC_ATOP);

        return view;
    }

    @Override
    protected void setFonts() {
        fontManager.setTypefaceForView(FontManager.FontName.FONT_LATO_REGULAR, mSignInText, mTermsOfService, mAppVersion);
    }

    @Override
    public CharSequence getTitle() {
        return getString(R.string.sign_in);
    }

    @Override
    public TAB getTab() {
        return null;
    }

    @Override
    public boolean shouldVerifyAccount() {
        return false;
    }

    public void connectDirectlyClicked(View v) {
        mUIBus.post(new ShowFragmentEvent(SsoFragment.newInstance(null)));
    }

    public void termsOfServiceClicked(View v) {
        Intent termsOfServiceIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://vendor.example/legal/terms-of-service/mobile/"));
        // Throws ActivityNotFoundException when no installed app handles the view intent.
        startActivity(termsOfServiceIntent);
    }

}
