/*
 * Rebuilds responses that arrive on a WebRTC data channel in one or more binary chunks. Each
 * finished response goes to the handler registered for its message id in the connection factory's
 * request map. InitialResponseParser reads the first chunk for the message id, the JSON header
 * with the status code, the body size and the first body bytes. Later chunks are raw body bytes
 * until the byte count reaches the body size. Bodies are kept in memory, or written straight to a
 * file when the handler is a FileDownloadResponseHandler. mIncomingMessageId equal to STARTING_ID
 * means no response is in progress, so chunks of two responses must not interleave on one channel.
 */
package com.alvavia.unifivideo.net.observer;

import com.alvavia.unifivideo.net.UBNTWebRTCConnectionFactory;
import com.alvavia.unifivideo.otto.UIBus;
import com.alvavia.unifivideo.otto.event.DownloadFileEvent;
import com.alvavia.unifivideo.otto.event.WebRtcEvent;
import com.alvavia.unifivideo.util.BaseResponseHandlerV2;
import com.alvavia.unifivideo.util.BinaryResponseHandler;
import com.alvavia.unifivideo.util.FileDownloadResponseHandler;
import com.alvavia.unifivideo.util.JsonResponseHandler;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.webrtc.DataChannel;

import retrofit.client.Header;

import timber.log.Timber;

public class ApiDataChannelObserver implements DataChannel.Observer {
    /**
     * The id field takes 8 bytes on the wire, but the parser reads only its first 4 as an int.
     */
    private static final int SIZE_OF_INCOMING_MESSAGE_ID = 8;
    private static final int SIZE_OF_MESSAGE_LENGTH = 4;
    private static final int SIZE_OF_HEADER_LENGTH = 4;
    /**
     * Sentinel for mIncomingMessageId: the next chunk is parsed as the start of a new response.
     */
    private static final int STARTING_ID = -1;
    /**
     * Body bytes received so far for the current response, whether buffered or written to file;
     * completion is detected when this equals mBodySize.
     */
    private int mCurrentBytePosition;
    private int mIncomingMessageId = STARTING_ID;
    private UIBus mUIBus;
    /**
     * In-memory body for non-file handlers; it is never longer than the body size, and it is
     * exactly that size once the last chunk is appended.
     */
    private byte[] mResponseBody;
    private int mBodySize;
    private UBNTWebRTCConnectionFactory mWebRTC;
    private DataChannel mDataChannel;
    private int mStatusCode;
    private List<Header> mHeaders = new ArrayList<Header>();
    private BufferedOutputStream mOutputStream;
    private InitialResponseParser mInitialResponseParser = new InitialResponseParser();

    private int mObserverId;

    /**
     * The observer does not attach itself to the channel; registerObserver must be called after
     * construction.
     */
    public ApiDataChannelObserver(int observerId, DataChannel dataChannel,
            UIBus uiBus, UBNTWebRTCConnectionFactory webRTC) {
        this.mObserverId = observerId;
        this.mDataChannel = dataChannel;
        this.mUIBus = uiBus;
        this.mWebRTC = webRTC;
    }

    /**
     * Registers this observer on the data channel.
     */
    public void registerObserver() {
        this.mDataChannel.registerObserver(this);
    }

    public int getObserverId() {
        return mObserverId;
    }

    @Override
    public void onBufferedAmountChange(long l) {
        Timber.w("onBufferedAmountChange: %d", l);
    }

    @Override
    public void onStateChange() {
        Timber.d("apiDataChannel " + mDataChannel.state());
        WebRtcEvent.STATUS status = null;
        switch (mDataChannel.state()) {
            case CONNECTING:
                status = WebRtcEvent.STATUS.CONNECTING;
                break;
            case OPEN:
                status = WebRtcEvent.STATUS.OPEN;
                break;
            case CLOSING:
                status = WebRtcEvent.STATUS.CLOSING;
                break;
            case CLOSED:
                status = WebRtcEvent.STATUS.CLOSED;
                break;
        }

        // Each DataChannel state maps one to one onto a WebRtcEvent status, but the event carries
        // the factory's selected data channel, not this observer's own mDataChannel.
        mUIBus.post(new WebRtcEvent(WebRtcEvent.CONNECTION_TYPE.CONTROLLER,
                WebRtcEvent.EVENT_TYPE.DATA_CHANNEL,
                mWebRTC.getSelectedDataChannel(), status));
    }

