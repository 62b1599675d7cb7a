/*
 * Screen that binds the noise service and turns its switches, sliders and stop button into events
 * on the shared RxBus. noiseControl pairs each colour's switch with its slider, so a change to
 * either one sends that colour's event with both the switch state and the level. The activity also
 * listens on the bus and closes itself when a finish state arrives. onDestroy clears that
 * subscription and unbinds.
 */
package com.sysator.noisewall.app.views

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.widget.Button
import android.widget.SeekBar
import android.widget.Switch
import com.sysator.noisewall.R
import com.sysator.noisewall.app.MyApp
import com.sysator.noisewall.app.NoiseEvent
import com.sysator.noisewall.app.RxBus
import com.sysator.noisewall.app.WhiteNoiseEvent
import com.sysator.noisewall.app.services.NoiseWallService
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

class MainActivity : Activity() {

    @Inject lateinit var rxBus: RxBus
    private val disposables: CompositeDisposable = CompositeDisposable()
    // The service does its work in onCreate, so nothing is kept from the connection.
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {}
        override fun onServiceDisconnected(name: ComponentName?) {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        (application as MyApp).component().inject(this)
        // BIND_AUTO_CREATE creates the service for this binding if it is not already running.
        bindService(Intent(this, NoiseWallService::class.java), connection, Context.BIND_AUTO_CREATE)

        noiseControl(R.id.white, R.id.whiteLevel, NoiseEvent::White)
        noiseControl(R.id.pink, R.id.pinkLevel, NoiseEvent::Pink)
        noiseControl(R.id.red, R.id.redLevel, NoiseEvent::Red)
        noiseControl(R.id.brown, R.id.brownLevel, NoiseEvent::Brown)
        findViewById<SeekBar>(R.id.volume)!!.apply {
            // The slider starts at the stored volume, which is 500 until a user moves it, so
            // reopening the screen shows the last level.
            progress = WhiteNoiseEvent.instance().volume()
            // The listener is attached after progress is set, so restoring the volume sends no
            // event. Every later change is stored in WhiteNoiseEvent before it is sent.
            setOnSeekBarChangeListener(onLevel {
                WhiteNoiseEvent.instance().volume(it)
                rxBus.send(NoiseEvent.Volume(it))
            })
        }
        findViewById<Button>(R.id.stop)!!.setOnClickListener { rxBus.send(NoiseEvent.State("stop")) }

        // Data-class equality matches State("finish") by value, and observing on the main thread
        // keeps finish() on the UI thread.
        disposables.add(rxBus.toObservable()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { if (it == NoiseEvent.State("finish")) finish() })
    }

    private fun noiseControl(switchId: Int, levelId: Int, event: (Boolean, Int) -> NoiseEvent) {
        val switch = findViewById<Switch>(switchId)!!
        val level = findViewById<SeekBar>(levelId)!!
        // Switching sends the slider's current level with the new state: with the pink switch
        // checked and the slider at 300, it sends Pink(true, 300).
        switch.setOnCheckedChangeListener { _, checked -> rxBus.send(event(checked, level.progress)) }
        level.setOnSeekBarChangeListener(onLevel { rxBus.send(event(switch.isChecked, it)) })
    }

    private fun onLevel(changed: (Int) -> Unit) = object : SeekBar.OnSeekBarChangeListener {
        // fromUser is ignored, so setting progress from code also sends an event.
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) = changed(progress)
        override fun onStartTrackingTouch(seekBar: SeekBar) {}
        override fun onStopTrackingTouch(seekBar: SeekBar) {}
    }

    override fun onDestroy() {
        disposables.clear()
        unbindService(connection)
        super.onDestroy()
    }
}
