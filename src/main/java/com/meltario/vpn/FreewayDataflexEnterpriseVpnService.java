/*
 * Android VpnService that hosts a VpnController and starts or tears down its session. The
 * constructor publishes the running object through a static instance that getInstance returns and
 * that onRevoke and onDestroy clear, and onCreate builds the controller before any start command
 * arrives. Each start pushes the current tunnel flags into the controller. Only when a static
 * ExpiryCallback is registered does it then fire onExpiry, hand the controller to the session
 * listener and send INIT_VPN_CONNECTION. Revocation and destruction both send RELEASE to the
 * controller.
 */
package com.meltario.vpn;

import android.app.Service;
import android.content.Intent;
import android.net.VpnService;

import com.d.a.a.FileLogger;
import com.d.a.a.LogTags;
import com.meltario.freeway.android.R;
import com.meltario.vpn.eligibility.ExpiryCallback;
import com.meltario.vpn.eligibility.VerifierControl;
import com.meltario.vpn.eligibility.VpnSettings;

/**
 *
 * VPN Service class. VPN session handling is done by VpnController.
 *
 */

public class FreewayDataflexEnterpriseVpnService extends VpnService {

    private static final String TAG = LogTags.formatMessage(LogTags.LogModule.VPN_LIB, "DataflexEnterpriseVpnService");
    /**
     * Null before construction and after revoke or destroy, so callers of getInstance must check
     * it.
     */
    private static FreewayDataflexEnterpriseVpnService instance;
    private static ExpiryCallback serviceListener;
    private static VerifierControl sessionListener;

    public static FreewayDataflexEnterpriseVpnService getInstance() {

        return instance;

    }

    public static void setServiceListener(ExpiryCallback listener){

        serviceListener = listener;

    }

    public FreewayDataflexEnterpriseVpnService() {

        instance = this;

    }

    public VpnController getVpnSession(){

        return vpnSession;

    }

    @Override
    public void onCreate() {
        super.onCreate();
        FileLogger.logInfo(TAG, "oncreate");
        vpnSession = new VpnController();
    }

    /**
     * Created in onCreate, so it is null until the framework has run onCreate; onStartCommand
     * relies on that lifecycle order.
     */
    private VpnController vpnSession;

    /**
     * Synchronized on the service so starting, revoking and destroying never interleave.
     */
    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {

            vpnSession.setTunnelFlags(VpnSettings.isAllowed(), VpnSettings.isActive());
            FileLogger.logInfo(TAG, "onStartCommand -> Service Listener = " + (serviceListener == null ? "NULL" : serviceListener.getClass().getName()));

            // Without a registered ExpiryCallback the VPN is not started, although the tunnel
            // flags above are still updated.
            if(serviceListener != null) {

                serviceListener.onExpiry();

                reportToSessionListener();

                startVpn();
            }

            // With START_NOT_STICKY the system does not recreate the service by itself after
            // killing the process.
            return Service.START_NOT_STICKY;


    }

    private void reportToSessionListener() {

        if(sessionListener != null){
            sessionListener.setListener(vpnSession);
        }

    }


    public void startVpn(){

        try {
            // A fresh VpnService.Builder is wrapped with this service in a VpnInterface; any
            // exception thrown by this call is shown to the user as connection_failed instead of
            // propagating.
            vpnSession.sendAction(VpnAction.INIT_VPN_CONNECTION, new VpnInterface(this, new Builder()));
        } catch (Exception e) {
            e.printStackTrace();
            MessageDispatcher.sendMessage(R.string.connection_failed);
        }
    }

    @Override
    public synchronized void onRevoke() {

        MessageDispatcher.sendMessage(R.string.revoked);
        releaseSession();
        stopSelf();
        instance = null;

    }

    @Override
    public synchronized void onDestroy() {

        releaseSession();
        instance = null;

    }

    private void releaseSession(){

        if(vpnSession != null){
            vpnSession.sendAction(VpnAction.RELEASE,null);
        }

    }
}
