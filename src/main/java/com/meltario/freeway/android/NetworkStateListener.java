package com.meltario.freeway.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.d.a.a.ConnectivityUtil;
import com.d.core.app.ContextApplication;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Receives the connectivity broadcast and passes the new network state to the registered
 * observers on the main thread (NetworkStateNotifier). It registers itself with the application
 * context when the first observer is added.
 */
public class NetworkStateListener extends BroadcastReceiver {

    static final List<NetworkStateObserver> listeners = new CopyOnWriteArrayList<>();
    private static NetworkStateListener receiver;
    private static volatile ConnectivityUtil.ConnectionState lastState;

    /** The state of the active network now. */
    public static NetworkStateEvent getNetworkState(Context context) {
        ConnectivityUtil.ConnectionState state = ConnectivityUtil.getConnectionState(context);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        int type = info != null ? info.getType() : -1;
        boolean roaming = info != null && info.isRoaming();
        String operator = "";
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && type == ConnectivityManager.TYPE_MOBILE) {
            operator = String.valueOf(tm.getNetworkOperator());
        }
        String extra = info != null ? String.valueOf(info.getExtraInfo()) : "";
        int id = (type + ":" + (info != null ? info.getSubtype() : -1) + ":" + extra + ":" + operator).hashCode();
        return new NetworkStateEvent(state, type, roaming, id);
    }

    public static synchronized void addListener(NetworkStateObserver listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        if (receiver == null) {
            Context context = ContextApplication.getContext();
            if (context != null) {
                receiver = new NetworkStateListener();
                lastState = getNetworkState(context).getState();
                context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            }
        }
    }

    public static synchronized void removeListener(NetworkStateObserver listener) {
        listeners.remove(listener);
    }

    /** The state seen at the last broadcast (or at registration). */
    public ConnectivityUtil.ConnectionState getLastConnectivityState() {
        return lastState;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        lastState = getNetworkState(context).getState();
        new Handler(Looper.getMainLooper()).post(new NetworkStateNotifier(new StateChange(intent)));
    }

    /** Told every change of the network state. */
    public interface NetworkStateObserver {
        void onNetworkStateChanged(Intent intent, NetworkStateEvent event);
    }

    /** The broadcast that caused a change. */
    public static class StateChange {
        final Intent networkInfo;

        StateChange(Intent networkInfo) {
            this.networkInfo = networkInfo;
        }
    }

    public static class NetworkStateEvent {
        private final ConnectivityUtil.ConnectionState state;
        private final int type;
        private final boolean roaming;
        private final int id;

        public NetworkStateEvent(ConnectivityUtil.ConnectionState state, int type, boolean roaming, int id) {
            this.state = state;
            this.type = type;
            this.roaming = roaming;
            this.id = id;
        }

        public ConnectivityUtil.ConnectionState getState() {
            return state;
        }

        /** ConnectivityManager.TYPE_*, -1 without a network. */
        public int getType() {
            return type;
        }

        public boolean isRoaming() {
            return roaming;
        }

        /** Equal for the same network (type, subtype, name and operator). */
        public int getId() {
            return id;
        }

        /** Connected through the mobile network. */
        public boolean isUsable() {
            return state == ConnectivityUtil.ConnectionState.CONNECTED && type == ConnectivityManager.TYPE_MOBILE;
        }
    }
}
