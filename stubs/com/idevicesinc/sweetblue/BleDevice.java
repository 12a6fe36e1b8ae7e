// Stand-in for SweetBlue (com.idevicesinc.sweetblue.BleDevice), which is not served: a Bluetooth
// LE peripheral found by a BleManager scan, driven through Android's GATT client
// (BluetoothDevice.connectGatt), with only the members the code calls. connect() opens the GATT
// link, discovers the services, runs the Auth and then the Init transaction and reports
// INITIALIZED; writes and notification changes are queued and run one at a time, as GATT allows a
// single outstanding request. Each step is limited by the manager config's task timeouts; writes
// are split into packets when the config stripes writes. Listener calls come on the main thread,
// state changes after the call that made them has returned.
package com.idevicesinc.sweetblue;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.idevicesinc.sweetblue.utils.Interval;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Runs a state machine on the main thread. connect() moves the device from DISCONNECTED and
 * ADVERTISING through CONNECTING, DISCOVERING_SERVICES, AUTHENTICATING and INITIALIZING to
 * INITIALIZED, and each step is bounded by a posted timeout. Any failure closes the link, ends
 * pending requests with CANCELLED_FROM_DISCONNECT and asks the fail listener whether to reopen.
 * Requests wait in mQueue; next() starts one at a time, and onRequestDone, fed by the GATT
 * callbacks, either sends the next packet of the same request or finishes it and moves on to the
 * queue.
 */
public class BleDevice {

    public interface StateListener extends DeviceStateListener {

        class StateEvent {
            private final BleDevice mDevice;
            private final Set<BleDeviceState> mEntered;
            private final Set<BleDeviceState> mExited;

            StateEvent(BleDevice device, Set<BleDeviceState> entered, Set<BleDeviceState> exited) {
                mDevice = device;
                mEntered = entered;
                mExited = exited;
            }

            public boolean didEnter(BleDeviceState state) {
                return mEntered.contains(state);
            }

            public boolean didExit(BleDeviceState state) {
                return mExited.contains(state);
            }

            @Override
            public String toString() {
                return "StateEvent{device=" + mDevice + ", entered=" + mEntered + ", exited=" + mExited + '}';
            }
        }
    }

    public interface ReadWriteListener {

        /**
         * SweetBlue's Type also has kinds such as READ; this stub has only these five, and it
         * offers no read request at all.
         */
        enum Type {
            WRITE,
            NOTIFICATION,
            INDICATION,
            PSUEDO_NOTIFICATION,
            ENABLING_NOTIFICATION
        }

        enum Status {
            SUCCESS,
            NOT_CONNECTED,
            NO_MATCHING_TARGET,
            FAILED_TO_SEND_OUT,
            REMOTE_GATT_FAILURE,
            TIMED_OUT,
            CANCELLED_FROM_DISCONNECT
        }

        class ReadWriteEvent {
            private final BleDevice mDevice;
            private final Type mType;
            private final UUID mCharUuid;
            private final Status mStatus;
            private final byte[] mData;

            ReadWriteEvent(BleDevice device, Type type, UUID charUuid, Status status, byte[] data) {
                mDevice = device;
                mType = type;
                mCharUuid = charUuid;
                mStatus = status;
                mData = data;
            }

            public Type type() {
                return mType;
            }

            public Status status() {
                return mStatus;
            }

            public byte[] data() {
                return mData;
            }

            @Override
            public String toString() {
                return "ReadWriteEvent{device=" + mDevice + ", type=" + mType + ", uuid=" + mCharUuid
                        + ", status=" + mStatus + ", data=" + Arrays.toString(mData) + '}';
            }
        }

        void onEvent(ReadWriteEvent e);
    }

    public interface ConnectionFailListener extends BleNode.ConnectionFailListener {

        class ConnectionFailEvent {
            private final BleDevice mDevice;
            private final int mFailureCount;
            private final Interval mTotal;
            private final Interval mLatest;
            private final String mReason;

            ConnectionFailEvent(BleDevice device, int failureCount, Interval total, Interval latest, String reason) {
                mDevice = device;
                mFailureCount = failureCount;
                mTotal = total;
                mLatest = latest;
                mReason = reason;
            }

            /**
             * The event connect() returns when nothing failed.
             */
            static ConnectionFailEvent NULL(BleDevice device) {
                return new ConnectionFailEvent(device, 0, Interval.secs(0), Interval.secs(0), null);
            }

            public int failureCountSoFar() {
                return mFailureCount;
            }

            public Interval attemptTime_total() {
                return mTotal;
            }

            public Interval attemptTime_latest() {
                return mLatest;
            }

