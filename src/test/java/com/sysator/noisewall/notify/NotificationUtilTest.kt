/*
 * Posts a notification through NotificationUtil and reads it back from the shadow
 * NotificationManager to check its title, text, content intent and actions, then cancels it. The
 * actions are passed as finish, pause, play but are expected on the notification as Play, Pause,
 * Finish.
 */
package com.sysator.noisewall.notify

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationUtilTest {
    @Test
    fun showPostsTheNotificationWithItsActionsAndCancelRemovesIt() {
        val context = RuntimeEnvironment.getApplication()
        val manager = shadowOf(context.getSystemService(NotificationManager::class.java))
        // Each action is a broadcast PendingIntent whose intent action is its name, so the test
        // can tell which intent ended up in which slot.
        val action = { name: String -> PendingIntent.getBroadcast(context, 0, Intent(name), 0) }
        val intent = Intent("OPEN")
        NotificationUtil.showNotification(context, 7, intent, "Title", "Text", action("FINISH"), action("PAUSE"), action("PLAY"))

        val notification = manager.getNotification(7)
        assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Text", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(intent, shadowOf(notification.contentIntent).savedIntent)
        assertEquals(listOf("Play", "Pause", "Finish"), notification.actions.map { it.title.toString() })
        // Slot 0 must hold the PLAY intent, the last argument passed, which confirms the reversed
        // order.
        assertEquals("PLAY", shadowOf(notification.actions[0].actionIntent).savedIntent.action)
        NotificationUtil.cancelNotification(7, context)
        assertNull(manager.getNotification(7))
    }
}
