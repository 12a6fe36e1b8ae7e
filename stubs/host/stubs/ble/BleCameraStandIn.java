// Stand-in for a camera set up over Bluetooth LE: a simulated peripheral behind Robolectric's
// Bluetooth shadows speaking the com.alvavia.ble protocol (see the class comment).
package stubs.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.alvavia.ble.State;
import com.alvavia.ble.message.Message;
import com.alvavia.ble.message.Part;
import com.alvavia.ble.message.ResponseHeader;
import com.alvavia.ble.packet.AuthResultPacket;
import com.alvavia.ble.packet.BlePacket;
import com.alvavia.ble.protocol.BleProtocol;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okio.Buffer;

import org.libsodium.jni.NaCl;
import org.libsodium.jni.Sodium;
import org.msgpack.core.MessagePack;
import org.msgpack.core.MessagePacker;
import org.msgpack.jackson.dataformat.MessagePackFactory;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

/**
 * Stand-in for a camera set up over Bluetooth LE: a simulated peripheral behind Robolectric's
 * Bluetooth shadows, answering what the app's com.alvavia.ble package sends, with the same protocol
 * code. It advertises the camera service (a scan result of ShadowBluetoothLeScanner, named
 * "model-MAC"); when the phone opens a GATT link (ShadowBluetoothDevice's connection interceptor)
 * it offers the service with the write and notify characteristics, sees each write the phone makes
 * (by standing between ShadowBluetoothGatt and the phone's GATT callback) and answers through
 * notifications of at most 20 bytes. Per link:
 * <ol>
 * <li>the Diffie-Hellman exchange through libsodium: the phone's DHPK packet, sealed with the
 * camera's pre-shared key (DefaultAuth.DEFAULT_KEY for a real camera), is answered with the
 * camera's DHPK and AUTH packets; both sides then use the hash of the shared secret and the two
 * public keys. A packet the camera cannot open (another key, a wrong sequence) has its write
 * rejected (insufficient authentication);</li>
 * <li>AfvBleClient's requests (protocol 3, framed as Message parts): GET /api/1.2/ap lists the
 * Wi-Fi networks the camera sees; POST /api/1.2/manage with "wifi" (ssid, password) and "mgmt"
 * (hosts, protocol, token) answers 200 if the network and password are right (else 400), then the
 * camera joins the recorder: it announces itself to hosts[0] (https for "wss", http for "ws") at
 * /camera/manage with the token, its MAC, model and firmware, which the recorder stand-in (stubs.nvr)
 * takes as a new managed camera. A host it cannot reach leaves the camera unadopted.</li>
 * </ol>
 * The phone's Bluetooth must be on when the camera is powered on. Runs on the main looper; the
 * announcement goes out on its own thread.
 */
public class BleCameraStandIn implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {

    static {
        NaCl.sodium();
    }

    private static final String TAG = "BleCameraStandIn";
    public static final UUID SERVICE_UUID = UUID.fromString("021470b2-cf86-40c7-9267-f1c16a1f23dc");
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int NOTIFICATION_SIZE = 20;
    private static final String FIRMWARE_VERSION = "3.10.1";

    private final Context mContext;
    private final String mMac;
    private final String mModel;
    private final byte[] mAuthKey;
    private final List<String[]> mNetworks = new ArrayList<>(); // ssid, password, signal level
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private BluetoothDevice mDevice;
    private Session mSession;
    private volatile String mAdoptedBy;

    /**
     * @param mac     the camera's MAC, 12 hex digits; its Bluetooth address is made of it
     * @param authKey the 32-byte pre-shared key sealing the key exchange
     */
    public BleCameraStandIn(Context context, String mac, String model, byte[] authKey) {
        mContext = context.getApplicationContext();
        mMac = mac.toUpperCase();
        mModel = model;
        mAuthKey = authKey.clone();
    }

    /**
     * A Wi-Fi network in the camera's reach; "" for an open one.
     */
    public BleCameraStandIn addNetwork(String ssid, String password, int signalLevel) {
        mNetworks.add(new String[]{ssid, password, String.valueOf(signalLevel)});
        return this;
    }

