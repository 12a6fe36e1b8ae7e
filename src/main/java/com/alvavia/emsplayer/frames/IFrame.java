/*
 * Contract for a media frame: microsecond presentation time, payload copy and clock rate.
 */
package com.alvavia.emsplayer.frames;

import java.nio.ByteBuffer;

public interface IFrame {
	long getPtsMicros( );
	
	int copyDataTo( ByteBuffer buff, int offset );
	
	int getSamplingRate( );
}
