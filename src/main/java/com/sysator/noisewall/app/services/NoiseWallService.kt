/*
 * Runs noise playback as a service. onCreate posts an ongoing notification whose Play, Pause and
 * Finish actions go to MyBroadCastReceiver, starts libpd with the pink and noise patches, then
 * subscribes to the RxBus. Bus events become float messages to the patch through setNoiseLevel,
 * and a stop state fades out, waits nine seconds and releases everything. releaseResources tears
 * down audio, the notification and the subscriptions, and is reached from that timer, from
 * onUnbind and from onDestroy. Clients bind through LocalBinder to reach the service directly.
 */
package com.sysator.noisewall.app.services

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Build
import android.os.IBinder
import com.sysator.noisewall.R
import com.sysator.noisewall.app.MyApp
import com.sysator.noisewall.app.MyBroadCastReceiver
import com.sysator.noisewall.app.NoiseEvent
import com.sysator.noisewall.app.RxBus
import com.sysator.noisewall.app.WhiteNoiseEvent
import com.sysator.noisewall.app.views.MainActivity
import com.sysator.noisewall.notify.NotificationHelper
import com.sysator.noisewall.notify.NotificationUtil
import io.reactivex.Completable
import io.reactivex.CompletableObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import org.puredata.android.io.AudioParameters
import org.puredata.android.io.PdAudio
import org.puredata.core.PdBase
import org.puredata.core.utils.IoUtils

class NoiseWallService : Service() {

    /**
     * Injected in onCreate, so it must not be read before that runs.
     */
    @Inject lateinit var rxBus: RxBus
    private lateinit var helper: NotificationHelper
    /**
     * Holds the bus subscription and the stop timer, so one clear in releaseResources cancels
     * both.
     */
    private val disposables: CompositeDisposable = CompositeDisposable()
    private val binder = LocalBinder()

    private fun startPureData() {
        AudioParameters.init(this)
        // Tries 44100 Hz stereo output first and falls back to the device's suggested rate if that
        // check fails.
        var sampleRate = 44100
        if (!AudioParameters.checkOutputParameters(sampleRate, 2)) {
            sampleRate = AudioParameters.suggestSampleRate()
        }
        // libpd audio with no input channels, two output channels and 128 ticks per buffer,
        // restarting any audio already running.
        PdAudio.initAudio(sampleRate, 0, 2, 128, true)

        // The pink patch is extracted and opened before noise.pd, which is unpacked from the noise
        // archive into filesDir and then opened by its path.
        openPinkPatch()
        File(filesDir, "noise.pd").let {
            IoUtils.extractZipResource(resources.openRawResource(R.raw.noise), filesDir, true)
            PdBase.openPatch(it.absolutePath)
        }
        PdAudio.startAudio(this)
        // Applies the volume held by WhiteNoiseEvent once audio has started.
        setNoiseLevel("volume", WhiteNoiseEvent.instance().volume())
    }

    private fun openPinkPatch() {
        IoUtils.extractZipResource(resources.openRawResource(R.raw.pink), filesDir, true)
        PdBase.openPatch(File(filesDir, "pink~.pd").absolutePath)
    }

    /**
     * Stops and releases libpd, removes notification id 1 and clears all subscriptions, including
     * a pending stop timer.
     */
    private fun releaseResources() {
        PdAudio.stopAudio()
        PdAudio.release()
        PdBase.release()
        NotificationUtil.cancelNotification(1, this)
        disposables.clear()
    }