            public boolean isNull() {
                return mReason == null;
            }

            @Override
            public String toString() {
                return "ConnectionFailEvent{device=" + mDevice + ", failureCount=" + mFailureCount
                        + ", reason=" + mReason + '}';
            }
        }

        Please onEvent(ConnectionFailEvent e);
    }

    /**
     * Retries a failed connection twice, then gives up.
     */
    public static class DefaultConnectionFailListener implements ConnectionFailListener {
        private static final int RETRIES = 2;

        @Override
        public Please onEvent(ConnectionFailEvent e) {
            return e.failureCountSoFar() <= RETRIES ? Please.retry() : Please.doNotRetry();
        }
    }

    public static class WriteBuilder {
        private UUID mCharUuid;
        private byte[] mBytes;

        public WriteBuilder() {
        }

        public WriteBuilder setCharacteristicUUID(UUID charUuid) {
            mCharUuid = charUuid;
            return this;
        }

        public WriteBuilder setBytes(byte[] bytes) {
            mBytes = bytes;
            return this;
        }
    }

    // One queued GATT request; start returns null once sent, or the status it ended with at once.
    private abstract class Operation {
        final ReadWriteListener.Type type;
        final UUID charUuid;
        final byte[] data;
        final ReadWriteListener listener;

        Operation(ReadWriteListener.Type type, UUID charUuid, byte[] data, ReadWriteListener listener) {
            this.type = type;
            this.charUuid = charUuid;
            this.data = data;
            this.listener = listener;
        }

        abstract ReadWriteListener.Status start(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

        // After the stack acknowledged a request: null while more requests follow, else SUCCESS.
        ReadWriteListener.Status next(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            return ReadWriteListener.Status.SUCCESS;
        }

        BleTask task() {
            return type == ReadWriteListener.Type.WRITE ? BleTask.WRITE : BleTask.TOGGLE_NOTIFY;
        }

        void finish(ReadWriteListener.Status status) {
            if (listener != null) {
                listener.onEvent(new ReadWriteListener.ReadWriteEvent(BleDevice.this, type, charUuid, status, data));
            }
        }
    }

    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BleManager mManager;
    private final BluetoothDevice mNativeDevice;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    // Found by a scan: when not connected it is advertising.
    private EnumSet<BleDeviceState> mStates = disconnectedStates();
    private BluetoothGatt mGatt;
    private BleConnectionPriority mConnectionPriority;
    private final Map<UUID, ReadWriteListener> mNotifyListeners = new HashMap<>();
    private final ArrayDeque<Operation> mQueue = new ArrayDeque<>();
    private Operation mCurrentOperation;
    private Runnable mOperationTimeout;
    private Runnable mStepTimeout;

    private BleTransaction.Auth mAuthTxn;
    private BleTransaction.Init mInitTxn;
    private StateListener mStateListener;
    private ConnectionFailListener mFailListener;
    private int mFailureCount;
    private long mConnectStart;
    private long mAttemptStart;

    BleDevice(BleManager manager, BluetoothDevice nativeDevice) {
        mManager = manager;
        mNativeDevice = nativeDevice;
    }

    public BluetoothDevice getNative() {
        return mNativeDevice;
    }

    public void setConnectionPriority(BleConnectionPriority priority) {
        mConnectionPriority = priority;
        if (mGatt != null && mStates.contains(BleDeviceState.CONNECTED)) {
            mGatt.requestConnectionPriority(priority.getNativeMode());
        }
    }

    /**
     * Starts connecting, or does nothing if already connecting or connected. Returns a null event
     * (isNull()) unless the attempt could not even start.
     */
    public ConnectionFailListener.ConnectionFailEvent connect(BleTransaction.Auth authTxn, BleTransaction.Init initTxn,
                                                              StateListener stateListener, ConnectionFailListener failListener) {
        mAuthTxn = authTxn;
        mInitTxn = initTxn;
        mStateListener = stateListener;
        mFailListener = failListener;
        if (!mStates.contains(BleDeviceState.DISCONNECTED)) {
            return ConnectionFailListener.ConnectionFailEvent.NULL(this);
        }
        mFailureCount = 0;
        mConnectStart = SystemClock.elapsedRealtime();
        setStates(EnumSet.of(BleDeviceState.CONNECTING));
        if (!openGatt()) {
            setStates(disconnectedStates());
            return newFailEvent(++mFailureCount, "connectGatt failed");
        }
        return ConnectionFailListener.ConnectionFailEvent.NULL(this);
    }

