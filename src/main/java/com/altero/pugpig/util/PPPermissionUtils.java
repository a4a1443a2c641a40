package com.altero.pugpig.util;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;

import java.util.ArrayList;

/**
 * Asks for the dangerous permissions that the manifest requests and that are not yet granted.
 */
public class PPPermissionUtils
{
    /**
     * The code passed to requestPermissions. permissionResult receives it back as requestCode.
     */
    public static final int PermissionRequestCode = 7300;

    /** Starts a request and returns true when some permission is still missing. */
    public static boolean checkingPermissions(Activity activity)
    {
        ArrayList<String> missing = new ArrayList<>();
        PackageManager pm = activity.getPackageManager();
        // Stays empty when the package can't be read, so nothing is then requested.
        String[] requested = new String[0];
        try {
            PackageInfo info = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);
            requested = (info.requestedPermissions != null) ? info.requestedPermissions : requested;
        } catch (PackageManager.NameNotFoundException e) {
            PPLog.Log("PPPermissionUtils: package %s not found", e.getMessage());
        }
        for (String permission : requested) {
            try {
                PermissionInfo pi = pm.getPermissionInfo(permission, 0);
                if (((pi.getProtection() & PermissionInfo.PROTECTION_DANGEROUS) != 0)
                        && (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)) {
                    missing.add(permission);
                }
            } catch (PackageManager.NameNotFoundException e) {
                // a permission this device doesn't define needs no request
            }
        }
        if (!missing.isEmpty()) {
            // The answer arrives later, through the activity. The return value only says a request
            // was started, not what the user chose.
            activity.requestPermissions(missing.toArray(new String[0]), PermissionRequestCode);
        }
        return !missing.isEmpty();
    }

    public static void permissionResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Stops at the shorter of the two arrays. requestCode is not checked, and results are only
        // logged.
        for (int i = 0; (permissions != null) && (i < permissions.length) && (i < grantResults.length); i++) {
            PPLog.Log("PPPermissionUtils: %s %s", permissions[i],
                    (grantResults[i] == PackageManager.PERMISSION_GRANTED) ? "granted" : "denied");
        }
    }
}
