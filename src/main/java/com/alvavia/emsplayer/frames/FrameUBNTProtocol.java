/*
 * Reassembles one media frame from a series of protocol packets and exposes it through IFrame. The
 * caller pushes every packet into the same instance. The BEGIN packet carries the flags, clock
 * rate, timestamps and total frame size, and each later packet must carry the next 16-bit counter.
 * Fragments are appended to _data while _dataCursor counts the bytes received, and isComplete
 * reports when that count reaches _totalSize. getPtsMicros and copyDataTo then hand the frame's
 * time and bytes to a decoder.
 */
package com.alvavia.emsplayer.frames;

import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import timber.log.Timber;

public class FrameUBNTProtocol implements IFrame {
	/**
	 * Bit flags read from the packet byte at offset 4.
	 */
	public static final byte UBNT_PROTOCOL_FLAGS_BEGIN 						= (byte)0x80;
	public static final byte UBNT_PROTOCOL_FLAGS_END 						= (byte)0x40;
	public static final byte UBNT_PROTOCOL_FLAGS_CONTEXT_BEGIN 				= (byte)0x20;
	public static final byte UBNT_PROTOCOL_FLAGS_CONTEXT_END 				= (byte)0x10;
	public static final byte UBNT_PROTOCOL_FLAGS_LONG_DTS 					= (byte)0x04;
	public static final byte UBNT_PROTOCOL_FLAGS_HAS_CTS 					= (byte)0x02;
	public static final byte UBNT_PROTOCOL_FLAGS_HAS_DTS 					= (byte)0x08;
	
	/**
	 * Codes carried in the low four bits of the byte at offset 5. Each maps to the rate in its
	 * name, and CUSTOM means a 32-bit rate follows in the header.
	 */
	public static final byte UBNT_PROTOCOL_CLOCK_RATE_UNDEFINED 			= (byte)0x00;
	public static final byte UBNT_PROTOCOL_CLOCK_RATE_CUSTOM 				= (byte)0x01;
	public static final byte UBNT_PROTOCOL_CLOCK_RATE_1000Hz 				= (byte)0x02;
	public static final byte UBNT_PROTOCOL_CLOCK_RATE_8000Hz 				= (byte)0x03;
	public static final byte UBNT_PROTOCOL_CLOCK_RATE_11025Hz 				= (byte)0x04;
	public static final byte UBNT_PROTOCOL_CLOCK_RATE_12000Hz 				= (byte)0x05;
	public static final byte UBNT_PROTOCOL_CLOCK_RATE_16000Hz 				= (byte)0x06;
	public static final byte UBNT_PROTOCOL_CLOCK_RATE_22050Hz 				= (byte)0x07;
	public static final byte UBNT_PROTOCOL_CLOCK_RATE_24000Hz 				= (byte)0x08;
	public static final byte UBNT_PROTOCOL_CLOCK_RATE_32000Hz 				= (byte)0x09;
	public static final byte UBNT_PROTOCOL_CLOCK_RATE_44100Hz 				= (byte)0x0a;
	public static final byte UBNT_PROTOCOL_CLOCK_RATE_48000Hz 				= (byte)0x0b;
	public static final byte UBNT_PROTOCOL_CLOCK_RATE_90000Hz 				= (byte)0x0c;
	public static final byte UBNT_PROTOCOL_CLOCK_RATE_1000000Hz 			= (byte)0x0d;
	public static final byte UBNT_PROTOCOL_CLOCK_RATE_1000000000Hz 			= (byte)0x0e;
	
	public static final byte FLAGS_CLOCK_RATE_MASK 							= (byte)15;
	public static final byte FLAGS_HAS_PACKET_SIZE 							= (byte)1;

	/**
	 * Indexed by the header type computed in PushDataVideo; the chosen entry is stored in
	 * _payloadSizeOffset.
	 */
	public static final int[] _headerSizes =		   	//   	  0   1   2   3   4   5   6   7   8   9   A   B   C   D   E   F 
										new int[]{	8,	-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,	// 0
													8,	-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,	// 1
													12,	-1, -1, -1, 16, 20, 20, 24, -1, -1, -1, -1, 20, 24, 24, 28,	// 2
													8,	-1, -1, -1, 12, 16, 16, 20, -1, -1, -1, -1, 16, 20, 20, 24 };// 3
	
	int _payloadSizeOffset = 0;
	

