/*
 * Discovers devices on the local network over UDP. initialize() opens a Selector and binds one
 * non-blocking DatagramChannel to each non-loopback IPv4 address of each interface. It also builds
 * the request datagrams. start() then runs a daemon thread that re-syncs channels with the current
 * interfaces and drains readable channels into handleDatagramPacket. search(), run directly or
 * from the timer set up by startDiscoveryTask, sends every request on every channel. The channels
 * list is shared between threads and guarded by locking on the list. Each channel is locked during
 * send and receive. parseVersion1Packet decodes the type-length-value reply format into a
 * Version1Packet.
 */
package com.alvavia.common.service.discovery;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import timber.log.Timber;

/**
 * Discovery service reads UDP multicast messages in it's own thread.
 * When messages are read from the socket handleDatagramPacket method is called
 * which is implemented by subclasses.
 *
 * To find local devices, search() can be called or auto search can be enabled.
 * Search does not perform any reset of a list of the found devices.
 */
public abstract class DiscoveryService implements Runnable {
    /**
     * Destination port of every request made by buildV1Packet, unless a discovery.target setting
     * supplies its own port.
     */
    protected static final int MCAST_PORT = 10001;
    private static final String HWADDR_FORMAT = "{0}{1}{2}{3}{4}{5}";

    // Multicast group and limited broadcast address the discovery requests are sent to.
    // value -23 is 0xe9 etc..
    protected static final byte[] MCAST_ADDR = new byte[] { -23, 89, -68, 1 };
    protected static final byte[] BCAST_ADDR = new byte[] { -1, -1, -1, -1 };

    /* --------------------------------------------------------------------------------------------------------------------------
     * Version 1 Constants and packet parser.
     * -------------------------------------------------------------------------------------------------------------------------- */

    protected static final byte TYPE_V1_HWADDR = 0x1;
    /**
     * Item type codes inside a version 1 reply. Items whose type has no case in
     * parseVersion1Packet, such as TYPE_V1_USERNAME or TYPE_V1_UPTIME, are skipped using their
     * length field.
     */
    protected static final byte TYPE_V1_IPINFO = 0x2;
    protected static final byte TYPE_V1_FWVERSION = 0x3;
    protected static final byte TYPE_V1_USERNAME = 0x6;
    protected static final byte TYPE_V1_SALT = 0x7;
    protected static final byte TYPE_V1_RND_CHALLENGE = 0x8;
    protected static final byte TYPE_V1_CHALLENGE = 0x9;
    protected static final byte TYPE_V1_UPTIME = 0xa;
    protected static final byte TYPE_V1_HOSTNAME = 0xb;
    protected static final byte TYPE_V1_PLATFORM = 0xc;
    protected static final byte TYPE_V1_ESSID = 0xd;
    protected static final byte TYPE_V1_WMODE = 0xe;
    protected static final byte TYPE_V1_WEBUI = 0xf;

    /**
     * Holds the fields decoded from one reply. Fields whose item is absent or has the wrong length
     * stay null or 0; webProto stays null without a valid TYPE_V1_WEBUI item.
     */
    public static class Version1Packet {

        public String ipaddr;
        public String version;
        public String hwaddr;
        public String hostname;
        public String platform;
        public enum Protocol {http, https};
        public Protocol webProto;
        public int webPort;
        public int wmode;
        public String essid;

        @Override
        public String toString() {
            return "Version1Packet{" +
                    "ipaddr='" + ipaddr + '\'' +
                    ", version='" + version + '\'' +
                    ", hwaddr='" + hwaddr + '\'' +
                    ", hostname='" + hostname + '\'' +
                    ", platform='" + platform + '\'' +
                    ", webProto=" + webProto +
                    ", webPort=" + webPort +
                    ", wmode=" + wmode +
                    ", essid='" + essid + '\'' +
                    '}';
        }
    }

    /**
     * Reads the bytes as a big-endian unsigned number: {0x01, 0x02} gives 0x0102 = 258. With four
     * bytes and the top bit set, the int wraps negative. An empty array gives 0.
     */
    public static int bytes2int(byte[] buff){
        int val=0;
        for (int i=0; i<buff.length; i++) {
            int b = buff[i] & 0xFF;
            val += b << (buff.length - 1 - i) * 8;
        }
        return val;
    }

