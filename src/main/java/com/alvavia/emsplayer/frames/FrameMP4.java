/*
 * Adapts an mp4parser Frame to IFrame by reading its sample bytes straight from the source file
 * into a codec buffer. Timestamps come from the frame in microseconds. H.264 samples are converted
 * in place from length-prefixed NAL units to start-code form right after the read.
 */
package com.alvavia.emsplayer.frames;

import com.alvavia.mp4parser.Frame;
import com.alvavia.mp4parser.Track;

import java.io.FileInputStream;
import java.nio.ByteBuffer;

import timber.log.Timber;

public class FrameMP4 implements IFrame {

   Frame _frame;

   public FrameMP4(Frame frame){
      _frame = frame;
   }

   @Override
   public String toString(){
      return "DTS: " + _frame.getDts(1000, true) + "; PTS: " + _frame.getPts(1000, true) + "; sfp: " + _frame.getSourceFilePath();
   }

   @Override
   public long getPtsMicros() {
      // A missing frame reports time 0 instead of throwing.
      if(_frame == null){
         return 0;
      }
      return _frame.getPts(1000000, true);
	}

	/**
	 * Opens the source file on each call and seeks to the sample's data offset. The buffer limit
	 * is narrowed to exactly the sample length so the read loop stops there or at end of file, and
	 * the old limit is then restored. Returns the sample length, or 0 on a missing path, a failed
	 * conversion or any exception, including a failure while closing the file.
	 */
	@Override
	public int copyDataTo(ByteBuffer buff, int offset) {
      FileInputStream fis = null;
      try {
         String sfp = _frame.getSourceFilePath();
         if(sfp == null){
            return 0;
         }

         fis = new FileInputStream(sfp);
         fis.getChannel().position(_frame.getDataOffset());

         int pos = buff.position();
         int aux = buff.limit();
         buff.limit(pos + _frame.getDataLength());
         while (buff.hasRemaining() && fis.getChannel().read(buff) >= 0);
         buff.limit(aux);
         // video track
         if(_frame.getTrack().getType() == Track.TRACK_TYPE_H264) {
            // Conversion moves the buffer position, so it is set back to just past the sample.
            int paux = buff.position();
            if(!transformH264(buff, pos, _frame.getDataLength())) {
               return 0;
            }
            buff.position(paux);
         }

         return _frame.getDataLength();
      } catch(Exception e) {
         Timber.e(e, "");
      } finally {
         if (fis != null) {
            try {
               fis.close();
            } catch (Exception ioe) {
               ioe.printStackTrace();
               return 0;
            }
         }
      }

      return 0;
   }

	@Override
	public int getSamplingRate() {
		return (int)_frame.getClockRate();
	}

   // Rewrites length-prefixed NAL units in place; returns true if the lengths cover the data exactly.
   private boolean transformH264(ByteBuffer buffer, int pos, int datasize) {
      int filled = 0;
      while (filled + 4 < datasize) {
         buffer.position(pos + filled);

         // Reads a 4-byte big-endian NAL length, with each byte masked to its unsigned value.
         int ch1 = buffer.get(pos + filled + 0) & 0xFF & ~0x00;
         ch1 <<= 8;
         ch1 |= (buffer.get(pos + filled + 1) & 0xFF & ~0x00);
         ch1 <<= 8;
         ch1 |= (buffer.get(pos + filled + 2) & 0xFF & ~0x00);
         ch1 <<= 8;
         ch1 |= (buffer.get(pos + filled + 3) &0xFF & ~0x00);

         // A length that runs past the sample stops the walk, leaving filled short of datasize so
         // that false is returned.
         if (filled + 4 + ch1 > datasize) {
            break;
         }

         // Replace the length prefix with an Annex B start code
         buffer.put((byte)0x00);
         buffer.put((byte)0x00);
         buffer.put((byte)0x00);
         buffer.put((byte)0x01);


         // Example: a 10-byte sample holding one NAL of length 6 gives filled = 4 + 6 = 10, which
         // ends the loop and returns true.
         filled += 4 + ch1;
      }

      if(filled == datasize) {
         return true;
      }

      return false;
   }
}
