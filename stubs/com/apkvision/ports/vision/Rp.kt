/* Stand-in for the port runtime's native bridge Rp: states are files, progress is the last value reported. */
package com.apkvision.ports.vision

import java.io.File

class Rp {
    @Volatile var progress = 0

    fun readState(dir: String, key: String, default: String) = File(dir, key).takeIf { it.isFile }?.readText() ?: default

    fun currentProgress() = progress

    companion object {
        val instance = Rp()
    }
}
