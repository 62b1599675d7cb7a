/*
 * Handles the notification's action broadcasts: PLAY starts libpd audio if it is stopped, PAUSE
 * pauses it if it is running, and FINISH posts a finish state event on the bus.
 */
package com.sysator.noisewall.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import javax.inject.Inject
import org.puredata.core.PdBase

class MyBroadCastReceiver : BroadcastReceiver() {
    @Inject lateinit var rxBus: RxBus
    override fun onReceive(context: Context?, intent: Intent?) {
        (context?.applicationContext as MyApp).component().inject(this)
            when(intent?.action){
                "PLAY" ->{ PdBase.isRunning().let { if (it.not()) PdBase.startAudio() } }
                "PAUSE" -> { PdBase.isRunning().let { if (it) PdBase.pauseAudio() }}
                "FINISH" -> { rxBus.send(NoiseEvent.State("finish")) }}
    }
}
