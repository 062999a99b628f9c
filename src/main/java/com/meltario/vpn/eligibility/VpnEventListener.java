package com.meltario.vpn.eligibility;

import android.app.Activity;
import android.content.Intent;

/**
 * Handed the system VPN consent intent when VpnService.prepare asks for it; the listener shows it
 * with startActivityForResult(intent, requestCode).
 */
public interface VpnEventListener {

    void showConfirmDialog(Intent vpnIntent, Activity baseActivity, int requestCode);
}
