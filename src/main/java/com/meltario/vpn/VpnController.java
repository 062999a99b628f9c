package com.meltario.vpn;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.d.a.a.FileLogger;
import com.d.a.a.LogTags;
import com.d.core.util.Injector;
import com.d.core.util.Observables;
import com.meltario.freeway.android.R;
import com.meltario.freewaysdk.android.NativeDataSink;
import com.meltario.vpn.control.InitializationStateManager;
import com.meltario.vpn.control.InitializationStateManager.InitializationState;
import com.meltario.vpn.control.VpnFacade;
import com.meltario.vpn.control.VpnState;
import com.meltario.vpn.eligibility.VpnSettings;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The VPN session engine, driven by FreewayDataflexEnterpriseVpnService. Its actions run on one
 * HandlerThread: INIT_VPN_CONNECTION opens the gateway and sends the connect request,
 * AUTH_RECEIVED starts the sender and receiver workers, DISCONNECT and RELEASE tear it all down.
 * State changes go to the observers added with addStateListener.
 */
public class VpnController implements Handler.Callback {

    private static final String TAG = LogTags.formatMessage(LogTags.LogModule.VPN_LIB, "VpnController");
    private static final VpnAction[] ACTIONS = VpnAction.values();
    private static StatsSettings statsSettings;

    /**
     * Lets the workers check that the gateway accepted the session before they move data.
     */
    public interface ConnectionAuthenticator {
        boolean isAuthenticated();
    }

    private final Observables.Value<VpnState> state = Observables.create(Observables.Policy.DEFAULT);
    private final HandlerThread thread = new HandlerThread("vpn controller");
    private final Handler handler;
    private volatile boolean authenticated;
    private boolean active;
    private volatile VpnInterface tunnel;
    private ReceiverThread receiver;
    private SenderThread sender;
    private ConnectionProfile profile;
    private TrafficCategory trafficCategory = TrafficCategory.SPONSORED;

    private final ConnectionAuthenticator authenticator = new ConnectionAuthenticator() {
        @Override
        public boolean isAuthenticated() {
            return authenticated;
        }
    };

    public VpnController() {
        state.setValue(VpnState.IDLE);
        thread.start();
        handler = new Handler(thread.getLooper(), this);
    }

    public void sendAction(VpnAction action, Object data) {
        handler.obtainMessage(action.ordinal(), data).sendToTarget();
    }

    public VpnState getConnectionState() {
        return state.getValue();
    }

    public boolean isConnected() {
        return state.getValue() == VpnState.CONNECTED;
    }

    public void addStateListener(Observables.ValueObserver<VpnState> observer) {
        state.removeObserver(observer);
        state.addObserver(observer);
    }

    /**
     * The state turns DISCONNECTING at once; the teardown runs on the controller thread and ends
     * with IDLE and the service stopping.
     */
    public void disconnect(boolean userInitiated) {
        if (tunnel == null) {
            return;
        }
        FileLogger.logInfo(TAG, "disconnect, user initiated = " + userInitiated);
        setState(VpnState.DISCONNECTING);
        sendAction(VpnAction.DISCONNECT, null);
    }

    public void setTunnelFlags(boolean allowed, boolean active) {
        this.active = active;
    }

    public void applySponsoredUids() {
        NativeDataSink.nativeSetSponsoredUids(VpnSettings.getPortIds());
    }

    public void applyBlockedTraffic() {
        NativeDataSink.nativeBlockNotAllowedTraffic(VpnSettings.isPolling());
    }

