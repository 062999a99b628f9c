/*
 * Runs the send side of the tunnel, one SEND_DATA message at a time. Each message reads one packet
 * from the device, parses its connection details, hands the packet to the native data sink, and
 * then reposts SEND_DATA to keep polling. A read that returns data reposts with no delay, while an
 * idle read reposts with a delay of 1. An I/O failure disconnects the session and posts a
 * send-failed message instead of reposting.
 */
package com.meltario.vpn;

import android.os.Message;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import com.meltario.freeway.android.R;
import com.meltario.freewaysdk.android.NativeDataSink;
import com.d.a.a.FileLogger;
import com.d.a.a.LogTags;
import com.meltario.vpn.eligibility.VpnSettings;

class SenderThread extends VpnWorkerBase {

    private static final String senderTag = LogTags.formatMessage(LogTags.LogModule.VPN_LIB, "SenderThread");
    private VpnWorkerBase receiverThread;
    private VpnController.ConnectionAuthenticator authState;
    /**
     * Direct buffer sized to one MTU and reused for every packet, so its contents are valid only
     * until the next read.
     */
    private ByteBuffer sendBuffer = ByteBuffer.allocateDirect(NativeDataSink.MTU_SIZE);

    public SenderThread(VpnController.ConnectionAuthenticator connectionAuthenticator, VpnWorkerBase receiver) {
        super("sender");
        this.receiverThread = receiver;
        this.authState = connectionAuthenticator;
    }

    @Override
    public boolean handleMessage(Message msg) {
        try {
            switch (ACTIONS[msg.what]) {
                case SEND_DATA:
                	int numBytesRead = 0;
                    // A message that carries an object skips the read but still reposts SEND_DATA
                    // with a delay of 1.
                    if (msg.obj == null) {
                        numBytesRead = sendPacket();
                    }
                    sendActionDelayed(VpnAction.SEND_DATA, null, numBytesRead > 0 ? 0L : 1L);
                    break;
                default:
                    return super.handleMessage(msg);
            }
        } catch (IOException e) {
            e.printStackTrace();
            session.disconnect(false);
            MessageDispatcher.sendMessage(R.string.send_failed);
        }
        return true;
    }

    /**
     * Returns 0 without reading when no data sink is attached. The count is narrowed to short
     * because passData takes it as a short.
     */
    private int sendPacket() throws IOException {
    	int numBytesRead = 0;

    	if (this.dataSink != null) {
            ((Buffer) sendBuffer).clear();
            numBytesRead = (short) this.tunnel.readDevice(sendBuffer);
            if (numBytesRead > 0) {
                ((Buffer) sendBuffer).flip();

                ConnectionInfo connectionInfo = parsePacket(sendBuffer, true);
                int appUid = connectionInfo.getUid();

                boolean isSupportedAppPacket = shouldTunnelUid(appUid);
                // A packet whose destination port is 53 is never marked as supported,
                // even when its uid is tunneled.
                if (isSupportedAppPacket && connectionInfo.getDestinationPort() == 53) {
                    isSupportedAppPacket = false;
                }

                String info = String.format("appUID=[%d], protocol=[%d], isSupportedAppPacket=[%s], srcAddr=[%s], srcPort=[%d], destAddr=[%s], destPort=[%d]",
                        connectionInfo.getUid(), connectionInfo.getProtocol(), isSupportedAppPacket, connectionInfo.getSourceAddress(),
                        connectionInfo.getSourcePort(), connectionInfo.getDestinationAddress(), connectionInfo.getDestinationPort());

                FileLogger.logInfo(senderTag, info);

                // The uid passed on is 0 when VPN settings are inactive or the parsed uid is -1.
                // For example, a packet from uid 10050 with settings active passes 10050.
                dataSink.passData(VpnSettings.isActive() && appUid != -1 ? appUid : 0, connectionInfo.getSourcePort(),
                        sendBuffer, (short)numBytesRead, isSupportedAppPacket);
            }
        }

    	return numBytesRead;
    }
}