    /**
     * Sends level/1000 to the patch receiver named after the noise with a trailing V, so level 500
     * for white sends 0.5 to whiteV.
     */
    fun setNoiseLevel(noise: String, level: Int) {
            PdBase.sendFloat("${noise}V", level/1000F)
    }

    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    override fun onCreate() {
        super.onCreate()
        (application as MyApp).component().inject(this)
        val mainIntent = Intent(this, MainActivity::class.java)

        val finishIntent = Intent(this, MyBroadCastReceiver::class.java).apply {
            action = "FINISH"
        }
        // All three broadcasts share request code 0 but differ in action, so each gets its own
        // PendingIntent.
        val pendingFinishIntent = PendingIntent.getBroadcast(this, 0, finishIntent, 0)

        val pauseIntent = Intent(this, MyBroadCastReceiver::class.java).apply {
            action = "PAUSE"
        }
        val pendingPauseIntent = PendingIntent.getBroadcast(this, 0, pauseIntent, 0)

        val playIntent = Intent(this, MyBroadCastReceiver::class.java).apply {
            action = "PLAY"
        }
        val pendingPlayIntent = PendingIntent.getBroadcast(this, 0, playIntent, 0)

        // Below API 26 a plain notification is posted and the service is not made foreground; from
        // 26 on, the channel notification starts it in the foreground. Both use id 1, which
        // releaseResources cancels.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            NotificationUtil.showNotification(
                    context = this,
                    id = 1,
                    intent = mainIntent,
                    contentTitle = "NoiseWall Running",
                    contentText = "Click to return",
                    actionFinishPendingIntent =  pendingFinishIntent,
                    actionPausePendingIntent = pendingPauseIntent,
                    actionPlayPendingIntent = pendingPlayIntent)
        } else {
            // helper is assigned only here, so it stays uninitialized below API 26.
            helper = NotificationHelper(this)
            startForeground(1,
                    helper.buildNotification(
                            title =  "NoiseWall Running",
                            body = "Click to return",
                            intent = mainIntent,
                            actionFinishPendingIntent = pendingFinishIntent,
                            actionPausePendingIntent =  pendingPauseIntent,
                            actionPlayPendingIntent = pendingPlayIntent
                    ).build())
        }
        startPureData()
        // Events are delivered on the main thread, where all the PdBase calls below run.
        disposables.add(rxBus.toObservable()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                if (it is NoiseEvent.Volume) { setNoiseLevel("volume", it.level) }
                // Each noise kind follows one rule: disabled sends 0 to its receiver, enabled
                // restarts audio if it is not running and then sends the level. Pink with enabled
                // false sends 0 to pinkV.
                if (it is NoiseEvent.White) {
                    if (!it.enabled) setNoiseLevel("white", 0) else {
                        if(PdBase.isRunning().not()) PdBase.startAudio()
                        setNoiseLevel("white", it.level)
                    }
                }
                if (it is NoiseEvent.Pink) {
                    if (!it.enabled) setNoiseLevel("pink", 0) else {
                        if(PdBase.isRunning().not()) PdBase.startAudio()
                        setNoiseLevel("pink", it.level)
                    }
                }
                if (it is NoiseEvent.Red) {
                    if (!it.enabled) setNoiseLevel("red", 0) else {
                        if(PdBase.isRunning().not()) PdBase.startAudio()
                        setNoiseLevel("red", it.level)
                    }
                }
                if (it is NoiseEvent.Brown) {
                    if (!it.enabled) setNoiseLevel("brown", 0) else {
                        if(PdBase.isRunning().not()) PdBase.startAudio()
                        setNoiseLevel("brown", it.level)
                    }
                }
                // Only the stop state is acted on; fading, finish and any other state are ignored
                // here.
                if (it is NoiseEvent.State) {
                    if(it.state == "stop"){
                        // Fade out first, then finish and release once the timer completes
                        Completable.timer(9, TimeUnit.SECONDS, AndroidSchedulers.mainThread()).subscribe(
                                object : CompletableObserver {
                                    override fun onComplete() {
                                        // Publishes finish on the bus before tearing down; the
                                        // clear inside releaseResources also disposes this timer.
                                        rxBus.send(NoiseEvent.State("finish"))
                                        releaseResources()
                                    }

                                    // Runs at subscription, so the fade is triggered immediately
                                    // and the release waits the 9 seconds. The timer is kept with
                                    // the other disposables, so an earlier release cancels it.
                                    override fun onSubscribe(d: Disposable) {
                                        disposables.add(d)
                                        PdBase.sendBang("off")
                                        rxBus.send(NoiseEvent.State("fading"))
                                    }

                                    override fun onError(e: Throwable) {
                                    }
                                }
                        )
                    }
                }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        releaseResources()
    }

    /**
     * The system does not recreate the service if its process is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int =
            START_NOT_STICKY

    /**
     * Releases as soon as the last client unbinds; returning false means onRebind is not called
     * later.
     */
    override fun onUnbind(intent: Intent): Boolean {
        releaseResources()
        return false
    }

    /**
     * Lets a client in the same process get the service instance and call setNoiseLevel directly.
     */
    inner class LocalBinder : Binder() {
        fun getService(): NoiseWallService = this@NoiseWallService
    }
}
