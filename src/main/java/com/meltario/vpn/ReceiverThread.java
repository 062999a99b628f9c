/*
 * Runs the receive side of the tunnel as a message-driven worker, where each RECV_AUTH or
 * RECV_DATA message performs one network read and may repost the same action to keep polling. Once
 * connected, traffic arrives as frames with a two-byte length header; readFrame reads each frame
 * into packetBuffer, and RECV_DATA writes it to the device. Before connection, dispatchData passes
 * raw unframed network reads straight through. Both read paths report downloaded byte counts to at
 * most one of three stats sinks, chosen by the VPN policy. An I/O failure disconnects the session
 * and posts a receive-failed message.
 */
package com.meltario.vpn;

import android.os.Message;

import java.io.IOException;
import java.nio.Buffer;

import com.meltario.freeway.android.R;
import com.d.a.a.FileLogger;
import com.d.a.a.LogTags;
import com.meltario.vpn.eligibility.VpnSettings;

class ReceiverThread extends VpnWorkerBase {

    private static final String receiverTag = LogTags.formatMessage(LogTags.LogModule.VPN_LIB, "ReceiverThread");

    /**
     * Checked before every RECV_DATA read; no data is read while it reports the connection as
     * unauthenticated.
     */
    private VpnController.ConnectionAuthenticator authState;

    public ReceiverThread(VpnController.ConnectionAuthenticator auth) {
        super("receiver");
        authState = auth;
    }

    @Override
    public boolean handleMessage(Message msg) {
        try {
            boolean result = true;
            boolean dispatchNext = false;
            // msg.what is used as an index into ACTIONS, so it must be a VpnAction ordinal;
            // dispatchNext decides whether the same action is reposted afterwards.
            switch(ACTIONS[msg.what]) {
                case RECV_AUTH:
                	// The auth reply is a frame whose first byte is skipped, so a 10-byte frame
                	// yields a trimmed string from bytes 1 to 9. A received reply is not reposted;
                	// an empty read reposts RECV_AUTH to poll again.
                	int receivedBytes = readFrame();
                	if(receivedBytes > 0) {
                		--receivedBytes;
                        String response = new String(this.packetBuffer.array(), 1, receivedBytes).trim();
                        session.sendAction(VpnAction.AUTH_RECEIVED, response);
                	} else {
                	    dispatchNext = true;
                	}
                	break;
                case RECV_DATA:
                    // Unauthenticated data messages are logged and reposted rather than dropped,
                    // so receiving resumes once authentication succeeds.
                    if (!authState.isAuthenticated()) {
                        FileLogger.logError(receiverTag, "Attemped to receive data in un-authenicated state.");
                        dispatchNext = true;
                        break;
                    }
                    // Before the session is connected, reads are unframed and go through
                    // dispatchData instead of readFrame.
                    if (!connected) {
                        dispatchData();
                        dispatchNext = true;
                        break;
                    }
                    // Both outcomes repost RECV_DATA, so the read loop keeps running for as long
                    // as the session stays authenticated.
                    int numBytesRead = readFrame();
                    if (numBytesRead > 0) {
                    	tunnel.writeDevice(packetBuffer.array(), 0, numBytesRead);
                        dispatchNext = true;
                    } else {
                        dispatchNext = true;
                    }
                    break;
                default:
                    result = super.handleMessage(msg);
                    break;
            }

            if (dispatchNext) {
                // Reposts the same action with a delay of 1, so the next read runs as a fresh
                // message.
                sendActionDelayed(ACTIONS[msg.what], null, 1L);
            }
            return result;
        } catch (IOException e) {
            e.printStackTrace();
            session.disconnect(false);
            MessageDispatcher.sendMessage(R.string.receive_failed);
        }
        return true;
    }

