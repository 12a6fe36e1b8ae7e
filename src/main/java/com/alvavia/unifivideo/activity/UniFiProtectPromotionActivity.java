/*
 * Shows a full-screen promotion: after the layout is bound, clicks either close the screen or open
 * one of two external pages, and three extra items get their title and summary text. Each onResume
 * hides the close button, caption and upgrade link and fades them back in, slides the extras
 * container into place, fades the items in one after another, and starts the intro video. When
 * that clip completes, a second clip plays and restarts on every completion. onPause stops
 * playback, so the next resume starts again from the intro clip.
 */
package com.alvavia.unifivideo.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.ButterKnife;

import com.devbrackets.android.exomedia.ui.widget.VideoView;
import com.alvavia.unifivideo.R;
import com.alvavia.unifivideo.util.DimenUtils;

import timber.log.Timber;

public class UniFiProtectPromotionActivity extends Activity {


    /**
     * Timings in milliseconds; DEFAULT_ANIMATION_DELAY is both the initial delay and the step
     * between successive extra items.
     */
    private static final int DEFAULT_ANIMATION_DELAY = 150;
    private static final int DEFAULT_ANIMATION_DURATION = 400;
    private static final int STATIC_ELEMENTS_ANIMATION_DURATION = 250;
    private static final int EXTRAS_CONTAINER_ANIMATION_DURATION = 700;
    /**
     * Evaluated once when the class is initialised; it is the starting Y offset that the extras
     * container animates back from to 0.
     */
    private static final int EXTRAS_CONTAINER_TRANSLATION = -DimenUtils.dp(10);

    public static void open(Context context) {
        Intent intent = new Intent(context, UniFiProtectPromotionActivity.class);
        context.startActivity(intent);
    }


    @BindView(R.id.videoView)
    VideoView mVideoView;

    @BindView(R.id.extrasContainer)
    ScrollView mExtrasContainer;

    @BindView(R.id.close)
    View mClose;

    @BindView(R.id.upgradeNow)
    TextView mUpgradeNow;

    @BindView(R.id.upgradeCaption)
    TextView mUpgradeCaption;

    @BindView(R.id.upgradeMessage)
    TextView mUpgradeMessage;

    @BindView(R.id.buttonPlayStore)
    Button mButtonPlayStore;

    /**
     * The order of these ids sets the array index that prepareExtraItems maps to title and summary
     * strings 1 to 3.
     */
    @BindViews({R.id.extra1, R.id.extra2, R.id.extra3})
    RelativeLayout[] mExtraItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_unifi_protect_promotion);

        // Binding must follow setContentView, because the views are looked up in the inflated
        // layout.
        ButterKnife.bind(this);

        mClose.setOnClickListener((v) -> {
            finish();
        });

        mUpgradeNow.setOnClickListener((v) -> {
            // Hands the web address to whatever app handles ACTION_VIEW, typically a browser.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://protect.vendor.example/"));
            startActivity(intent);
        });

        mButtonPlayStore.setOnClickListener((v) -> {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.alvavia.unifi.protect"));
            startActivity(intent);
        });

        prepareExtraItems();
    }

    private void prepareExtraItems() {

        // The index chooses the string pair, so i = 1 (the extra2 view) gets title2 and summary2;
        // the fixed bound of 3 matches the three bound views.
        for (int i = 0; i < 3; i++) {
            TextView titleTextView = (TextView) mExtraItems[i].findViewById(R.id.title);
            TextView messageTextView = (TextView) mExtraItems[i].findViewById(R.id.summary);
            switch (i) {
                case 0:
                    titleTextView.setText(R.string.unifi_protect_promo_title1);
                    messageTextView.setText(R.string.unifi_protect_promo_summary1);
                    break;
                case 1:
                    titleTextView.setText(R.string.unifi_protect_promo_title2);
                    messageTextView.setText(R.string.unifi_protect_promo_summary2);
                    break;
                case 2:
                    titleTextView.setText(R.string.unifi_protect_promo_title3);
                    messageTextView.setText(R.string.unifi_protect_promo_summary3);
                    break;
            }
        }
    }

    private void revealExtras() {
        // The container starts shifted by EXTRAS_CONTAINER_TRANSLATION and slides to its resting
        // position over 700 ms, after a 150 ms delay.
        mExtrasContainer.setTranslationY(EXTRAS_CONTAINER_TRANSLATION);
        mExtrasContainer.animate()
                .setStartDelay(DEFAULT_ANIMATION_DELAY)
                .setDuration(EXTRAS_CONTAINER_ANIMATION_DURATION)
                .translationY(0);
        revealExtraItems(mExtraItems);
    }

    private void revealExtraItems(RelativeLayout... views) {
        int i = 0;
        // With the default constants the three items start fading at 0, 150 and 300 ms, each over
        // 400 ms, so the last is fully visible at 700 ms.
        for (RelativeLayout item : views) {
            item.setAlpha(0.0f);
            item.animate()
                    .alpha(1.0f)
                    .setDuration(DEFAULT_ANIMATION_DURATION)
                    .setStartDelay(i * DEFAULT_ANIMATION_DELAY);
            i++;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Alpha is reset on every resume, so the fade-in replays each time the screen comes back,
        // not only the first time.
        mClose.setAlpha(0.0f);
        mUpgradeCaption.setAlpha(0.0f);
        mUpgradeNow.setAlpha(0.0f);

        revealExtras();

        mClose.animate().alpha(1.0f).setDuration(STATIC_ELEMENTS_ANIMATION_DURATION).setStartDelay(DEFAULT_ANIMATION_DELAY);
        mUpgradeCaption.animate().alpha(1.0f).setDuration(STATIC_ELEMENTS_ANIMATION_DURATION).setStartDelay(DEFAULT_ANIMATION_DELAY);
        mUpgradeNow.animate().alpha(1.0f).setDuration(STATIC_ELEMENTS_ANIMATION_DURATION).setStartDelay(DEFAULT_ANIMATION_DELAY);

        setupVideo();
    }

    /**
     * Only the intro clip is set here; playback begins in the prepared listener once the player is
     * ready, and completion hands over to playLoop.
     */
    private void setupVideo() {
        mVideoView.setVideoURI(getVideoUriFromAssets("unifi_protect_promo_start.mp4"));
        mVideoView.setOnCompletionListener(() -> {
            playLoop();
        });
        mVideoView.setOnPreparedListener(mVideoView::start);
    }

    private void playLoop() {
        Timber.d("playLoop");
        mVideoView.setVideoURI(getVideoUriFromAssets("unifi_protect_promo_loop.mp4"));
        mVideoView.start();
        // Replacing the completion listener means later completions restart the loop clip instead
        // of calling playLoop again.
        mVideoView.setOnCompletionListener(mVideoView::restart);
    }

    @Override
    protected void onPause() {
        // Playback is stopped while the screen is not in front; onResume sets it up again from the
        // intro clip.
        stopPromoVideo();
        super.onPause();
    }

    private void stopPromoVideo() {
        mVideoView.stopPlayback();
    }

    private Uri getVideoUriFromAssets(String file) {
        // Builds an Android asset URI, so file must name a file in the app's assets folder.
        return Uri.parse("file:///android_asset/" + file);
    }
}
