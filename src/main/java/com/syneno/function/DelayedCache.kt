package com.syneno.function

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.format.DateUtils
import java.util.concurrent.ConcurrentHashMap

/**
 * In-memory values that are removed after a delay unless taken earlier. Removal runs on the main
 * thread.
 */
object DelayedCache : Handler.Callback {

    private val MSG_REMOVE = 1
    private val store = ConcurrentHashMap<String, Any>()
    private val handler = Handler(Looper.getMainLooper(), this)

    override fun handleMessage(msg: Message): Boolean {
        when (msg.what) {
            MSG_REMOVE -> {
                (msg.obj as? String)?.let { store.remove(it) }
            }
        }
        // Returning true marks every message as handled by this callback.
        return true
    }

    private fun scheduleExpiry(key: String, time: Long) {
        handler.removeMessages(MSG_REMOVE, key)
        handler.sendMessageDelayed(
            Message.obtain().also {
                it.what = MSG_REMOVE
                it.obj = key
            },
            time
        )
    }

    /**
     * Each put schedules the key's removal after time ms, one minute by default, replacing the
     * removal an earlier put of the same key had scheduled.
     */
    fun put(key: String, data: Any, time: Long = DateUtils.MINUTE_IN_MILLIS) {
        store[key] = data
        // The handler matches a pending removal by the identity of its key, so equal keys share
        // one instance.
        scheduleExpiry(key.intern(), time)
    }

    /**
     * Returns null if the key expired or was already taken.
     */
    fun take(key: String) = store.remove(key)
}