	/**
	 * Parses one audio packet. Byte 4 holds the flags, byte 5 the clock-rate code and bytes 6-7
	 * the counter. Then come, in order, an optional custom rate, a 4- or 8-byte DTS, an optional
	 * CTS, the total size, a fragment size when END is clear, and the payload. While no frame is
	 * open, only a BEGIN packet with a DTS is accepted; after that, every packet is treated as a
	 * continuation.
	 */
	public boolean PushDataAudio(ByteBuffer buff ) {
		byte flags;
		buff.position(4);
		flags = buff.get();
		
		if(_data == null) {
			if((flags & UBNT_PROTOCOL_FLAGS_BEGIN) == 0) {
				return false;
			}

			_isKeyFrame = (flags & UBNT_PROTOCOL_FLAGS_CONTEXT_BEGIN) != 0;
			
			if((flags & UBNT_PROTOCOL_FLAGS_HAS_DTS) == 0) {
				return false;
			}
			
			buff.position(5);
			_clockRate = buff.get() & FLAGS_CLOCK_RATE_MASK;
			_counter = (int)buff.getShort();
			// getShort sign-extends, so the high bits are cleared: a counter of 0xFFFF, read as
			// -1, becomes 65535.
			_counter &= ~0xFFFF0000;
			
			switch(_clockRate) {
				case UBNT_PROTOCOL_CLOCK_RATE_CUSTOM:
					_clockRate = buff.getInt();
					break;
				case UBNT_PROTOCOL_CLOCK_RATE_1000Hz:
					_clockRate = 1000;
					break;
				case UBNT_PROTOCOL_CLOCK_RATE_8000Hz:
					_clockRate = 8000;
					break;
				case UBNT_PROTOCOL_CLOCK_RATE_11025Hz:
					_clockRate = 11025;
					break;
				case UBNT_PROTOCOL_CLOCK_RATE_12000Hz:
					_clockRate = 12000;
					break;
				case UBNT_PROTOCOL_CLOCK_RATE_16000Hz:
					_clockRate = 16000;
					break;
				case UBNT_PROTOCOL_CLOCK_RATE_22050Hz:
					_clockRate = 22050;
					break;
				case UBNT_PROTOCOL_CLOCK_RATE_24000Hz:
					_clockRate = 24000;
					break;
				case UBNT_PROTOCOL_CLOCK_RATE_32000Hz:
					_clockRate = 32000;
					break;
				case UBNT_PROTOCOL_CLOCK_RATE_44100Hz:
					_clockRate = 44100;
					break;
				case UBNT_PROTOCOL_CLOCK_RATE_48000Hz:
					_clockRate = 48000;
					break;
				case UBNT_PROTOCOL_CLOCK_RATE_90000Hz:
					_clockRate = 90000;
					break;
				case UBNT_PROTOCOL_CLOCK_RATE_1000000Hz:
					_clockRate = 1000000;
					break;
				case UBNT_PROTOCOL_CLOCK_RATE_1000000000Hz:
					_clockRate = 1000000000;
					break;
				default:
					Log.e("me", "Invalid clock rate provided");
					return false;
			}
			
			// Catches a custom rate of zero or below.
			if(_clockRate <= 0) {
				Log.e("me", "Bogus packet. Invalid clock rate");
				return false;
			}
			
			if((flags & UBNT_PROTOCOL_FLAGS_LONG_DTS) == 0) {
				// A 4-byte DTS is read as unsigned, so 0xFFFFFFFF gives 4294967295 rather than -1.
				_dts = ((long)buff.getInt()) & 0x00000000FFFFFFFFL;
			} else {
				_dts = buff.getLong();
			}
			
			if(_dts < 0) {
				Log.e("me", "Bogus packet. Invalid DTS");
				return false;
			}

			if((flags & UBNT_PROTOCOL_FLAGS_HAS_CTS) != 0) {
				_cts = buff.getInt();
				if(_cts < 0) {
					Log.e("me", "Bogus packet. Invalid CTS");
					return false;
				}
			}
			
			_totalSize = buff.getInt();
			if(_totalSize < 0) {
				Log.e("me", "Bogus packet. Invalid total size");
				return false;
			}
			
			// A packet with END set holds the whole rest of the frame, so its payload size is
			// taken to be the total size.
			int payloadSize = _totalSize;
			if((flags & UBNT_PROTOCOL_FLAGS_END) == 0) {
				payloadSize = buff.getInt();
				if(payloadSize < 0) {
					Log.e("me", "Bogus packet. Invalid fragment size");
					return false;
				}
			}
			
			if(buff.remaining() < payloadSize) {
				Log.e("me", "Bogus packet. Payload is shorter than delclared fragment size");
				return false;
			}

			// The first fragment's size sets the initial capacity, and reserveData grows it as
			// continuations arrive.
			_data = new byte[Math.min(_totalSize, payloadSize)];

			try {
				_dataCursor = 0;
				buff.get(_data, _dataCursor, payloadSize);
				_dataCursor += payloadSize;
			} catch(Exception e) {
				Log.e("me", "Oooops!", e);
				return false;
			}
			
			return true;
		}
		
		buff.position(6);
		int counter = buff.getShort() & 0x0000FFFF;
		// Counters wrap at 16 bits, so after 65535 the next fragment must carry 0. A gap rejects
		// the packet but keeps the partial frame.
		int newCounter = (_counter + 1) & 0x0000FFFF;
		if(newCounter != counter) {
			Log.e("me", "Lost fragment detected. Discarding current frame");
			return false;
		}
		
		_counter = counter;
		int payloadSize = buff.getInt();
		
		try {
			// Growth runs only for a payload that fits in the packet; otherwise buff.get throws
			// and the packet is rejected.
			if(payloadSize >= 0 && payloadSize <= buff.remaining()) {
				reserveData(_dataCursor + payloadSize);
			}
			buff.get(_data, _dataCursor, payloadSize);
			_dataCursor += payloadSize;
		} catch(Exception e) {
			Log.e("me", "Oooops!", e);
			return false;
		}
		
		return true;
	}

