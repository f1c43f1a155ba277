/*
 * Holds one EngineController per process, built lazily under a lock from the application context,
 * and hands out strictly increasing positive generations starting at 1.
 */
package dev.octopus.ime.engine

import android.content.Context

import java.util.concurrent.atomic.AtomicLong

object ProcessEngine {
    private var instance: EngineController? = null
    private val generations = AtomicLong()
    @Synchronized
    fun get(context: Context): EngineController =
        instance ?: EngineController(context.applicationContext).also { instance = it }
    fun nextGeneration(): Long {
        val next = generations.incrementAndGet()
        // Throws IllegalStateException once the counter wraps past Long.MAX_VALUE.
        check(next > 0) { "EDITOR_GENERATION_OVERFLOW" }
        return next
    }
}
