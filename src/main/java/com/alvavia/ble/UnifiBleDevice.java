/*
 * Wraps a SweetBlue BleDevice to exchange request and reply packets with the peer. connect runs an
 * AuthTransaction and an init step that succeeds at once, and leaving the INITIALIZED state
 * triggers disconnect. sendMessage packs a BlePacket with the shared State, records the subscriber
 * under the packet's sequence number and writes the bytes to the write characteristic. Replies
 * arrive as notifications on the read characteristic. The inner listener reassembles them by a
 * two-byte length header, parses them with the same State, completes the waiting subscriber and
 * republishes the event to subscribeToNotify observers.
 */
package com.alvavia.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Pair;
import android.util.SparseArray;

import com.crashlytics.android.Crashlytics;
import com.idevicesinc.sweetblue.BleConnectionPriority;
import com.idevicesinc.sweetblue.BleDevice;
import com.idevicesinc.sweetblue.BleDeviceState;
import com.idevicesinc.sweetblue.BleNode;
import com.idevicesinc.sweetblue.BleTransaction;
import com.idevicesinc.sweetblue.DeviceStateListener;
import com.alvavia.ble.packet.BlePacket;
import com.alvavia.ble.protocol.BleProtocol;
import com.alvavia.ble.transaction.AuthTransaction;

import java.util.concurrent.TimeUnit;

import okio.Buffer;

import org.libsodium.jni.NaCl;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.subjects.PublishSubject;

import timber.log.Timber;

public class UnifiBleDevice implements BleDevice.StateListener, DeviceStateListener {
    static {
        NaCl.sodium(); // loads libsodium's JNI library before the auth code calls it
    }

    /**
     * Receives notifications on READ_UUID once enableNotify registers it; replies reach
     * sendMessage callers only through this listener.
     */
    private BleDevice.ReadWriteListener notifyReadWriteListener;
    private BleDevice bleDevice;

    private State state;
    /**
     * Accumulates notification chunks, header included, until mExpectedLength bytes are present;
     * it is emptied after each complete or oversized message.
     */
    private Buffer buffer;
    /**
     * Gets each handled event paired with the parse result, which is null for non-notification
     * events and for oversized messages.
     */
    private PublishSubject<Pair<BleDevice.ReadWriteListener.ReadWriteEvent, Object>> mNotifyPublishSubject;
    /**
     * Pending sendMessage subscribers keyed by packet sequence; every access is guarded by
     * synchronized(mRequests).
     */
    private SparseArray<Subscriber<? super BlePacket>> mRequests;

    private DeviceStateListener deviceStateListener;
    /**
     * Only logs the failure details, then leaves the retry decision to SweetBlue's default
     * listener.
     */
    private static class FailListener extends BleDevice.DefaultConnectionFailListener {
        @Override
        public BleNode.ConnectionFailListener.Please onEvent(BleDevice.ConnectionFailListener.ConnectionFailEvent e)
        {
            Timber.w("FailListener onEvent failure count: %d, attempt total: %s, atempt last: %s failEvent: %s",
                    e.failureCountSoFar(),
                    e.attemptTime_total().toString(),
                    e.attemptTime_latest().toString(),
                    e.toString());

            return super.onEvent(e);
        }
    };

    /**
     * Total message length read from the header of the first chunk; reset to 0 after each parse
     * attempt.
     */
    private int mExpectedLength;
    private FailListener mFailListener = new FailListener();

    /**
     * Init step passed to connect; it reports success immediately, adding no work after
     * authentication.
     */
    private BleTransaction.Init mInitListener = new BleTransaction.Init()
    {
        @Override protected void start(final BleDevice device)
        {
            Timber.d("Init start, device: %s", device.toString());
            succeed();
        }
    };

    public UnifiBleDevice(BleDevice bleDevice, DeviceStateListener stateListener) {
        notifyReadWriteListener = new UnifiBleReadWriteListener();
        buffer = new Buffer();

        mNotifyPublishSubject = PublishSubject.create();
        mRequests = new SparseArray<Subscriber<? super BlePacket>>();
        state = new State();

        this.bleDevice = bleDevice;
        bleDevice.setConnectionPriority(BleConnectionPriority.HIGH);
        deviceStateListener = stateListener;
    }

    public State state() {
        return state;
    }

    public void enableNotify() {
        Timber.d("enableNotify");
        bleDevice.enableNotify(BleProtocol.READ_UUID, notifyReadWriteListener);
    }

    public BleDevice getBleDevice() {
        return bleDevice;
    }

    /**
     * The external listener sees every state event first; leaving INITIALIZED then disables
     * notifications and disconnects.
     */
    @Override
    public void onEvent(BleDevice.StateListener.StateEvent e) {
        Timber.d("StateListener onEvent, event: %s", e.toString());
        deviceStateListener.onEvent(e);

        if (e.didEnter(BleDeviceState.INITIALIZED))
        {
            Timber.d("bubu connected");
        }
        else if (e.didExit(BleDeviceState.INITIALIZED))
        {
            disconnect();
        }
    }

    public void connect() {
        Timber.d("bubu connect: " + bleDevice);
        // connect returns a fail event; a non-null event whose isNull() is false means the attempt
        // failed at once, so the device is torn down.
        BleDevice.ConnectionFailListener.ConnectionFailEvent fail = bleDevice.connect(new AuthTransaction(this), mInitListener, this, mFailListener);
        if (fail != null && !fail.isNull()) {
            Timber.d("connect connection failed, event: %s", fail.toString());
            disconnect();
        }
    }

