/*
 * Keeps one process-wide detector that turns operator state updates into event maps for a single
 * registered OperatorInfoCallback. handleOperatorChange fills each OperatorState with network type
 * and SIM MCC/MNC from the injected ConnectivityReceiver. It then decides whether the update
 * should be reported, derives a connector name and operator id, and passes the map to
 * onOperatorEvent. The last state seen and a per-connector-type record of sent events are kept
 * across calls and decide what later updates report. Status codes and operator ids skip that logic
 * and go straight to the callback through sendStatusCode and sendOperatorId; without a callback
 * each send is only logged.
 */
package com.meltario.freewaysdk.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.d.core.app.ContextApplication;
import com.d.core.util.Injector;
import com.d.a.a.LogTags;
import com.meltario.freewaysdk.android.base.ConnectivityReceiver;
import com.meltario.freewaysdk.android.base.SdkSettings;
import com.meltario.freewaysdk.android.utils.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * This class manages operator information callback for SDK clients
 */
public class OperatorDetector {

    private static final String logTag = LogTags.formatMessage(LogTags.LogModule.SDK_LIB, "OperatorCallbackHandler");
    /**
     * -1 means no status code is set; resetStatusCode restores it, and sendStatusCode forwards
     * whatever value is current.
     */
    private int statusCode = -1;
    /**
     * Last state passed to handleOperatorChange, whether or not it was reported; null until the
     * first call.
     */
    private   OperatorState currentOperator;
    private OperatorInfoCallback operatorCallback;
    /**
     * volatile lets the double-checked lazy creation in getInstance publish a fully built object
     * to other threads.
     */
    private static volatile OperatorDetector instance = null;
    /**
     * Marks connector types that already produced an event, so an unsupported state is reported
     * only once per type until clearEventHistory runs.
     */
    private Map<CarrierFilter.CarrierType, Boolean> eventSentMap = new HashMap<CarrierFilter.CarrierType, Boolean>();

         private OperatorDetector() {
    }
  
