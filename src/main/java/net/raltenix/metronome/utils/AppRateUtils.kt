/*
 * Wraps the AppRate library to prompt users for a rating once the install-age, launch-count and
 * reminder thresholds are met. It also offers a reset of the stored "don't show again" state.
 */
package net.raltenix.metronome.utils

import android.app.Activity
import android.util.Log

import hotchemi.android.rate.AppRate

import net.raltenix.metronome.R

class AppRateUtils {

    companion object {

        fun showAppRate(
            activity: Activity,
            days: Int,
            launchTimes: Int,
            remindInterval: Int,
            showLaterButton: Boolean
        ) : Boolean {

            // The configuration is applied and monitor() is called before the condition check, so
            // the check sees this launch recorded.
            AppRate.with(activity)
                .setInstallDays(days)
                .setLaunchTimes(launchTimes)
                .setRemindInterval(remindInterval)
                .setShowLaterButton(showLaterButton)
                .setMessage(activity.getString(R.string.app_rate_message))
                .setDebug(false)
                // Event listener
                .setOnClickButtonListener { which ->
                    Log.d("Volcano", "Volcano AppRateUtils::showAppRate() which: $which")
                }
                .monitor()

            // Returns true only when the dialog was actually shown.
            return AppRate.showRateDialogIfMeetsConditions(activity)

        }

        /**
         * Resets the stored flag that stops the rating dialog from appearing again.
         */
        fun clearAppRate(activity: Activity) {
            AppRate.with(activity).clearAgreeShowDialog()
        }
    }

}
