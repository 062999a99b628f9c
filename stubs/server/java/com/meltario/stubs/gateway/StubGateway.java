/*
 * Stand-in for the VPN gateway, which can't be had: a TCP server on 127.0.0.1 that takes the
 * VPN library's connect request ("CONNECT host:port HTTP/1.1" ... blank line, then the secret as
 * one [u16 length][bytes] frame), answers with one frame [u16 length][1 byte][status line]
 * ("HTTP/1.1 200 Connection established" when the secret matches, else "HTTP/1.1 407 Proxy
 * Authentication Required" and the connection closes), then answers every IPv4 packet it is sent: the packet comes back with its
 * source and destination (address and port) swapped, as a reply from the far end would. Packets
 * come and go as [u16 length][packet] frames, or bare when the client sends no length header.
 *
 * Tests: StubGateway gateway = StubGateway.start("secret", true); gateway.port(); gateway.stop().
 * Point the library at it with VpnFacade.setVpnConfigs setVpnIp=127.0.0.1, setVpnPort=port,
 * setVpnSecret=secret.
 */
package com.meltario.stubs.gateway;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;

public final class StubGateway {

    private final ServerSocket server;
    private final String secret;
    private final boolean framed;
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private final List<byte[]> received = new CopyOnWriteArrayList<>();
    private volatile String lastRequest;

    private StubGateway(String secret, boolean framed) throws IOException {
        this.secret = secret;
        this.framed = framed;
        server = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(this::acceptLoop, "stub-gateway");
        accept.setDaemon(true);
        accept.start();
    }

    /** framed: whether data packets carry the 2-byte length header (the library's addPacketLength). */
    public static StubGateway start(String secret, boolean framed) throws IOException {
        return new StubGateway(secret, framed);
    }

    public int port() {
        return server.getLocalPort();
    }

    /** The packets received after a successful connect, in order. */
    public List<byte[]> received() {
        return received;
    }

    /** The text of the last connect request, up to the blank line. */
    public String lastRequest() {
        return lastRequest;
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
        for (Socket client : clients) {
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                clients.add(client);
                Thread t = new Thread(() -> serve(client), "stub-gateway-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (Socket socket = client) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // Buffered, so that each frame leaves in one write, as the client reads a header whole.
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            lastRequest = readRequest(in);
            byte[] given = new byte[in.readUnsignedShort()];
            in.readFully(given);
            boolean accepted = lastRequest.startsWith("CONNECT ")
                    && secret.equals(new String(given, StandardCharsets.UTF_8));
            byte[] status = (accepted ? "HTTP/1.1 200 Connection established"
                    : "HTTP/1.1 407 Proxy Authentication Required")
                    .getBytes(StandardCharsets.US_ASCII);
            out.writeShort(status.length + 1);
            out.writeByte(0);
            out.write(status);
            out.flush();
            if (!accepted) {
                return;
            }
            while (true) {
                byte[] packet = framed ? readFrame(in) : readBare(in);
                received.add(packet);
                byte[] reply = swapEnds(packet);
                if (framed) {
                    out.writeShort(reply.length);
                }
                out.write(reply);
                out.flush();
            }
        } catch (IOException e) {
            // client gone
        }
    }

    private static String readRequest(DataInputStream in) throws IOException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        int previous = -1;
        while (true) {
            int b = in.read();
            if (b < 0) {
                throw new IOException("connection closed in the request");
            }
            if (b == '\n' && previous == '\n') {
                return text.toString("US-ASCII");
            }
            text.write(b);
            previous = b;
        }
    }

    private static byte[] readFrame(DataInputStream in) throws IOException {
        byte[] packet = new byte[in.readUnsignedShort()];
        in.readFully(packet);
        return packet;
    }

    /** A bare IPv4 packet: its total length is in bytes 2-3. */
    private static byte[] readBare(DataInputStream in) throws IOException {
        byte[] head = new byte[4];
        in.readFully(head);
        int length = ((head[2] & 0xFF) << 8) | (head[3] & 0xFF);
        byte[] packet = new byte[Math.max(length, 4)];
        System.arraycopy(head, 0, packet, 0, 4);
        in.readFully(packet, 4, packet.length - 4);
        return packet;
    }

    /** Swapping the two addresses and the two ports keeps the checksums valid. */
    private static byte[] swapEnds(byte[] packet) {
        byte[] reply = packet.clone();
        if (reply.length < 20 || (reply[0] >> 4 & 0xF) != 4) {
            return reply;
        }
        swap(reply, 12, 16, 4);
        int ihl = (reply[0] & 0x0F) * 4;
        if (reply.length >= ihl + 4) {
            swap(reply, ihl, ihl + 2, 2);
        }
        return reply;
    }

    private static void swap(byte[] b, int a, int c, int n) {
        for (int i = 0; i < n; i++) {
            byte t = b[a + i];
            b[a + i] = b[c + i];
            b[c + i] = t;
        }
    }
}
