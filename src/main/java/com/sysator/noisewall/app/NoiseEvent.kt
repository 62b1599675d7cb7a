/*
 * Messages posted on RxBus: a named state, the master volume, or one noise colour's on/off switch
 * with its level.
 */
package com.sysator.noisewall.app

sealed class NoiseEvent {
    data class State(val state: String) : NoiseEvent()
    data class Volume(val level: Int) : NoiseEvent()
    data class White(val enabled: Boolean, val level: Int) : NoiseEvent()
    data class Pink(val enabled: Boolean, val level: Int) : NoiseEvent()
    data class Red(val enabled: Boolean, val level: Int) : NoiseEvent()
    data class Brown(val enabled: Boolean, val level: Int) : NoiseEvent()
}
