// Stand-in for libpd's PdBase, which no registry here serves: no audio engine runs. It reads the
// patches it opens, delivers messages only to the names they receive, and keeps what reached them.
package org.puredata.core

import java.io.File
import java.io.IOException

object PdBase {
    /**
     * Only r and receive objects are read, unlike Pd's full patch loading.
     */
    private val receiver = Regex("""^#X obj \d+ \d+ (?:r|receive) ([^ ;]+)""", RegexOption.MULTILINE)
    private var nextHandle = 1
    private var running = false

    /** The names each open patch receives, by patch handle. */
    val patches = mutableMapOf<Int, Set<String>>()

    /** The messages that reached an open patch, in Pd's text form, such as "pinkV 0.5" or "off bang". */
    val received = mutableListOf<String>()

    @Throws(IOException::class)
    fun openPatch(path: String): Int {
        patches[nextHandle] = receiver.findAll(File(path).readText()).map { it.groupValues[1] }.toSet()
        return nextHandle++
    }

    fun sendFloat(receiver: String, value: Float) = deliver(receiver, value.toString())

    fun sendBang(receiver: String) = deliver(receiver, "bang")

    private fun deliver(receiver: String, message: String): Int {
        if (patches.values.none { receiver in it }) return -1
        received.add("$receiver $message")
        return 0
    }

    fun startAudio(): Int {
        running = true
        return 0
    }

    fun pauseAudio(): Int {
        running = false
        return 0
    }

    fun isRunning() = running

    fun release() {
        pauseAudio()
        patches.clear()
    }
}
