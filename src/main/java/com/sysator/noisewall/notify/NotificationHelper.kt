/*
 * Builds the channel-based ongoing notification for API 26 and up. Constructing the helper
 * registers the low-importance channel, and buildNotification returns a builder whose tap opens
 * the given activity intent; the caller calls build() and posts the result.
 */
package com.sysator.noisewall.notify

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Color
import com.sysator.noisewall.R

class NotificationHelper(ctx: Context) : ContextWrapper(ctx) {

    /**
     * Resolved on first use, which is the channel registration in init.
     */
    private val manager: NotificationManager by lazy {
        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }
    private val smallIcon get() = R.drawable.ic_stat_nw

    /**
     * The three action PendingIntents are attached as the notification's Play, Pause and Finish
     * actions.
     */
    fun buildNotification(
            title: String,
            body: String,
            intent: Intent,
            actionFinishPendingIntent: PendingIntent,
            actionPausePendingIntent: PendingIntent,
            actionPlayPendingIntent: PendingIntent): Notification.Builder =
            PendingIntent.getActivity(applicationContext, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT)
                    .let {
                        // The tap intent uses request code 1 with FLAG_UPDATE_CURRENT, so a later
                        // call replaces its extras. Ongoing and no auto-cancel keep the
                        // notification from being swiped away or dismissed on tap.
                        Notification.Builder(applicationContext, CHANNEL_ID)
                                .setContentTitle(title)
                                .setContentIntent(it)
                                .setContentText(body)
                                .setSmallIcon(smallIcon)
                                .setAutoCancel(false)
                                .setOngoing(true)
                                .addAction(smallIcon, "Play", actionPlayPendingIntent)
                                .addAction(smallIcon, "Pause", actionPausePendingIntent)
                                .addAction(smallIcon, "Finish", actionFinishPendingIntent)
                    }


    /**
     * Runs on every construction. IMPORTANCE_LOW shows the notification without sound, and public
     * lockscreen visibility shows its full content there.
     */
    init {
        NotificationChannel(CHANNEL_ID, getString(R.string.noti_channel_default),
                NotificationManager.IMPORTANCE_LOW).apply {
            lightColor = Color.GRAY
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }.run { manager.createNotificationChannel(this) }
    }

    companion object {
        private const val CHANNEL_ID = "WN Notification"
    }
}
