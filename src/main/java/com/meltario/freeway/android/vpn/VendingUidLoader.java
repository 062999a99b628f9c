/*
 * Background thread that gathers the UID of the com.android.vending package and, when found, the
 * UID of the named shared user, then passes the list to VpnFacade.setIntList.
 */
package com.meltario.freeway.android.vpn;

import android.content.Context;
import android.content.pm.PackageManager;

import com.meltario.freeway.android.AppUtils;

import java.util.ArrayList;
import java.util.List;

class VendingUidLoader extends Thread {

    final LegacyVpnController owner;

    final Context context;

    VendingUidLoader(LegacyVpnController owner, Context context) {
        this.owner = owner;
        this.context = context;
    }

    @Override
    public void run() {
        try {
            // Will contain the UIDs of the vending packages
            List<Integer> intList = new ArrayList<>();

            String vendingPkgName = "com.android.vending";
            // add Vending packageUid.
            PackageManager manager = context.getPackageManager();
            // getApplicationInfo throws NameNotFoundException when the package is not installed;
            // the catch then skips setIntList, so no list is sent at all, not even the shared UID.
            int vendingPkgUid = manager.getApplicationInfo(vendingPkgName, 0).uid;
            intList.add(vendingPkgUid);

            String vendingSharedPkgName = "com.google.uid.shared";
            // add vending shared uid.
            int vendingSharedPkgUid = AppUtils.getSharedUserUid(context, vendingSharedPkgName);
            // check if shared UID is found.
            if (vendingSharedPkgUid > -1) {
                intList.add(vendingSharedPkgUid);
            }
            com.meltario.vpn.control.VpnFacade.setIntList(intList);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
    }
}
