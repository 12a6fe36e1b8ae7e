package com.alvavia.unifivideo.activity;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.alvavia.unifivideo.JobRule;
import com.alvavia.unifivideo.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The promotion screen: opened through its own open() from the running app (nothing in
 * the app calls it), it plays the intro clip and then the loop from the app's assets, shows the
 * three extras, hands the store link to the system and closes, stopping the video.
 */
@RunWith(RobolectricTestRunner.class)
public class UniFiProtectPromotionActivityTest {

    @Rule
    public final JobRule app = new JobRule();

    @Test
    public void promotionPlaysShowsExtrasLinksToStoreAndCloses() throws Exception {
        UniFiProtectPromotionActivity.open(app.launch());
        UniFiProtectPromotionActivity promo = app.waitForActivity(UniFiProtectPromotionActivity.class);

        // The intro clip, from the app's assets, starts once prepared; at its end the loop plays.
        ShadowVideoView video = shadowOf((VideoView) app.view(R.id.videoView));
        assertClipInAssets(promo, video.getVideoURIString(), "unifi_protect_promo_start.mp4");
        video.getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        video.getOnCompletionListener().onCompletion(null);
        assertClipInAssets(promo, video.getVideoURIString(), "unifi_protect_promo_loop.mp4");
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        int[] extras = {R.id.extra1, R.id.extra2, R.id.extra3};
        int[] titles = {R.string.unifi_protect_promo_title1, R.string.unifi_protect_promo_title2, R.string.unifi_protect_promo_title3};
        for (int i = 0; i < extras.length; i++) {
            View extra = app.view(extras[i]);
            assertTrue(JobRule.find(extra, promo.getString(titles[i])) != null);
            assertTrue(((TextView) extra.findViewById(R.id.summary)).getText().length() > 0);
        }

        app.tap(R.id.buttonPlayStore);
        Intent store = app.outside.remove(0);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("play.google.com", store.getData().getHost());
        assertEquals("com.alvavia.unifi.protect", store.getData().getQueryParameter("id"));
        assertTrue(app.activity() == promo);

        app.tap(R.id.close);
        assertTrue(promo.isFinishing());
        assertEquals(ShadowVideoView.STOP, video.getCurrentVideoState());
        assertFalse(app.activity() == promo);
    }

    private static void assertClipInAssets(UniFiProtectPromotionActivity promo, String uri, String clip) throws Exception {
        assertEquals("file:///android_asset/" + clip, uri);
        assertNotNull(promo.getAssets().open(Uri.parse(uri).getLastPathSegment()));
    }
}
