/*
 * Checks each permission against the application context, and if all are granted, calls onSuccess
 * at once on the caller's thread. Otherwise the listener is stored under a new request id, and
 * PermissionActivity starts with that id and only the missing permissions. onResult removes the
 * listener by its id and calls exactly one of its methods, so a late or repeated report for the
 * same id does nothing. The map and the counter are guarded by this object's lock, and listeners
 * are called outside it.
 */
package com.ixroria.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.ixroria.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runtime permission requests from any context. Permissions already granted succeed at once;
 * the others are asked for by the transparent PermissionActivity, which reports back here.
 */
public class PermissionManager {
    private String TAG = PermissionManager.class.getSimpleName();
    private static PermissionManager sInstance;
    private final Context mContext;
    /**
     * Pending listeners by request id. An entry lives from the activity launch until onResult.
     */
    private final Map<Integer, OnRequestListener> mListeners = new HashMap<>();
    /**
     * Starts at 1, so an id of 0 never matches a stored listener.
     */
    private int mNextRequestId = 1;

    public interface OnRequestListener {
        void onSuccess();

        /** The user turned down the rationale before being asked. */
        void onFail();

        void onFail(String deniedPermissionName);
    }

    private PermissionManager(Context context) {
        // Only the application context is kept, so the singleton holds no activity.
        mContext = context.getApplicationContext();
    }

    /**
     * After the first call, the context passed in is ignored.
     */
    public static synchronized PermissionManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PermissionManager(context);
        }
        return sInstance;
    }

    public void requestPermissions(Context context, OnRequestListener listener, String rationale, String... permissions) {
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(mContext, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        LogUtil.d(TAG, "requestPermissions, not granted yet: " + denied);
        if (denied.isEmpty()) {
            if (listener != null) {
                listener.onSuccess();
            }
            return;
        }
        int requestId;
        synchronized (this) {
            requestId = mNextRequestId++;
            // A null listener is stored too; onResult then gets null back and returns.
            mListeners.put(requestId, listener);
        }
        Intent intent = new Intent(context, PermissionActivity.class);
        intent.putExtra(PermissionActivity.EXTRA_REQUEST_ID, requestId);
        intent.putExtra(PermissionActivity.EXTRA_PERMISSIONS, denied.toArray(new String[0]));
        intent.putExtra(PermissionActivity.EXTRA_RATIONALE, rationale);
        // Starting an activity from a context that is not an activity needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Called by PermissionActivity once for each request: deniedPermission is null when all were
     * granted, and rationaleRefused is true when the user declined before being asked.
     */
    void onResult(int requestId, String deniedPermission, boolean rationaleRefused) {
        OnRequestListener listener;
        synchronized (this) {
            listener = mListeners.remove(requestId);
        }
        if (listener == null) {
            return;
        }
        // A refused rationale takes precedence over a denied permission name.
        if (rationaleRefused) {
            listener.onFail();
        } else if (deniedPermission != null) {
            listener.onFail(deniedPermission);
        } else {
            listener.onSuccess();
        }
    }
}
