/*
 * Shared base for VPN worker threads: each worker owns a HandlerThread whose Handler delivers
 * VpnAction messages to handleMessage, which subclasses extend. The base clears the queue on
 * RELEASE. It also maps a raw IPv4 packet to the Android uid that owns its connection.
 * parseIpHeader reads addresses, protocol and ports, and resolveConnectionUid builds the
 * device-side endpoint and checks a static cache, on a miss scanning the /proc/net tcp or udp
 * table and then its IPv6 variant. shouldTunnelUid then decides from VpnSettings whether that
 * uid's traffic is tunneled, and attach must run before work that uses the tunnel, controller or
 * data sink.
 */
package com.meltario.vpn;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.d.core.util.Injector;
import com.d.a.a.FileLogger;
import com.d.a.a.LogTags;
import com.meltario.freewaysdk.android.NativeDataSink;
import com.meltario.vpn.eligibility.VpnSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Hashtable;
import java.util.Map;

/**
 * Base VPN worker class.
 * Contains uid mapping logic for parsing an ip packet and mapping with a uid.
 */

abstract class VpnWorkerBase implements Handler.Callback {

    private static final String TAG = LogTags.formatMessage(LogTags.LogModule.VPN_LIB, "BaseThread");
    protected static final VpnAction[] ACTIONS = VpnAction.values();
    /**
     * Static, so both maps are shared by every worker; connectionUids caches the owning uid keyed
     * by an "address:port" device endpoint.
     */
    public static Hashtable<String, SocketChannel> connectionSockets = new Hashtable<>();
    public static Hashtable<String, Integer> connectionUids = new Hashtable<>();
    /**
     * Holds up to Short.MAX_VALUE, 32767, bytes.
     */
    protected final ByteBuffer packetBuffer = ByteBuffer.wrap(new byte[Short.MAX_VALUE]);
    protected final int headerSize = 8;
    protected ByteBuffer inputBuffer = ByteBuffer.allocate(2);
    protected StatsUploader featureFeed;
    protected StatsUploadManager statsFeed;
    protected StatsCollector statsCollector;
    private HandlerThread workerThread;
    protected Handler handler;
    protected VpnController session;
    protected boolean bypassMode = false;
    protected VpnInterface tunnel;
    protected NativeDataSink dataSink;
    protected boolean connected, active;

    public VpnWorkerBase(String logTag) {

        // workerThread is an instance field, so it is null here and each worker starts its own
        // HandlerThread named after logTag.
        if (workerThread == null) {

            workerThread = new HandlerThread(logTag);
            workerThread.start();

        }

        handler = new Handler(workerThread.getLooper(), this);

        // One stats sink is fetched by policy: blocked gets StatsUploader, allowed gets
        // StatsUploadManager, otherwise StatsCollector, and the other two fields stay null.
        if(VpnSettings.isPolicyBlocked()){

            featureFeed = Injector.get(StatsUploader.class);

        }else if(VpnSettings.isPolicyAllowed()){

            statsFeed = Injector.get(StatsUploadManager.class);

        }else {

            statsCollector = Injector.get(StatsCollector.class);

        }

    }

    @Override
    public boolean handleMessage(Message message) {

        boolean handled = false;
        // Returning true only for RELEASE lets a subclass call this and handle every other action
        // itself.
        switch (ACTIONS[message.what]) {
            case RELEASE:
                // A null token removes every pending callback and message, so nothing queued
                // before RELEASE runs after it.
                handler.removeCallbacksAndMessages(null);
                handled = true;
                break;
        }
        return handled;

    }

    public void sendActionDelayed(VpnAction action, Object data, long delay) {

        // Both branches queue the action after delay milliseconds; data, when present, travels in
        // the message's obj.
        if (data == null) {

            handler.sendMessageDelayed(Message.obtain(handler, action.ordinal()), delay);

        } else {

            Message message = Message.obtain();
            message.what = action.ordinal();
            message.obj = data;
            handler.sendMessageDelayed(message, delay);

        }

    }

    public final void attach(VpnInterface tunnel, VpnController controller) {

        this.tunnel = tunnel;
        session = controller;
        // Cached from the tunnel at attach time, so it reflects the sink the tunnel had at that
        // moment.
        dataSink = tunnel.getDataSink();

    }

