package com.alvavia.unifivideo.util.audio;

import java.nio.ByteBuffer;

public class AudioChannelUtil {
    protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Each byte becomes two uppercase hex digits, for example {0x0A, 0xFF} gives "0AFF". The bytes
     * argument must not be null.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Returns a buffer with the 7-byte header followed by a_data, with its position at 0. Returns
     * null for null input.
     */
    public ByteBuffer createADTSHeader(byte[] a_data) {

        if(a_data == null) { return null; }

        byte[] sizeBytes = getLengthBytes((a_data.length + 7));

        //Merge the frame length bits into the header bytes that carry them

        byte mybyte3 = (byte) (0x40 | sizeBytes[0]);
        byte mybyte4 = sizeBytes[1];
        byte mybyte5 = (byte)(sizeBytes[2] | 0x1F);
        byte mybyte6 = (byte) 0xFC;     //11111100

        ByteBuffer h_data = ByteBuffer.allocate((7 + a_data.length));

        h_data.put( (byte) 0xFF );
        h_data.put( (byte) 0xF9 );
        h_data.put( (byte) 0x5C );
        h_data.put( mybyte3 );
        h_data.put( mybyte4 );
        h_data.put( mybyte5 );
        h_data.put( mybyte6 );
        h_data.put( a_data );

        // Rewinding lets the caller read from the first header byte.
        h_data.position(0);

        return h_data;
    }

    //The frame length includes the header size of 7 bytes, so the caller adds it before passing the length.
    public byte[] getLengthBytes(int dataLen) {

        byte[] lengthBytes = intToBytes(dataLen);
        bytesToBinary(lengthBytes);

        //Shift the 13-bit frame length into its ADTS bit positions
        lengthBytes[1] = (byte)((lengthBytes[2] & 0x18) >> 3);
        lengthBytes[2] = (byte)(((lengthBytes[2] & 0x07) << 5) | ((lengthBytes[3] >> 3) & 0x1F));
        lengthBytes[3] = (byte)((lengthBytes[3] & 0x07) << 5);

        bytesToBinary(lengthBytes);
        // Only the low 13 bits survive. For example, 1000 (0x3E8) gives {0x00, 0x7D, 0x00}, and
        // lengths of 8192 or more lose their high bits.
        return new byte[] {lengthBytes[1], lengthBytes[2], lengthBytes[3]};
    }

    public byte[] intToBytes(int size) {
        //byte buffer = sizeof int = 4 bytes
        ByteBuffer bb = ByteBuffer.allocate(4);
        bb.putInt(size);
        return bb.array();
    }

    public void bytesToBinary(byte[] bytes) {
    }
}