    /**
     * Handle the response from the camera on the datachannel.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    @Override public void onMessage(DataChannel.Buffer buffer) {
        byte[] incomingChunk = null;
        BaseResponseHandlerV2 responseHandler = null;
        try {

            /**
             * Parse message into chunks:
             * | 4 bytes for total length | 8 bytes for incoming call id | 4
             * bytes for header section length | header section | response section |
             */
            if (STARTING_ID == mIncomingMessageId) {
                // Only the first chunk of a response carries the prefix; these resets drop the
                // position, body, file stream and headers left from the previous response.
                mCurrentBytePosition = 0;
                mResponseBody = null;
                mOutputStream = null;
                mHeaders.clear();
                ByteBuffer bb = buffer.data;
                mInitialResponseParser.reset();
                mInitialResponseParser.parse(bb);
                mIncomingMessageId = mInitialResponseParser.getIncomingMessageId();
                mBodySize = mInitialResponseParser.getBodySize();
                mStatusCode = mInitialResponseParser.getStatusCode();
                // The bytes after the header in this first chunk are the start of the body; there
                // may be none.
                incomingChunk = mInitialResponseParser.getBody();
            } else {
                ByteBuffer bb = buffer.data;

                // Copies limit() bytes from the current position, so continuation buffers are
                // expected to start at position 0.
                incomingChunk = new byte[bb.limit()];
                bb.get(incomingChunk);
            }

            // The handler is looked up again for every chunk; a missing entry gives null, which is
            // not a FileDownloadResponseHandler, so its bytes go to the in-memory buffer.
            responseHandler = getResponseHandler(mIncomingMessageId);
            if (!(responseHandler instanceof FileDownloadResponseHandler)) {
                appendToResponseBody(incomingChunk);
            } else {
                // The file stream is opened on the first chunk of a download and reused for the
                // rest; FileOutputStream truncates any existing file at that path.
                if (mOutputStream == null) {
                    String filePath =
                            ((FileDownloadResponseHandler) responseHandler)
                                    .getFilePath();
                    File file = new File(filePath);
                    FileOutputStream fileOutputStream =
                            new FileOutputStream(file);
                    mOutputStream =
                            new BufferedOutputStream(fileOutputStream);
                }

                mOutputStream.write(incomingChunk);
            }

            // Counts bytes on both paths, so file downloads finish under the same size check as
            // buffered bodies.
            mCurrentBytePosition +=
                    incomingChunk.length;

            if (mOutputStream != null) {
                // Example: 300 of 1200 bytes gives (int) (300 * 1.0 / 1200 * 100.0) = 25; the 1.0
                // makes the division floating point, so partial progress does not round down to 0.
                mUIBus.post(new DownloadFileEvent(
                        DownloadFileEvent.STATUS.IN_PROGRESS,
                        (int) (mCurrentBytePosition * 1.0 / mBodySize * 100.0)));
            }

