/*
 * Carries controller requests over BLE. request takes the Message's backing byte array and builds
 * a protocol-3 BlePacket against the device's shared State. It sends the packet through
 * UnifiBleDevice.sendMessage and maps the single reply packet to a Response that wraps its
 * payload.
 */
package com.alvavia.ble;

import com.alvavia.ble.message.ControllerClient;
import com.alvavia.ble.message.Message;
import com.alvavia.ble.message.Response;
import com.alvavia.ble.packet.BlePacket;

import java.nio.ByteBuffer;

import rx.Observable;
import rx.functions.Func1;

public class AfvBleClient extends ControllerClient {
    private static final byte BLE_PROTOCOL = 3;
    private UnifiBleDevice mAmpliFi;
    public AfvBleClient(UnifiBleDevice ampliFi) {
        mAmpliFi = ampliFi;
    }

    @Override
    protected Observable<Response> request(final String path, final Message message) {
        byte[] data = message.getBuffer().array();
        BlePacket requestPacket = BlePacket.create(BLE_PROTOCOL, data, mAmpliFi.state());
        return mAmpliFi.sendMessage(requestPacket)
                .map(new Func1<BlePacket, Response>() {
                    @Override
                    public Response call(BlePacket blePacket) {
                        // ByteBuffer.wrap shares the reply's data array rather than copying it.
                        return new Response(ByteBuffer.wrap(blePacket.data()));
                    }
                });
    }

}