    /**
     * Needs at least six bytes and returns null otherwise. Each byte becomes two upper-case hex
     * digits with no separators, and only the first six are used by HWADDR_FORMAT:
     * {0x00,0x1a,0x2b,0x3c,0x4d,0x5e} gives "001A2B3C4D5E".
     */
    public static String formatHwAddr(byte[] hwaddrBytes){
        if (hwaddrBytes == null || hwaddrBytes.length <= 5){
            return null;
        }

        String[] repr = new String[hwaddrBytes.length];
        for(int i=0; i<hwaddrBytes.length; i++){
            String s = Integer.toHexString(hwaddrBytes[i]&0xFF);
            if (s.length() == 1){
                s = "0" + s;
            }

            s = s.toUpperCase();
            repr[i] = s;
        }

        return MessageFormat.format(HWADDR_FORMAT, (Object[])repr);
    }

    /**
     * Every destination gets the same 4-byte payload. The port is MCAST_PORT, which
     * buildRequestPackets overrides for a configured target.
     */
    protected static DatagramPacket buildV1Packet(InetAddress destAddr) {
        byte[] payload = { 0x01, 0x00, 0x00, 0x00 };
        DatagramPacket det_pkt = new DatagramPacket(payload, payload.length, destAddr, MCAST_PORT);
        return(det_pkt);
    }

    private static boolean isJava6 = false;

    /**
     * A SocketException during enumeration is swallowed, so the result may be partial or empty.
     * The caller then simply binds fewer channels.
     */
    protected static List gatherNetworkInterfaces(){
        ArrayList intfs = new ArrayList();
        try {
            Enumeration<NetworkInterface> nicEnum = NetworkInterface.getNetworkInterfaces();
            while (nicEnum.hasMoreElements()) {
                NetworkInterface intf = nicEnum.nextElement();
                intfs.add(intf);

                // Sub-interfaces are only gathered when isJava6 is set.
                if (isJava6){
                    Enumeration<NetworkInterface> secondaryIntf = intf.getSubInterfaces();
                    while (secondaryIntf.hasMoreElements()){
                        NetworkInterface si = secondaryIntf.nextElement();
                        intfs.add(si);
                    }
                }
            }
        } catch (SocketException e){
            // ignored
        }
        intfs.trimToSize();
        return intfs;
    }

    /* --------------------------------------------------------------------------------------------------------------------------
     * Service members
     * -------------------------------------------------------------------------------------------------------------------------- */

    protected Thread discoveryThread;   // The listen thread
    protected Timer searchTimer = null; // Timer that handles automatic search
    // Timer settings
    protected long autoSearchDelay = 1000; // 1 sec
    protected long autoSearchPeriod = 60 * 1000; // 1 min

    // List of requests packets we want to use for searching the local subnet
    protected ArrayList<DatagramPacket> requests = new ArrayList<DatagramPacket>();
    /**
     * One channel per bound local address. Every access locks on this list because the discovery
     * thread, senders and stop() all change or walk it.
     */
    protected ArrayList<DatagramChannel> channels = new ArrayList<DatagramChannel>();
    protected Selector selector = null;
    /**
     * Volatile so the discovery thread sees a stop() made on another thread at its next loop
     * check. At most one 2000 ms select passes before it exits.
     */
    protected volatile boolean stop = false;

    /**
     * Called by the run method to feed us with received datagrams.
     *
     * @param datagramPacket
     */
    public abstract void handleDatagramPacket(DatagramPacket datagramPacket);

    public DiscoveryService(){}

    /**
     * Begins a search for devices. Found devices are returned to handleDatagramPacket()
     * and it depends on subclass implementation what is done with them.
     *
     * One time search is initiated, sending multicast packets signaling servers
     * to announce.
     */
    public void search(){
        // Send all the requests found!
        for(int i=0; i < requests.size(); i++){
            // Each request goes out on every bound channel. A failure is logged and the remaining
            // requests are still sent.
            DatagramPacket req = requests.get(i);
            try {
                send(req);
            } catch(Exception e){
                Timber.e(e, "Could not send discover datagram packet.");
            }
        }
    }

    /**
     * Starts a thread that listens for an incoming packets asynchronously in it's own thread.
     */
    public synchronized void start(){
        // The flag is reset before the thread starts, so a service that was stopped can run again.
        // initialize() binds channels and rebuilds requests before the thread first selects.
        stop = false;
        initialize();
        this.discoveryThread = new Thread(this, "Discovery");
        // A daemon thread does not keep the JVM alive on its own.
        discoveryThread.setDaemon(true);
        discoveryThread.start();
    }

