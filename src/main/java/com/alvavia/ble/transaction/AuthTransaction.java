/*
 * Runs the BLE authentication handshake for a device as a SweetBlue auth transaction. The
 * constructor creates a Diffie-Hellman client key pair in the device's auth state. start()
 * subscribes to the device's notify stream and then enables notifications. Once enabling succeeds,
 * the client public key is written. A DiffieHellmanPacket notification turns the server key into a
 * shared secret. An AuthPacket notification applies the receive key and writes an
 * AuthResultPacket; when that write succeeds, the send key is applied and the transaction
 * succeeds. Any failure unsubscribes and fails the transaction.
 */
package com.alvavia.ble.transaction;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Pair;

import com.idevicesinc.sweetblue.BleDevice;
import com.idevicesinc.sweetblue.BleTransaction;
import com.alvavia.ble.UnifiBleDevice;
import com.alvavia.ble.Util;
import com.alvavia.ble.auth.DiffieHellmanAuth;
import com.alvavia.ble.packet.AuthPacket;
import com.alvavia.ble.packet.AuthResultPacket;
import com.alvavia.ble.packet.BlePacket;
import com.alvavia.ble.packet.DiffieHellmanPacket;
import com.alvavia.ble.protocol.BleProtocol;

import rx.Observer;
import rx.Subscription;

import timber.log.Timber;

public class AuthTransaction extends BleTransaction.Auth {
    private UnifiBleDevice mAmpliFi;
    /**
     * Kept so finishSucceed/finishFail can end the notify stream, and so start() only subscribes
     * when no live subscription exists.
     */
    private Subscription mNotifySubscription;
    /**
     * Forwards each notify event to onNotify. Errors and completion are only logged, so they never
     * end the transaction by themselves.
     */
    private Observer<Pair<BleDevice.ReadWriteListener.ReadWriteEvent, Object>> mNotifyObserver = new Observer<Pair<BleDevice.ReadWriteListener.ReadWriteEvent, Object>>() {
        @Override
        public void onCompleted() {
            Timber.d("onCompleted");
        }

        @Override
        public void onError(Throwable e) {
            Timber.d("onError " + e.toString());
        }

        @Override
        public void onNext(Pair<BleDevice.ReadWriteListener.ReadWriteEvent, Object> pair) {
            Timber.d("onNext " + pair.toString());
            AuthTransaction.this.onNotify(pair);
        }
    };

    public AuthTransaction(UnifiBleDevice device) {
        if (device != null) {
            mAmpliFi = device;
            // Keys are generated here, before start(), so the client public key already exists
            // when the enable-notification event triggers sendDHPublicKey.
            mAmpliFi.state().authState().clientKey(new DiffieHellmanAuth());
            mAmpliFi.state().authState().clientKey().generateKeys();
        }
    }

    @Override
    protected void start(BleDevice device) {
        Timber.d("start: " + isRunning());

        // Calling start() again while subscribed neither subscribes twice nor re-enables
        // notifications.
        if (mNotifySubscription == null || mNotifySubscription.isUnsubscribed()) {
            mNotifySubscription = mAmpliFi.subscribeToNotify(mNotifyObserver);
            // Notifications are enabled after subscribing, so the ENABLING_NOTIFICATION result is
            // delivered to mNotifyObserver.
            mAmpliFi.enableNotify();
        }
    }

    private void onNotify(Pair<BleDevice.ReadWriteListener.ReadWriteEvent, Object> pair) {
        BleDevice.ReadWriteListener.ReadWriteEvent e = pair.first;
        Object packet = pair.second;
        Timber.d("notifyListener onEvent event: %s %s", e.toString(), this.toString());
        // Event types other than these two are ignored. A NOTIFICATION with a non-success status
        // is also ignored rather than failing.
        switch (e.type()) {
            case ENABLING_NOTIFICATION:
                switch (e.status()) {
                    case SUCCESS:
                        sendDHPublicKey();
                        break;
                    default:
                        finishFail();
                        break;
                }
                break;
            case NOTIFICATION:
                switch (e.status()) {
                    case SUCCESS:
                        handleNotification(packet);
                        break;
                }
                break;
        }
    }

