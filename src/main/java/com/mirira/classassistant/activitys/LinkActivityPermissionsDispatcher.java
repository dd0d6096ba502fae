/*
 * Gates two LinkActivity actions, camera and storage, behind Android runtime permission checks
 * using the PermissionsDispatcher library. Each WithCheck method runs the action at once when the
 * permission is already held. Otherwise it either hands the activity a request object for a
 * rationale prompt or asks the system directly. The activity must forward its permission results
 * to onRequestPermissionsResult here, which routes by request code to the granted, denied or
 * never-ask-again callback. Rationale request objects hold the activity weakly, so a destroyed
 * activity is not kept alive and their calls become no-ops.
 */
package com.mirira.classassistant.activitys;

import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class LinkActivityPermissionsDispatcher {
    /**
     * Request codes must be distinct and must match between requestPermissions and the switch in
     * onRequestPermissionsResult; camera uses 0 and storage uses 1.
     */
    private static final int REQUEST_SETCAMERAPERMISSIONALLOW = 0;

    private static final String[] PERMISSION_SETCAMERAPERMISSIONALLOW = new String[] {"android.permission.CAMERA"};

    private static final int REQUEST_SETSTORAGEPERMISSIONALLOW = 1;

    private static final String[] PERMISSION_SETSTORAGEPERMISSIONALLOW = new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"};

    private LinkActivityPermissionsDispatcher() {}

    static void setCameraPermissionAllowWithCheck(LinkActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SETCAMERAPERMISSIONALLOW)) {
            target.setCameraPermissionAllow();
        } else {
            // The system returns true here only after an earlier denial without never-ask-again,
            // so a first-time request goes straight to the system dialog.
            if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SETCAMERAPERMISSIONALLOW)) {
                target.showRationaleForCamera(new SetCameraPermissionAllowPermissionRequest(target));
            } else {
                ActivityCompat.requestPermissions(target, PERMISSION_SETCAMERAPERMISSIONALLOW, REQUEST_SETCAMERAPERMISSIONALLOW);
            }
        }
    }

    static void setStoragePermissionAllowWithCheck(LinkActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SETSTORAGEPERMISSIONALLOW)) {
            target.setStoragePermissionAllow();
        } else {
            if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SETSTORAGEPERMISSIONALLOW)) {
                target.showRationaleForStorage(new SetStoragePermissionAllowPermissionRequest(target));
            } else {
                ActivityCompat.requestPermissions(target, PERMISSION_SETSTORAGEPERMISSIONALLOW, REQUEST_SETSTORAGEPERMISSIONALLOW);
            }
        }
    }

    static void onRequestPermissionsResult(LinkActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
        case REQUEST_SETCAMERAPERMISSIONALLOW:
            // Below target SDK 23 permissions are decided at install and grantResults cannot be
            // relied on, so the actual permission state decides; a missing permission counts as a
            // denial.
            if (PermissionUtils.getTargetSdkVersion(target) < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_SETCAMERAPERMISSIONALLOW)) {
                target.onCameraDenied();
                return;
            }
            if (PermissionUtils.verifyPermissions(grantResults)) {
                target.setCameraPermissionAllow();
            } else {
                // After a denial, a false rationale answer means the user chose not to be asked
                // again, so the never-ask-again callback runs instead of the plain denial.
                if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SETCAMERAPERMISSIONALLOW)) {
                    target.onCameraNeverAskAgain();
                } else {
                    target.onCameraDenied();
                }
            }
            break;
        case REQUEST_SETSTORAGEPERMISSIONALLOW:
            // Same flow as the camera branch, applied to the storage permission and its callbacks.
            if (PermissionUtils.getTargetSdkVersion(target) < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_SETSTORAGEPERMISSIONALLOW)) {
                target.onStorageDenied();
                return;
            }
            if (PermissionUtils.verifyPermissions(grantResults)) {
                target.setStoragePermissionAllow();
            } else {
                if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SETSTORAGEPERMISSIONALLOW)) {
                    target.onStorageNeverAskAgain();
                } else {
                    target.onStorageDenied();
                }
            }
            break;
        // Request codes that do not belong to this dispatcher are ignored.
        default:
            break;
        }
    }

    /**
     * proceed re-issues the system request with the same code, so the result still comes back
     * through onRequestPermissionsResult; cancel reports a denial without asking.
     */
    private static final class SetCameraPermissionAllowPermissionRequest implements PermissionRequest {
        private final WeakReference<LinkActivity> weakTarget;

        private SetCameraPermissionAllowPermissionRequest(LinkActivity target) {
            this.weakTarget = new WeakReference<LinkActivity>(target);
        }

        @Override
        public void proceed() {
            LinkActivity target = weakTarget.get();
            // The reference is cleared once the activity has been garbage collected, in which case
            // nothing is requested.
            if (target == null) return;
            ActivityCompat.requestPermissions(target, PERMISSION_SETCAMERAPERMISSIONALLOW, REQUEST_SETCAMERAPERMISSIONALLOW);
        }

        @Override
        public void cancel() {
            LinkActivity target = weakTarget.get();
            if (target == null) return;
            target.onCameraDenied();
        }
    }

    private static final class SetStoragePermissionAllowPermissionRequest implements PermissionRequest {
        private final WeakReference<LinkActivity> weakTarget;

        private SetStoragePermissionAllowPermissionRequest(LinkActivity target) {
            this.weakTarget = new WeakReference<LinkActivity>(target);
        }

        @Override
        public void proceed() {
            LinkActivity target = weakTarget.get();
            if (target == null) return;
            ActivityCompat.requestPermissions(target, PERMISSION_SETSTORAGEPERMISSIONALLOW, REQUEST_SETSTORAGEPERMISSIONALLOW);
        }

        @Override
        public void cancel() {
            LinkActivity target = weakTarget.get();
            if (target == null) return;
            target.onStorageDenied();
        }
    }
}