    /**
     * Stops the listen thread.
     */
    public synchronized void stop(){
        // The flag is set first so the run loop exits even if the interrupt lands between selects.
        // Closing the channels then releases their sockets.
        stop = true;
        stopDiscoveryTask();
        if (discoveryThread != null) {
            discoveryThread.interrupt();
            discoveryThread = null;
        }
        closeChannels();
    }

    private void closeChannels(){
        if (selector == null) {return;}
        try {
            // The selector is closed before the channels are removed, so the loop stops selecting
            // on them.
            selector.close();
        } catch (IOException e) {}
        ArrayList<DatagramChannel> open;
        synchronized (channels) {
            // The list is copied because removeChannel removes entries from channels while this
            // loop walks them.
            open = new ArrayList<DatagramChannel>(channels);
        }
        for (int i = 0; i < open.size(); i++) {
            removeChannel(open.get(i));
        }
    }

    public boolean isRunning(){
        return !stop;
    }

    /**
     * Run method for the discovery thread.
     * Listens for incoming UDP packets and dispatches them to the virtual method.
     */
    @Override
    public void run() {
        try {
            final ByteBuffer bbuff = ByteBuffer.allocate(1024);

            while (!stop) {
                try {
                    // Runs every pass so new interfaces or addresses get channels, and channels
                    // whose address vanished are dropped, without restarting the service.
                    updateChannels();
                    selector.select(2000);  // so it can exit if it needs to read new devices...
                    final Iterator<SelectionKey> it = selector.selectedKeys().iterator();

                    while (!stop && it.hasNext()) {
                        final SelectionKey key = it.next();
                        if ((key.readyOps() & SelectionKey.OP_READ) == SelectionKey.OP_READ) {
                            final DatagramChannel ch = (DatagramChannel) key.channel();
                            synchronized (ch) {
                                bbuff.clear();
                                SocketAddress raddr;
                                // In non-blocking mode receive returns null once no datagram is
                                // waiting, so this drains all pending datagrams. A datagram longer
                                // than 1024 bytes is cut to the buffer size.
                                while ((raddr = ch.receive(bbuff)) != null) {
                                    bbuff.flip();
                                    byte[] sel = bbuff.array();
                                    // The packet wraps the buffer's whole 1024-byte backing array,
                                    // not a copy. The handler must finish with it before the next
                                    // receive reuses the buffer.
                                    DatagramPacket packet = new DatagramPacket(sel, sel.length, raddr);
                                    handleDatagramPacket(packet);
                                    bbuff.clear();
                                }
                            }
                        }
                    }

                } catch(IOException e){
                    // An IOException is logged and the loop continues. Any other Throwable ends
                    // the thread through the outer catch.
                    Timber.e(e, null);
                }
            }
        } catch (Throwable e) {
            Timber.e(e, "Last-chance exception");
        }
    }

    /**
     * Start timer. Complete search is initiated periodically with fixed amount of time,
     * to detect newly powered devices.
     */
    protected synchronized void startDiscoveryTask(){
        // Creates the timer only once. The first search runs after autoSearchDelay (1000 ms), then
        // one runs every autoSearchPeriod (60000 ms).
        if (this.searchTimer == null) {
            final TimerTask searchRunner = new TimerTask() {
                @Override
                public void run() {
                Timber.d("Executing timed search...");
                try {
                    // Catching everything keeps the task from throwing, since an uncaught
                    // exception in a TimerTask cancels its whole Timer.
                    search();
                }catch(Throwable e){
                    Timber.e(e, null);
                }
                }
            };
            this.searchTimer = new Timer("discovery-timer");
            this.searchTimer.schedule(searchRunner, autoSearchDelay, autoSearchPeriod);
        }
    }

    protected synchronized void stopDiscoveryTask(){
        if (searchTimer != null){
            // Nulling the timer lets a later startDiscoveryTask create a fresh one, because a
            // cancelled Timer cannot schedule again.
            searchTimer.cancel();
            searchTimer = null;
        }
    }

