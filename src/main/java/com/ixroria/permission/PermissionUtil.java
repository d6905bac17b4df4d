/*
 * Translates between JS permission type codes and Android permission names, and opens the app
 * settings page. getPermissionsFromRN is the only table, and getPermissionCode searches it in
 * reverse, so the two agree as long as the type codes stay consecutive from TYPE_CAMERA to
 * TYPE_CONTACTS.
 */
package com.ixroria.permission;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Maps the permission types that JS asks for to Android permissions and back, and opens the app's
 * settings page where the user can grant what was denied.
 */
public class PermissionUtil {
    /**
     * Codes run from 1 to 5 without gaps, and getPermissionCode loops over exactly that range.
     */
    public static final int TYPE_CAMERA = 1;
    public static final int TYPE_PHOTO = 2;
    public static final int TYPE_LOCATION = 3;
    public static final int TYPE_MICROPHONE = 4;
    public static final int TYPE_CONTACTS = 5;

    public static String[] getPermissionsFromRN(int type) {
        switch (type) {
            case TYPE_CAMERA:
                return new String[]{Manifest.permission.CAMERA};
            case TYPE_PHOTO:
                return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            case TYPE_LOCATION:
                return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
            case TYPE_MICROPHONE:
                return new String[]{Manifest.permission.RECORD_AUDIO};
            case TYPE_CONTACTS:
                return new String[]{Manifest.permission.READ_CONTACTS};
            default:
                // An unknown type gives an empty array, which asks for no permission.
                return new String[0];
        }
    }

    public static int getPermissionCode(String permission) {
        // WRITE_EXTERNAL_STORAGE is found in type 2's list and gives TYPE_PHOTO, as
        // READ_EXTERNAL_STORAGE does. An unknown name gives 0.
        for (int type = TYPE_CAMERA; type <= TYPE_CONTACTS; type++) {
            for (String name : getPermissionsFromRN(type)) {
                if (name.equals(permission)) {
                    return type;
                }
            }
        }
        return 0;
    }

    public static void jumpAppDetailSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        // Needed because the context passed in may not be an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
