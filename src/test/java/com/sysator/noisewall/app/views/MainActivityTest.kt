/*
 * Robolectric tests that drive MainActivity against a real NoiseWallService. They check the
 * results through PdBase's recorded messages and running flag, the shadow notification manager,
 * and events on RxBus. Before each test, Pd state is cleared and the service is created and
 * registered for binding before the activity is set up. Delays are advanced on the main looper
 * with ShadowLooper, which is how the nine-second stop timing is measured.
 */
package com.sysator.noisewall.app.views

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.SeekBar
import android.widget.Switch
import com.sysator.noisewall.R
import com.sysator.noisewall.app.MyBroadCastReceiver
import com.sysator.noisewall.app.NoiseEvent
import com.sysator.noisewall.app.WhiteNoiseEvent
import com.sysator.noisewall.app.services.NoiseWallService
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.puredata.core.PdBase
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var service: ServiceController<NoiseWallService>
    private lateinit var activity: ActivityController<MainActivity>

    private fun notification(id: Int): Notification? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id)

    private fun <T : View> view(id: Int): T = activity.get().findViewById<T>(id)!!

    @Before
    fun openApp() {
        // Trampoline runs io-scheduled work on the calling thread, so that work finishes before
        // assertions run. The handler is reset in @After.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        // PdBase is a global object, so without these calls its patches, running flag and received
        // messages would carry over between tests.
        PdBase.release()
        PdBase.received.clear()
        // Robolectric does not create a bound service: the test does the host's part.
        service = Robolectric.buildService(NoiseWallService::class.java).create()
        // Registers this service's binder, so the activity's bindService connects to this
        // instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, NoiseWallService::class.java), service.get().onBind(Intent()))
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        ShadowLooper.idleMainLooper()
    }

    @After
    fun reset() = RxJavaPlugins.reset()

    @Test
    fun openingTheAppBindsTheServiceWhichNotifiesAndStartsPd() {
        assertEquals(1, shadowOf(app).boundServiceConnections.size)
        val notification = notification(1)!!
        assertEquals("WN Notification", notification.channelId)
        assertEquals("NoiseWall Running", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
        assertEquals(2, PdBase.patches.size)
        assertTrue(PdBase.isRunning())
        // The expected value uses the stored volume, not 500, because WhiteNoiseEvent is a
        // process-wide singleton that another test may have set. For example, 700 / 1000F gives
        // "volumeV 0.7".
        assertEquals("volumeV ${WhiteNoiseEvent.instance().volume() / 1000F}", PdBase.received.last())
    }

    @Test
    fun volumeIsSentAndKeptForTheNextStart() {
        // Setting progress fires the listener, which stores 700 and sends Volume(700). The
        // expected 0.7 is 700 / 1000.
        view<SeekBar>(R.id.volume).progress = 700
        ShadowLooper.idleMainLooper()
        assertEquals("volumeV 0.7", PdBase.received.last())
        PdBase.received.clear()
        // A second service, created without the activity, must still start at 0.7, which it reads
        // from WhiteNoiseEvent.
        Robolectric.buildService(NoiseWallService::class.java).create()
        assertEquals("volumeV 0.7", PdBase.received.last())
    }

    @Test
    fun eachNoiseSwitchedOnSendsItsLevelAndStartsPausedAudioAndOffSendsZero() {
        val views = mapOf("white" to (R.id.white to R.id.whiteLevel), "pink" to (R.id.pink to R.id.pinkLevel),
            "red" to (R.id.red to R.id.redLevel), "brown" to (R.id.brown to R.id.brownLevel))
        for ((noise, ids) in views) {
            val switch = view<Switch>(ids.first)
            view<SeekBar>(ids.second).progress = 300
            PdBase.pauseAudio()
            switch.isChecked = true
            ShadowLooper.idleMainLooper()
            // A slider at 300 arrives as 0.3 on that colour's receiver, for example "pinkV 0.3".
            // The test paused audio first to check that switching on restarts it.
            assertEquals("${noise}V 0.3", PdBase.received.last())
            assertTrue(PdBase.isRunning())
            switch.isChecked = false
            ShadowLooper.idleMainLooper()
            // Off sends 0.0 even though the slider stays at 300.
            assertEquals("${noise}V 0.0", PdBase.received.last())
        }
    }

    @Test
    fun stopFadesOutThenFinishesAndReleasesNineSecondsLater() {
        // test() subscribes before the click, since RxBus replays nothing to later subscribers.
        val events = activity.get().rxBus.toObservable().test()
        view<Button>(R.id.stop).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("off bang", PdBase.received.last())
        events.assertValues(NoiseEvent.State("stop"), NoiseEvent.State("fading"))
        // After 8 of the 9 seconds nothing has finished yet. The next second brings the finish
        // event, closes the activity and releases Pd.
        ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS)
        assertFalse(activity.get().isFinishing)
        assertTrue(PdBase.isRunning())
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        events.assertValueAt(2, NoiseEvent.State("finish"))
        assertTrue(activity.get().isFinishing)
        assertFalse(PdBase.isRunning())
        assertTrue(PdBase.patches.isEmpty())
        assertNull(notification(1))
    }

    @Test
    fun notificationActionsReachTheReceiverThroughTheManifest() {
        val actions = notification(1)!!.actions
        // Actions are expected in the order Play, Pause, Finish, so indexes 0 to 2 refer to them.
        assertEquals(listOf("Play", "Pause", "Finish"), actions.map { it.title.toString() })
        actions[1].actionIntent.send()
        ShadowLooper.idleMainLooper()
        assertFalse(PdBase.isRunning())
        actions[0].actionIntent.send()
        ShadowLooper.idleMainLooper()
        assertTrue(PdBase.isRunning())
        // A direct STOP broadcast is expected to change nothing: audio keeps running and the
        // activity stays open.
        app.sendBroadcast(Intent(app, MyBroadCastReceiver::class.java).setAction("STOP"))
        ShadowLooper.idleMainLooper()
        assertTrue(PdBase.isRunning())
        assertFalse(activity.get().isFinishing)
        actions[2].actionIntent.send()
        ShadowLooper.idleMainLooper()
        assertTrue(activity.get().isFinishing)
    }

    @Test
    fun leavingTheAppUnbindsAndTheServiceReleases() {
        val events = activity.get().rxBus.toObservable().test()
        view<Button>(R.id.stop).performClick()
        ShadowLooper.idleMainLooper()
        activity.destroy()
        // Destroying the activity unbinds it, and service.unbind() then does the system's part of
        // ending the binding.
        assertEquals(1, shadowOf(app).unboundServiceConnections.size)
        service.unbind()
        assertFalse(PdBase.isRunning())
        assertTrue(PdBase.patches.isEmpty())
        assertNull(notification(1))
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS)
        // The released service emits no finish state, even after the nine-second delay.
        events.assertValues(NoiseEvent.State("stop"), NoiseEvent.State("fading"))
    }
}