    /**
     * Build packets needed for discover. By default we build IPv4 packets that will be sent via multicast and broadcast
     * to discover devices on the local subnet.
     * @return
     * @throws Exception
     */
    protected List<DatagramPacket> buildRequestPackets() throws Exception {
        ArrayList<DatagramPacket> packets = new ArrayList<DatagramPacket>();
        DatagramPacket pkt = null;

        // Setting "discovery.target" (host:port) sends the one request there instead, e.g. to a
        // recorder on this machine; without it the fixed addresses below are used.
        String target = System.getProperty("discovery.target");
        if (target != null) {
            int colon = target.lastIndexOf(':');
            pkt = buildV1Packet(InetAddress.getByName(target.substring(0, colon)));
            pkt.setPort(Integer.parseInt(target.substring(colon + 1)));
            packets.add(pkt);
            return packets;
        }

        // Multicast
        pkt = buildV1Packet(InetAddress.getByAddress(MCAST_ADDR));
        packets.add(pkt);

        // Broadcast - try BCAST as straight-up IPv4 broadcast
        pkt = buildV1Packet(InetAddress.getByAddress(BCAST_ADDR));
        packets.add(pkt);

        packets.trimToSize();
        return packets;
    }

    /**
     * Layout read here: byte 1 is the packet type, bytes 2-3 are the big-endian total item length,
     * and items start at byte 4. Each item is a type byte, a 2-byte big-endian length and its
     * data. The payload must hold at least 4 bytes. Returns null if the total length overruns the
     * array or any item overruns the total. A total of 0 gives a packet with only ipaddr set.
     */
    protected Version1Packet parseVersion1Packet(InetAddress addr, byte[] payload, int len){
        final int ITEM_ID_POS = 1;
        final int DATALEN_POS = ITEM_ID_POS + 1;
        final int PAYLOAD_POS = DATALEN_POS + 2;
        final short DATALEN_SHORT = 2;

        final byte pktType = payload[ITEM_ID_POS];
        byte dataLen[] = new byte[DATALEN_SHORT];

        System.arraycopy(payload, DATALEN_POS, dataLen, 0, dataLen.length);
        int currPackPos = PAYLOAD_POS;
        int dataLength = bytes2int(dataLen);

        if (currPackPos + dataLength > payload.length){
            Timber.d("Packet reports invalid data length, discarding...");
            return null;
        }

        int packetEnd = PAYLOAD_POS + dataLength;
        List<InetAddress> iflist = new ArrayList<InetAddress>();
        byte[] itemData = null;
        byte[] buffer = new byte[6];
        Version1Packet decodedPacket = new Version1Packet();
        decodedPacket.ipaddr = addr.getHostAddress();

        // Example: with a total length of 9, packetEnd is 13. A hostname item at 4 with length 6
        // moves currPackPos to 4+1+2+6 = 13, and the loop ends.
        while(currPackPos < packetEnd){
            byte itemType = payload[currPackPos++];
            System.arraycopy(payload, currPackPos, dataLen, 0, dataLen.length);
            currPackPos += dataLen.length;
            int itemDataLength = bytes2int(dataLen);
            currPackPos += itemDataLength;
            // currPackPos is already past the item's data here, so this rejects an item that
            // claims more bytes than the packet holds.
            if (currPackPos > packetEnd){
                return null;
            }

            itemData = new byte[itemDataLength];
            System.arraycopy(payload, currPackPos - itemDataLength, itemData, 0, itemData.length);

            switch(itemType){
                case TYPE_V1_HWADDR:
                    if (itemData.length == 6) {
                        byte[] mac = itemData;
                        System.arraycopy(itemData, 0, buffer, 0, mac.length);
                        decodedPacket.hwaddr = formatHwAddr(buffer);
                    }
                    break;
                case TYPE_V1_IPINFO:
                    byte[] ipinfo = itemData;
                    // Only a 10-byte item is read. Bytes 0-5 go to ia, and bytes 6-9 are turned
                    // into an InetAddress.
                    if (ipinfo.length == 2 + 4 * 2){
                        byte[] ia = new byte[6];
                        byte[] ma = new byte[4];
                        System.arraycopy(ipinfo, 0, ia, 0, ia.length);
                        System.arraycopy(ipinfo, ia.length, ma, 0, ma.length);
                        try {
                            InetAddress uhost = InetAddress.getByAddress(ma);
                            iflist.add(uhost);
                        } catch (UnknownHostException e) {
                        }
                    }
                    break;
                case TYPE_V1_FWVERSION:
                    decodedPacket.version = new String(itemData).trim();
                    break;
                case TYPE_V1_HOSTNAME:
                    decodedPacket.hostname = new String(itemData);
                    break;
                case TYPE_V1_PLATFORM:
                    decodedPacket.platform = new String(itemData);
                    break;
                case TYPE_V1_WMODE:
                    if (itemData.length == 4) {
                        decodedPacket.wmode = bytes2int(itemData);
                    }
                    break;
                case TYPE_V1_ESSID:
                    decodedPacket.essid = new String(itemData);
                    break;
                case TYPE_V1_WEBUI:
                    if (itemData.length == 4){
                        int webuidata = bytes2int(itemData);
                        // The low 16 bits are the port and the high 16 bits are the protocol flag.
                        // For example, 0x000101BB gives port 443 and flag 1, which selects https.
                        int webuiPort = 0xFFFF & webuidata;
                        int webuiIsHttps = 0xFFFF & (webuidata >> 16);
                        decodedPacket.webProto = webuiIsHttps > 0 ? Version1Packet.Protocol.https : Version1Packet.Protocol.http;
                        decodedPacket.webPort = webuiPort;
                    }
                    break;
            }
        }

        return decodedPacket;
    }

