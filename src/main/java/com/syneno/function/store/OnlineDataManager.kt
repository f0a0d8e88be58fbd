/*
 * An eager singleton holding a snapshot of the store's tutorial list and a set of change
 * listeners. setTutorials copies the given list, publishes it, and then notifies.
 * notifyDataChanged can also be called alone, as StoreManager.refresh does, to re-announce the
 * current list.
 */
package com.syneno.function.store

import com.syneno.bean.TutorialLocalDataBean
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Holds the content the online store delivers (the tutorial list) and tells listeners when it
 * changes.
 */
class OnlineDataManager private constructor() {

    interface DataChangeListener {
        fun onDataChanged()
    }

    /**
     * Copy-on-write lets a listener add or remove listeners while it is being notified: the
     * ongoing iteration keeps the list as it was when it began.
     */
    private val listeners = CopyOnWriteArrayList<DataChangeListener>()

    /** Tutorials delivered by the store; empty until the store has delivered some. */
    var localTutorialList: List<TutorialLocalDataBean> = emptyList()
        private set

    fun addDataChangeListener(listener: DataChangeListener) {
        // The contains check keeps one registration per listener, so each listener hears a change
        // once.
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun removeDataChangeListener(listener: DataChangeListener) {
        listeners.remove(listener)
    }

    /** Replaces the delivered tutorials and tells every listener. */
    fun setTutorials(tutorials: List<TutorialLocalDataBean>) {
        // The list is copied so that later changes to the caller's list do not reach readers.
        localTutorialList = ArrayList(tutorials)
        notifyDataChanged()
    }

    fun notifyDataChanged() {
        listeners.forEach { it.onDataChanged() }
    }

    companion object {
        private val instance = OnlineDataManager()

        @JvmStatic
        fun getInstance(): OnlineDataManager = instance
    }
}
