// Stand-in for the unserved com.lichfaker.common library: asks for runtime permissions with
// ActivityCompat.requestPermissions. The activity passes its onRequestPermissionsResult on to the
// static method here, which sorts the answer and calls the callback of the pending request.
package com.lichfaker.common.utils.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;

public class PermissionManager {

    private static final int REQUEST_CODE = 1001;

    private static PermissionManager pending;

    private final Activity activity;
    private Permission[] permissions;
    private PermissionCallback callback;

    private PermissionManager(Activity activity) {
        this.activity = activity;
    }

    public static PermissionManager with(Activity activity) {
        return new PermissionManager(activity);
    }

    public PermissionManager permissions(Permission... permissions) {
        this.permissions = permissions;
        return this;
    }

    public PermissionManager callback(PermissionCallback callback) {
        this.callback = callback;
        return this;
    }

    public void request() {
        pending = this;
        String[] names = new String[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            names[i] = permissions[i].name;
        }
        ActivityCompat.requestPermissions(activity, names, REQUEST_CODE);
    }

    /**
     * Granted results go to granted; the others to denied and, depending on
     * shouldShowRequestPermissionRationale, to rationale (true) or neverAsk (false).
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE || pending == null) {
            return;
        }
        ArrayList<Permission> granted = new ArrayList<>();
        ArrayList<Permission> denied = new ArrayList<>();
        ArrayList<Permission> neverAsk = new ArrayList<>();
        ArrayList<Permission> rationale = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            Permission permission = find(permissions[i]);
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permission);
            } else {
                denied.add(permission);
                if (ActivityCompat.shouldShowRequestPermissionRationale(pending.activity, permissions[i])) {
                    rationale.add(permission);
                } else {
                    neverAsk.add(permission);
                }
            }
        }
        pending.callback.onResult(granted, denied, neverAsk, rationale);
    }

    /**
     * Drops the pending request, and with it the activity and callback it holds.
     */
    public static void release() {
        pending = null;
    }

    private static Permission find(String name) {
        for (Permission permission : Permission.values()) {
            if (permission.name.equals(name)) {
                return permission;
            }
        }
        return null;
    }
}
