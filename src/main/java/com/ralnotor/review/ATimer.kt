/*
 * Wraps a platform CountDownTimer so that callers get tick and finish callbacks through a small
 * interface and can ask whether it is running. The running flag turns true on start and false on
 * stop or when the timer finishes on its own.
 */
package com.ralnotor.review

import android.os.CountDownTimer

class ATimer(private val listener: Listener, private val duration: Long, private val countdownInterval: Long) {

    private var countDownTimer: CountDownTimer
    var isTimerRunning = false
        private set


    init {
        countDownTimer = object : CountDownTimer(duration, countdownInterval) {
            override fun onTick(millisUntilFinished: Long) {
                listener.onTick(millisUntilFinished)
            }

            override fun onFinish() {
                // Cleared before the listener is told, so a listener that reads isTimerRunning in
                // onFinish sees the timer as finished.
                isTimerRunning = false
                listener.onFinish()
            }
        }
    }

    fun startTimer() {
        isTimerRunning = true
        countDownTimer.start()
    }

    fun stopTimer() {
        isTimerRunning = false
        countDownTimer.cancel()
    }

    interface Listener {
        fun onTick(millisUntilFinished: Long)
        fun onFinish()
    }
}