    protected boolean shouldTunnelUid(int uid){

        FileLogger.logInfo(TAG, "packet uid " + uid);
        // A positive uid is tunneled only if VpnSettings.getPortMap lists it. Under the allowed
        // policy the result then follows isEnabled; under the blocked policy the uid's mapped
        // value must be a key of getIdMap. A uid of 0 or below, including an unresolved -1, is
        // tunneled while the network is active or verifying, again following isEnabled under the
        // allowed policy.
        if(uid > 0){

            Map<Integer, Integer> map = VpnSettings.getPortMap();
            if(map != null && map.containsKey(uid)){

                if(VpnSettings.isPolicyAllowed()){

                    return VpnSettings.isEnabled();

                }else if(VpnSettings.isPolicyBlocked()){

                    Integer appId = map.get(uid);
                    Map<Integer, Integer> controlMap = VpnSettings.getIdMap();
                    if(controlMap != null && controlMap.containsKey(appId))return true;


                }

            }

        } else if (VpnSettings.isNetworkActive() || VpnSettings.isVerifying()) {

            return VpnSettings.isPolicyAllowed() ? VpnSettings.isEnabled() : true;

        }

        return false;

    }


    protected ConnectionInfo parsePacket(ByteBuffer buffer, boolean isOutgoing) throws UnknownHostException {

        ConnectionInfo connectionInfo;
        // In bypass mode no header is parsed, and the value passed to setUid is the next byte
        // of packetBuffer instead of a resolved uid.
        if(bypassMode){

            connectionInfo = new ConnectionInfo();
            connectionInfo.setUid(packetBuffer.get());

        }else{

            // Header fields come from the given buffer, and the uid comes from the cache or the
            // /proc lookup, -1 when none is found.
            connectionInfo = parseIpHeader(buffer);
            connectionInfo.setUid(resolveConnectionUid(connectionInfo, isOutgoing));

        }

        return connectionInfo;

    }

    public ConnectionInfo parseIpHeader(ByteBuffer packet) throws UnknownHostException {

        // Offsets below are absolute from index 0 and assume an IPv4 header; the caller's position
        // must not exceed 12, or moving to 12 discards the mark and reset throws
        // InvalidMarkException.
        packet.mark();
        ConnectionInfo connectionInfo = new ConnectionInfo();
        byte ipHeaderInfo = packet.get(0);
        int version = ipHeaderInfo >> 4;
        // E.g. a first byte of 0x45 gives version 4 and 5 * 4 = 20 header bytes, while 0x46 gives
        // 24, so the options are skipped below.
        int headerLen = (ipHeaderInfo & 0x0F) * 4;
        connectionInfo.setProtocol(packet.get(9) & 0xFF);
        packet.position(12);
        byte[] headerData = new byte[4];
        packet.get(headerData, 0, 4);
        connectionInfo.setSourceAddress(toAddressString(headerData));
        packet.get(headerData, 0, 4);
        connectionInfo.setDestinationAddress(toAddressString(headerData));
        // After both addresses are read the position is 20, the minimum header length.
        int i = packet.position();
        if (headerLen > i) {
            // skip IP options to reach the transport header
            packet.position(headerLen);
        }
        // The first four transport bytes hold the source and destination ports in network order,
        // e.g. 0x01 0xBB gives 1 * 256 + 187 = 443; the buffer needs at least headerLen + 4 bytes.
        packet.get(headerData, 0, 4);
        connectionInfo.setSourcePort((headerData[0] & 0xFF) * 256 +(headerData[1] & 0xFF));
        connectionInfo.setDestinationPort((headerData[2] & 0xFF) * 256 +(headerData[3] & 0xFF));
        packet.reset();

        return connectionInfo;
    }

    public static String toAddressString(byte[] ip) throws UnknownHostException {
        return InetAddress.getByAddress(ip).getHostAddress();
    }

    private int resolveConnectionUid(ConnectionInfo connectionInfo, boolean isOutgoing) {

        int connectionUid = -1;
        boolean isProtocolTcp = connectionInfo.getProtocol() == IpProtocol.TCP.getProtocolNumber();
        String pattern = isOutgoing ? connectionInfo.getSourceAddress() + ":" + connectionInfo.getSourcePort() : connectionInfo.getDestinationAddress() + ":" + connectionInfo.getDestinationPort();

        Integer pid = connectionUids.get(pattern);
        if (pid == null) {

            String localEP, remoteEP;
            if (isOutgoing) {

                localEP = formatEndpoint(connectionInfo.getSourceAddress(),
                        connectionInfo.getSourcePort());
                remoteEP = formatEndpoint(connectionInfo.getDestinationAddress(),
                        connectionInfo.getDestinationPort());

            } else {

                remoteEP = formatEndpoint(connectionInfo.getSourceAddress(),
                        connectionInfo.getSourcePort());

                localEP = formatEndpoint(connectionInfo.getDestinationAddress(),
                        connectionInfo.getDestinationPort());

            }

            connectionUid = lookupProcUid(localEP, remoteEP, isProtocolTcp);
            pid = Integer.valueOf(connectionUid);
            // Only positive uids are cached, so a connection resolving to -1 or 0 is looked up in
            // /proc again on every packet.
            if (connectionUid > 0) {
                connectionUids.put(pattern, pid);
            }

        }

        connectionUid = pid;

        return connectionUid;

    }

