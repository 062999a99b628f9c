/*
 * Tracks Android runtime permission status for a fixed set of four permissions through one shared
 * instance. Each Permission constant carries a cached PermissionState. isGranted,
 * requestPermission and onRequestPermissionsResult update that cache, and areAllGranted reads only
 * the cache, so it reflects whatever the last check or result callback recorded. A caller checks
 * or requests a permission with an Activity, then forwards the Activity's permission-result
 * callback here so each refusal is recorded as DENIED or NEVER.
 */
package com.meltario.freeway.android;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PermissionManager {

    /**
     * Built eagerly. Because the states live in enum constants, they are shared process-wide no
     * matter which caller holds this instance.
     */
    private static final PermissionManager INSTANCE = new PermissionManager();

    private PermissionManager() {
    }

    public static PermissionManager getInstance() {
        return INSTANCE;
    }


    /**
     * Each constant pairs an Android manifest permission string with a code and a required flag,
     * and all four are marked required.
     */
    public enum Permission {

        ACCESS_FINE_LOCATION(Manifest.permission.ACCESS_FINE_LOCATION, 1001, true),
        RECEIVE_SMS(Manifest.permission.RECEIVE_SMS, 1002, true),
        READ_PHONE_STATE(Manifest.permission.READ_PHONE_STATE, 1003, true),
        WRITE_EXTERNAL_STORAGE(Manifest.permission.WRITE_EXTERNAL_STORAGE, 1004, true);


        /**
         * Starts as NONE in each process and changes only through PermissionManager, so it stays
         * NONE until a check or result callback runs.
         */
        private PermissionState state = PermissionState.NONE;
        private String permissionName;
        private int requestCode;
        private boolean required;


        Permission(String permissionName, int requestCode, boolean required) {
            this.permissionName = permissionName;
            this.requestCode = requestCode;
            this.required = required;
        }

        private void setState(PermissionState state) {
            this.state = state;
        }

        public String getPermissionName() {
            return permissionName;
        }

        public boolean isStateGranted() {
            return this.state == PermissionState.GRANTED;
        }

        public boolean isRequired() {
            return required;
        }
    }


    public boolean shouldShowRationale(Activity activity, @NonNull Permission permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission.getPermissionName());
    }

    /**
     * A null context counts as not granted. Either way the cached state is overwritten, so a
     * permission revoked in system settings drops from GRANTED to NONE on the next check.
     */
    public boolean isGranted(Context context, @NonNull Permission permission) {
        boolean result = false;
        if (context != null) {
            result = ContextCompat.checkSelfPermission(context, permission.getPermissionName()) == PackageManager.PERMISSION_GRANTED;
        }
        permission.setState(result ? PermissionState.GRANTED : PermissionState.NONE);
        return result;
    }

    /**
     * Matches the enum constant name, e.g. "RECEIVE_SMS", and returns null when nothing matches.
     */
    public Permission fromName(String name) {
        Permission[] permissions = Permission.values();
        Permission permission = null;
        for (Permission p : permissions) {
            if (TextUtils.equals(p.name(), name)) {
                permission = p;
                break;
            }
        }
        return permission;
    }

    /**
     * Matches the manifest string, e.g. Manifest.permission.RECEIVE_SMS, which is the form Android
     * returns in permission-result callbacks; returns null for strings outside the enum.
     */
    public Permission fromPermissionName(String permissionName) {
        Permission[] permissions = Permission.values();
        Permission permission = null;
        for (Permission p : permissions) {
            if (TextUtils.equals(p.getPermissionName(), permissionName)) {
                permission = p;
                break;
            }
        }
        return permission;
    }


    /**
     * grantResults must be index-aligned with permissions, as Android delivers them. Strings
     * outside the enum map to null, and updateState skips them.
     */
    public void onRequestPermissionsResult(Activity activity, int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (permissions != null && permissions.length > 0) {
            for (int i = 0; i < permissions.length; i++) {
                Permission permission = fromPermissionName(permissions[i]);
                updateState(activity, permission, grantResults[i]);
            }
        }
    }

    /**
     * Any result other than PERMISSION_GRANTED is a refusal. If Android no longer wants a
     * rationale shown (the user chose not to be asked again, or policy forbids the permission),
     * the state becomes NEVER; otherwise it becomes DENIED so the caller may explain and ask
     * again.
     */
    private void updateState(Activity activity, Permission permission, int result) {
        // A result of Integer.MIN_VALUE leaves the cached state unchanged.
        if (result != Integer.MIN_VALUE && permission != null) {
            switch (result) {
                case PackageManager.PERMISSION_GRANTED:
                    permission.setState(PermissionState.GRANTED);
                    break;
                default:
                    if (!shouldShowRationale(activity, permission)) {
                        permission.setState(PermissionState.NEVER);
                    } else {
                        permission.setState(PermissionState.DENIED);
                    }
                    break;
            }
        }
    }


    /**
     * Returns true only when a system request was issued. It returns false when the permission is
     * null or already granted; in that case no dialog appears and the state is GRANTED. The
     * outcome of a request arrives later through onRequestPermissionsResult.
     */
    public boolean requestPermission(Activity activity, Permission permission, int requestCode) {
        boolean result = false;
        if (permission != null) {
            if (isGranted(activity, permission)) {
                permission.setState(PermissionState.GRANTED);
            } else {
                // Reset so that a stale DENIED or NEVER does not remain while the new request is
                // pending.
                permission.setState(PermissionState.NONE);
                List<String> permissions = new ArrayList<>();
                permissions.add(permission.getPermissionName());
                result = requestPermissions(activity, permissions, requestCode);
            }
        }
        return result;
    }

    private boolean requestPermissions(Activity activity, List<String> permissions, int requestCode) {
        boolean result = false;
        if (permissions != null && !permissions.isEmpty()) {
            ActivityCompat.requestPermissions(activity, permissions.toArray(new String[permissions.size()]), requestCode);
            result = true;
        }
        return result;
    }

    /**
     * Reads only cached states, so it returns false until each required permission has been
     * checked or its result delivered in this process.
     */
    public boolean areAllGranted() {
        boolean result = false;
        Permission[] permissions = Permission.values();
        if (permissions != null && permissions.length > 0) {
            for (Permission permission : permissions) {
                if (permission.isRequired() && !permission.isStateGranted()) {
                    return result;
                }
            }
            result = true;
        }
        return result;
    }

    /**
     * Unlike areAllGranted, this queries the system for each listed permission, refreshing its
     * cache, and stops at the first one not granted. A null or empty list yields true.
     */
    public boolean hasAll(Context context, List<Permission> permissions) {
        boolean result = true;
        if (permissions != null && !permissions.isEmpty()) {
            for (Permission permission : permissions) {
                if (!isGranted(context, permission)) {
                    result = false;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * NONE means unknown or not granted, DENIED means refused but may be asked again, and NEVER
     * means refused with no rationale to show.
     */
    public enum PermissionState {
        NONE, DENIED, GRANTED, NEVER
    }
}
