/*
 * Forwards each lifecycle event, activity result and user-leave hint to the BaseApplication the
 * activity runs in, if there is one, and gives subclasses a Handler on the main looper. Each
 * override calls super first and updates its own started or resumed flag where it has one. It then
 * passes the activity to a private helper that calls the matching dispatch method on
 * BaseApplication. Messages sent to mainHandler go through handlerCallback, which hands them to
 * handleMainMessage only while the activity is not finishing.
 */
package com.android.absbase.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import androidx.appcompat.app.AppCompatActivity

open class BaseActivity : AppCompatActivity()
{
    /**
     * Set to true after super.onStart and to false after super.onStop; only these two overrides
     * change it.
     */
    private var started: Boolean = false

    /**
     * Set to true after super.onResume and to false after super.onPause; only these two overrides
     * change it.
     */
    private var resumed: Boolean = false

    /**
     * Returning false lets the Handler fall through to its own handleMessage, so null messages and
     * messages arriving while the activity is finishing never reach handleMainMessage.
     */
    private val handlerCallback = object : Handler.Callback
    {
        // Runs on the main thread because mainHandler is bound to the main looper; the result of
        // handleMainMessage is returned unchanged, so true stops the Handler from calling its own
        // handleMessage.
        override fun handleMessage(message: Message): Boolean
        {
            if (message == null)
                return false
            if (!isFinishing)
                return this@BaseActivity.handleMainMessage(message)
            return false
        }
    }

    /**
     * Subclasses override this to process messages sent to mainHandler; it is reached only while
     * isFinishing is false, and the default of false leaves every message to the Handler's own
     * handleMessage.
     */
    protected open fun handleMainMessage(message: Message): Boolean
    {
        return false
    }

    private val mainThread: Thread = Looper.getMainLooper().thread

    /**
     * Bound to the main looper with handlerCallback, so messages sent from any thread are handled
     * on the main thread; only this class can replace it.
     */
    var mainHandler: Handler
        private set

    init
    {
        mainHandler = Handler(Looper.getMainLooper(), handlerCallback)
    }

    /**
     * The as? cast yields null when the application object is not a BaseApplication, and then
     * every dispatch helper below does nothing.
     */
    val baseApplication: BaseApplication?
        get() = application as? BaseApplication

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        // Dispatch runs after super.onCreate, so listeners receive the activity once the framework
        // has finished creating it.
        dispatchActivityCreated(this, savedInstanceState)
    }

    override fun onResume()
    {
        super.onResume()
        resumed = true
        dispatchActivityResumed(this)
    }

    override fun onStart()
    {
        super.onStart()
        started = true
        // BaseApplication records this activity's class name during this call and removes it again
        // when the activity stops.
        dispatchActivityStarted(this)
    }

    override fun onPause()
    {
        super.onPause()
        resumed = false
        dispatchActivityPaused(this)
    }

    override fun onStop()
    {
        super.onStop()
        started = false
        dispatchActivityStopped(this)
    }

    override fun onDestroy()
    {
        super.onDestroy()
        dispatchActivityDestroyed(this)
    }

    // NO_USER_ACTION keeps onUserLeaveHint from firing when this activity starts another one
    override fun startActivity(intent: Intent?)
    {
        intent?.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION)
        super.startActivity(intent)
    }

    override fun startActivityForResult(intent: Intent?, requestCode: Int)
    {
        intent?.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION)
        super.startActivityForResult(intent, requestCode)
    }

    override fun onSaveInstanceState(outState: Bundle)
    {
        super.onSaveInstanceState(outState)
        dispatchActivitySaveInstanceState(this, outState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    {
        super.onActivityResult(requestCode, resultCode, data)
        dispatchActivityResult(this, requestCode, resultCode, data)
    }

    override fun onUserLeaveHint()
    {
        super.onUserLeaveHint()
        // Because startActivity adds NO_USER_ACTION, listeners get this event when the user moves
        // away, not when this activity starts another one.
        dispatchActivityUserLeaving(this)
    }

    /**
     * Each helper below forwards exactly one event with its arguments unchanged, so listeners see
     * the same requestCode, resultCode and bundles that the framework passed in.
     */
    private fun dispatchActivityCreated(activity: Activity, savedInstanceState: Bundle?)
    {
        baseApplication?.dispatchActivityCreated(activity, savedInstanceState)
    }

    private fun dispatchActivityStarted(activity: Activity)
    {
        baseApplication?.dispatchActivityStarted(activity)
    }

    private fun dispatchActivityResumed(activity: Activity)
    {
        baseApplication?.dispatchActivityResumed(activity)
    }

    private fun dispatchActivityPaused(activity: Activity)
    {
        baseApplication?.dispatchActivityPaused(activity)
    }

    private fun dispatchActivityStopped(activity: Activity)
    {
        baseApplication?.dispatchActivityStopped(activity)
    }

    private fun dispatchActivitySaveInstanceState(activity: Activity, outState: Bundle?)
    {
        baseApplication?.dispatchActivitySaveInstanceState(activity, outState)
    }

    private fun dispatchActivityDestroyed(activity: Activity)
    {
        baseApplication?.dispatchActivityDestroyed(activity)
    }

    private fun dispatchActivityUserLeaving(activity: Activity)
    {
        baseApplication?.dispatchActivityUserLeaving(activity)
    }

    private fun dispatchActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?)
    {
        baseApplication?.dispatchActivityResult(activity, requestCode, resultCode, data)
    }
}