    public void setStatusCode(int statusCode){
        this.statusCode=statusCode;
    }
    public void resetStatusCode(){
        this.statusCode=-1;
    }
    /**
     * Reads the network operator name from TelephonyManager, or returns null when
     * ContextApplication has no context yet.
     */
    public String getOperatorName(){
        Context context = ContextApplication.getContext();
       if(context != null) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return tm.getNetworkOperatorName();
        }
        return null;
    }
    public static OperatorDetector getInstance() {
        if ( instance == null) {
            synchronized (OperatorDetector.class) {
                // Checked again inside the lock so two threads that both saw null do not each
                // create an instance.
                if (instance == null) {
                    instance = new OperatorDetector();
                }
            }
        }
        return instance;
    }

    /**
     * Sets SDK clients operator call back
     *
     * @param callback
     */
    public void setOperatorCallback(OperatorInfoCallback callback) {
        // Only one callback is held; setting a new one replaces the previous one.
        this.operatorCallback = callback;
    }

    public void clearOperatorCallback(OperatorInfoCallback callback) {
        this.operatorCallback = null;
    }

    public void sendOperatorId(int operatorId, boolean isEligibleOperator, OperatorType operatorType) {
        if (operatorCallback != null) {
            operatorCallback.onOperatorDetected(operatorId, isEligibleOperator, operatorType);
        } else {
            Logger.debugExtra(logTag, "", "mOperatorInfoCallback is null so not able to send operatotId");
        }
    }
    public void sendStatusCode(){
        if(operatorCallback!=null){
            operatorCallback.onStatusCode(statusCode);
        }else{
            Logger.debugExtra(logTag, "", "mOperatorInfoCallback is null so not able to send statusCode");
        }
    }
    public boolean hasCallback() {
        return operatorCallback != null;
    }

    /**
     * Handles operator status changed events from connector logic.
     * It will add some more base connectivity info and send it to SDK clients in the form of a Map.
     *
     * @param newOperatorState
     */
    public synchronized void  handleOperatorChange(OperatorState newOperatorState) {
        Context context = ContextApplication.getContext();
        ConnectivityReceiver connectivityReceiver = Injector.get(ConnectivityReceiver.class);
        ConnectivityReceiver.NetworkState networkState = connectivityReceiver.getNetworkState(context, newOperatorState.fromWwanCapability);

        // With no network state, reportable keeps its current value and mcc/mnc stay as already
        // set on the state object.
        if (networkState != null) {
            // A state is reportable on a mobile network or when it came from WWAN capability; a
            // Wi-Fi state not from WWAN capability is not reportable, so isOperatorChanged never
            // counts it as a change.
            newOperatorState.reportable = (networkState.getType() == ConnectivityManager.TYPE_MOBILE || newOperatorState.fromWwanCapability) ? true : false;
            ConnectivityReceiver.NetworkState.CarrierInfo carrierInfo = networkState.getInfo();
            if (carrierInfo != null) {
                // The SIM MCC/MNC are stored here, so isOperatorChanged compares SIM identity.
                newOperatorState.mcc = carrierInfo.simMcc;
                newOperatorState.mnc = carrierInfo.simMnc;
            }
        }

        Logger.debugExtra(logTag, "", "previousOperator = " + currentOperator + " newOperator = " + newOperatorState);

        // Reports when the HTTP status is not 200, when an unsupported state arrives for a
        // connector type that has no event yet, or when isOperatorChanged sees a change. Example:
        // a first unsupported ATT state with status 200 is reported; an identical one afterwards
        // is not, because ATT is then in eventSentMap and nothing changed.
        boolean canReport = (newOperatorState.httpStatus != 200)
                || (!newOperatorState.supported && !eventSentMap.containsKey(newOperatorState.connectorType))
                || (isOperatorChanged(currentOperator, newOperatorState));

        if (canReport) {
            // Every reported event marks its connector type, even one reported for status or
            // change reasons, so later unsupported states of that type need one of the other
            // reasons.
            eventSentMap.put(newOperatorState.connectorType, true);
            Map<String, Object> eventData = new HashMap<>();
            String operatorName = null;
            // Starts from the state's own id; the switch may replace it for supported ATT and
            // Verizon states.
            int operatorId = newOperatorState.operatorId;
            switch (newOperatorState.connectorType) {
                case ATT:
                    operatorName = OperatorName.ATT.name();
                    if (newOperatorState.supported) {
                        // For a supported ATT state the id comes from
                        // SdkSettings.getConnectTimeout(), and for a supported Verizon state from
                        // getReadTimeout().
                        operatorId = SdkSettings.getConnectTimeout();
                    }
                    break;

                case VERIZON:
                    operatorName = OperatorName.Verizon.name();
                    if (newOperatorState.supported) {
                        operatorId = SdkSettings.getReadTimeout();
                    }
                    break;

                case GENERIC:
                    operatorName = OperatorName.Generic.name();
                    break;
                case FREEWAY_CONNECTOR:
                    operatorName = OperatorName.Freeway_Preprod.name();
                    break;
                // Other connector types leave operatorName null, so the id fallback below is
                // skipped and the event is sent with connector None.
                default:
                    break;
            }
            // A negative id takes the previous state's id when that state had the same connector
            // type and a non-negative id; for example, previous VERIZON id 7 and new VERIZON id -1
            // give 7.
            if (operatorName != null && operatorId < 0 && currentOperator != null && currentOperator.connectorType == newOperatorState.connectorType && currentOperator.operatorId >= 0) {
                operatorId = currentOperator.operatorId;
            }
            // Any id still negative becomes -2 for a reportable state and -1 otherwise; for
            // example, a mobile state with no id is sent as -2.
            if (operatorId < 0) {
                operatorId = newOperatorState.reportable ?-2:-1;
            }
             
            if (operatorName == null) {
                operatorName = OperatorName.None.name();
            }
            if (operatorName != null) {
                eventData.put(ConnectorKey.connector.toString(), operatorName);
                eventData.put(ConnectorKey.HttpStatus.toString(), String.valueOf(newOperatorState.httpStatus));
                eventData.put(ConnectorKey.supported.toString(), String.valueOf(newOperatorState.supported));
                eventData.put(ConnectorKey.mcc.toString(), newOperatorState.mcc);
                eventData.put(ConnectorKey.mnc.toString(),  newOperatorState.mnc);
                eventData.put(ConnectorKey.operatorId.toString(), String.valueOf(operatorId));

                // Optional keys appear only when set: this flag only when true, operatorType and
                // operatorName only when non-empty, the two codes only when not -1, and
                // errorMessage and apiName only when non-null.
                if (newOperatorState.fromWwanCapability) {
                    eventData.put(ConnectorKey.isFromWwanCapability.toString(), String.valueOf(newOperatorState.fromWwanCapability));
                }

                // Live name from TelephonyManager at event time, not a field of the state.
                String operatorNameStr = getOperatorName();
                String operatorTypeStr = newOperatorState.operatorType;

                if (!TextUtils.isEmpty(operatorTypeStr)) {
                    eventData.put(ConnectorKey.operatorType.toString(), operatorTypeStr);
                }

                if (!TextUtils.isEmpty(operatorNameStr)) {
                    eventData.put(ConnectorKey.operatorName.toString(), operatorNameStr);
                }
                if(newOperatorState.authResponseCode!=-1) {
                    eventData.put(ConnectorKey.authResponseCode.toString(), String.valueOf(newOperatorState.authResponseCode));
                }
                if(newOperatorState.verizonStatusCode!=-1) {
                    eventData.put(ConnectorKey.verizonStatusCode.toString(), String.valueOf(newOperatorState.verizonStatusCode));
                }

                if(newOperatorState.errorMessage!=null) {
                    eventData.put(ConnectorKey.errorMessage.toString(), String.valueOf(newOperatorState.errorMessage));
                }
                if(newOperatorState.apiName!=null) {
                    eventData.put(ConnectorKey.apiName.toString(), newOperatorState.apiName);
                }
                if (operatorCallback != null) {
                    operatorCallback.onOperatorEvent(eventData);
                } else {
                    Logger.debugExtra(logTag, "", "mOperatorInfoCallback is null so not able to send operator detection event");
                }
            }
        }
            // Runs on every call, reported or not, so the next isOperatorChanged compares against
            // the latest state rather than the last reported one.
            currentOperator = newOperatorState;

    }

    /**
     * OperatorState is a non-static inner class and needs an enclosing OperatorDetector instance;
     * this factory supplies one.
     */
    public OperatorState createOperatorState(){
        return new OperatorState();
    }
 
    /**
     * After clearing, the first unsupported state of each connector type is reported again.
     */
    public void clearEventHistory() {
        if(eventSentMap!=null) {
            eventSentMap.clear();
        }
    }

    /**
     * Returns true only for a reportable new state: always when there is no previous state,
     * otherwise when SIM MCC, MNC or the supported flag differ, or under the Verizon rule below.
     */
    private boolean isOperatorChanged(OperatorState oldOp, OperatorState newOp) {
        boolean changed = false;

        // report change only if the current operator is reportable
        if (newOp != null && newOp.reportable) {

            if (oldOp != null) {

                // mcc and mnc are compared with equals on the new state, so both must be non-null
                // there.
                if (!newOp.mcc.equals(oldOp.mcc) || !newOp.mnc.equals(oldOp.mnc) || oldOp.supported != newOp.supported) {
                    changed = true;
                }

                // Consecutive Verizon states count as a change when the auth response code or HTTP status differs.
                else if (oldOp.connectorType == CarrierFilter.CarrierType.VERIZON
                        && newOp.connectorType == CarrierFilter.CarrierType.VERIZON) {

                    if (oldOp.authResponseCode != newOp.authResponseCode || oldOp.httpStatus != newOp.httpStatus) {
                        changed = true;
                    }
                }
            } else {
                changed = true;
            }
        }

        return changed;
    }

    /**
     * Constant names become the event map keys through toString(), so renaming a constant changes
     * the key that callbacks receive.
     */
    public enum ConnectorKey {
        connector,
        connection,
        HttpStatus,
        authResponseCode,
        verizonStatusCode,
        mcc,
        mnc,
        supported,
        errorMessage,
        operatorName,
        operatorType,
        operatorId,
        apiName,
        isFromWwanCapability
    }

    /**
     * A constant's name() is sent as the connector value; handleOperatorChange produces only ATT,
     * Verizon, Generic, Freeway_Preprod and None.
     */
    private enum OperatorName {
        ATT,
        Verizon,
        Freeway_Preprod,
        Generic,
        None,
        WIFI,
        WWAN,
        NoNetwork,
        Unknown
    }

   /**
    * Mutable data for one update, where -1 ints and "-1" strings mean unset; authResponseCode and
    * verizonStatusCode left at -1 are omitted from the event, while httpStatus is always sent.
    */
   class OperatorState {
        CarrierFilter.CarrierType connectorType;
        boolean fromWwanCapability; // Should be true only if the operator status was determined from WWAN capability and not from active network

        int httpStatus = -1;
        int operatorId = -1;
        int authResponseCode = -1;
        int verizonStatusCode = -1;
        String errorMessage = null;
        boolean supported = false;
        String mcc = "-1";
        String mnc = "-1";
        boolean reportable = false;
        String apiName=null;

        String operatorType = null;

    }

}
