package com.alvavia.ble;

import timber.log.Timber;

public class Util {
    private Util() {}

    /**
     * Two lowercase hex digits and a space per byte. Negative bytes print unsigned: {10, -1} gives
     * "0a ff ".
     */
    public static String printByteArray(byte[] buffer) {
        StringBuilder sb = new StringBuilder();
        for (byte b : buffer) {
            sb.append(String.format("%02x ", b));
        }
        return sb.toString();
    }

    /**
     * Log to Timber at Error level, and throw an exception.
     */
    public static void logErrorAndThrow(String msg) throws Exception {
        // Logged through toString, so the line reads "java.lang.Exception: " followed by the
        // message.
        Exception e = new Exception(msg);
        Timber.e("logErrorAndThrow: " + e.toString());
        throw e;
    }

    /**
     * Log a byte array to Timber, in the format that would work as an escaped string.
     */
    public static void logByteArray(byte[] buffer) {
        StringBuilder sb = new StringBuilder();
        for (byte b : buffer) {
            sb.append("\\x");
            sb.append(String.format("%02x", b));
        }
        // The logged text comes from byteArrayToString.
        Timber.e("logByteArray: " + byteArrayToString(buffer));
    }

    /**
     * Log a byte array to Timber as space-separated decimal values.
     */
    public static void logByteArrayAsInts(byte[] buffer) {
        StringBuilder sb = new StringBuilder();
        for (byte b : buffer) {
            sb.append(" ");
            // Bytes are signed here, so 0xFF prints as -1.
            sb.append(String.valueOf(b));
        }
        Timber.e("logByteArray: " + sb);
    }

    /**
     * Turn a byte array into its pretty string representation, which will still have the byte
     *  nature.
     */
    public static String byteArrayToString(byte[] array) {
        StringBuilder sb = new StringBuilder();
        for (byte b : array) {
            sb.append("\\x");
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
