/*
 * Observer that passes each new SponsorshipStatus to the manager's main handler, so
 * ManifestResultRunnable delivers it on that handler's thread and not on the thread that sent the
 * notification.
 */
package com.meltario.freewaysdk.android;

import com.d.core.util.Observables;

class ManifestResultListener extends Observables.ValueObserver<SponsorshipStatus> {

    final EligibilityManager manager;

    ManifestResultListener(EligibilityManager manager) {
        super();
        this.manager = manager;
    }

    @Override
    public void onChange(Observables.Value<SponsorshipStatus> value, Object... argv) {
        // The value is read now, so the posted task delivers this value even if the observable
        // changes before it runs.
        final SponsorshipStatus arg = value.getValue();
        manager.mainHandler.post(new ManifestResultRunnable(this, arg));
    }
}
