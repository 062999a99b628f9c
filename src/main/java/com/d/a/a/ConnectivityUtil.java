/*
 * Reports network state from the Android ConnectivityManager: a plain yes/no check that uses the
 * application context, and a richer ConnectionState that adds metered, roaming and operator
 * details from the TelephonyManager. A private BroadcastReceiver logs each connectivity intent,
 * derives a state from it and hands that state to each ConnectivityListener in its list.
 */
package com.d.a.a;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.d.core.app.ContextApplication;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Utility functions to check network connectivity.
 *
 */
public final class ConnectivityUtil {

    private static final String tag = LogTags.formatMessage(LogTags.LogModule.JUTIL, "ConnectivityUtil");

    private static final ConnectivityReceiver receiver = new ConnectivityReceiver();

    /**
     * Returns true as soon as the active network reports isAvailable, whether or not it has
     * finished connecting.
     */
    public static boolean isConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) ContextApplication
                .getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isAvailable()) {
            return true;
        }
        return false;
    }

    public static NetworkInfo getActiveNetworkInfo(Context context){
        ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return conn.getActiveNetworkInfo();
    }

    /**
     * Chooses the state in order: no active network, or an unavailable one, gives NO_CONNECTION;
     * connected gives CONNECTED; connecting gives CONNECTING. An available network that is neither
     * stays NOT_CONNECTED.
     */
    public static ConnectionState getConnectionState(Context context) {
        ConnectionState cs = ConnectionState.NOT_CONNECTED;
        ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = conn.getActiveNetworkInfo();
        if (info != null && info.isAvailable()) {
            if (info.isConnected()) {
                cs = ConnectionState.CONNECTED;
            } else if (info.isConnectedOrConnecting()) {
                cs = ConnectionState.CONNECTING;
            }
        } else {
            cs = ConnectionState.NO_CONNECTION;
        }
        if (info != null) {
            // Metered here means only that the active network's type is TYPE_MOBILE.
            cs.setMetered(info.getType() == ConnectivityManager.TYPE_MOBILE);
            cs.setRoaming(info.isRoaming());
        }
        // Operator name and code are read only when the telephony service exists. setOperatorCode
        // splits the code into two parts.
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            String operatorName = telephonyManager.getNetworkOperatorName();
            cs.setOperatorName(operatorName);
            String operGoogCode = telephonyManager.getNetworkOperator();
            cs.setOperatorCode(operGoogCode);
        }
        return cs;
    }

    /**
     * Enum constants are singletons, so metered, roaming and operator fields are shared by every
     * holder of the same constant and are overwritten by each getConnectionState call that returns
     * it.
     */
    public static enum ConnectionState {
        NO_CONNECTION, CONNECTED, CONNECTING, NOT_CONNECTED;

        private boolean metered = false;
        private boolean roaming = false;
        private String[] operatorCode;
        private String operatorName;

        public void setMetered(boolean metered) {
            this.metered = metered;
        }

        /**
         * Indicate whether connecting through a metered/limited network.
         *
         * @return true if using a limited data connection
         */
        public boolean isMetered() {
            return metered;
        }

        private void setRoaming(boolean roaming) {
            this.roaming = roaming;
        }

        /**
         * Indicate whether roaming is currently active.
         *
         * @return true if roaming is active
         */
        public boolean isRoaming() {
            return roaming;
        }

        private void setOperatorName(String operatorName) {
            this.operatorName = operatorName;
        }

        /**
         * Splits the code after its third character, so "310260" gives {"310", "260"}. A null or
         * empty code leaves the field null, and a code shorter than three characters throws
         * StringIndexOutOfBoundsException.
         */
        private void setOperatorCode(String operCode) {
            this.operatorCode = null;
            if (!TextUtils.isEmpty(operCode)) {
                this.operatorCode = new String[]{operCode.substring(0, 3), operCode.substring(3)};
            }
        }

        /**
         * Returns the held array itself, not a copy, or null when no operator code was set.
         */
        public String[] getMccMnc() {
            return operatorCode;
        }
    }

    private static class ConnectivityReceiver extends BroadcastReceiver {

        private final List<ConnectivityListener> listeners = new LinkedList<ConnectivityListener>();

        /**
         * When the broadcast carries EXTRA_NO_CONNECTIVITY as true, the state is NO_CONNECTION
         * without querying the system. Otherwise the state is recomputed from the context.
         * Listeners are called in list order on the thread that delivers the broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            AppUtils.logIntent(intent);
            ConnectionState state = ConnectionState.NOT_CONNECTED;

            boolean removed = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            if(removed) {
                state = ConnectionState.NO_CONNECTION;
            } else {
                state = ConnectivityUtil.getConnectionState(context);
            }

            Iterator<ConnectivityListener> iterator = listeners.iterator();
            while (iterator.hasNext()) {
                ConnectivityListener listener = iterator.next();
                listener.onConnectivityChanged(intent, state);
            }
        }
    }

    /**
     * Callback that receives the raw broadcast intent together with the state derived from it.
     */
    public interface ConnectivityListener {

        public void onConnectivityChanged(Intent intent, ConnectionState state);
    }

}
