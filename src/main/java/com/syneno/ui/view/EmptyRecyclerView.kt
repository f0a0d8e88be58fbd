/*
 * Switches between the list and a separate emptyView depending on whether the current adapter has
 * items. An observer registered on each adapter reacts to data-set change notifications, and
 * setAdapter runs it right away to set the initial state.
 */
package com.syneno.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class EmptyRecyclerView : RecyclerView {

    /**
     * Assign it before setAdapter or before the next data change, since visibility is only updated
     * when the observer runs.
     */
    var emptyView: View? = null

    /**
     * Only onChanged is overridden, so range notifications such as inserts or removals leave the
     * visibility as it was.
     */
    private val observer = object : RecyclerView.AdapterDataObserver() {

        override fun onChanged() {
            adapter?.run {
                if (itemCount == 0) {
                    emptyView?.visibility = VISIBLE
                    this@EmptyRecyclerView.visibility = GONE
                } else {
                    emptyView?.visibility = GONE
                    this@EmptyRecyclerView.visibility = VISIBLE
                }
            }
        }
    }

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr)

    override fun setAdapter(adapter: RecyclerView.Adapter<*>?) {
        // Detaches from the old adapter first so its later changes no longer toggle this view.
        this.adapter?.unregisterAdapterDataObserver(observer)
        super.setAdapter(adapter)
        adapter?.registerAdapterDataObserver(observer)
        // Sets visibility for the new adapter at once; with a null adapter the run block is
        // skipped and nothing changes.
        observer.onChanged()
    }
}
