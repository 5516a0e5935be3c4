package net.raltenix.metronome.model

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import net.raltenix.metronome.MainActivity
import net.raltenix.metronome.R

object MainActivityViewModelNotificationUtils {
    /**
     * The action string and extra key must match whatever receiver handles these broadcasts.
     */
    const val NOTIFICATION_BROADCAST_INTENT_ACTION =
            "net_raltenix_metronome_notification_action"
    const val NOTIFICATION_BROADCAST_ACTION_ID =
            "net_raltenix_metronome_notification_broadcast_action_id"
    /**
     * Values stored in the NOTIFICATION_BROADCAST_ACTION_ID extra: 0 asks to stop, 1 asks to play.
     */
    const val NOTIFICATION_BROADCAST_ACTION_STOP = 0
    const val NOTIFICATION_BROADCAST_ACTION_PLAY = 1


    fun initNotification(context: Context, notificationManager: NotificationManagerCompat): Notification {

        val notificationRv = RemoteViews(context.packageName, R.layout.notification)


        // Start and stop buttons send broadcasts carrying the requested action
        val startActionIntent = Intent(MainActivityViewModelNotificationUtils.NOTIFICATION_BROADCAST_INTENT_ACTION)
        startActionIntent.putExtra(MainActivityViewModelNotificationUtils.NOTIFICATION_BROADCAST_ACTION_ID, MainActivityViewModelNotificationUtils.NOTIFICATION_BROADCAST_ACTION_PLAY)
        notificationRv.setOnClickPendingIntent(R.id.notificationStartImageButton,
                PendingIntent.getBroadcast(context, 0, startActionIntent, 0))

        val stopActionIntent = Intent(MainActivityViewModelNotificationUtils.NOTIFICATION_BROADCAST_INTENT_ACTION)
        stopActionIntent.putExtra(MainActivityViewModelNotificationUtils.NOTIFICATION_BROADCAST_ACTION_ID, MainActivityViewModelNotificationUtils.NOTIFICATION_BROADCAST_ACTION_STOP)
        notificationRv.setOnClickPendingIntent(R.id.notificationStopImageButton,
                PendingIntent.getBroadcast(context, 1, stopActionIntent, 0))

        val notificationBuilder: NotificationCompat.Builder
        // From Android O on a notification needs a channel; creating one that already exists with
        // the same id is allowed and does nothing new.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannelId = "ID"
            val notificationChannelName = "Name"
            val NOTIFICATION_IMPORTANCE = NotificationManager.IMPORTANCE_DEFAULT
            val notificationChannel = NotificationChannel(notificationChannelId,
                    notificationChannelName,
                    NOTIFICATION_IMPORTANCE)
            notificationManager.createNotificationChannel(notificationChannel)

            notificationBuilder = NotificationCompat.Builder(context, notificationChannel.id)
        } else {
            notificationBuilder = NotificationCompat.Builder(context)
        }

        val intent = Intent(context.applicationContext, MainActivity::class.java)
        // CLEAR_TOP with SINGLE_TOP brings back the running MainActivity instead of stacking a new
        // copy when the notification is tapped.
        intent.flags =
                (Intent.FLAG_ACTIVITY_CLEAR_TOP
                or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        val notificationBuild =
                notificationBuilder.setSmallIcon(R.drawable.icon_app_ffffff)
                        .setStyle(NotificationCompat.DecoratedCustomViewStyle())
                        .setCustomContentView(notificationRv)
                        .setShowWhen(false)
                        .setAutoCancel(false)
                        .setContentIntent(pendingIntent)
                        .build()

        // Posts under tag "TAG" and id 1; posting again with the same pair replaces the
        // notification rather than adding another.
        notificationManager.notify("TAG", 1, notificationBuild)
        return notificationBuild
    }

}
