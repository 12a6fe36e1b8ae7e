/*
 * Decodes an H.264 video track with Android MediaCodec onto a surface, paced by a Synchronizer.
 * The worker loop alternates between feeding queued IFrame payloads into codec input buffers and
 * draining decoded output, sleeping before each frame so output follows presentation time.
 * Progress goes to the engine handler as QUEUE_EMPTY and VIDEO_TIMESTAMP messages, and to the
 * TrackDecoderCallback at worker start and stop, decoder start and decoder failures. While the
 * synchronizer buffers, input pauses and resetSynchronizer is raised so the next decoded frame
 * re-anchors the player start time.
 */
package com.alvavia.emsplayer;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.alvavia.emsplayer.frames.IFrame;
import com.alvavia.unifivideo.player.UnifiEmsPlayer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.NoSuchElementException;
import java.util.Queue;

import timber.log.Timber;

public class TrackDecoderVideo extends TrackDecoder {
   private Synchronizer mSynchronizer;
   /**
    * Raised by processIncomingFrames while the synchronizer is buffering; the next decoded frame
    * clears it and re-anchors the synchronizer's player start.
    */
   protected boolean resetSynchronizer;

   protected UnifiEmsPlayer.FrameCallback mFrameCallback;

   /**
    * Input format built once in the constructor and reused for every configure, including after a
    * codec reset or a full restart.
    */
   protected MediaFormat mMediaFormat;
   private UnifiEmsPlayer mUnifiEmsPlayer;

   public TrackDecoderVideo(String name, UnifiEmsPlayer player, Synchronizer synchronizer, Queue<IFrame> queue, Handler handler, TrackDecoderCallback callback, UnifiEmsPlayer.FrameCallback frameCallback, int width, int height) {
      super(name, queue, handler, callback);

      mUnifiEmsPlayer = player;
      mSynchronizer = synchronizer;
      mFrameCallback = frameCallback;

      mMediaFormat = new MediaFormat();
      mMediaFormat.setString(MediaFormat.KEY_MIME, "video/avc");

      // Cap the resolution at 720p, scaling the width to keep the aspect ratio.
      int vres = height;
      if(height > 720) {
         Timber.w("height is greater than 720, using 720.");
         vres = 720;
         // Width is scaled with integer math, multiplying before dividing: 1920x1080 becomes
         // 720*1920/1080 = 1280 wide and 720 high. Heights of 720 or less pass through unchanged.
         width = 720 * width / height;
      }

      mMediaFormat.setInteger(MediaFormat.KEY_WIDTH, width);
      mMediaFormat.setInteger(MediaFormat.KEY_HEIGHT, vres);
   }

