// Stand-in for the unserved com.lichfaker.common library: the runtime permissions the app asks
// for, each with its android.Manifest.permission name.
package com.lichfaker.common.utils.permission;

import android.Manifest;

public enum Permission {
    ACCESS_COARSE_LOCATION(Manifest.permission.ACCESS_COARSE_LOCATION),
    CAMERA(Manifest.permission.CAMERA),
    WRITE_EXTERNAL_STORAGE(Manifest.permission.WRITE_EXTERNAL_STORAGE);

    final String name;

    Permission(String name) {
        this.name = name;
    }
}