    protected void removeChannel(DatagramChannel c){
        // Cancelling the key and clearing its attachment makes getChannel and updateChannels stop
        // treating this channel as bound.
        SelectionKey key = c.keyFor(selector);
        if (key != null) {
            key.attach(null);
            key.cancel();
        }

        synchronized (channels) {
            try {
                c.socket().close();
                c.close();
            } catch (IOException e) {}

            channels.remove(c);
        }
    }

    /**
     * Sends a packet to all channels (one channel per interface).
     * @param p
     */
    protected void send(DatagramPacket p) throws IOException {
        final ArrayList<DatagramChannel> badChannels = new ArrayList<DatagramChannel>();
        // The buffer is sized to the packet length and refilled for each channel, because each
        // send consumes the buffer's contents.
        final ByteBuffer bbuff = ByteBuffer.allocate(p.getLength());

        // Wakes the discovery thread from select so it does not sit in a select while this thread
        // sends.
        selector.wakeup();

        synchronized (channels) {
            for (int i = 0; i < channels.size(); i++) {
                bbuff.clear();
                bbuff.put(p.getData());
                bbuff.flip();

                final DatagramChannel ch = channels.get(i);
                InterrupterTask interrupter = null;
                try {
                    // Locking the channel keeps this send apart from a receive on the same channel
                    // in run().
                    synchronized (ch) {
                        // Creates InterrupterTask because the send method can hang when it fails to get a lock inside
                        interrupter = new InterrupterTask(Thread.currentThread(), 1000L);
                        try {
                            ch.send(bbuff, p.getSocketAddress());
                        } finally {
                            interrupter.cancel();
                        }
                    }
                } catch (SocketException e) {
                    badChannels.add(ch);
                } catch (IOException e) {
                    badChannels.add(ch);
                } catch (Exception e) {
                }
            }
        }

        // Remove all channels and unregister selector/channels which caught an error.
        if(badChannels.size() > 0){
            for(int i=0; i < badChannels.size(); i++){
                removeChannel(badChannels.get(i));
            }
            selector.wakeup();
        }
    }

    /**
     * Accepts only non-loopback IPv4 addresses, so each channel is bound to a real IPv4 address.
     */
    private boolean isAddressOK(InetAddress addr){
        if (addr == null) {return false;}

        // Skip ipv6 until further notice
        if (!(addr instanceof Inet4Address)) {return false;}

        // Skip loopback
        if(addr.isLoopbackAddress()) {return false;}

        return true;
    }

    private boolean initialize(){
        boolean success = false;
        try {
            selector = Selector.open();
            this.updateChannels();
        } catch (Exception e){
            Timber.e(e, null);
        }

        try {
            // Clearing first keeps repeated start() calls from piling up duplicate requests. The
            // return value reflects only the request build, not whether the selector opened.
            requests.clear();
            requests.addAll(buildRequestPackets());
            success = true;
        } catch(Exception e){
        }

        return success;
    }

    /**
     * Linear scan of the selector's keys. A channel matches only when both the interface and the
     * address are equal.
     */
    private DatagramChannel getChannel(NetworkInterface iface, InetAddress laddr){
        final Set<SelectionKey> allKeys = selector.keys();
        for (final SelectionKey selKey : allKeys) {
            final Object attachment = selKey.attachment();
            if (attachment != null && attachment instanceof ChannelInfo) {
                ChannelInfo info = (ChannelInfo) attachment;
                if (info.iface.equals(iface) && info.address.equals(laddr)){
                    return info.channel;
                }
            }
        }

        return null;
    }