   /**
    * Runs until mustExit() or an interrupt. workerHasStopped is reported from the finally block
    * even when startDecoder throws before the loop begins.
    */
   @Override
   protected void worker() throws java.io.IOException {

      try {
         /**
          * Create decoder
          */
         startDecoder();
         Timber.d("Decoder started successfully");

         // Starts false so the first decoded frame re-anchors the synchronizer only if buffering
         // happens after startup.
         resetSynchronizer = false;

         if(mCallback != null){
            mCallback.workerHasStarted(this);
         }

         /**
          * Video decoding main loop
          */
         try {
            while (true) {
               if (mustExit()) {
                  Timber.d("byte Decoder render worker will exit");
                  break;
               }

               try {
                  // Feeding input and then draining output on each pass keeps the codec's output
                  // buffers from filling up and blocking further input.
                  processIncomingFrames();
                  processDecodedFrames();
               } catch (InterruptedException ie) {
                  Timber.d("byte Video decoder will exit.");
                  break;
               } catch (Exception ie) {
                  Timber.e(ie, "byte [%s] Bad things happened.", getName());

                  // On API 21 and later, codec errors flagged as recoverable are handled by a
                  // reset and a reconfigure with the same format and surface, and the loop carries
                  // on without any callback.
                  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && ie instanceof MediaCodec.CodecException) {
                     final MediaCodec.CodecException codecException = (MediaCodec.CodecException)ie;
                     Timber.e("byte [%s] Attempting to retry", getName());
                     if (codecException.isRecoverable()) {
                        Timber.e("byte [%s] Recoverable", getName());
                        mDecoder.reset();
                        configureAndStartDecoder();
                        continue;
                     }
                  }

                  // Any other failure replaces the codec entirely. If a new one cannot be created,
                  // the loop ends and the worker reports that it has stopped.
                  Timber.e("byte, Not Recoverable, stopping and restarting decoder" + mName);
                  stopDecoder();
                  try { startDecoder(); } catch (Exception ised) {
                     Timber.e(ised, "byte Unable to create the video decoder");
                     break;
                  }
               }
            }
         } catch (Exception ie) {
            Timber.d( ie, "byte Video decoder will exit.");
         }

      } finally {
         if(mCallback != null){
            mCallback.workerHasStopped(this);
         }
      }
   }

   /**
    * Creates a decoder for the format's MIME type, configures and starts it, then reports
    * decoderHasStarted. An IllegalStateException clears mDecoder, is passed to
    * decoderInitializationException and is rethrown to the caller.
    */
   protected void startDecoder() throws IOException {
      try{
         mDecoder = MediaCodec.createDecoderByType(mMediaFormat.getString(MediaFormat.KEY_MIME));
         if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 )
            Timber.d("decoder name: %s", mDecoder.getCodecInfo().getName());
         else
            Timber.d("decoder name: Not Available");

         configureAndStartDecoder();

         if(mCallback != null){
            mCallback.decoderHasStarted(this);
         }

      } catch (IllegalStateException ise) {
         mDecoder = null;
         if(mCallback != null){
            mCallback.decoderInitializationException(this, ise);
         }
         throw ise;
      }
   }


   /**
    * Binds the codec to mSurface so decoded frames are rendered there rather than handed back as
    * bytes; scale-to-fit stretches each frame to the surface size.
    */
   private void configureAndStartDecoder() {
      mDecoder.configure(mMediaFormat, mSurface, null, 0);
      // Video frame scaling
      mDecoder.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);

      mDecoder.start();
   }

   /**
    * Keyframe notifications are ignored by this track.
    */
   @Override
   public void onFirstKeyframe(boolean isKeyFrame, IFrame frame) {
   }

   /**
    * Moves at most one queued frame into a codec input buffer per call. The buffering check and
    * the queue poll run while holding this object's lock, and wait(100) releases that lock for up
    * to 100 ms or until notified. The codec calls below run after the lock is released.
    */
   private void processIncomingFrames() throws InterruptedException {
      IFrame frame = null;
      synchronized (this) {

         if(mSynchronizer.isBuffering()) {
            Timber.d("synchronizer is buffering.");
            resetSynchronizer = true;
            wait(100);
            return;
         }

         try {
            frame = mQueue.poll();
         } catch (NoSuchElementException e) {
            Timber.w("Error polling video queue: No such element.");
         } catch (Exception e) {
            Timber.w(e, "Error polling video queue.");
         }

         if (frame == null) {
            if (mPlayerEngineHandler != null) {
               Message msg = Message.obtain();
               msg.obj = this;
               // input queue is empty
               msg.what = UnifiEmsPlayer.QUEUE_EMPTY;
               mPlayerEngineHandler.sendMessage(msg);
            }
            wait(100);
            return;
         }
      }

      int index = mDecoder.dequeueInputBuffer(10000L);
      // With no free input buffer, draining output lets the codec free one; each attempt waits up
      // to 10 ms. If mustExit() ends the retries, the polled frame is dropped.
      while (index < 0 && !mustExit()) {
         processDecodedFrames();
         index = mDecoder.dequeueInputBuffer(10000L);
      }

      if (index < 0) {
         return;
      }

      ByteBuffer inputBuffer = null;
      // API 21 added getInputBuffer by index; older releases index into the array returned by
      // getInputBuffers.
      if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
         inputBuffer = mDecoder.getInputBuffer( index );
      else
         inputBuffer = mDecoder.getInputBuffers()[index];

      if (inputBuffer == null) {
         Timber.w("No VIDEO inputBuffer received. byte");
         return;
      }

      inputBuffer.clear();
      // Remember inputBuffer.position()
      int position0 = inputBuffer.position();
      int bytesCopied = frame.copyDataTo(inputBuffer, 0);
      // An empty copy is still queued so that the dequeued index goes back to the codec instead of
      // being held.
      if(bytesCopied == 0){
         Timber.w("No bytes copied, queuing empty input buffer.");
         mDecoder.queueInputBuffer(index, position0, 0, frame.getPtsMicros(), 0);
         return;
      }
      mDecoder.queueInputBuffer(index, position0, bytesCopied, frame.getPtsMicros(), 0);
   }

   /**
    * Drains output until the codec reports that no frame is ready within 10 ms. Format and
    * buffer-change notices are logged and the loop continues.
    */
   private void processDecodedFrames() {
      boolean renderBuffer = true;

      while (renderBuffer) {
         final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
         final int status = mDecoder.dequeueOutputBuffer(info, 10000L);
         switch (status) {
            case MediaCodec.INFO_TRY_AGAIN_LATER:
               renderBuffer = false;

               break;
            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
               Timber.d("VIDEO INFO_OUTPUT_FORMAT_CHANGED");
               break;
            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
               Timber.d("VIDEO INFO_OUTPUT_BUFFERS_CHANGED");
               break;
            default:
               // Ignore any other negative status
               if (status < 0) {
                  break;
               }

               // After buffering, the first output frame re-anchors the synchronizer to its offset
               // in milliseconds from the track start: pts 5,000,000 µs with mTrackStart 2,000,000
               // gives setPlayerStart(3000). A track start of exactly 0 anchors at 0.
               if (resetSynchronizer) {
                  Timber.d("resetting synchronizer");
                  resetSynchronizer = false;
                  Timber.d("pts %d %d",info.presentationTimeUs,mTrackStart);
                  if(mTrackStart == 0){
                     mSynchronizer.setPlayerStart(0);
                  }else{
                     mSynchronizer.setPlayerStart((info.presentationTimeUs - mTrackStart) / 1000);
                  }
               }

               // A negative mTrackStart marks the start as unset. This frame's pts then becomes
               // the origin for all later sleep and timestamp math.
               if (mTrackStart < 0) {
                  mSynchronizer.resetPlayerStart();
                  mTrackStart = info.presentationTimeUs;
               }

               // Sleeping here blocks the whole decode thread until the frame is due, which also
               // paces input because both steps run on this thread.
               final long sleepDuration = mSynchronizer.getSleepAmount(mTrackStart, info.presentationTimeUs);
               if (sleepDuration > 0) {
                  sleep(sleepDuration);
               }

               // Checked after sleeping so that a frame is not rendered once exit has been
               // requested during a long wait.
               if (mustExit()) {
                  return;
               }


               if (mUnifiEmsPlayer.getStatus() != UnifiEmsPlayer.STATUS.PLAYING) {
                  // Mark the player as playing
                  mUnifiEmsPlayer.setStatus(UnifiEmsPlayer.STATUS.PLAYING);
               }

               // Every output buffer is released with render set to true. The frame callbacks
               // bracket the release only for non-empty buffers, and only while no player fragment
               // is being recorded.
               final boolean doRender = (info.size != 0);
               final boolean recording = mUnifiEmsPlayer.isRecordingPlayerFragment();
               if(doRender && mFrameCallback != null && !recording){
                  mFrameCallback.preRender(info.presentationTimeUs);
               }
               mDecoder.releaseOutputBuffer(status, true);
               if(doRender && mFrameCallback != null && !recording){
                  mFrameCallback.postRender();
               }
               if (mPlayerEngineHandler != null) {
                  final Message msg = Message.obtain();
                  // decoded frame for playback
                  msg.what = UnifiEmsPlayer.VIDEO_TIMESTAMP;
                  // Reports the frame's position as milliseconds since the track start, boxed as a
                  // Long.
                  msg.obj = (info.presentationTimeUs - mTrackStart) / 1000;
                  mPlayerEngineHandler.sendMessage(msg);
               }
               break;
         }

      }
   }

}
