package com.alvavia.unifivideo.activity;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.alvavia.unifivideo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 20, the promotion screen: opened through its own open() from the running app, it plays the
 * intro clip and then the loop from the app's assets, shows the three extras, hands the store link
 * to the system and closes.
 */
@RunWith(RobolectricTestRunner.class)
public class UniFiProtectPromotionActivityTest {

    @Test
    public void promotionPlaysShowsExtrasLinksToStoreAndCloses() throws Exception {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                shadowOf(welcome).getNextStartedActivity()).setup().get();

        UniFiProtectPromotionActivity.open(login);
        Intent opened = shadowOf(login).getNextStartedActivity();
        assertEquals(UniFiProtectPromotionActivity.class.getName(), opened.getComponent().getClassName());
        ActivityController<UniFiProtectPromotionActivity> controller =
                Robolectric.buildActivity(UniFiProtectPromotionActivity.class, opened).setup();
        UniFiProtectPromotionActivity promo = controller.get();

        // The intro clip, from the app's assets, starts once prepared; at its end the loop plays.
        ShadowVideoView video = shadowOf((android.widget.VideoView) promo.findViewById(R.id.videoView));
        assertClipInAssets(promo, video.getVideoURIString(), "unifi_protect_promo_start.mp4");
        video.getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        video.getOnCompletionListener().onCompletion(null);
        assertClipInAssets(promo, video.getVideoURIString(), "unifi_protect_promo_loop.mp4");
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        int[] extras = {R.id.extra1, R.id.extra2, R.id.extra3};
        int[] titles = {R.string.unifi_protect_promo_title1, R.string.unifi_protect_promo_title2, R.string.unifi_protect_promo_title3};
        for (int i = 0; i < extras.length; i++) {
            View extra = promo.findViewById(extras[i]);
            assertEquals(promo.getString(titles[i]), ((TextView) extra.findViewById(R.id.title)).getText().toString());
            assertTrue(((TextView) extra.findViewById(R.id.summary)).getText().length() > 0);
        }

        promo.findViewById(R.id.buttonPlayStore).performClick();
        Intent store = shadowOf(promo).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("play.google.com", store.getData().getHost());
        assertEquals("com.alvavia.unifi.protect", store.getData().getQueryParameter("id"));
        assertNull(shadowOf(promo).getNextStartedActivity());

        controller.pause();
        assertEquals(ShadowVideoView.STOP, video.getCurrentVideoState());
        controller.resume();
        promo.findViewById(R.id.close).performClick();
        assertTrue(promo.isFinishing());
    }

    private static void assertClipInAssets(UniFiProtectPromotionActivity promo, String uri, String clip) throws Exception {
        assertEquals("file:///android_asset/" + clip, uri);
        assertNotNull(promo.getAssets().open(Uri.parse(uri).getLastPathSegment()));
    }
}
