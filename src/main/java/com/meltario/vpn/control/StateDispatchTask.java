/*
 * Runs on the main thread after a VPN state change. It takes the state from the change arguments,
 * or else from the running service's controller. It then starts or stops eligibility management
 * for that state and passes the state to each registered listener. It reads the manager's
 * callbacks set and its eligibilityManager field, which start3() sets when non-sponsored stats are
 * enabled.
 */
package com.meltario.vpn.control;

import com.d.a.a.FileLogger;
import com.meltario.vpn.FreewayDataflexEnterpriseVpnService;
import com.meltario.vpn.VpnController;

class StateDispatchTask implements Runnable {
    final VpnStateObserver observer;
    final Object[] args;

    /**
     * @param ob   observer that received the change
     * @param agrs arguments of the change
     */
    StateDispatchTask(VpnStateObserver ob, Object[] agrs) {
        this.observer = ob;
        this.args = agrs;
    }

    @Override
    public void run() {

        // With no listener registered the whole dispatch is skipped, so eligibility management is
        // not touched either.
        if (observer.manager.callbacks != null && observer.manager.callbacks.size() > 0) {

            FreewayDataflexEnterpriseVpnService enterpriseVpnService = FreewayDataflexEnterpriseVpnService.getInstance();

            VpnState state = VpnState.IDLE;

            FileLogger.logInfo(observer.manager.tag,
                "Service = " + (null != enterpriseVpnService ? enterpriseVpnService.getClass().getName() : "NULL"));

            boolean stateExists = false;

            if (args != null && args.length > 0) {

                // args[0] must itself be an Object[] holding the VpnState first. For example,
                // arguments {{CONNECTING}} yield CONNECTING.
                Object[] data = (Object[]) args[0];

                if (data != null && data.length > 0) {

                    state = (VpnState) data[0];

                    stateExists = true;

                    FileLogger.logInfo(observer.manager.tag, "Model data*********** = " + state);
                }

            }

            if (enterpriseVpnService != null) {

                // A state carried in the arguments wins. The controller is asked only when none
                // was passed; without a controller the state stays IDLE.
                if(!stateExists) {
                    VpnController controller = enterpriseVpnService.getVpnSession();
                    if (controller != null) {
                        state = controller.getConnectionState();
                    }
                }

                // A null controller state skips both eligibility handling and listener
                // notification.
                if (state != null) {

                    if (observer.manager.eligibilityManager != null) {

                        switch(state) {

                            case CONNECTING:
                                // The controller becomes the listener before management starts;
                                // with no controller, management starts without one.
                                FreewayDataflexEnterpriseVpnService newEnterpriseVpnService = FreewayDataflexEnterpriseVpnService.getInstance();
                                VpnController controller = null;

                                if (newEnterpriseVpnService != null) {
                                    controller = newEnterpriseVpnService.getVpnSession();
                                }

                                if (controller != null) {

                                    observer.manager.eligibilityManager.setListener(controller);
                                }

                                observer.manager.eligibilityManager.startManagement();

                                break;

                            case CONNECTED:
                                break;

                            case IDLE:
                            case DELETED:

                                observer.manager.eligibilityManager.stopManagement();
                                observer.manager.eligibilityManager.removeListener(enterpriseVpnService.getVpnSession());

                                break;

                            case FAILED:

                                observer.manager.eligibilityManager.stopManagement();
                                observer.manager.eligibilityManager.removeListener(enterpriseVpnService.getVpnSession());

                                break;
                        }
                    }

                }
            } else {

                // With no running service, management is stopped for any state, but listeners are
                // still told the argument state or IDLE.
                if(observer.manager.eligibilityManager != null){
                    observer.manager.eligibilityManager.stopManagement();
                }
            }


            if (state != null) {
                for (ConnectionStateListener callback : observer.manager.callbacks) {
                    callback.onVpnStateChanged(state);
                }
            }
        }
    }
}
