/*
 * Counts down on the main thread's Handler by reposting one Runnable every interval while running
 * is set.
 */
package com.evriria.shared.utils

import android.os.Handler
import android.os.Looper

/**
 * A count-down that can be paused and resumed: onTick every interval with the time left, onFinish
 * when none is left.
 */
abstract class CountDownTimer(private val millisInFuture: Long, private val interval: Long) {
    private val handler = Handler(Looper.getMainLooper())
    private var millisLeft = millisInFuture
    private var running = false

    private val tick = object : Runnable {
        override fun run() {
            if (!running) return
            // With 3000 ms and a 1000 ms interval, ticks report 2000 and then 1000, and onFinish
            // runs at 3000. With 2500 ms, ticks report 1500 and 500, and onFinish runs at 3000.
            millisLeft -= interval
            if (millisLeft <= 0) {
                running = false
                onFinish()
            } else {
                onTick(millisLeft)
                // Checked again because onTick may pause or cancel.
                if (running) handler.postDelayed(this, interval)
            }
        }
    }

    abstract fun onTick(millisUntilFinished: Long)

    abstract fun onFinish()

    fun start(): CountDownTimer {
        // Resets the count; if the timer is already running, the pending tick keeps its schedule.
        millisLeft = millisInFuture
        resume()
        return this
    }

    fun pause() {
        running = false
        handler.removeCallbacks(tick)
    }

    fun resume() {
        if (running) return
        running = true
        // A resume waits a full interval, so the part of an interval spent before a pause is not
        // counted.
        handler.postDelayed(tick, interval)
    }

    fun cancel() = pause()
}
