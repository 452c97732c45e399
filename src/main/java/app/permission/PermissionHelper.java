/*
 * Requests runtime permissions and starts activities for a result across Android versions. A
 * static interceptor, when one is set, gets the first chance to handle each permission request. On
 * API 23 and later the platform request is made after an optional PreRequestListener notice. On
 * earlier versions the results are built from install-time grants and delivered to an activity
 * that is a ResultCallback.
 */
package app.permission;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

public class PermissionHelper extends ContextCompat {

    private static PermissionInterceptor interceptor;

    public static PermissionInterceptor getInterceptor() {
        return interceptor;
    }


    public static void requestPermissions(final Activity activity, final String[] permissions,
                                          final int requestCode) {
        // An interceptor that returns true handles the request itself, and neither a platform call
        // nor a callback follows.
        if (interceptor != null
                && interceptor.interceptPermissionRequest(activity, permissions, requestCode)) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity instanceof PreRequestListener) {
                ((PreRequestListener) activity).onRequestStarting(requestCode);
            }
            activity.requestPermissions(permissions, requestCode);
        } else if (activity instanceof ResultCallback) {
            // Below API 23 the user is never asked. Each permission's current state comes from
            // PackageManager.checkPermission, and the result is posted to the main looper so the
            // callback arrives later, as it does on newer versions. An activity that is not a
            // ResultCallback gets no result.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    int[] grantResults = new int[permissions.length];

                    PackageManager packageManager = activity.getPackageManager();
                    String packageName = activity.getPackageName();

                    final int permissionCount = permissions.length;
                    for (int i = 0; i < permissionCount; i++) {
                        grantResults[i] = packageManager.checkPermission(
                                permissions[i], packageName);
                    }

                    ((ResultCallback) activity).onRequestPermissionsResult(
                            requestCode, permissions, grantResults);
                }
            });
        }

    }

    public static void startActivityCompat(Activity activity, Intent intent, int requestCode,
                                           Bundle options) {
        // The options bundle is only supported from API 16, so older versions start the activity
        // without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            activity.startActivityForResult(intent, requestCode, options);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
    }


    public static interface PermissionInterceptor {
        boolean interceptPermissionRequest(Activity activity, String[] permissions, int requestCode);

        boolean interceptActivityResult(Activity activity, int requestCode, int resultCode,
                                        Intent data);
    }

    public static interface ResultCallback {
        void onRequestPermissionsResult(int requestCode, String[] permissions,
                                        int[] grantResults);
    }

    public static interface PreRequestListener {
        void onRequestStarting(int requestCode);
    }
}
