/*
 * Sends activity and fragment lifecycle events to lists of registered listeners and keeps a
 * process-wide list of the class names of started activities. BaseActivity calls the activity
 * dispatch methods from its overrides. Each dispatch method copies the matching listener list
 * under its lock and then calls the same event on every listener in order, doing nothing when the
 * list is empty. dispatchActivityStarted and dispatchActivityStopped also add and remove class
 * names, which the companion exposes as the most recent name and an emptiness flag. Fragment
 * events follow the same copy-then-iterate path through their own list and interface.
 */
package com.android.absbase.ui

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment

open class BaseApplication : Application()
{
    companion object
    {
        // Class names of started activities, most recent last
        private val activityClassNames = ArrayList<String>()

        // Returns the last entry, or an empty string when the list has no entries.
        val activityClassName: String
            get() = if (activityClassNames.size > 0) activityClassNames[activityClassNames.size - 1] else ""

        // True when the list has no entries, for example before any start or after each recorded
        // name has been removed by a stop.
        val isActivityTaskEmpty: Boolean
            get() = activityClassNames.size == 0
    }

    /**
     * Listeners for activity events; dispatch reads this list only through
     * snapshotActivityCallbacks, which locks on the list itself.
     */
    private val activityCallbacks = ArrayList<ActivityLifecycleCallbacks>()

    fun dispatchActivityCreated(activity: Activity, savedInstanceState: Bundle?)
    {
        snapshotActivityCallbacks()?.forEach {
            it.onActivityCreated(activity, savedInstanceState)
        }
    }

    fun dispatchActivityStarted(activity: Activity)
    {
        // A name is added only when it differs from the last entry. With [A, B], starting B again
        // leaves the list unchanged, while starting A gives [A, B, A].
        val lastActivityName = activityClassName
        if (activity.componentName.className != lastActivityName)
            activityClassNames.add(activity.componentName.className)
        // Names are updated before listeners run, so a listener that reads activityClassName in
        // onActivityStarted already sees this activity's class whenever it was added.
        snapshotActivityCallbacks()?.forEach {
            it.onActivityStarted(activity)
        }
    }

    fun dispatchActivityResumed(activity: Activity)
    {
        snapshotActivityCallbacks()?.forEach {
            it.onActivityResumed(activity)
        }
    }

    fun dispatchActivityPaused(activity: Activity)
    {
        snapshotActivityCallbacks()?.forEach {
            it.onActivityPaused(activity)
        }
    }

    fun dispatchActivityStopped(activity: Activity)
    {
        // Removes only the first matching entry, so stopping A with [A, B, A] leaves [B, A];
        // stopping a class that has no entry changes nothing. Breaking right after remove ends the
        // loop before the iterator moves on over the changed list, which would otherwise throw
        // ConcurrentModificationException.
        for (name: String in activityClassNames)
        {
            if (name == activity.componentName.className)
            {
                activityClassNames.remove(name)
                break
            }
        }
        snapshotActivityCallbacks()?.forEach {
            it.onActivityStopped(activity)
        }
    }

    fun dispatchActivitySaveInstanceState(activity: Activity, outState: Bundle?)
    {
        snapshotActivityCallbacks()?.forEach {
            it.onActivitySaveInstanceState(activity, outState)
        }
    }

    fun dispatchActivityDestroyed(activity: Activity)
    {
        snapshotActivityCallbacks()?.forEach {
            it.onActivityDestroyed(activity)
        }
    }

    fun dispatchActivityUserLeaving(activity: Activity)
    {
        snapshotActivityCallbacks()?.forEach {
            it.onActivityUserLeaving(activity)
        }
    }

