/*
 * Reacts to a new operator mode string by reconfiguring the proxy endpoints. For a non-empty mode
 * it reads the stored proxy for sandbox or production and lets the manager handle the sponsorship
 * transition. It then updates the stored mode and proxy flags and enables one proxy flag based on
 * the current operator. One endpoint branch runs next, chosen by the first enabled flag in a fixed
 * order, and it writes endpoints into the domain cache with the custom auth token turned off.
 * Stats collection is updated for every mode, including null or empty ones.
 */
package com.meltario.freewaysdk.android;

import android.text.TextUtils;

import com.d.core.util.Observables;
import com.meltario.freewaysdk.android.base.SdkConfig;
import com.meltario.freewaysdk.android.base.PreferenceStore;
import com.meltario.freewaysdk.android.base.SdkLogTags;
import com.meltario.freewaysdk.android.base.SdkSettings;
import com.meltario.freewaysdk.android.utils.Logger;
import com.meltario.freewaysdk.android.utils.MeltarioUtils;

class ProxyModeListener extends Observables.ValueObserver<String> {

    final EligibilityManager manager;

    ProxyModeListener(EligibilityManager manager) {
        super();
        this.manager = manager;
    }

    @Override
    public void onChange(Observables.Value<String> mode, Object... argv) {
        String mMode = mode.getValue();
        if (!TextUtils.isEmpty(mMode)) {
            // Any mode other than "sandbox", ignoring case, is treated as production.
            boolean isSandbox = "sandbox".equalsIgnoreCase(mMode);
            String previousProxy;
            // With force eligibility on, the production proxy is read even in sandbox mode.
            if (isSandbox && !EligibilityManager.forceEligible) {
                previousProxy = manager.preferenceStore.getString(PreferenceStore.PreferenceKey.SANDBOX_PROXY);
            } else {
                previousProxy = manager.preferenceStore.getString(PreferenceStore.PreferenceKey.PRODUCTION_PROXY);
            }

            manager.checkSponsorshipTransition(mMode);
            // An existing mode entry is overwritten; a missing one is not created.
            if (manager.configStore.hasValue(SdkConfig.ConfigKey.APP_OPERATOR_MODE)) {
                manager.configStore.setValue(SdkConfig.ConfigKey.APP_OPERATOR_MODE, mMode);
            }

            manager.updateProxyFlags(mMode);
            // A null operator enables no flag here, so only what updateProxyFlags set decides the
            // branch below.
            if (manager.currentOperator != null) {
                switch (manager.currentOperator) {
                    case ATT:
                        // This case needs both sponsorship and the custom endpoint; the other two
                        // operators enable their flags unconditionally.
                        if (manager.sponsorshipEnabled && manager.eligibilityChecker.isUseCustomEndPoint()) {
                            EligibilityManager.ProxyType.ATT_PROXY.setEnabled(true);
                        }
                        break;
                    case OTHERS:
                        EligibilityManager.ProxyType.CSP_PROXY.setEnabled(true);
                        break;
                    case VERIZON:
                        EligibilityManager.ProxyType.VERIZON_PROXY.setEnabled(true);
                        break;
                }
            }
            // Only force eligibility replaces an empty stored proxy with the secondary host;
            // otherwise the fallback branch below uses the stored value as it is.
            if (EligibilityManager.forceEligible && TextUtils.isEmpty(previousProxy)) {
                previousProxy = SdkSettings.getSecondaryHost(false);
                Logger.errorExtra(EligibilityManager.TAG, "", " setting Force eligible proxy = " + previousProxy);
            }
            Logger.errorExtra(EligibilityManager.TAG, "", "Force Att = " + manager.sponsorshipEnabled + ", Force Eligibility = " + EligibilityManager.forceEligible + ", Current Operator = " + manager.currentOperator);
            // The flags are static and are checked in this order. If several are enabled, only the
            // first is cleared and used, and the rest stay set until a later change.
            if (EligibilityManager.ProxyType.ATT_PROXY.isEnabled()) {
                EligibilityManager.ProxyType.ATT_PROXY.setEnabled(false);

                // The sandbox choice for host and port comes from the manager, not from the mode
                // string parsed above.
                final boolean sandbox = manager.isSandboxEnvironment();
                final String host = SdkSettings.getHost(sandbox);
                final int port = SdkSettings.getPort(sandbox);
                Logger.errorExtra(EligibilityManager.TAG, "", "Setting proxy = " + host);
                Logger.warn(SdkLogTags.ELIGIBILITY_TAG, "", "Setting proxy = " + host);
                MeltarioUtils.setCustomAuthToken(false);
                manager.domainCache.updateCspEndpoint(host, port);
            } else if (EligibilityManager.ProxyType.VERIZON_PROXY.isEnabled()) {
                EligibilityManager.ProxyType.VERIZON_PROXY.setEnabled(false);
                MeltarioUtils.setCustomAuthToken(false);

                final boolean sandbox = manager.isSandboxEnvironment();
                String host = SdkSettings.getIpAddress(sandbox);
                final int port = SdkSettings.getLocalPort(sandbox);
                Logger.warn(SdkLogTags.ELIGIBILITY_TAG, "", "Setting verizon proxy info " + " = httpsProxyIP = " + manager.verizonAuthManager.getHttpsProxyIP() + ", sdPort = " + manager.verizonAuthManager.getSdPort());
                // This branch writes two endpoints: the auth manager's proxy address and port,
                // then the settings address and local port.
                manager.domainCache.updateVerizonEndpoint(manager.verizonAuthManager.getHttpsProxyIP(), manager.verizonAuthManager.getSdPort());
                Logger.warn(SdkLogTags.ELIGIBILITY_TAG, "", "Setting proxy = " + host);
                manager.domainCache.updateCspEndpoint(host, port);
            } else {
                // The fallback clears CSP_PROXY whether or not that flag was the one set, and
                // always uses port 443.
                EligibilityManager.ProxyType.CSP_PROXY.setEnabled(false);
                Logger.errorExtra(EligibilityManager.TAG, "", "Setting proxy = " + previousProxy);
                Logger.warn(SdkLogTags.ELIGIBILITY_TAG, "", "Setting proxy = " + previousProxy);
                MeltarioUtils.setCustomAuthToken(false);
                manager.domainCache.updateCspEndpoint(previousProxy, 443);
            }
            // Uses the flag parsed from the mode string, not isSandboxEnvironment.
            manager.setModeNative(isSandbox);
        }
        // Outside the non-empty check, so a null or empty mode still reaches
        // updateStatsCollection.
        manager.updateStatsCollection(mMode);
    }
}
