/*
 * Carries camera, recorder, picture, countdown and orientation state between parts of one process
 * as local broadcasts. The senders in the companion build an Intent with one action and its extras
 * and hand it to LocalBroadcastManager. A subclass registered through register receives all five
 * actions, and onReceive sends each action to one callback. It unpacks the extra first, except for
 * the picture action, whose callback gets the whole intent. register must be paired with
 * unregister on the same instance, or the manager keeps holding the receiver.
 */
package com.syneno.function.camera.broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.android.absbase.ContextHolder

abstract class RecordStateBroadCastReceive: BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent is ignored.
        intent ?: return
        val action = intent.action
        // A null action, or one not listed below, is ignored.
        action?.let {
            when (action) {
                // When the extra is missing, 12 is passed on; the recorder state below falls back
                // to 0 instead.
                ACTION_CAMERA_STATE -> onCameraStateChanged(intent.getIntExtra(KEY_CAMERA_STATE, 12))
                ACTION_RECORDER_STATE -> onRecorderStateChanged(intent.getIntExtra(KEY_RECORDER_STATE, 0))
                // The whole intent is passed on, so the subclass reads KEY_TAKE_PICTURE_FILEPATH
                // and KEY_TAKE_PICTURE_TYPE itself. The path may be null, because
                // sendTakePictureState accepts null.
                ACTION_TAKE_PICTURE_STATE -> onTakePictureState(intent)
                // A missing countdown string becomes empty, so implementations always get a
                // non-null value.
                ACTION_COUNTDOWN_TIME_STATE -> onCountDownTimeChanged(intent.getStringExtra(COUNT_DOWN_TIME_KEY) ?: "")
                ACTION_ORIENTATION_CHANGE_STATE -> onOrientationChanged()
            }
        }
    }

    /**
     * This has a no-op body, like onOrientationChanged, so a subclass may leave camera and
     * orientation events unhandled but must implement the three abstract callbacks.
     */
    open fun onCameraStateChanged(cameraState: Int) = Unit

    abstract fun onRecorderStateChanged(recorderState: Int)

    abstract fun onTakePictureState(intent: Intent)

    abstract fun onCountDownTimeChanged(time: String)

    open fun onOrientationChanged() = Unit

    companion object {
        //Receiver visible
        const val ACTION_RECORDER_STATE = "camera.pro.recorder.state"
        const val ACTION_CAMERA_STATE = "camera.pro.camera.state"
        const val ACTION_TAKE_PICTURE_STATE = "camera.pro.takepicture.state"
        const val ACTION_COUNTDOWN_TIME_STATE = "camera.pro.countdowntime.state"
        const val ACTION_ORIENTATION_CHANGE_STATE = "camera.pro.orientation.state"

        //KEY
        const val KEY_RECORDER_STATE = "camera.prokey.recorder.state"
        const val KEY_CAMERA_STATE = "camera.prokey.camera.state"
        const val COUNT_DOWN_TIME_KEY = "camera.prokey.countdowntime.state"

        const val KEY_TAKE_PICTURE_FILEPATH = "camera.prokey.takepicture.filepath"
        const val KEY_TAKE_PICTURE_TYPE = "camera.prokey.takepicture.type"
        /**
         * Puts all five actions in one filter on the local manager, so only broadcasts sent inside
         * this process through LocalBroadcastManager reach the receiver.
         */
        fun register(context: Context, broadCastReceive: RecordStateBroadCastReceive) {
            val intentFilter = IntentFilter()
            intentFilter.addAction(ACTION_RECORDER_STATE)
            intentFilter.addAction(ACTION_CAMERA_STATE)
            intentFilter.addAction(ACTION_TAKE_PICTURE_STATE)
            intentFilter.addAction(ACTION_COUNTDOWN_TIME_STATE)
            intentFilter.addAction(ACTION_ORIENTATION_CHANGE_STATE)
            LocalBroadcastManager.getInstance(context).registerReceiver(broadCastReceive, intentFilter)
        }

        /**
         * Must get the same instance that was passed to register; this removes it from every
         * action at once.
         */
        fun unregister(context: Context, broadCastReceive: RecordStateBroadCastReceive) {
            val lbm = LocalBroadcastManager.getInstance(context)
            lbm.unregisterReceiver(broadCastReceive)
        }

        /**
         * Each sender takes its context from ContextHolder.getContext(), so callers need no
         * Context; the manager delivers the broadcast asynchronously rather than during this call.
         */
        fun sendRecorderState(state: Int) {
            val intent = Intent()
            intent.action = ACTION_RECORDER_STATE
            intent.putExtra(KEY_RECORDER_STATE, state)
            LocalBroadcastManager.getInstance(ContextHolder.getContext()).sendBroadcast(intent)
        }

        fun sendCameraState(state: Int) {
            val intent = Intent()
            intent.action = ACTION_CAMERA_STATE
            intent.putExtra(KEY_CAMERA_STATE, state)
            LocalBroadcastManager.getInstance(ContextHolder.getContext()).sendBroadcast(intent)
        }

        /**
         * A null filepath is still written as the extra, so onTakePictureState implementations
         * must handle a missing path.
         */
        fun sendTakePictureState(filepath: String?, type: Int) {
            val intent = Intent()
            intent.action = ACTION_TAKE_PICTURE_STATE
            intent.putExtra(KEY_TAKE_PICTURE_FILEPATH, filepath)
            intent.putExtra(KEY_TAKE_PICTURE_TYPE, type)
            LocalBroadcastManager.getInstance(ContextHolder.getContext()).sendBroadcast(intent)
        }
    }
}
