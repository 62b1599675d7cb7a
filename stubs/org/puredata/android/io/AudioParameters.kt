// Stand-in for libpd's AudioParameters, which no registry here serves: a device whose output is
// stereo at 44100 Hz.
package org.puredata.android.io

import android.content.Context

object AudioParameters {
    private const val SAMPLE_RATE = 44100

    fun init(context: Context) {}

    fun checkOutputParameters(sampleRate: Int, outChannels: Int) = sampleRate == SAMPLE_RATE && outChannels <= 2

    /**
     * Fixed, unlike libpd's device query.
     */
    fun suggestSampleRate() = SAMPLE_RATE
}