    private void handleNotification(Object packet) {
        try {
            // Packet types other than these two are ignored. Any exception from key derivation,
            // key application or packet building ends the transaction as failed.
            if (packet instanceof DiffieHellmanPacket) {
                parseServerPublicKey((DiffieHellmanPacket) packet);
            } else if (packet instanceof AuthPacket) {
                mAmpliFi.state().authState().applyReceiveCryptKey();
                sendAuthOk();
            }
        } catch (Exception e) {
            Timber.e("Failed to parse packet: " + e.toString());
            finishFail();
        }
    }

    private void sendDHPublicKey() {
        Timber.d("sendDHPublicKey: " + isRunning());
        byte[] bytes;
        try {
            BlePacket pack = DiffieHellmanPacket.createPacket(mAmpliFi.state());
            bytes = pack.packToBytes(mAmpliFi.state());
        } catch (Exception e) {
            Timber.e("createPacket failed " + e);
            finishFail();
            return;
        }

        Util.logByteArray(bytes);

        BleDevice.WriteBuilder builder = new BleDevice.WriteBuilder()
            .setCharacteristicUUID(BleProtocol.WRITE_UUID)
            .setBytes(bytes);

        // WRITE_TYPE_DEFAULT is a write with response, so the SUCCESS status below reflects an
        // acknowledged write.
        getDevice().getNativeCharacteristic(BleProtocol.WRITE_UUID).setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

        getDevice().write(BleProtocol.WRITE_UUID, bytes, new BleDevice.ReadWriteListener() {
            @Override
            public void onEvent(ReadWriteEvent e) {
                Timber.d("sendDHPublicKey onEvent: " + e);
                // On success the transaction keeps running and waits for the server's
                // notification.
                switch (e.status()) {
                    case SUCCESS:
                        Timber.d("sent DH success");
                        break;
                    default:
                        finishFail();
                        break;
                }
            }
        });
    }

    private void parseServerPublicKey(DiffieHellmanPacket dhPacket) throws Exception {
        // The shared secret comes from the client key pair made in the constructor and the public
        // key carried in the server packet. It is stored as the calculated key.
        byte[] sharedSecret = mAmpliFi.state().authState().clientKey().generateDiffieHellmanSharedSecret(dhPacket.publicKey());
        mAmpliFi.state().authState().calculatedKey(sharedSecret);
    }

    private void sendAuthOk() {
        Timber.d("sendAuthOk");

        byte[] bytes;
        try {
            BlePacket pack = AuthResultPacket.createPacket(mAmpliFi.state());
            bytes = pack.packToBytes(mAmpliFi.state());
        } catch (Exception e) {
            Timber.e("createPacket failed " + e);
            finishFail();
            return;
        }
        BleDevice.WriteBuilder builder = new BleDevice.WriteBuilder()
            .setCharacteristicUUID(BleProtocol.WRITE_UUID)
            .setBytes(bytes);
        getDevice().write(builder, new BleDevice.ReadWriteListener() {
            @Override
            public void onEvent(ReadWriteEvent e) {
                Timber.d("sendAuthOk onEvent: " + e);
                switch (e.status()) {
                    case SUCCESS:
                        Timber.d("sent auth success");
                        // The send key is applied only after this packet has been written, so the
                        // auth result itself is packed before that key is in effect.
                        mAmpliFi.state().authState().applySendCryptKey();
                        finishSucceed();
                        break;
                    default:
                        finishFail();
                        break;
                }
            }
        });
    }

    private void finishSucceed() {
        // Unsubscribing first stops further notifications from reaching a transaction that has
        // finished.
        unsubscribeNotify();
        succeed();
    }

    private void finishFail() {
        unsubscribeNotify();
        fail();
    }

    private void unsubscribeNotify() {
        // The subscription is null when start() has never run.
        if (mNotifySubscription != null) {
            mNotifySubscription.unsubscribe();
        }
    }
}