	// Grows the frame buffer as fragments arrive, never beyond the declared total size.
	private void reserveData(int needed) {
		// Example: with 1000 bytes held, a total of 5000 and 1500 needed, the array grows to
		// max(1500, 2000) = 2000. The cap keeps capacity at or below _totalSize, and a need beyond
		// the total leaves the array unchanged.
		if(needed > _data.length && needed <= _totalSize) {
			long grown = Math.max((long)needed, 2L * _data.length);
			_data = Arrays.copyOf(_data, (int)Math.min((long)_totalSize, grown));
		}
	}

   /**
    * Parses one video packet, using the same layout as the audio path. A BEGIN packet restarts the
    * frame, while a continuation needs an open frame and the next counter. Each accepted payload
    * is checked against the bytes the packet holds and the room the total size still allows, then
    * appended with the array resized to its exact new length.
    */
   public boolean PushDataVideo(ByteBuffer buff) {
      byte flags;
      int payloadSize;
      buff.position(4);
      flags = buff.get();

      if ((flags & UBNT_PROTOCOL_FLAGS_BEGIN) != 0) {

         // Detect if the frame is fully encapsulated in one packet.
         if ((flags & UBNT_PROTOCOL_FLAGS_CONTEXT_BEGIN) != 0 && (flags & UBNT_PROTOCOL_FLAGS_END) != 0) {
            isFragmentedFrame = false;
         }

         _isKeyFrame = (flags & UBNT_PROTOCOL_FLAGS_CONTEXT_BEGIN) != 0;

         if ((flags & UBNT_PROTOCOL_FLAGS_HAS_DTS) == 0) {
            return false;
         }

         buff.position(5);
         Byte alawByte = buff.get();
         boolean lengthHasAlaw = (alawByte.byteValue() & FLAGS_CLOCK_RATE_MASK) == UBNT_PROTOCOL_CLOCK_RATE_CUSTOM;
         // The header-type index puts flag bits 1-3 into bits 0-2 and flag bits 6-7 into bits 4-5,
         // and adds 8 for a custom clock rate. The largest value, 0x3F, is the last of the 64
         // table entries.
         int headerType = (flags & 0x0E)>>1 | (((flags &0xC0)>>2) | (lengthHasAlaw?0x8:0));
         _payloadSizeOffset = _headerSizes[headerType];
         _clockRate = alawByte.byteValue() & FLAGS_CLOCK_RATE_MASK;

         buff.position(6);
         Byte counterHigh = buff.get();
         buff.position(7);
         Byte counterLow = buff.get();
         // Bytes 6 and 7 form the big-endian 16-bit counter.
         _counter = (((int) counterHigh & 0xFF) << 8) | ((int) counterLow & 0xFF);

         buff.position(8);
         if (lengthHasAlaw) {
            if ((flags & UBNT_PROTOCOL_FLAGS_HAS_DTS) != 0) {
               _clockRate = buff.getInt();
            }
         } else {
            if ((flags & UBNT_PROTOCOL_FLAGS_HAS_DTS) != 0) {
               try {
                  // Maps the code through clockRates. Code 0 maps to 0 and is rejected by the
                  // check below, and code 15 lies outside the table and throws.
                  _clockRate = getClockRate(_clockRate);
               } catch (IOException ioe) {
                  Timber.e("byte error getClockRate");
                  return false;
               }
            }
         }

         if (_clockRate <= 0) {
            Timber.e("byte Bogus packet. Invalid clock rate");
            return false;
         }

         if ((flags & UBNT_PROTOCOL_FLAGS_HAS_DTS) == 0) {
            _dts = -1;
            _cts = -1;
            Timber.e("dts and cts are -1.");
            return false;
         }

         if ((flags & UBNT_PROTOCOL_FLAGS_LONG_DTS) != 0 ) {
            _dts = buff.getLong();
         } else {
            _dts = ((long) buff.getInt()) & 0x00000000FFFFFFFFL;
         }

         // Without a CTS, the presentation time equals the DTS.
         if ((flags & UBNT_PROTOCOL_FLAGS_HAS_CTS) != 0 ) {
            _cts = buff.getInt();
         } else {
            _cts = 0;
         }

         _totalSize = buff.getInt();
         if (_totalSize < 0) {
            Log.e("me", "byte Bogus packet. Invalid total size");
            return false;
         }

         payloadSize = _totalSize;
         if ((flags & UBNT_PROTOCOL_FLAGS_END) == 0) {
            payloadSize = buff.getInt();
            if (payloadSize < 0) {
               Log.e("me", "byte Bogus packet. Invalid fragment size");
               return false;
            }
         }
      } else {

         buff.position(6);
         int counter = buff.getShort() & 0x0000FFFF;
         if (_data == null || counter != ((_counter + 1) & 0x0000FFFF)) {
            Timber.e("byte Lost fragment detected. Discarding current frame");
            return false;
         }
         _counter = counter;
         payloadSize = buff.getInt();
      }

      // Because the reset happens only after header parsing succeeds, a rejected BEGIN packet
      // leaves any earlier partial frame in place.
      if ((flags & UBNT_PROTOCOL_FLAGS_BEGIN) != 0) {
         _dataCursor = 0;
         _data = new byte[0];
      }

      // Example with a total of 3000: fragments of 1400, 1400 and 200 pass, leaving _dataCursor at
      // 3000. A further 1-byte payload fails because 3000 - 3000 < 1.
      if (payloadSize < 0 || _totalSize - _dataCursor < payloadSize || buff.remaining() < payloadSize) {
         Timber.e("byte Invalid payload size detected");
         return false;
      }

      _data = Arrays.copyOf(_data, _dataCursor + payloadSize);
      buff.get(_data, _dataCursor, payloadSize);
      _dataCursor += payloadSize;

      return true;

   }