    // Formats an endpoint the way /proc/net/* lists it: little-endian hex address and hex port.
    private String formatEndpoint(String addr, int port) {

        String hexAddr, hexPort = null;
        try {

            byte[] ip = InetAddress.getByName(addr).getAddress();
            swapAddressBytes(ip, 0);
            // Zero-pads to four hex digits, e.g. 443 gives "1bb" and then "01bb".
            hexPort = String.format("%4s", Integer.toHexString(port)).replace(' ', '0');
            hexAddr = toHex(ip);
            return hexAddr + ":" + hexPort;

        } catch (UnknownHostException e) {

            e.printStackTrace();
            // The null returned here cannot match any table line.
            hexAddr = null;

        }

        return hexAddr;

    }

    private static void swapAddressBytes(byte[] address, int offset) {

        // Reverses four bytes in place starting at offset by swapping the outer pair and then the
        // inner pair.
        byte b1 = address[(offset + 0)];
        address[(offset + 0)] = address[(offset + 3)];
        address[(offset + 3)] = b1;

        byte b2 = address[(offset + 1)];
        address[(offset + 1)] = address[(offset + 2)];
        address[(offset + 2)] = b2;

    }

    static final byte[] HEX_DIGITS = {
            48, 49, 50, 51, 52, 53, 54, 55,
            56, 57, 97, 98, 99, 100, 101, 102
    };

    /**
     * Each byte becomes two characters, high nibble first, looked up in HEX_DIGITS; their case
     * does not matter because matchProcLine compares ignoring case.
     */
    private String toHex(byte[] data) {

        int len = data.length;
        char[] chars = new char[len * 2];
        int index = 0;

        for (int i = 0; i < len; i++) {

            int value = data[i];
            int hex = value & 0xFF;

            chars[(index++)] = ((char) HEX_DIGITS[(hex >> 4 & 0xF)]);
            chars[(index++)] = ((char) HEX_DIGITS[(hex & 0xF)]);

        }

        return new String(chars);

    }

    // Searches the IPv4 table first, then the IPv6 table, for the owning uid.
    private int lookupProcUid(String local, String remote, boolean isTcp) {

        int uid = -1;
        boolean isIPv6 = false;
        // endFound means "keep searching". The first pass reads the IPv4 table, and with no match
        // it switches ppath to the IPv6 table and sets isIPv6. On that second pass the flag is
        // cleared up front, so the loop stops after at most two files.
        boolean endFound = true;
        File procFile;
        String ppath = isTcp ? "/proc/net/tcp" : "/proc/net/udp";

        try {

            do {

                if (endFound) {

                    if(isIPv6)
                        endFound = false;

                    procFile = new File(ppath);
                    FileReader fis = new FileReader(procFile);
                    BufferedReader procReader = new BufferedReader(fis, 8192);
                    boolean firstLine = true;
                    String currline;

                    while ((currline = procReader.readLine()) != null) {

                        // The first line of each table is a column header and is skipped.
                        if(firstLine){

                            firstLine = false;

                        } else {

                            uid = matchProcLine(currline, local, remote, isIPv6);
                            // Only a positive uid stops the scan; a matching line with uid 0 is
                            // passed over, and uid keeps the result of the last line read, -1 when
                            // nothing matched.
                            if (uid > 0) {

                                endFound = false;
                                break;

                            }

                        }

                    }

                    if(endFound){

                        if (isTcp)
                            ppath = "/proc/net/tcp6";
                        else
                            ppath = "/proc/net/udp6";

                        isIPv6 = true;

                    }

                    procReader.close();

                }

            } while (endFound);

        } catch (Exception ex) {

            // Any I/O or parse error is printed and the uid found so far, normally -1, is
            // returned.
            ex.printStackTrace();

        }

        return uid;

    }

    private int matchProcLine(String line, String local, String remote, boolean isIPv6) {

        int uid = -1;
        // Collapsing runs of spaces makes split yield the table columns: index 1 is the local
        // address, 2 the remote address and 7 the uid.
        line = line.trim().replaceAll(" +", " ");
        String[] flds = line.split(" ");
        if (isIPv6) {

            // The IPv6 tables list an IPv4 connection in IPv4-mapped form, so the IPv4 hex
            // endpoints are prefixed to match it.
            local = "0000000000000000FFFF0000" + local;
            remote = "0000000000000000FFFF0000" + remote;

        }

        if ((flds != null) && (flds.length >= 8) && ((flds[1].equalsIgnoreCase(local)) && (flds[2].equalsIgnoreCase(remote)))) {
            uid = Integer.parseInt(flds[7]);
        }

        return uid;
    }

}
