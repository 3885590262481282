/*
 * Checks and requests the camera and external-storage write permissions together for one activity,
 * under one request code. A caller requests them with requestCameraAndStoragePermissions and
 * passes the activity's permission result to resultGranted. That method reports true only when
 * both permissions are granted at that moment, and it switches a no-permission notice on or off.
 */
package com.selvivan.glide.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.selvivan.glide.R;

public class CameraPermissionsDelegate {

    /**
     * Sent with each request, and resultGranted uses it to ignore results that belong to other
     * requests.
     */
    public static final int REQUEST_CODE = 507;

    public final Activity activity;

    public CameraPermissionsDelegate(Activity activity) {
        this.activity = activity;
    }

    /**
     * Both permissions must be granted; if either is missing, the result is false.
     */
    public boolean hasCameraAndStoragePermissions() {
        int permissionCamera = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
        int permissionStorage = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return permissionCamera == PackageManager.PERMISSION_GRANTED && permissionStorage == PackageManager.PERMISSION_GRANTED;
    }

    public void requestCameraAndStoragePermissions() {
        ActivityCompat.requestPermissions(
                activity,
                new String[]{
                        Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                },
                REQUEST_CODE);
    }

    /**
     * Ignores grantResults and re-checks live state. On denial it requests again only while the
     * system would still show a request dialog, and shows
     * tv_no_permission, which the activity's layout must contain.
     */
    public boolean resultGranted(int requestCode, String[] permissions, int[] grantResults) {
        // Results for other request codes return false without touching the view.
        if (requestCode != REQUEST_CODE) {
            return false;
        }

        View viewById = activity.findViewById(R.id.tv_no_permission);
        if (hasCameraAndStoragePermissions()) {
            viewById.setVisibility(View.GONE);
            return true;
        }

        // If either permission still qualifies for a rationale, both are requested again in one
        // call. The notice stays visible until a later result finds both permissions granted.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)
                || ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            requestCameraAndStoragePermissions();
        }
        viewById.setVisibility(View.VISIBLE);
        return false;
    }
}