   /**
    * Looks up a rate by its code; any code outside the table raises IOException.
    */
   static int getClockRate(int clockRate) throws IOException {
      if (clockRate >= 0 && clockRate < clockRates.length){
         return clockRates[clockRate];
      }
      throw new IOException("Invalid clock rate");
   }

   public boolean isComplete() {
      // True once the bytes received equal the declared total, so a zero-size frame is complete
      // right after its BEGIN packet.
      return _totalSize == _dataCursor;
   }

   @Override
   public long getPtsMicros() {
      // Converts clock ticks to microseconds: a DTS of 180000 plus a CTS of 0 at 90000 Hz gives
      // 2,000,000. _clockRate is positive once a BEGIN packet has been accepted.
      return (_dts + _cts) * 1000000 / _clockRate;
   }

   @Override
   public int getSamplingRate() {
      return _clockRate;
   }

   public boolean isKeyFrame() {
      return _isKeyFrame;
   }

   @Override
   public int copyDataTo(ByteBuffer buff, int offset) {
      // Copies from offset to the end of _data and returns that count. A null buffer, null data or
      // an offset at or past the end returns 0, and put throws BufferOverflowException when the
      // buffer has less room than needed.
      if(buff == null || _data == null || offset >= _data.length){
         return 0;
      }
      buff.put(_data, offset, _data.length - offset);

      return _data.length - offset;
   }

   @Override
   public String toString() {
      return "FrameUBNTProtocol{" +
              "_data=" + Arrays.toString(_data) +
              ", _clockRate=" + _clockRate +
              ", _counter=" + _counter +
              ", _dts=" + _dts +
              ", _cts=" + _cts +
              ", _totalSize=" + _totalSize +
              ", _dataCursor=" + _dataCursor +
              ", _isKeyFrame=" + _isKeyFrame +
              '}';
   }

   private byte[] _data;
   private int _clockRate;
   private int _counter;
   private long _dts;
   private int _cts;
   private int _totalSize;
   private int _dataCursor;
   private boolean _isKeyFrame;
   private boolean isFragmentedFrame;

   /**
    * Rates indexed by clock-rate code, in the same order as the UBNT_PROTOCOL_CLOCK_RATE
    * constants. The CUSTOM slot holds -1 because such rates are read from the packet itself.
    */
   private static int[] clockRates = new int[] {
           0,
           -1,
           1000,
           8000,
           11025,
           12000,
           16000,
           22050,
           24000,
           32000,
           44100,
           48000,
           90000,
           1000000,
           1000000000
   };

}
