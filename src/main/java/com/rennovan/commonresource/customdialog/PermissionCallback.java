/*
 * Reports whether a permission request, identified by id, was allowed or rejected.
 */
package com.rennovan.commonresource.customdialog;

public interface PermissionCallback {
    void onPermissionAllowed(int permisionRequestid, boolean canRequestAgain);
    void onPermissionRejected(int permisionRequestid, boolean showRationale);
}
