/*
 * Contract for a labelled verifier that can be forced and given a VpnController.
 */
package com.meltario.vpn.eligibility;

import com.meltario.vpn.VpnController;

public interface VerifierControl {
    String getLabel();

    void setForced(boolean forced);

    void setListener(VpnController vpnController);
}