            // Completion needs an exact match with the body size taken from the first chunk.
            if (mCurrentBytePosition == mBodySize) {
                try {
                    if (responseHandler instanceof JsonResponseHandler) {
                        // The handler's decompressIfNeeded produces the string that is then parsed
                        // as JSON.
                        String responseContents =
                                ((JsonResponseHandler) responseHandler)
                                        .decompressIfNeeded(mResponseBody);
                        Timber.d("response(%d)(%d): %s", mObserverId,
                                mIncomingMessageId, responseContents);
                        Timber.d("response body", mResponseBody);

                        JSONObject jsonResponse =
                                new JSONObject(responseContents);
                        ((JsonResponseHandler) responseHandler)
                                .processResponse(mStatusCode, mHeaders,
                                        jsonResponse);
                    } else if (responseHandler instanceof BinaryResponseHandler) {
                        Timber.d("response(%d)(%d): [binary]", mObserverId,
                                mIncomingMessageId);
                        ((BinaryResponseHandler) responseHandler)
                                .processResponse(mStatusCode, mHeaders,
                                        mResponseBody);
                    } else if (responseHandler instanceof FileDownloadResponseHandler) {
                        Timber.d("response(%d)(%d): [file download]", mObserverId,
                                mIncomingMessageId);
                        // The stream is closed before processResponse, so buffered bytes are
                        // flushed to the file before the handler is notified.
                        mOutputStream.close();
                        ((FileDownloadResponseHandler) responseHandler)
                                .processResponse(mStatusCode, mHeaders);
                    }
                } catch (Exception e) {
                    Timber.e(e, null);
                } finally {
                    // finally runs even when a handler throws, so the request entry and the queue
                    // slot are freed and the next chunk is parsed as a new response.
                    removeResponseHandler(mIncomingMessageId);
                    mIncomingMessageId = STARTING_ID;
                }
            }
        } catch (Throwable t) {
            // Any failure while parsing or writing lands here, including the
            // IllegalArgumentException from the parser and the ArrayIndexOutOfBoundsException from
            // appendToResponseBody.
            Timber.e(t, null);

            // Closes a download stream that is still open, so the file handle is not held after
            // the failure.
            if (mOutputStream != null) {
                try {
                    mOutputStream.close();
                } catch (Exception e) {
                    Timber.e(e, null);
                }
            }

            // Try to determine which handler this chunk belonged to
            responseHandler = getResponseHandler(mIncomingMessageId);
            // If the first chunk failed to parse, mIncomingMessageId is still STARTING_ID, so the
            // lookup and the removal use -1.
            removeResponseHandler(mIncomingMessageId);

            mIncomingMessageId = STARTING_ID;

            // Binary handlers get onError and the channel stays open; in every other case,
            // including no handler found, the channel is removed from the factory and closed.
            if (!(responseHandler instanceof BinaryResponseHandler)) {
                try {
                    mWebRTC.removeApiDataChannel(mDataChannel);
                    mDataChannel.close();
                } catch (Exception e) {
                    Timber.e(e,
                            "Error closing data channel or when creating a new data channel.");
                }
            } else {
                ((BinaryResponseHandler) responseHandler).onError(t);
            }
        }
    }

    /**
     * Returns the handler waiting for this message id, or null when none is registered.
     */
    public BaseResponseHandlerV2 getResponseHandler(final int msgId) {
        return mWebRTC.getControllerRequestMap().get(msgId);
    }

    /**
     * Called both on completion and on error, so the handler entry and the factory's data-channel
     * queue slot for the id are always freed together.
     */
    public void removeResponseHandler(final int msgId) {
        mWebRTC.getControllerRequestMap().remove(msgId);
        mWebRTC.freeDataChannelQueueItem(msgId);
    }

    private void appendToResponseBody(byte[] bytesToAppend) {
        int bodySize = mInitialResponseParser.getBodySize();
        // The sum is done in long, so position plus length cannot overflow int. Example: with a
        // body of 1000, 600 bytes buffered and a 500-byte chunk, 1100 > 1000 throws, and
        // onMessage's catch handles it.
        if ((long) mCurrentBytePosition + bytesToAppend.length > bodySize) {
            throw new ArrayIndexOutOfBoundsException("src.length="
                    + bytesToAppend.length + " srcPos=" + 0 + " dst.length="
                    + mInitialResponseParser.getBodySize() + " dstPos=" + mCurrentBytePosition + " length="
                    + bytesToAppend.length);
        }

        int required = mCurrentBytePosition + bytesToAppend.length;
        if (mResponseBody == null) {
            mResponseBody = new byte[required];
        } else if (mResponseBody.length < required) {
            // Capacity at least doubles but is capped at the body size, so many small chunks cause
            // few copies. Example: body 1000, buffer 100, required 150 gives min(1000, max(150,
            // 200)) = 200.
            int grown = (int) Math.min(bodySize,
                    Math.max((long) required, (long) mResponseBody.length * 2));
            mResponseBody = Arrays.copyOf(mResponseBody, grown);
        }

        System.arraycopy(bytesToAppend, 0, mResponseBody, mCurrentBytePosition,
                bytesToAppend.length);
    }

    /**
     * Decodes the first chunk of a response; its fields are kept between calls, so reset must run
     * before each parse.
     */
    private static class InitialResponseParser {
        int mIncomingMessageId = -1;
        String mHeaderInfo;
        int mBodySize;
        byte[] mBody;

        public void reset() {
            mIncomingMessageId = -1;
            mHeaderInfo = null;
            mBodySize = 0;
            mBody = null;
        }

        public void parse(ByteBuffer bb) {
            byte[] array = new byte[bb.remaining()];
            bb.get(array);

            // All length fields are read big-endian, ByteBuffer's default order.
            int totalSize =
                    ByteBuffer.wrap(
                            java.util.Arrays.copyOf(array,
                                    SIZE_OF_MESSAGE_LENGTH)).getInt();
            // getInt reads bytes 4 to 7, so the second half of the 8-byte id field is skipped.
            mIncomingMessageId =
                    ByteBuffer.wrap(
                            java.util.Arrays.copyOfRange(array,
                                    SIZE_OF_MESSAGE_LENGTH, // Start
                                    // of range
                                    // (inclusive)
                                    SIZE_OF_MESSAGE_LENGTH
                                            + SIZE_OF_INCOMING_MESSAGE_ID // End
                            // of range
                            // (exclusive)
                            )).getInt(); // Used as Int, not long.
            int headerSize =
                    ByteBuffer.wrap(
                            java.util.Arrays.copyOfRange(
                                    array,
                                    SIZE_OF_MESSAGE_LENGTH
                                            + SIZE_OF_INCOMING_MESSAGE_ID,
                                    SIZE_OF_MESSAGE_LENGTH
                                            + SIZE_OF_INCOMING_MESSAGE_ID
                                            + SIZE_OF_HEADER_LENGTH)).getInt();

            int headerStart =
                    SIZE_OF_MESSAGE_LENGTH + SIZE_OF_INCOMING_MESSAGE_ID
                            + SIZE_OF_HEADER_LENGTH;
            int headerEnd =
                    SIZE_OF_MESSAGE_LENGTH + SIZE_OF_INCOMING_MESSAGE_ID
                            + SIZE_OF_HEADER_LENGTH + headerSize;
            // Rejects a header length that is negative or runs past this chunk, so the whole
            // header must fit in the first chunk.
            if (headerSize < 0 || headerSize > array.length - headerStart) {
                throw new IllegalArgumentException("Invalid header size: " + headerSize);
            }
            byte[] headerBytes =
                    java.util.Arrays.copyOfRange(array, headerStart, headerEnd);
            // Decoded with the platform default charset; getStatusCode later parses this text as
            // JSON.
            mHeaderInfo = new String(headerBytes);
            // totalSize covers the id, the header length field, the header and the body, but not
            // its own 4 bytes. Example: totalSize 112 and headerSize 20 give 112 - 20 - 8 - 4 = 80
            // body bytes.
            long bodySize =
                    (long) totalSize
                            - headerSize
                            - SIZE_OF_INCOMING_MESSAGE_ID
                            - SIZE_OF_MESSAGE_LENGTH;
            // The body may reach past this chunk but cannot be shorter than what the chunk already
            // holds, and a negative result fails that test; values above Integer.MAX_VALUE are
            // possible because the sum is done in long, so they are rejected here.
            if (bodySize < array.length - headerEnd || bodySize > Integer.MAX_VALUE) {
                throw new IllegalArgumentException("Invalid body size: " + bodySize);
            }
            mBodySize = (int) bodySize;
            mBody = java.util.Arrays.copyOfRange(array, headerEnd, array.length);
        }

        public int getIncomingMessageId() {
            return mIncomingMessageId;
        }

        public int getBodySize() {
            return mBodySize;
        }

        public byte[] getBody() {
            return mBody;
        }

        public void setBody(byte[] body) {
            this.mBody = body;
        }

        public String getHeaderInfo() {
            return mHeaderInfo;
        }

        public void setHeaderInfo(String headerInfo) {
            this.mHeaderInfo = headerInfo;
        }

        public int getStatusCode() {
            // Parses the header on every call; a missing or malformed header, or one with no
            // statusCode, is logged and gives 200.
            try {
                JSONObject jsonObject = new JSONObject(mHeaderInfo);
                return jsonObject.getInt("statusCode");
            } catch (Exception e) {
                Timber.e(e, "Could not process header info.");
            }
            return 200;
        }
    }
}
