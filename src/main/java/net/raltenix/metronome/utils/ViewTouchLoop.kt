/*
 * Makes a view fire a callback once per click and repeatedly while it is long-pressed. A long
 * press sets the running flag and starts a chain of RepeatUpdater runnables on the Handler.
 * Releasing or cancelling the touch clears the flag, and the next runnable then stops the chain.
 */
package net.raltenix.metronome.utils

import android.os.Handler
import android.view.MotionEvent
import android.view.View

class ViewTouchLoop(button: View?, val callback: Listener) {

    /**
     * Handler() binds to the Looper of the constructing thread, so build this on a thread that has
     * one, such as the main thread.
     */
    private val repeatUpdateHandler = Handler()
    private var running = false

    init {
        button?.setOnClickListener(View.OnClickListener {
            callback.onLoop()
        })

        // Returning true consumes the long click, so no click fires on release after a repeat run.
        button?.setOnLongClickListener(View.OnLongClickListener {
            running = true
            repeatUpdateHandler.post(RepeatUpdater())
            true
        })

        button?.setOnTouchListener({ _, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_UP ||
                motionEvent.action == MotionEvent.ACTION_CANCEL
            ) {
                if (running) {
                    running = false
                }
            }
            // Returning false leaves the event to the view, so click and long-click detection
            // still run.
            false
        })
    }

    private inner class RepeatUpdater : Runnable {
        override fun run() {
            if (running) {
                callback.onLoop()
                // Each run posts a new runnable, so with a DELAY of 50 ms the callback fires about
                // 20 times a second.
                repeatUpdateHandler.postDelayed(RepeatUpdater(), DELAY)
            }
        }
    }

    interface Listener {
        fun onLoop()
    }

    companion object {
        /**
         * Mutable and shared by all instances, so changing it affects every running loop at its
         * next post.
         */
        var DELAY: Long = 50
    }
}
