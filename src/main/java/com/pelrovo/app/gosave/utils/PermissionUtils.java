package com.pelrovo.app.gosave.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for the app's permissions; LoginActivity calls it at start.
 */
public class PermissionUtils {

    /**
     * Distinct from ImageSelector.PERMISSIONS_CODE, whose results ImageSelector acts on.
     */
    public final static int PERMISSIONS_CODE = 100;

    private static final String[] PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Requests the app's dangerous permissions that are not granted yet, and returns whether all
     * were granted already. Fire and forget: the answer to the request is not awaited.
     */
    public static boolean isAllPermissionGranted(Activity activity) {
        List<String> missing = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(activity, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) return true;
        ActivityCompat.requestPermissions(activity,
                missing.toArray(new String[missing.size()]),
                PERMISSIONS_CODE);
        return false;
    }
}
