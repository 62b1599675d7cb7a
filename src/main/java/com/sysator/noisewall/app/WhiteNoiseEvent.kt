package com.sysator.noisewall.app

/**
 * Holds the volume the user last set (0..1000), so the service starts at that level.
 */
class WhiteNoiseEvent private constructor() {
    /**
     * Kept only in memory, so a new process starts again at 500.
     */
    private var volume = 500

    fun volume() = volume

    fun volume(level: Int) {
        volume = level
    }

    companion object {
        private val instance = WhiteNoiseEvent()

        fun instance() = instance
    }
}