    /**
     * Reads whatever the network returns into packetBuffer with no length header. The data goes to
     * the device only when its first byte is non-zero, but the byte count is reported to the stats
     * sink even when the packet was not forwarded.
     */
    private void dispatchData() throws IOException {
        ((Buffer) packetBuffer).clear();
        int numBytesRead = tunnel.readNetwork(packetBuffer);
        ((Buffer) packetBuffer).flip();

        if (numBytesRead > 0) {

            boolean firstByteSet = packetBuffer.get(0) != 0;
            if (firstByteSet) {
            	tunnel.writeDevice(packetBuffer.array(), 0, numBytesRead);
            }

            // The three branches are exclusive: a blocked policy goes to featureFeed, an allowed
            // policy to statsFeed, and anything else to statsCollector. When the chosen sink is
            // null, the bytes are not counted. Each sink is copied to a local variable so the
            // reference that was null-checked is the one called.
            if (VpnSettings.isPolicyBlocked()) {
                if (featureFeed != null) {
                    StatsUploader feature = featureFeed;
                    // The parsed packet's uid is used only while active;
                    // otherwise 0.
                    int uid = active ? parsePacket(packetBuffer, false).getUid() : 0;
                    // In bypass mode 8 is subtracted from the count, so a 100-byte read is
                    // reported as 92.
                    int numBytes = (bypassMode) ? (numBytesRead - 8) : numBytesRead;
                    TrafficCategory category = session.getTrafficCategory();
                    feature.queueDownload(uid, numBytes, category, VpnController.getStatsSettings());
                }
            } else if (VpnSettings.isPolicyAllowed()) {
                if (statsFeed != null) {
                    StatsUploadManager statsManager = statsFeed;
                    int uid = active ? parsePacket(packetBuffer, false).getUid() : 0;
                    int numBytes = (bypassMode) ? (numBytesRead - 8) : numBytesRead;
                    TrafficCategory category = session.getTrafficCategory();
                    statsManager.addDownload(uid, numBytes, category, VpnController.getStatsSettings());
                }
            } else {
                if (statsCollector != null) {
                    StatsCollector collector = statsCollector;
                    int uid = active ? parsePacket(packetBuffer, false).getUid() : 0;
                    int numBytes = (bypassMode) ? (numBytesRead - 8) : numBytesRead;
                    TrafficCategory category = session.getTrafficCategory();
                    collector.recordTransfer(uid, numBytes, category, VpnController.getStatsSettings());
                }
            }
        }
    }

    /**
     * Reads one frame. The first read must return exactly 2 header bytes, which give the payload
     * length, and the payload is then read into packetBuffer with its limit set to that length.
     * Returns the payload length, or 0 when the header read returns nothing; any other header
     * count throws.
     */
    private int readFrame() throws IOException {
        int numReadByteSum = 0;

        ((Buffer) inputBuffer).clear();
        int numReadBytes = tunnel.readNetwork(inputBuffer);
        numReadByteSum += numReadBytes;
        ((Buffer) inputBuffer).flip();

        switch (numReadBytes) {
            case 2:
                int frameLength = CommonUtils.readUnsignedShort(inputBuffer);

                FileLogger.logInfo(receiverTag, "receive length = " + frameLength);
                // Checked before reading so the limit set below never exceeds the buffer; an
                // oversized length ends the session through the IOException.
                if (frameLength > packetBuffer.capacity()) {
                    throw new IOException("Frame length exceeds buffer capacity.");
                }
                ((Buffer) packetBuffer).clear();
                ((Buffer) packetBuffer).limit(frameLength);

                int bytesRemaining = frameLength;
                // Loops until the whole payload has arrived, because one network read may return
                // only part of it.
                while(bytesRemaining > 0) {
                    bytesRemaining -= tunnel.readNetwork(packetBuffer);
                }

                // The limit equals frameLength, so a negative remainder means more bytes were
                // counted than the frame holds; this is treated as an error.
                if (bytesRemaining < 0) {
                    numReadByteSum += frameLength + Math.abs(bytesRemaining);
                    throw new IOException("Read outside frame boundary.");
                } else {
                    // The reported total includes the header: a 1500-byte payload counts as 1502,
                    // or as 1494 in bypass mode.
                    numReadByteSum += frameLength;
                }

                ((Buffer) packetBuffer).flip();

                if (VpnSettings.isPolicyBlocked()) {
                    if (featureFeed != null) {
                        StatsUploader feature = featureFeed;
                        int uid = active ? parsePacket(packetBuffer, false).getUid() : 0;
                        int numBytes = (bypassMode) ? (numReadByteSum - 8) : numReadByteSum;
                        TrafficCategory category = session.getTrafficCategory();
                        feature.queueDownload(uid, numBytes, category, VpnController.getStatsSettings());
                    }
                } else if (VpnSettings.isPolicyAllowed()) {
                    if (statsFeed != null) {
                        StatsUploadManager statsManager = statsFeed;
                        int uid = active ? parsePacket(packetBuffer, false).getUid() : 0;
                        int numBytes = (bypassMode) ? (numReadByteSum - 8) : numReadByteSum;
                        TrafficCategory category = session.getTrafficCategory();
                        statsManager.addDownload(uid, numBytes, category, VpnController.getStatsSettings());
                    }
                } else {
                    if (statsCollector != null) {
                        StatsCollector collector = statsCollector;
                        int uid = active ? parsePacket(packetBuffer, false).getUid() : 0;
                        int numBytes = (bypassMode) ? (numReadByteSum - 8) : numReadByteSum;
                        TrafficCategory category = session.getTrafficCategory();
                        collector.recordTransfer(uid, numBytes, category, VpnController.getStatsSettings());
                    }
                }
                // Returns the payload length only; the two header bytes are not included.
                return frameLength;
            case 0:
                return 0;
            default:
                throw new IOException("Could not read complete length header.");
        }
    }
}