    /**
     * Starts advertising.
     */
    public BleCameraStandIn powerOn() {
        BluetoothAdapter adapter = ((BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            throw new IllegalStateException("The phone's Bluetooth is off");
        }
        mDevice = adapter.getRemoteDevice(mMac.replaceAll("(..)(?!$)", "$1:"));
        ShadowBluetoothDevice shadowDevice = Shadow.extract(mDevice);
        shadowDevice.setName(mModel + "-" + mMac);
        shadowDevice.setGattConnectionInterceptor(this);
        ShadowBluetoothLeScanner shadowScanner = Shadow.extract(scanner);
        shadowScanner.addScanResult(new ScanResult(mDevice, ScanRecord.parseFromBytes(advertisement()),
                -55, SystemClock.elapsedRealtimeNanos()));
        return this;
    }

    /**
     * The recorder (hosts[0]) that took the camera, or null.
     */
    public String getAdoptedBy() {
        return mAdoptedBy;
    }

    // Flags, the camera service and the name ("model-MAC").
    private byte[] advertisement() {
        byte[] name = (mModel + "-" + mMac).getBytes(StandardCharsets.UTF_8);
        ByteBuffer uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        uuid.putLong(SERVICE_UUID.getLeastSignificantBits()).putLong(SERVICE_UUID.getMostSignificantBits());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{2, 0x01, 0x06}, 0, 3);
        out.write(17);
        out.write(0x07);
        out.write(uuid.array(), 0, 16);
        out.write(name.length + 1);
        out.write(0x09);
        out.write(name, 0, name.length);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------------------------------------
    // GATT link

    @Override
    public void onNewGattConnection(BluetoothGatt gatt) {
        final ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(BleProtocol.WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic read = new BluetoothGattCharacteristic(BleProtocol.READ_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        read.addDescriptor(new BluetoothGattDescriptor(CLIENT_CHARACTERISTIC_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(read);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(read);

        final Session session = new Session(gatt, shadowGatt.getGattCallback(), read);
        shadowGatt.setGattCallback(session);
        mSession = session;
        // the link comes up a moment later, as over the air
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mSession == session) {
                    shadowGatt.notifyConnection(mDevice.getAddress());
                }
            }
        });
    }

    /**
     * One GATT link: stands between ShadowBluetoothGatt and the phone's callback.
     */
    private final class Session extends BluetoothGattCallback {
        private final BluetoothGatt mGatt;
        private final BluetoothGattCallback mPhone;
        private final BluetoothGattCharacteristic mRead;

        private final State mState = new State();
        private final Buffer mIncoming = new Buffer();
        private int mExpected;
        private boolean mNotifying;
        private boolean mExchanged;
        private boolean mAuthenticated;

        Session(BluetoothGatt gatt, BluetoothGattCallback phone, BluetoothGattCharacteristic read) {
            mGatt = gatt;
            mPhone = phone;
            mRead = read;
            mState.authState().sendCryptKey(mAuthKey).receiveCryptKey(mAuthKey).calculatedKey(mAuthKey);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && mSession == this) {
                mSession = null;
            }
            mPhone.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mPhone.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (descriptor.getUuid().equals(CLIENT_CHARACTERISTIC_CONFIG)) {
                mNotifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            mPhone.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (characteristic.getUuid().equals(BleProtocol.WRITE_UUID) && !received(characteristic.getValue())) {
                status = BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION;
            }
            mPhone.onCharacteristicWrite(gatt, characteristic, status);
        }

        // Collects a packet (2-byte length first) across writes; false rejects the write.
        private boolean received(byte[] chunk) {
            if (chunk == null || chunk.length == 0) {
                return false;
            }
            if (mIncoming.size() == 0) {
                if (chunk.length < 2) {
                    return false;
                }
                mExpected = (chunk[0] & 0xFF) << 8 | (chunk[1] & 0xFF);
            }
            mIncoming.write(chunk);
            if (mIncoming.size() < mExpected) {
                return true;
            }
            byte[] packet = mIncoming.readByteArray();
            try {
                return packet.length == mExpected && handle(packet);
            } catch (Exception e) {
                Log.w(TAG, "bad packet", e);
                return false;
            }
        }

        private boolean handle(byte[] packet) throws Exception {
            Buffer plain = open(packet);
            if (plain == null) {
                return false;
            }
            byte protocol = plain.readByte();
            if (!mExchanged) {
                return protocol == BleProtocol.PROTOCOL_AUTH && exchangeKeys(plain.readByteArray());
            }
            if (!mAuthenticated) {
                List<?> auth = (List<?>) new ObjectMapper(new MessagePackFactory()).readValue(plain.readByteArray(), Object.class);
                if (protocol != BleProtocol.PROTOCOL_AUTH || !AuthResultPacket.PACKET_NAME.equals(auth.get(0))) {
                    return false;
                }
                // the phone's AUTH was the last packet sealed with the pre-shared key
                mState.authState().applyReceiveCryptKey();
                mAuthenticated = true;
                return true;
            }
            if (protocol != BleProtocol.PROTOCOL_THREE) {
                return false;
            }
            request(plain.readByteArray());
            return true;
        }

        // Opens a packet as BlePacket seals it: length, then sequence, protocol and data in a
        // secretbox whose nonce is the expected sequence. Returns the buffer at the protocol byte.
        private Buffer open(byte[] packet) {
            int remaining = packet.length - 2;
            if (remaining - BleProtocol.MAC_BYTES <= 2) {
                return null;
            }
            byte[] plain = new byte[remaining - BleProtocol.MAC_BYTES];
            byte[] nonce = new Buffer().writeShort(mState.receiveSequence()).write(BleProtocol.NONCE_PADDING).readByteArray();
            if (Sodium.crypto_secretbox_open_easy(plain, Arrays.copyOfRange(packet, 2, packet.length), remaining,
                    nonce, mState.authState().receiveCryptKey()) != 0) {
                return null;
            }
            Buffer buffer = new Buffer().write(plain);
            if ((buffer.readShort() & 0xFFFF) != (mState.receiveSequence() & 0xFFFF)) {
                return null;
            }
            mState.incrementReceiveSequence();
            return buffer;
        }

        // ["DHPK", false, client key] -> ["DHPK", true, camera key] and ["AUTH", "DH"]
        private boolean exchangeKeys(byte[] data) throws Exception {
            List<?> dh = (List<?>) new ObjectMapper(new MessagePackFactory()).readValue(data, Object.class);
            if (dh.size() != 3 || !"DHPK".equals(dh.get(0)) || !Boolean.FALSE.equals(dh.get(1))
                    || !(dh.get(2) instanceof byte[]) || ((byte[]) dh.get(2)).length != BleProtocol.PUBLICKEY_BYTES) {
                return false;
            }
            byte[] phoneKey = (byte[]) dh.get(2);
            byte[] privateKey = new byte[Sodium.crypto_box_secretkeybytes()];
            Sodium.randombytes(privateKey, privateKey.length);
            byte[] publicKey = new byte[Sodium.crypto_box_publickeybytes()];
            Sodium.crypto_scalarmult_base(publicKey, privateKey);
            byte[] secret = new byte[Sodium.crypto_scalarmult_bytes()];
            if (Sodium.crypto_scalarmult(secret, privateKey, phoneKey) != 0) {
                return false;
            }
            // hashed as the phone hashes it: secret, the phone's key, the camera's key
            byte[] sharedKey = new byte[Sodium.crypto_generichash_bytes()];
            byte[] hashState = new byte[Sodium.crypto_generichash_statebytes()];
            Sodium.crypto_generichash_init(hashState, new byte[0], 0, sharedKey.length);
            Sodium.crypto_generichash_update(hashState, secret, secret.length);
            Sodium.crypto_generichash_update(hashState, phoneKey, phoneKey.length);
            Sodium.crypto_generichash_update(hashState, publicKey, publicKey.length);
            Sodium.crypto_generichash_final(hashState, sharedKey, sharedKey.length);

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            MessagePacker packer = MessagePack.newDefaultPacker(out);
            packer.packArrayHeader(3).packString("DHPK").packBoolean(true)
                    .packBinaryHeader(publicKey.length).writePayload(publicKey).close();
            send(BlePacket.create(BleProtocol.PROTOCOL_AUTH, out.toByteArray(), mState));
            send(AuthResultPacket.createPacket(mState));
            mState.authState().calculatedKey(sharedKey);
            mState.authState().applySendCryptKey();
            mExchanged = true;
            return true;
        }

        private void request(byte[] data) throws Exception {
            ByteBuffer buffer = ByteBuffer.wrap(data);
            Part headerPart = Part.parse(buffer);
            JsonObject header = new JsonParser().parse(new String(headerPart.isCompressed
                    ? Part.decompress(headerPart.content) : headerPart.content, StandardCharsets.UTF_8)).getAsJsonObject();
            Part bodyPart = Part.parse(buffer);
            String path = header.has("path") ? header.get("path").getAsString() : "";
            String method = header.has("method") ? header.get("method").getAsString() : "";

            int status = 200;
            JsonObject body = new JsonObject();
            if (method.equals("GET") && path.equals("/api/1.2/ap")) {
                body.add("apList", accessPoints());
            } else if (method.equals("POST") && path.equals("/api/1.2/manage")) {
                JsonObject manage = new JsonParser().parse(new String(bodyPart.content, StandardCharsets.UTF_8)).getAsJsonObject();
                String error = joinNetwork(manage.getAsJsonObject("wifi"));
                if (error != null) {
                    status = 400;
                    body.addProperty("error", error);
                } else {
                    announce(manage.getAsJsonObject("mgmt"));
                }
            } else {
                status = 404;
                body.addProperty("error", "Not found");
            }
            int requestId = header.has("requestId") ? header.get("requestId").getAsInt() : 0;
            Message response = new Message(new ResponseHeader("response", status, requestId, null, null, null),
                    body.toString().getBytes(StandardCharsets.UTF_8), headerPart.isCompressed);
            send(BlePacket.create(BleProtocol.PROTOCOL_THREE, response.getBuffer().array(), mState));
        }

        // Notifies the packet in pieces, each after the current callback.
        private void send(BlePacket packet) throws Exception {
            byte[] bytes = packet.packToBytes(mState);
            for (int offset = 0; offset < bytes.length; offset += NOTIFICATION_SIZE) {
                final byte[] piece = Arrays.copyOfRange(bytes, offset, Math.min(bytes.length, offset + NOTIFICATION_SIZE));
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mSession == Session.this && mNotifying) {
                            mRead.setValue(piece);
                            mPhone.onCharacteristicChanged(mGatt, mRead, piece);
                        }
                    }
                });
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Wi-Fi and the recorder