    public void disconnect() {
        Timber.d("bubu disconnect: " + bleDevice);
        if (bleDevice != null) {
            // Notifications are disabled before disconnecting, so the read listener is detached
            // first.
            bleDevice.disableNotify(BleProtocol.READ_UUID);

            boolean disconnected = bleDevice.disconnect();
            Timber.d("bubu disconnect: " + disconnected);
        }
    }

    public Subscription subscribeToNotify(Observer<Pair<BleDevice.ReadWriteListener.ReadWriteEvent, Object>> observer) {
        return mNotifyPublishSubject.subscribeOn(AndroidSchedulers.mainThread()).subscribe(observer);
    }

    /**
     * Cold observable: nothing is packed or written until subscription, and each subscription
     * packs and writes again.
     */
    public Observable<BlePacket> sendMessage(final BlePacket blePacket) {
        return Observable.create(new Observable.OnSubscribe<BlePacket>() {
            @Override
            public void call(final Subscriber<? super BlePacket> subscriber) {

                final BleDevice device = bleDevice;
                if (device == null) {
                    subscriber.onError(new Exception("None BLE device connected"));
                    return;
                }

                final byte[] bytes;
                try {
                    // A packing failure is reported before the subscriber is registered, so
                    // nothing is left in mRequests.
                    bytes = blePacket.packToBytes(state());
                } catch (Exception e) {
                    subscriber.onError(e);
                    return;
                }

                // Registered before the write so a fast reply finds its subscriber;
                // SparseArray.append replaces an existing entry with the same sequence.
                synchronized (mRequests) {
                    mRequests.append(blePacket.sequence(), subscriber);
                }
                BleDevice.WriteBuilder wb = new BleDevice.WriteBuilder().setCharacteristicUUID(BleProtocol.WRITE_UUID).setBytes(bytes);
                // Default write type asks the peripheral to acknowledge each write.
                device.getNativeCharacteristic(BleProtocol.WRITE_UUID).setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                device.write(wb, new BleDevice.ReadWriteListener (){
                    @Override
                    public void onEvent(BleDevice.ReadWriteListener.ReadWriteEvent event) {
                        // Only write failure ends the stream here; success completes later, when
                        // the matching reply notification arrives.
                        if (event.status() != Status.SUCCESS) {
                            subscriber.onError(new Exception("Failed to send"));
                        }
                    }
                });
            }
        })
                .timeout(60, TimeUnit.SECONDS)
                .doOnError(new Action1<Throwable>() {
                    // Runs for send failures and for the 60-second timeout alike.
                    @Override
                    public void call(Throwable throwable) {
                        // Dropping the entry means a late reply with this sequence finds no
                        // subscriber and is only republished.
                        synchronized (mRequests) {
                            mRequests.remove(blePacket.sequence());
                        }
                    }
                });
    }

    private final class UnifiBleReadWriteListener implements BleDevice.ReadWriteListener {
        @Override
        public void onEvent(ReadWriteEvent e) {
            Timber.d("ble onEvent: " + e);
            Object result = null;

            switch (e.type()) {
                case NOTIFICATION:
                case INDICATION:
                case PSUEDO_NOTIFICATION:
                    byte[] chunk = e.data();
                    // Empty chunks are dropped without being published.
                    if (chunk == null || chunk.length == 0) {
                        Timber.w("ble empty notification ignored");
                        return;
                    }
                    // The first two bytes of a message carry its total length
                    if (buffer.size() == 0) {
                        // A new message needs both header bytes in its first chunk.
                        if (chunk.length < 2) {
                            Timber.w("ble notification too short for length header: %d", chunk.length);
                            return;
                        }
                        // Big-endian, so 0..65535, and the count includes the two header bytes:
                        // header 0x00 0x2A gives 42, completed by chunks of 20, 20 and 2 bytes.
                        mExpectedLength = (chunk[0] & 0xFF) << 8 | (chunk[1] & 0xFF);
                        buffer.write(chunk);
                    } else {
                        buffer.write(chunk);
                    }

                    Timber.d("ble expected: %d current: %d last: %d", mExpectedLength, buffer.size(), chunk.length);


                    // An exact match ends the message; a smaller size keeps waiting for more
                    // chunks.
                    if (buffer.size() == mExpectedLength) {

                        try {
                            // readByteArray drains the buffer into one array for parsing.
                            byte[] data = buffer.readByteArray();
                            result = BlePacket.parse(data, state);
                            if (result instanceof BlePacket) {
                                BlePacket response = (BlePacket) result;
                                Subscriber<? super BlePacket> subscriber;
                                // Get and remove happen under one lock, so each response completes
                                // at most one subscriber, and only once.
                                synchronized (mRequests) {
                                    subscriber = mRequests.get(response.sequence());
                                    mRequests.remove(response.sequence());
                                }
                                if (subscriber != null) {
                                    subscriber.onNext(response);
                                    subscriber.onCompleted();
                                }
                            }
                        } catch (Exception ex) {
                            // A parse failure is logged, and the event is not published; finally
                            // still resets the reassembly state.
                            ex.printStackTrace();
                            return;
                        } finally {
                            // Runs on success and failure alike, so the next chunk is read as a
                            // fresh header.
                            buffer.clear();
                            mExpectedLength = 0;
                        }
                    } else if (buffer.size() > mExpectedLength) {
                        Crashlytics.logException(new Exception("BTLE Message buffer too long (buffer: " + buffer.size() + ", expected: " + mExpectedLength + ")"));
                        buffer.clear();
                        disconnect();
                    } else {
                        // Message not complete yet, wait for more chunks
                        return;
                    }
                    // Only completed or oversized messages fall through to publishing.
                    break;

                // Reads, writes and other event types are published with a null result.
                default:
                    break;
            }
            mNotifyPublishSubject.onNext(new Pair<ReadWriteEvent, Object>(e, result));
        }
    }
}
