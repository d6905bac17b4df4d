/*
 * Runs one permission request for PermissionManager. onCreate reads the request id, the
 * permissions and an optional rationale from the intent, shows the rationale dialog when one is
 * due, and then asks the system. Every way out goes through report, or through onDestroy if the
 * screen closes first, and mReported makes sure PermissionManager hears about each request only
 * once. When the activity is recreated with saved state, the request is not started again.
 */
package com.ixroria.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

/**
 * Transparent screen that asks for the permissions PermissionManager passes in, showing its
 * rationale first when Android says one is due, and reports the outcome back.
 */
public class PermissionActivity extends Activity {
    static final String EXTRA_REQUEST_ID = "requestId";
    static final String EXTRA_PERMISSIONS = "permissions";
    static final String EXTRA_RATIONALE = "rationale";
    /**
     * Each activity runs only one request, so a constant code is enough and the result does not
     * check it.
     */
    private static final int REQUEST_CODE = 1;

    private int mRequestId;
    private String[] mPermissions;
    /**
     * Prevents a second report, for example report followed by onDestroy.
     */
    private boolean mReported = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Gives 0 when the extra is missing; PermissionManager never issues 0 as an id, so such a
        // report matches no listener.
        mRequestId = getIntent().getIntExtra(EXTRA_REQUEST_ID, 0);
        mPermissions = getIntent().getStringArrayExtra(EXTRA_PERMISSIONS);
        String rationale = getIntent().getStringExtra(EXTRA_RATIONALE);
        if (savedInstanceState != null) {
            return;
        }
        // Without rationale text the system is asked straight away, even when Android suggests an
        // explanation.
        if (rationale != null && shouldShowRationale()) {
            new AlertDialog.Builder(this)
                    .setMessage(rationale)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(PermissionActivity.this, mPermissions, REQUEST_CODE);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel is reported as a refused rationale with no denied name, which
                            // PermissionManager turns into onFail().
                            report(null, true);
                        }
                    })
                    .setCancelable(false)
                    .show();
        } else {
            ActivityCompat.requestPermissions(this, mPermissions, REQUEST_CODE);
        }
    }

    private boolean shouldShowRationale() {
        for (String permission : mPermissions) {
            // One permission that needs explaining is enough: if read storage does and write
            // storage does not, the dialog still shows.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        String denied = null;
        // Only the first denied permission is reported: with read granted and write denied, write
        // is reported.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied = permissions[i];
                break;
            }
        }
        // An interrupted request comes back empty: count it as a denial of the first permission.
        if (permissions.length == 0 && mPermissions.length > 0) {
            denied = mPermissions[0];
        }
        report(denied, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closed before an answer came: the request counts as denied, so the caller still hears.
        if (!mReported && isFinishing() && mPermissions != null && mPermissions.length > 0) {
            // Set before onResult so that a later report call cannot send a second result.
            mReported = true;
            PermissionManager.getInstance(this).onResult(mRequestId, mPermissions[0], false);
        }
    }

    private void report(String deniedPermission, boolean rationaleRefused) {
        if (!mReported) {
            mReported = true;
            PermissionManager.getInstance(this).onResult(mRequestId, deniedPermission, rationaleRefused);
        }
        // finish runs even when a result was already reported; overridePendingTransition(0, 0)
        // removes the closing animation of the transparent screen.
        finish();
        overridePendingTransition(0, 0);
    }
}