    private JsonArray accessPoints() {
        JsonArray list = new JsonArray();
        int channel = 1;
        for (String[] network : mNetworks) {
            JsonObject ap = new JsonObject();
            ap.addProperty("essid", network[0]);
            ap.addProperty("encryption", network[1].isEmpty() ? "none" : "psk2");
            JsonArray suites = new JsonArray();
            if (!network[1].isEmpty()) {
                suites.add("PSK");
            }
            ap.add("authSuites", suites);
            JsonArray channels = new JsonArray();
            channels.add(channel);
            ap.add("channel", channels);
            JsonArray frequency = new JsonArray();
            frequency.add(String.format(java.util.Locale.US, "%.3f", 2.407 + 0.005 * channel));
            ap.add("frequency", frequency);
            JsonArray mac = new JsonArray();
            mac.add(String.format("02:00:00:00:00:%02X", channel));
            ap.add("mac", mac);
            int level = Integer.parseInt(network[2]);
            ap.addProperty("signalLevel", level);
            ap.addProperty("quality", Math.max(0, Math.min(70, level + 110)) + "/70");
            list.add(ap);
            channel = channel % 11 + 5;
        }
        return list;
    }

    // Null when the camera can join the network, else why not.
    private String joinNetwork(JsonObject wifi) {
        String ssid = wifi == null || !wifi.has("ssid") ? null : wifi.get("ssid").getAsString();
        String password = wifi == null || !wifi.has("password") ? "" : wifi.get("password").getAsString();
        for (String[] network : mNetworks) {
            if (network[0].equals(ssid)) {
                return network[1].equals(password) ? null : "Wrong password";
            }
        }
        return "Network not found";
    }