    /**
     * Moves the session to the profile's gateway when it names another gateway or secret; the
     * workers wait while the new gateway is asked. Without a session it is kept for the next one.
     */
    public void connect(final ConnectionProfile newProfile, Object callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                String[] current = gatewayOf(profile);
                String[] next = gatewayOf(newProfile);
                profile = newProfile;
                if (tunnel != null && !Arrays.equals(current, next)) {
                    receiver.handler.removeCallbacksAndMessages(null);
                    sender.handler.removeCallbacksAndMessages(null);
                    openGateway();
                }
            }
        });
    }

    private static String[] gatewayOf(ConnectionProfile profile) {
        return profile != null
                ? new String[]{profile.getHost(), profile.getPort(), new String(profile.getSecret(), StandardCharsets.UTF_8)}
                : new String[]{VpnSettings.getHost(), VpnSettings.getPort(), VpnSettings.getMode()};
    }

    public void setTrafficCategory(TrafficCategory category) {
        trafficCategory = category;
        publishProfile();
    }

    public TrafficCategory getTrafficCategory() {
        return trafficCategory;
    }

    public void setStatsSettings(StatsSettings settings) {
        statsSettings = settings;
        publishProfile();
    }

    public static StatsSettings getStatsSettings() {
        return statsSettings != null ? statsSettings : VpnFacade.getStatsSettings();
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (ACTIONS[msg.what]) {
            case INIT_VPN_CONNECTION:
                startSession((VpnInterface) msg.obj);
                break;
            case AUTH_RECEIVED:
                onAuthReply((String) msg.obj);
                break;
            case DISCONNECT:
                release();
                setState(VpnState.IDLE);
                FreewayDataflexEnterpriseVpnService service = FreewayDataflexEnterpriseVpnService.getInstance();
                if (service != null) {
                    service.stopSelf();
                }
                break;
            case RELEASE:
                release();
                if (state.getValue() != VpnState.FAILED) {
                    setState(VpnState.IDLE);
                }
                break;
            default:
                return false;
        }
        return true;
    }

    private void startSession(VpnInterface vpnInterface) {
        release();
        tunnel = vpnInterface;
        setState(VpnState.CONNECTING);
        receiver = new ReceiverThread(authenticator);
        sender = new SenderThread(authenticator, receiver);
        for (VpnWorkerBase worker : new VpnWorkerBase[]{receiver, sender}) {
            worker.attach(tunnel, this);
            worker.active = active;
            worker.connected = VpnSettings.isAddPacketLength();
        }
        tunnel.getDataSink().registerNativeErrorCallback(new NativeDataSink.NativeErrorCallback() {
            @Override
            public void onNativeError() {
                disconnect(false);
            }
        });
        NativeDataSink.nativeSetAlwaysAllowedUids(VpnSettings.getSelectedIds());
        applySponsoredUids();
        applyBlockedTraffic();
        publishProfile();
        openGateway();
    }

    /**
     * Connects to the profile's gateway, or to the configured one, and sends the connect request
     * followed by the secret as one [u16 length][bytes] frame; the reply is read by the receiver.
     */
    private void openGateway() {
        if (tunnel == null) {
            return;
        }
        authenticated = false;
        String[] gateway = gatewayOf(profile);
        byte[] secret = gateway[2].getBytes(StandardCharsets.UTF_8);
        try {
            tunnel.connect(gateway[0], Integer.parseInt(gateway[1]));
            byte[] request = VpnSettings.buildConnectRequest().getBytes(StandardCharsets.UTF_8);
            ByteBuffer buffer = ByteBuffer.allocate(request.length + 2 + secret.length);
            buffer.put(request).putShort((short) secret.length).put(secret);
            buffer.flip();
            tunnel.writeNetwork(buffer);
            receiver.sendActionDelayed(VpnAction.RECV_AUTH, null, 0);
        } catch (IOException | RuntimeException e) {
            FileLogger.logError(TAG, "gateway connection failed: " + e);
            fail();
        }
    }

    /**
     * The gateway answers with an HTTP-like status; 200 accepts the session.
     */
    private void onAuthReply(String reply) {
        FileLogger.logInfo(TAG, "auth reply: " + reply);
        if (tunnel != null && isAccepted(reply)) {
            authenticated = true;
            setState(VpnState.CONNECTED);
            receiver.sendActionDelayed(VpnAction.RECV_DATA, null, 0);
            sender.sendActionDelayed(VpnAction.SEND_DATA, null, 0);
        } else {
            fail();
        }
    }

    private static boolean isAccepted(String reply) {
        for (String part : reply.split("\\s+")) {
            if (part.matches("\\d{3}")) {
                return part.equals("200");
            }
        }
        return false;
    }

    private void fail() {
        release();
        MessageDispatcher.sendMessage(R.string.connection_failed);
        setState(VpnState.FAILED);
        FreewayDataflexEnterpriseVpnService service = FreewayDataflexEnterpriseVpnService.getInstance();
        if (service != null) {
            service.stopSelf();
        }
    }

    private void release() {
        authenticated = false;
        for (VpnWorkerBase worker : new VpnWorkerBase[]{receiver, sender}) {
            if (worker != null) {
                worker.handler.removeCallbacksAndMessages(null);
                worker.handler.getLooper().quitSafely();
            }
        }
        receiver = null;
        sender = null;
        VpnInterface closing = tunnel;
        tunnel = null;
        if (closing != null) {
            closing.getDataSink().unRegisterNativeErroCallback();
            closing.close();
        }
    }

    private void publishProfile() {
        VpnSettings.setCurrentProfile(new ConfigHolder(getStatsSettings(), trafficCategory));
    }

    /**
     * Moves the library's initialization state with the session (INITIALIZED while connected,
     * UNINITIALIZED once it is over), and the stats collection of the active provider and the
     * server's session state with it, then tells the observers (arguments: the new state).
     */
    private void setState(VpnState newState) {
        VpnState old = state.getValue();
        if (old == newState) {
            return;
        }
        switch (newState) {
            case CONNECTED:
                InitializationStateManager.setState(InitializationState.INITIALIZED);
                setStatsCollection(true);
                VpnSession.setSessionState(true);
                break;
            case IDLE:
            case FAILED:
            case DELETED:
                InitializationStateManager.setState(InitializationState.UNINITIALIZED);
                if (old == VpnState.CONNECTED || old == VpnState.DISCONNECTING) {
                    setStatsCollection(false);
                    VpnSession.setSessionState(false);
                }
                break;
            default:
                break;
        }
        state.setValue(newState, newState);
    }

    private void setStatsCollection(boolean start) {
        if (VpnSettings.isPolicyBlocked()) {
            StatsUploader uploader = Injector.get(StatsUploader.class);
            if (start) {
                uploader.startCollection();
            } else {
                uploader.requestFlush();
            }
        } else if (VpnSettings.isPolicyAllowed()) {
            StatsUploadManager manager = Injector.get(StatsUploadManager.class);
            if (start) {
                manager.startCollection();
            } else {
                manager.flushNow();
            }
        } else {
            StatsCollector collector = Injector.get(StatsCollector.class);
            if (start) {
                collector.startCollection();
            } else {
                collector.stopCollection();
            }
        }
    }
}
