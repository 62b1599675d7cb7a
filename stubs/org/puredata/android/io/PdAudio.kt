// Stand-in for libpd's PdAudio, which no registry here serves: no device plays the sound; audio
// runs only as PdBase's running state.
package org.puredata.android.io

import android.content.Context
import org.puredata.core.PdBase

object PdAudio {
    /**
     * Opens no device, unlike libpd.
     */
    fun initAudio(sampleRate: Int, inChannels: Int, outChannels: Int, ticksPerBuffer: Int, restart: Boolean) {
        if (restart) stopAudio()
    }

    fun startAudio(context: Context) {
        PdBase.startAudio()
    }

    fun stopAudio() {
        PdBase.pauseAudio()
    }

    fun release() = stopAudio()
}
