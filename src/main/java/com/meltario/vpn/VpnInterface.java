package com.meltario.vpn;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.d.a.a.FileLogger;
import com.d.a.a.LogTags;
import com.meltario.freewaysdk.android.NativeDataSink;
import com.meltario.vpn.eligibility.VpnSettings;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.SocketChannel;
import java.util.List;

/**
 * The two ends of a VPN session: the device (the tun) and the network (a protected socket to the
 * gateway). NativeDataSink sits between them: each device packet goes to its passData, and the
 * packets it lets through come out of its outbound pipe, from where they go to the gateway;
 * packets for the device go into its inbound pipe and it writes them to the tun. Reads never
 * block: they return 0 when nothing is waiting.
 */
class VpnInterface {

    private static final String TAG = LogTags.formatMessage(LogTags.LogModule.VPN_LIB, "VpnInterface");
    private static final String TUN_ADDRESS = "10.8.0.2";

    private final VpnService service;
    private final ParcelFileDescriptor tun;
    private final NativeDataSink dataSink;
    private final FileInputStream deviceIn;
    private final DataInputStream released;
    private final FileChannel deviceOut;
    private final byte[] packet = new byte[NativeDataSink.MTU_SIZE];
    private SocketChannel network;

    /**
     * Builds and establishes the tun, then hands it to the native side. When only allowed apps are
     * tunnelled, the packages of the host list are added; unknown packages are skipped.
     */
    VpnInterface(VpnService service, VpnService.Builder builder) throws IOException {
        this.service = service;
        builder.setSession(VpnSettings.getAppName());
        builder.setMtu(NativeDataSink.MTU_SIZE);
        builder.addAddress(TUN_ADDRESS, 32);
        builder.addRoute("0.0.0.0", 0);
        List<String> packages = VpnSettings.getHostList();
        if (VpnSettings.isAllowed() && packages != null) {
            for (String packageName : packages) {
                try {
                    builder.addAllowedApplication(packageName);
                } catch (PackageManager.NameNotFoundException e) {
                    FileLogger.logError(TAG, "not installed: " + packageName);
                }
            }
        }
        tun = builder.establish();
        if (tun == null) {
            throw new IOException("VPN interface not established");
        }
        deviceIn = new FileInputStream(tun.getFileDescriptor());
        dataSink = new NativeDataSink();
        ParcelFileDescriptor[] pipes = dataSink.init(service, tun, NativeDataSink.MTU_SIZE,
                VpnSettings.isPolicyBlocked() ? 1 : 0, VpnSettings.isSponsored());
        released = new DataInputStream(new FileInputStream(pipes[0].getFileDescriptor()));
        deviceOut = new FileOutputStream(pipes[1].getFileDescriptor()).getChannel();
    }

    NativeDataSink getDataSink() {
        return dataSink;
    }

    /**
     * Opens the protected gateway connection, replacing any earlier one.
     */
    void connect(String host, int port) throws IOException {
        CommonUtils.closeSocketQuietly(network);
        SocketChannel channel = SocketChannel.open();
        if (!service.protect(channel.socket())) {
            CommonUtils.closeSocketQuietly(channel);
            throw new IOException("gateway socket not protected");
        }
        try {
            channel.connect(new InetSocketAddress(host, port));
            channel.configureBlocking(false);
        } catch (IOException | RuntimeException e) {
            CommonUtils.closeSocketQuietly(channel);
            throw e;
        }
        network = channel;
    }

    /**
     * First sends the gateway what the native side let through, then reads the next packet the
     * device sent (one read is one packet), or returns 0 when none is waiting.
     */
    int readDevice(ByteBuffer buffer) throws IOException {
        forwardReleased();
        if (deviceIn.available() <= 0) {
            return 0;
        }
        int read = deviceIn.read(packet, 0, Math.min(packet.length, buffer.remaining()));
        if (read > 0) {
            buffer.put(packet, 0, read);
        }
        return read;
    }

    /**
     * The outbound pipe keeps no packet boundaries, so each packet's IPv4 total length (bytes 2-3)
     * says where it ends. With the length option on, each packet goes out as [u16 length][packet].
     */
    private void forwardReleased() throws IOException {
        while (released.available() >= 4) {
            released.readFully(packet, 0, 4);
            int length = ((packet[2] & 0xFF) << 8) | (packet[3] & 0xFF);
            if (length < 4 || length > packet.length) {
                throw new IOException("bad packet length " + length);
            }
            released.readFully(packet, 4, length - 4);
            ByteBuffer out = ByteBuffer.allocate(length + 2);
            if (VpnSettings.isAddPacketLength()) {
                out.putShort((short) length);
            }
            out.put(packet, 0, length);
            out.flip();
            writeNetwork(out);
        }
    }

    /**
     * Reads what the gateway sent, up to the buffer's room; 0 when nothing is waiting.
     */
    int readNetwork(ByteBuffer buffer) throws IOException {
        int read = network.read(buffer);
        if (read < 0) {
            throw new IOException("gateway closed the connection");
        }
        return read;
    }

    void writeNetwork(ByteBuffer buffer) throws IOException {
        while (buffer.hasRemaining()) {
            network.write(buffer);
        }
    }

    void writeDevice(byte[] data, int offset, int length) throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap(data, offset, length);
        while (buffer.hasRemaining()) {
            deviceOut.write(buffer);
        }
    }

    /**
     * Closing the data sink closes the tun and its pipes.
     */
    void close() {
        CommonUtils.closeSocketQuietly(network);
        try {
            dataSink.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
