/*
 * Abstract player contract that adds lifecycle, surface and audio operations to the
 * media-controller interface; setContentUri does nothing by default, so only subclasses that need
 * a content location override it.
 */
package com.alvavia.unifivideo.player;

import android.view.Surface;

import com.alvavia.unifivideo.view.UniFiMediaController;

public abstract class UnifiPlayer implements UniFiMediaController.MediaPlayerControl {

	public abstract void preparePlayer();

	public abstract void releasePlayer();

	public abstract void setSurface(Surface surface);

	public abstract boolean hasSurface();

	public abstract void blockingClearSurface();

	public abstract void enableAudio();

	public abstract void disableAudio();

	public void setContentUri(String uri){

	};

	@Override
	public abstract void start();

	public abstract long getmLastTimeChecked();

}