    /**
     * Returns false if there was nothing to disconnect.
     */
    public boolean disconnect() {
        if (mStates.contains(BleDeviceState.DISCONNECTED)) {
            return false;
        }
        List<Operation> dropped = closeGatt();
        setStates(disconnectedStates());
        cancel(dropped);
        return true;
    }

    public void enableNotify(final UUID charUuid, final ReadWriteListener listener) {
        enqueue(new Operation(ReadWriteListener.Type.ENABLING_NOTIFICATION, charUuid, null, listener) {
            @Override
            ReadWriteListener.Status start(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                if (!gatt.setCharacteristicNotification(characteristic, true)) {
                    return ReadWriteListener.Status.FAILED_TO_SEND_OUT;
                }
                mNotifyListeners.put(charUuid, listener);
                BluetoothGattDescriptor config = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
                if (config == null) {
                    return ReadWriteListener.Status.SUCCESS;
                }
                config.setValue(isIndicateOnly(characteristic)
                        ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                        : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                return gatt.writeDescriptor(config) ? null : ReadWriteListener.Status.FAILED_TO_SEND_OUT;
            }
        });
    }

    public void disableNotify(UUID charUuid) {
        mNotifyListeners.remove(charUuid);
        BluetoothGattCharacteristic characteristic = getNativeCharacteristic(charUuid);
        if (characteristic != null) {
            mGatt.setCharacteristicNotification(characteristic, false);
        }
    }

    /**
     * The characteristic among the discovered services, or null (also before discovery).
     */
    public BluetoothGattCharacteristic getNativeCharacteristic(UUID charUuid) {
        if (mGatt == null) {
            return null;
        }
        for (BluetoothGattService service : mGatt.getServices()) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(charUuid);
            if (characteristic != null) {
                return characteristic;
            }
        }
        return null;
    }

    public void write(WriteBuilder builder, ReadWriteListener listener) {
        write(builder.mCharUuid, builder.mBytes, listener);
    }

    public void write(UUID charUuid, final byte[] data, ReadWriteListener listener) {
        final int chunk = mManager.getConfig().autoStripeWrites ? BleManagerConfig.DEFAULT_WRITE_CHUNK : data.length;
        enqueue(new Operation(ReadWriteListener.Type.WRITE, charUuid, data, listener) {
            private int mOffset;

            @Override
            ReadWriteListener.Status start(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                mOffset = 0;
                return writeNext(gatt, characteristic);
            }

            @Override
            ReadWriteListener.Status next(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                return mOffset < data.length ? writeNext(gatt, characteristic) : ReadWriteListener.Status.SUCCESS;
            }

            private ReadWriteListener.Status writeNext(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                int end = Math.min(data.length, mOffset + Math.max(chunk, 1));
                characteristic.setValue(Arrays.copyOfRange(data, mOffset, end));
                mOffset = end;
                return gatt.writeCharacteristic(characteristic) ? null : ReadWriteListener.Status.FAILED_TO_SEND_OUT;
            }
        });
    }

    @Override
    public String toString() {
        return "BleDevice{" + mNativeDevice.getAddress() + ", " + mStates + '}';
    }

    // ---------------------------------------------------------------------------------------------
    // Connection

    private boolean openGatt() {
        mAttemptStart = SystemClock.elapsedRealtime();
        mManager.log("connecting " + this);
        mGatt = mNativeDevice.connectGatt(mManager.getContext(), false, mGattCallback);
        if (mGatt != null) {
            startStepTimeout(BleTask.CONNECT);
        }
        return mGatt != null;
    }

    // A connect or service discovery that takes longer than its task timeout fails the attempt.
    private void startStepTimeout(final BleTask task) {
        stopStepTimeout();
        long timeout = mManager.getConfig().timeoutMillis(task);
        if (timeout < 0) {
            return;
        }
        mStepTimeout = new Runnable() {
            @Override
            public void run() {
                mStepTimeout = null;
                connectionFailed(task + " timed out");
            }
        };
        mHandler.postDelayed(mStepTimeout, timeout);
    }

    private void stopStepTimeout() {
        if (mStepTimeout != null) {
            mHandler.removeCallbacks(mStepTimeout);
            mStepTimeout = null;
        }
    }

    // Closes the link and stops the transactions; returns the requests that were still pending.
    private List<Operation> closeGatt() {
        stopStepTimeout();
        stopOperationTimeout();
        if (mAuthTxn != null) {
            mAuthTxn.cancel();
        }
        if (mInitTxn != null) {
            mInitTxn.cancel();
        }
        if (mGatt != null) {
            mGatt.disconnect();
            mGatt.close();
            mGatt = null;
        }
        mNotifyListeners.clear();
        List<Operation> dropped = new ArrayList<>();
        if (mCurrentOperation != null) {
            dropped.add(mCurrentOperation);
            mCurrentOperation = null;
        }
        dropped.addAll(mQueue);
        mQueue.clear();
        return dropped;
    }

