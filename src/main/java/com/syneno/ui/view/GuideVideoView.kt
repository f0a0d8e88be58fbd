/*
 * Shows a vertical list of tutorial videos taken from TutorialManager, with an empty-state layout
 * when the list has no items and a close button whose listener the host supplies. Inflation builds
 * the list and loads the data once. After that, the host drives the adapter through play, pause
 * and release, and each time scrolling stops the adapter is told which item is now near the top.
 * guideItems is the list object handed to the adapter, so reloading refills it in place instead of
 * replacing it.
 */
package com.syneno.ui.view

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.absbase.ui.widget.RippleImageView
import com.android.absbase.utils.DisplayUtils
import com.syneno.R
import com.syneno.bean.TutorialLocalDataBean
import com.syneno.function.tutorial.TutorialManager
import com.syneno.ui.adapter.GuideVideoAdapter

class GuideVideoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : FrameLayout(context, attrs, defStyleAttr), View.OnClickListener {

    private lateinit var recyclerView: EmptyRecyclerView
    private lateinit var guideAdapter: GuideVideoAdapter
    private var layoutManager: LinearLayoutManager? = null
    private lateinit var noDataLayout: ViewGroup
    private lateinit var closeView: RippleImageView
    /**
     * Backing list given to the adapter at construction and assigned to it again on every reload;
     * it is cleared and refilled rather than replaced.
     */
    private val guideItems: MutableList<TutorialLocalDataBean> = mutableListOf()

    override fun onFinishInflate() {
        super.onFinishInflate()

        // Children are inflated here, after the view's own XML has finished inflating, so every
        // findViewById below depends on this call coming first.
        LayoutInflater.from(context).inflate(R.layout.activity_guide, this)
        closeView = findViewById(R.id.close)!!
        recyclerView = findViewById(R.id.recycler_video_view)!!
        noDataLayout = findViewById(R.id.no_data_layout)!!
        layoutManager = LinearLayoutManager(context)
        // The recycler view shows noDataLayout in place of the list whenever it has no items.
        recyclerView.emptyView = noDataLayout
        recyclerView.layoutManager = layoutManager
        layoutManager?.orientation = RecyclerView.VERTICAL
        // Each row gets 10 dp of extra bottom spacing, converted to pixels for the decoration.
        val bottomSpace = DisplayUtils.dpToPx(10F)
        recyclerView.addItemDecoration(BottomSpaceDecoration(bottomSpace))
        guideAdapter = GuideVideoAdapter(context, R.layout.pe_guide_video_item, guideItems)
        recyclerView.adapter = guideAdapter
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Only a settled list updates the adapter. Example with 5 items: if item 2 is
                // first visible, position is set to 2 and then to 3; if item 4 is first, it stays
                // 4, because 4 is not below size minus one.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    var pos = layoutManager?.findFirstVisibleItemPosition() ?: 0
                    guideAdapter.position = pos

                    // Also hand the following item to the adapter
                    if (pos < guideItems.size - 1)
                        guideAdapter.position = pos + 1
                }
            }
        })

        reloadData()
        // The view cache is sized to the item count loaded just above; later reloads do not resize
        // it.
        recyclerView.setItemViewCacheSize(guideItems.size)
    }

    /**
     * Empties guideItems and appends each tutorial in order; when getTutorials returns null the
     * list stays empty and the adapter receives an empty list.
     */
    fun reloadData() {
        guideItems.clear()
        TutorialManager.getTutorials()?.forEachIndexed { index, data ->
            if (index < guideItems.size)
                guideItems[index] = data
            else
                guideItems.add(data)
        }

        guideAdapter.items = guideItems
    }

    fun setCancelClickListener(l: OnClickListener) {
        this.closeView.setOnClickListener(l)
    }

    override fun onClick(v: View?) {
    }

    fun refreshAdapter() {
        this.guideAdapter.refreshAll()
    }

    fun refreshKeepingPosition() {
        reloadData()
        // Falls back to 0 only when there is no layout manager; otherwise the layout manager's
        // first visible position is used as it is.
        this.guideAdapter.position = layoutManager?.findFirstVisibleItemPosition() ?: 0
    }

    fun resetAdapter() {
        this.guideAdapter.resetItems()
    }

    /**
     * Host playback hooks map onto the adapter: play reloads and keeps the position, pause resets
     * the items, and release refreshes everything.
     */
    fun play() = refreshKeepingPosition()

    fun pause() = resetAdapter()

    fun release() = refreshAdapter()

    private class BottomSpaceDecoration(private var spaceHeight: Int) : RecyclerView.ItemDecoration() {

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            // Adds to any bottom offset already in outRect, so every row, the last one included,
            // gets the space.
            outRect.bottom += spaceHeight
        }
    }
}
