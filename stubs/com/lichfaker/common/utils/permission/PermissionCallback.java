// Stand-in for the unserved com.lichfaker.common library: receives the sorted answer to a
// PermissionManager request. Every denied permission is also in neverAsk or in rationale.
package com.lichfaker.common.utils.permission;

import java.util.ArrayList;

public interface PermissionCallback {

    void onResult(ArrayList<Permission> granted, ArrayList<Permission> denied,
                  ArrayList<Permission> neverAsk, ArrayList<Permission> rationale);
}