    private void cancel(List<Operation> dropped) {
        for (Operation operation : dropped) {
            operation.finish(ReadWriteListener.Status.CANCELLED_FROM_DISCONNECT);
        }
    }

    private void onConnectionStateChange(int status, int newState) {
        mManager.log(this + " connection state " + newState + ", status " + status);
        if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
            setStates(EnumSet.of(BleDeviceState.CONNECTED, BleDeviceState.DISCOVERING_SERVICES));
            if (mConnectionPriority != null) {
                mGatt.requestConnectionPriority(mConnectionPriority.getNativeMode());
            }
            startStepTimeout(BleTask.DISCOVER_SERVICES);
            if (!mGatt.discoverServices()) {
                connectionFailed("discoverServices failed");
            }
        } else if (mStates.contains(BleDeviceState.INITIALIZED)) {
            // The link went down after the device was ready.
            disconnect();
        } else {
            connectionFailed("link lost while connecting, status " + status);
        }
    }

    private void onServicesDiscovered(int status) {
        stopStepTimeout();
        if (status != BluetoothGatt.GATT_SUCCESS) {
            connectionFailed("service discovery failed, status " + status);
            return;
        }
        if (mAuthTxn == null) {
            initialize();
            return;
        }
        setStates(EnumSet.of(BleDeviceState.CONNECTED, BleDeviceState.AUTHENTICATING));
        mAuthTxn.run(this, new BleTransaction.EndListener() {
            @Override
            public void onEnd(BleTransaction transaction, boolean succeeded) {
                if (succeeded) {
                    initialize();
                } else {
                    connectionFailed("authentication failed");
                }
            }
        });
    }

    private void initialize() {
        if (mInitTxn == null) {
            setStates(EnumSet.of(BleDeviceState.CONNECTED, BleDeviceState.INITIALIZED));
            return;
        }
        setStates(EnumSet.of(BleDeviceState.CONNECTED, BleDeviceState.INITIALIZING));
        mInitTxn.run(this, new BleTransaction.EndListener() {
            @Override
            public void onEnd(BleTransaction transaction, boolean succeeded) {
                if (succeeded) {
                    setStates(EnumSet.of(BleDeviceState.CONNECTED, BleDeviceState.INITIALIZED));
                } else {
                    connectionFailed("initialization failed");
                }
            }
        });
    }

    // Asks the fail listener whether to try again; otherwise the device ends up DISCONNECTED.
    private void connectionFailed(String reason) {
        List<Operation> dropped = closeGatt();
        ConnectionFailListener.ConnectionFailEvent event = newFailEvent(++mFailureCount, reason);
        mManager.log(this + " connection failed: " + reason);
        BleNode.ConnectionFailListener.Please please = mFailListener != null
                ? mFailListener.onEvent(event) : BleNode.ConnectionFailListener.Please.doNotRetry();
        if (please != null && please.isRetry()) {
            setStates(EnumSet.of(BleDeviceState.RETRYING_BLE_CONNECTION, BleDeviceState.CONNECTING));
            if (!openGatt()) {
                setStates(disconnectedStates());
            }
        } else {
            setStates(disconnectedStates());
        }
        cancel(dropped);
    }

    private ConnectionFailListener.ConnectionFailEvent newFailEvent(int failureCount, String reason) {
        long now = SystemClock.elapsedRealtime();
        return new ConnectionFailListener.ConnectionFailEvent(this, failureCount,
                Interval.secs((now - mConnectStart) / 1000.0), Interval.secs((now - mAttemptStart) / 1000.0), reason);
    }

    private static EnumSet<BleDeviceState> disconnectedStates() {
        return EnumSet.of(BleDeviceState.DISCONNECTED, BleDeviceState.ADVERTISING);
    }