    fun dispatchActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?)
    {
        snapshotActivityCallbacks()?.forEach {
            it.onActivityResult(activity, requestCode, resultCode, data)
        }
    }

    /**
     * Copies the list while holding its lock, so listeners are called outside the lock and a
     * change to the list during a dispatch does not alter the round in progress. Returns null
     * rather than an empty array when there are no listeners, and the ?.forEach callers then skip
     * the loop.
     */
    private fun snapshotActivityCallbacks(): Array<ActivityLifecycleCallbacks>?
    {
        synchronized(activityCallbacks) {
            return if (activityCallbacks.size > 0) activityCallbacks.toTypedArray() else null
        }
    }

    // ---------------------- Fragment lifecycle ---------------------

    private val fragmentCallbacks = ArrayList<FragmentLifecycleCallbacks>()

    /**
     * The fragment dispatch methods mirror the activity ones but read fragmentCallbacks; unlike
     * activity start and stop, no fragment event changes activityClassNames.
     */
    fun dispatchFragmentAttached(fragment: Fragment, activity: Activity)
    {
        snapshotFragmentCallbacks()?.forEach {
            it.onFragmentAttached(fragment, activity)
        }
    }

    fun dispatchFragmentCreated(fragment: Fragment, savedInstanceState: Bundle?)
    {
        snapshotFragmentCallbacks()?.forEach {
            it.onFragmentCreated(fragment, savedInstanceState)
        }
    }

    fun dispatchFragmentStarted(fragment: Fragment)
    {
        snapshotFragmentCallbacks()?.forEach {
            it.onFragmentStarted(fragment)
        }
    }

    fun dispatchFragmentResumed(fragment: Fragment)
    {
        snapshotFragmentCallbacks()?.forEach {
            it.onFragmentResumed(fragment)
        }
    }

    fun dispatchFragmentHiddenChanged(fragment: Fragment, hidden: Boolean)
    {
        snapshotFragmentCallbacks()?.forEach {
            it.onFragmentHiddenChanged(fragment, hidden)
        }
    }

    fun dispatchFragmentPaused(fragment: Fragment)
    {
        snapshotFragmentCallbacks()?.forEach {
            it.onFragmentPaused(fragment)
        }
    }

    fun dispatchFragmentStopped(fragment: Fragment)
    {
        snapshotFragmentCallbacks()?.forEach {
            it.onFragmentStopped(fragment)
        }
    }

    fun dispatchFragmentSaveInstanceState(fragment: Fragment, outState: Bundle?)
    {
        snapshotFragmentCallbacks()?.forEach {
            it.onFragmentSaveInstanceState(fragment, outState)
        }
    }

    fun dispatchFragmentViewCreated(fragment: Fragment, outState: Bundle?)
    {
        snapshotFragmentCallbacks()?.forEach {
            it.onFragmentViewCreated(fragment, outState)
        }
    }

    fun dispatchFragmentDestroyed(fragment: Fragment)
    {
        snapshotFragmentCallbacks()?.forEach {
            it.onFragmentDestroyed(fragment)
        }
    }

    fun dispatchFragmentDetached(fragment: Fragment)
    {
        snapshotFragmentCallbacks()?.forEach {
            it.onFragmentDetached(fragment)
        }
    }

    fun dispatchFragmentActivityResult(fragment: Fragment, requestCode: Int, resultCode: Int, data: Intent?)
    {
        snapshotFragmentCallbacks()?.forEach {
            it.onFragmentActivityResult(fragment, requestCode, resultCode, data)
        }
    }

    /**
     * Follows the same copy-under-lock rule as snapshotActivityCallbacks but locks a different
     * list, so activity and fragment dispatches do not contend for the same lock.
     */
    private fun snapshotFragmentCallbacks(): Array<FragmentLifecycleCallbacks>?
    {
        synchronized(fragmentCallbacks) {
            return if (fragmentCallbacks.size > 0) fragmentCallbacks.toTypedArray() else null
        }
    }

    override fun onCreate()
    {
        super.onCreate()
    }

    /**
     * Listener contract for fragment events; every method is abstract, so an implementer must
     * provide all twelve.
     */
    interface FragmentLifecycleCallbacks
    {
        fun onFragmentAttached(fragment: Fragment, activity: Activity)

        fun onFragmentCreated(fragment: Fragment, savedInstanceState: Bundle?)

        fun onFragmentStarted(fragment: Fragment)

        fun onFragmentResumed(fragment: Fragment)

        fun onFragmentHiddenChanged(fragment: Fragment, hidden: Boolean)

        fun onFragmentPaused(fragment: Fragment)

        fun onFragmentStopped(fragment: Fragment)

        fun onFragmentSaveInstanceState(fragment: Fragment, outState: Bundle?)

        fun onFragmentViewCreated(fragment: Fragment, outState: Bundle?)

        fun onFragmentDestroyed(fragment: Fragment)

        fun onFragmentDetached(fragment: Fragment)

        fun onFragmentActivityResult(fragment: Fragment, requestCode: Int, resultCode: Int, data: Intent?)
    }

    /**
     * This class's own listener contract, which adds user-leaving and activity-result events;
     * every method is abstract, so an implementer must provide all nine.
     */
    interface ActivityLifecycleCallbacks
    {
        fun onActivityResumed(activity: Activity)

        fun onActivitySaveInstanceState(activity: Activity, outState: Bundle?)

        fun onActivityPaused(activity: Activity)

        fun onActivityUserLeaving(activity: Activity)

        fun onActivityDestroyed(activity: Activity)

        fun onActivityStopped(activity: Activity)

        fun onActivityStarted(activity: Activity)

        fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?)

        fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?)
    }

}
