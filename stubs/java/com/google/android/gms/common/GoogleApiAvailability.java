/*
 * Stand-in for Google Play services' base library (com.google.android.gms.common), which is not
 * served here: Play services count as available when the device's PackageManager has the package
 * "com.google.android.gms" installed; otherwise they are missing, which the user can resolve by
 * installing them, and the error dialog is a plain AlertDialog saying so.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;

public class GoogleApiAvailability {

    private static final String PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        try {
            // Only whether the package is installed is checked, so this stub answers SUCCESS or
            // SERVICE_MISSING and nothing else, unlike the library, which also reports Play
            // services that are out of date or disabled.
            context.getPackageManager().getPackageInfo(PLAY_SERVICES_PACKAGE, 0);
            return ConnectionResult.SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }

    public boolean isUserResolvableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING;
    }

    /**
     * The dialog telling the user that Play services are missing. The request code would start the
     * install for a result; nothing can be installed here, so the dialog only informs.
     */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        if (errorCode == ConnectionResult.SUCCESS) {
            return null;
        }
        return new AlertDialog.Builder(activity)
                .setTitle("Google Play services")
                .setMessage("This app needs Google Play services, which are missing from your device.")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
