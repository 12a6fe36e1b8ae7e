/*
 * Builds version-1 discovery replies byte by byte and feeds them through a DiscoveryService
 * subclass that keeps whatever parseVersion1Packet returns. item() appends one type/length/data
 * entry, reply() lays the entries out after a 4-byte header in a 1024-byte buffer, and receive()
 * wraps that buffer in a DatagramPacket. One test checks every decoded device field; the other
 * checks that bad declared lengths give no device.
 */
package com.alvavia.common.service.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;

import org.junit.Test;

/**
 * A discovery reply, as the listen thread hands it over (in its 1024-byte receive buffer), read
 * into a device the way the app's NvrDiscoveryService does.
 */
public class DiscoveryServiceTest {

    /**
     * device holds the parser's result for the test to read after handleDatagramPacket; null means
     * the reply was rejected.
     */
    private static class Service extends DiscoveryService {
        Version1Packet device;

        @Override
        public void handleDatagramPacket(DatagramPacket packet) {
            byte[] data = packet.getData();
            // data.length here is the whole 1024-byte buffer, so only the declared length at bytes
            // 2–3 limits how far parsing may read.
            device = parseVersion1Packet(packet.getAddress(), data, data.length);
        }
    }

    private static void item(ByteArrayOutputStream out, int type, byte[] data) {
        out.write(type);
        // The length goes out as two bytes, high then low; write(int) keeps the low 8 bits, so a
        // 6-byte item is written as 0x00 0x06.
        out.write(data.length >> 8);
        out.write(data.length);
        out.write(data, 0, data.length);
    }

    private static byte[] reply(byte[] items, int declaredLength) {
        byte[] buffer = new byte[1024];
        // Byte 0 is 1 and byte 1 stays zero; the items start at offset 4, and every byte after
        // them stays zero.
        buffer[0] = 1;
        buffer[2] = (byte) (declaredLength >> 8);
        buffer[3] = (byte) declaredLength;
        System.arraycopy(items, 0, buffer, 4, items.length);
        return buffer;
    }

    private static Service receive(byte[] buffer) throws Exception {
        Service service = new Service();
        InetAddress sender = InetAddress.getByAddress(new byte[] {(byte) 192, 0, 2, 10});
        service.handleDatagramPacket(new DatagramPacket(buffer, buffer.length, sender, 10001));
        return service;
    }

    private static byte[] deviceItems() {
        ByteArrayOutputStream items = new ByteArrayOutputStream();
        // These six bytes are expected back as the upper-case hex string "00156DAB01FF".
        item(items, 0x01, new byte[] {0x00, 0x15, 0x6d, (byte) 0xab, 0x01, (byte) 0xff});
        // The trailing space is not in the expected version "3.9.1".
        item(items, 0x03, "3.9.1 ".getBytes());
        item(items, 0x0b, "recorder-1".getBytes());
        item(items, 0x0c, "nvr".getBytes());
        item(items, 0x0d, "5a1b2c".getBytes());
        // The last two bytes, 0x01BB, are 443, the expected webPort; the expected protocol from
        // this item is https.
        item(items, 0x0f, new byte[] {0x00, 0x01, 0x01, (byte) 0xbb});
        return items.toByteArray();
    }

    @Test
    public void replyBecomesDevice() throws Exception {
        byte[] items = deviceItems();

        DiscoveryService.Version1Packet device = receive(reply(items, items.length)).device;

        assertNotNull(device);
        assertEquals("192.0.2.10", device.ipaddr);
        assertEquals("00156DAB01FF", device.hwaddr);
        assertEquals("3.9.1", device.version);
        assertEquals("recorder-1", device.hostname);
        assertEquals("nvr", device.platform);
        assertEquals("5a1b2c", device.essid);
        assertEquals(DiscoveryService.Version1Packet.Protocol.https, device.webProto);
        assertEquals(443, device.webPort);
    }

    @Test
    public void replyWithBadLengthsIsDropped() throws Exception {
        // 4 header bytes plus a declared 1021 come to 1025, one past the buffer; with items.length
        // - 1, the last item's data ends one byte past the declared total.
        byte[] items = deviceItems();
        // Total length beyond the receive buffer.
        assertNull(receive(reply(items, 1021)).device);
        // Last item running past the declared total.
        assertNull(receive(reply(items, items.length - 1)).device);
    }
}