    // The states are replaced at once; the listener hears of the change from the main thread's
    // queue, after the caller (e.g. of disconnect()) has finished.
    private void setStates(EnumSet<BleDeviceState> states) {
        EnumSet<BleDeviceState> entered = EnumSet.copyOf(states);
        entered.removeAll(mStates);
        EnumSet<BleDeviceState> exited = EnumSet.copyOf(mStates);
        exited.removeAll(states);
        mStates = EnumSet.copyOf(states);
        final StateListener listener = mStateListener;
        if (listener != null && (!entered.isEmpty() || !exited.isEmpty())) {
            final StateListener.StateEvent event = new StateListener.StateEvent(this, entered, exited);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onEvent(event);
                }
            });
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Request queue

    // Requests may come from any thread; the queue is kept on the main thread.
    private void enqueue(final Operation operation) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    enqueue(operation);
                }
            });
            return;
        }
        mQueue.add(operation);
        next();
    }

    private void next() {
        while (mCurrentOperation == null && !mQueue.isEmpty()) {
            Operation operation = mQueue.poll();
            ReadWriteListener.Status status;
            BluetoothGattCharacteristic characteristic = getNativeCharacteristic(operation.charUuid);
            if (mGatt == null || !mStates.contains(BleDeviceState.CONNECTED)) {
                status = ReadWriteListener.Status.NOT_CONNECTED;
            } else if (characteristic == null) {
                status = ReadWriteListener.Status.NO_MATCHING_TARGET;
            } else {
                status = operation.start(mGatt, characteristic);
            }
            if (status == null) {
                mCurrentOperation = operation;
                startOperationTimeout(operation);
            } else {
                operation.finish(status);
            }
        }
    }

    private void onRequestDone(UUID charUuid, int gattStatus) {
        Operation operation = mCurrentOperation;
        if (operation == null || !operation.charUuid.equals(charUuid)) {
            return;
        }
        stopOperationTimeout();
        ReadWriteListener.Status status = gattStatus == BluetoothGatt.GATT_SUCCESS
                ? operation.next(mGatt, getNativeCharacteristic(charUuid)) : ReadWriteListener.Status.REMOTE_GATT_FAILURE;
        if (status == null) {
            // more of the same request went out
            startOperationTimeout(operation);
            return;
        }
        mCurrentOperation = null;
        operation.finish(status);
        next();
    }

    // A request the stack does not acknowledge within its task timeout ends TIMED_OUT.
    private void startOperationTimeout(final Operation operation) {
        long timeout = mManager.getConfig().timeoutMillis(operation.task());
        if (timeout < 0) {
            return;
        }
        mOperationTimeout = new Runnable() {
            @Override
            public void run() {
                mOperationTimeout = null;
                if (mCurrentOperation == operation) {
                    mCurrentOperation = null;
                    operation.finish(ReadWriteListener.Status.TIMED_OUT);
                    next();
                }
            }
        };
        mHandler.postDelayed(mOperationTimeout, timeout);
    }

    private void stopOperationTimeout() {
        if (mOperationTimeout != null) {
            mHandler.removeCallbacks(mOperationTimeout);
            mOperationTimeout = null;
        }
    }

    private void onCharacteristicChanged(BluetoothGattCharacteristic characteristic, byte[] value) {
        ReadWriteListener listener = mNotifyListeners.get(characteristic.getUuid());
        if (listener != null) {
            ReadWriteListener.Type type = isIndicateOnly(characteristic)
                    ? ReadWriteListener.Type.INDICATION : ReadWriteListener.Type.NOTIFICATION;
            listener.onEvent(new ReadWriteListener.ReadWriteEvent(this, type, characteristic.getUuid(),
                    ReadWriteListener.Status.SUCCESS, value));
        }
    }

    private static boolean isIndicateOnly(BluetoothGattCharacteristic characteristic) {
        int properties = characteristic.getProperties();
        return (properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0
                && (properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0;
    }

    // GATT callbacks come on a binder thread: each is handed to the main thread, and those of a
    // link already closed are dropped.
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            post(gatt, new Runnable() {
                @Override
                public void run() {
                    BleDevice.this.onConnectionStateChange(status, newState);
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            post(gatt, new Runnable() {
                @Override
                public void run() {
                    BleDevice.this.onServicesDiscovered(status);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            post(gatt, new Runnable() {
                @Override
                public void run() {
                    onRequestDone(characteristic.getUuid(), status);
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            post(gatt, new Runnable() {
                @Override
                public void run() {
                    onRequestDone(descriptor.getCharacteristic().getUuid(), status);
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            changed(gatt, characteristic, value);
        }

        // From API 33 the value comes as an argument instead of in the characteristic.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            changed(gatt, characteristic, value);
        }

        private void changed(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, byte[] value) {
            // Copied now: the characteristic's value changes with the next notification.
            final byte[] copy = value == null ? null : value.clone();
            post(gatt, new Runnable() {
                @Override
                public void run() {
                    BleDevice.this.onCharacteristicChanged(characteristic, copy);
                }
            });
        }

        private void post(final BluetoothGatt gatt, final Runnable runnable) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (gatt == mGatt) {
                        runnable.run();
                    }
                }
            });
        }
    };
}
