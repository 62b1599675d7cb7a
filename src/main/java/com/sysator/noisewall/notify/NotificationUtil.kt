/*
 * Posts and cancels notifications through the system NotificationManager; showNotification serves
 * API levels below 26, and cancelNotification removes any notification by id.
 */
package com.sysator.noisewall.notify

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.support.v4.app.NotificationCompat
import com.sysator.noisewall.R

object NotificationUtil {


    /**
     * The service cancels id 1, the id used on both of its notification paths.
     */
    fun cancelNotification(id: Int, context: Context) =
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                    .cancel(id)


    /**
     * Path for API levels below 26, with no channel. The action PendingIntents are attached as the
     * Play, Pause and Finish actions.
     */
    fun showNotification(
            context: Context,
            id: Int,
            intent: Intent,
            contentTitle: String,
            contentText: String,
            actionFinishPendingIntent: PendingIntent,
            actionPausePendingIntent: PendingIntent,
            actionPlayPendingIntent: PendingIntent) {

        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).let {
            // Request code 0 with FLAG_UPDATE_CURRENT means a later call updates the extras of the
            // existing tap intent instead of creating a new one.
            val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)

            // Ongoing and not auto-cancelled, so tapping or swiping does not remove it.
            val notification = NotificationCompat.Builder(context)
                    .setContentIntent(pendingIntent)
                    .setContentTitle(contentTitle)
                    .setContentText(contentText)
                    .setSmallIcon(R.drawable.ic_stat_nw)
                    .setAutoCancel(false)
                    .setOngoing(true)
                    .addAction(R.drawable.ic_stat_nw, "Play", actionPlayPendingIntent)
                    .addAction(R.drawable.ic_stat_nw, "Pause", actionPausePendingIntent)
                    .addAction(R.drawable.ic_stat_nw, "Finish", actionFinishPendingIntent)


            // Posting again with the same id replaces the notification already shown.
            it.notify(id, notification.build())
        }
    }
}