    // Tells the recorder at hosts[0] that this camera is there, with the token it was given.
    private void announce(JsonObject mgmt) {
        if (mgmt == null || !mgmt.has("hosts") || mgmt.getAsJsonArray("hosts").size() == 0) {
            return;
        }
        final String host = mgmt.getAsJsonArray("hosts").get(0).getAsString();
        final String scheme = mgmt.has("protocol") && mgmt.get("protocol").getAsString().equals("ws") ? "http" : "https";
        final JsonObject announcement = new JsonObject();
        announcement.addProperty("token", mgmt.has("token") ? mgmt.get("token").getAsString() : "");
        announcement.addProperty("mac", mMac);
        announcement.addProperty("model", mModel);
        announcement.addProperty("firmwareVersion", FIRMWARE_VERSION);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(scheme + "://" + host + "/camera/manage").openConnection();
                    if (connection instanceof HttpsURLConnection) {
                        // the recorder's certificate is its own; the token vouches for it
                        SSLContext ssl = SSLContext.getInstance("TLS");
                        ssl.init(null, new TrustManager[]{new TrustingManager()}, null);
                        ((HttpsURLConnection) connection).setSSLSocketFactory(ssl.getSocketFactory());
                        ((HttpsURLConnection) connection).setHostnameVerifier((name, session) -> true);
                    }
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(announcement.toString().getBytes(StandardCharsets.UTF_8));
                    }
                    int status = connection.getResponseCode();
                    try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                        while (in != null && in.read() >= 0) {
                            // drained
                        }
                    }
                    if (status == 200) {
                        mAdoptedBy = host;
                    }
                    Log.i(TAG, "announced to " + host + ": " + status);
                } catch (Exception e) {
                    Log.w(TAG, "could not reach " + host, e);
                }
            }
        }, "ble-camera-announce");
        thread.setDaemon(true);
        thread.start();
    }

    private static final class TrustingManager implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
