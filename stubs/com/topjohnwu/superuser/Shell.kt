// Stand-in for libsu's Shell (libsu is not on Maven Central): only the members this app calls.
package com.topjohnwu.superuser

import java.util.concurrent.TimeUnit

class Shell private constructor(val isRoot: Boolean) {

    class Builder {
        private var timeout = 20L

        fun setTimeout(seconds: Long) = apply { timeout = seconds }

        // Root only when `id -u` run in su prints 0 within the timeout.
        fun build() = try {
            val su = ProcessBuilder("su").redirectErrorStream(true).start()
            su.outputStream.bufferedWriter().use { it.write("id -u\nexit\n") }
            val done = su.waitFor(timeout, TimeUnit.SECONDS)
            if (!done) su.destroyForcibly()
            Shell(done && su.inputStream.bufferedReader().readText().trim() == "0")
        } catch (e: Exception) {
            Shell(false)
        }

        companion object {
            fun create() = Builder()
        }
    }

    companion object {
        private var builder = Builder.create()
        private val mainShell by lazy { builder.build() }

        fun setDefaultBuilder(builder: Builder) {
            this.builder = builder
        }

        fun getShell() = mainShell
    }
}
