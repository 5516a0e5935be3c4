/*
 * Checks and requests the external storage read and write runtime permissions for MainActivity.
 * isStoragePermissionGranted reports true for a non-null activity only when both permissions are
 * held. It can also trigger the system prompt through the private requester, and the user's answer
 * arrives later in the activity's permission callback under the given request code.
 */
package net.raltenix.metronome.utils

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import net.raltenix.metronome.MainActivity

object PermissionsHelper {
        private val PERMISSIONS_STORAGE = arrayOf(
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"
        )

        /* Checks whether the storage permissions are granted, optionally requesting them */
        fun isStoragePermissionGranted(
            activity: MainActivity?,
            requestCode: Int,
            autoRequest: Boolean
        ): Boolean {
            // Below API 23 permissions are granted at install time, so the answer there is always
            // true.
            return if (Build.VERSION.SDK_INT >= 23) {
                // && binds tighter than ||, so a null activity counts as granted without any
                // check.
                if (activity == null ||
                    ActivityCompat.checkSelfPermission(
                        activity, Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                        activity, Manifest.permission.READ_EXTERNAL_STORAGE
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    true
                } else {
                    if (autoRequest) {
                        requestPermissionsStorage(activity, requestCode)
                    }
                    // Returns false even after requesting, since the user's answer comes back
                    // asynchronously.
                    false
                }
            } else {
                true
            }
        }

        fun requestPermissionsStorage(activity: MainActivity?) {
            // Uses 0 as the request code when the caller does not track the result; the activity
            // refuses a negative one.
            requestPermissionsStorage(activity, 0)
        }

        private fun requestPermissionsStorage(activity: MainActivity?, requestCode: Int) {
            // A null activity makes this a no-op.
            activity?.let {
                // We don't have permission so prompt the user
                ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_STORAGE,
                    requestCode
                )
            }
        }
}