    private void updateChannels(){
        boolean hasChange = false;
        final Set<SelectionKey> allKeys = selector.keys();
        for (final SelectionKey selKey : allKeys) {
            final Object attachment = selKey.attachment();
            if (attachment != null && attachment instanceof ChannelInfo) {
                ChannelInfo info = (ChannelInfo) attachment;
                if (!info.isValid()){
                    // Cancelling a key during this loop is allowed because cancelled keys leave
                    // the key set only at the next select.
                    removeChannel(info.channel);
                    hasChange = true;
                }
            }
        }

        List interfaces = gatherNetworkInterfaces();
        for (int i=0; i<interfaces.size(); i++){
            NetworkInterface iintf = (NetworkInterface) interfaces.get(i);
            Enumeration<InetAddress> ifAddrs = iintf.getInetAddresses();
            for (; ifAddrs.hasMoreElements();) {
                InetAddress addr = ifAddrs.nextElement();
                if (!isAddressOK(addr)) {
                    continue;
                }

                DatagramChannel dch = getChannel(iintf, addr);
                if (dch != null) {
                    continue;
                }

                DatagramChannel ch = null;
                DatagramSocket s = null;
                try {
                    ch = DatagramChannel.open();
                    ch.configureBlocking(false);
                    s = ch.socket();
                    // Port 0 binds an ephemeral port on that address. Broadcast must be enabled
                    // for the broadcast request to be sent.
                    s.bind(new InetSocketAddress(addr, 0));
                    s.setBroadcast(true);
                    try {
                        // The larger receive buffer is best effort; if the platform refuses it,
                        // the default is kept.
                        s.setReceiveBufferSize(128 * 1024);
                    } catch (SocketException e) {}
                    final SelectionKey selKey = ch.register(selector, SelectionKey.OP_READ);
                    synchronized (channels) {
                        channels.add(ch);
                    }
                    // The ChannelInfo attachment is what getChannel matches on and what
                    // updateChannels checks with isValid.
                    selKey.attach(new ChannelInfo(iintf, addr, ch));

                    hasChange = true;
                    Timber.i("Bound to: " + s.getLocalAddress() + ":" + s.getLocalPort());
                    hasChange = true;
                } catch (Exception e) {
                    // On any bind or register failure the partial socket and channel are closed.
                    // The address is tried again on the next updateChannels pass.
                    if (s != null) {
                        s.close();
                    }

                    if (ch != null) {
                        try {ch.close();} catch(Exception e2){}
                    }
                }
            }
        }

        if (hasChange) {
            // Makes the next select return at once, so newly registered channels take part without
            // waiting out the 2000 ms timeout.
            selector.wakeup();
        }
    }
    /* --------------------------------------------------------------------------------------------------------------------------
     * Helper classes
     * -------------------------------------------------------------------------------------------------------------------------- */

    /**
     * An InterrupterTask may be used to interrupt a thread when a problem occurs (e.g. deadlock).
     *
     */
    public static class InterrupterTask extends TimerTask {

        private final Thread thread;
        private final Timer timer;

        public InterrupterTask(final Thread thread, final long delay) {
            super();
            this.thread = thread;
            this.timer = new Timer("interrupter for " + thread.getName(), true);
            this.timer.schedule(this, delay);
        }

        @Override
        public void run() {
            try {
                thread.interrupt();
            } catch (Throwable e) {
                Timber.e(e, "Last-chance exception");
            }
        }

        @Override
        public boolean cancel() {
            // Cancelling the timer also ends its thread, so each send does not leave a timer
            // thread running.
            timer.cancel();
            return super.cancel();
        }

    }

    /**
     * DatagramChannel info binds DatagramChannel to selector and also monitors current state of the interface.
     */
    private static class ChannelInfo{
        public NetworkInterface iface;
        public InetAddress address;
        public DatagramChannel channel;

        public ChannelInfo(NetworkInterface iface, InetAddress address, DatagramChannel channel) {
            this.iface = iface;
            this.address = address;
            this.channel = channel;
        }

        /**
         * Re-enumerates every interface on each call. Returns true only while the same interface
         * still lists the bound address.
         */
        public boolean isValid(){
            List interfaces = gatherNetworkInterfaces();
            for (int i=0; i<interfaces.size(); i++){
                NetworkInterface nic = (NetworkInterface) interfaces.get(i);
                if (nic.equals(iface)){
                    // Check address
                    Enumeration<InetAddress> ifAddrs = nic.getInetAddresses();
                    for (; ifAddrs.hasMoreElements();) {
                        InetAddress addr = ifAddrs.nextElement();
                        if (addr.equals(address)){
                            return true;
                        }
                    }
                }
            }

            return false;
        }
    }
}
