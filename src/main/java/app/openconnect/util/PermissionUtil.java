/*
 * Sorts a permission into one of four states: granted, rationale due, never asked, or refused for
 * good. The platform reports no rationale both before the first ask and after "don't ask again".
 * The "permissions_asked" store therefore remembers which permissions already got
 * onNeedPermission, and the second time a permission reaches that branch it counts as disabled.
 */
package app.openconnect.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/** Tells which of four states a runtime permission is in. */
public class PermissionUtil {

    public interface PermissionAskListener {
        void onNeedPermission();

        void onPermissionPreviouslyDenied();

        void onPermissionDisabled();

        void onPermissionGranted();
    }

    public static void checkPermission(Activity activity, String permission, PermissionAskListener listener) {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            listener.onPermissionGranted();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            listener.onPermissionPreviouslyDenied();
        } else {
            SharedPreferences asked = activity.getSharedPreferences("permissions_asked", Context.MODE_PRIVATE);
            if (asked.getBoolean(permission, false)) {
                listener.onPermissionDisabled();
            } else {
                // The mark is set before the listener runs; apply writes in the background, but
                // the in-memory value is seen at once.
                asked.edit().putBoolean(permission, true).apply();
                listener.onNeedPermission();
            }
        }
    }
}
