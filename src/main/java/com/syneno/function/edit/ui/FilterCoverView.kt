/*
 * A cover laid over a filter entry that inflates one layout holding three child layouts and shows
 * one of them at a time: a normal view, a download prompt and a progress bar. updateState switches
 * their visibility, and onClick passes taps on the normal layout to the DefaultClickListener a
 * caller assigns.
 */
package com.syneno.function.edit.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ProgressBar
import android.widget.RelativeLayout
import com.syneno.R

class FilterCoverView : RelativeLayout, View.OnClickListener {

    private var defaultLayout: RelativeLayout? = null
    private var downloadLayout: RelativeLayout? = null
    private var progressLayout: RelativeLayout? = null
    private var progressBar: ProgressBar? = null

    private var defaultState = 0
    private val downloadState = 1
    private val progressState = 2

    var mode:Int = defaultState  //0 是普通态  1 是下载态  2 是下载进度态
    /**
     * This runs before the init block because property initialisers and init blocks run in
     * declaration order, so the lookups below find the inflated children.
     */
    private val rootView = View.inflate(context , R.layout.filter_cover_layout , this)

    var start:Int = 10
    var second:Int = 30

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    init {
        defaultLayout = rootView?.findViewById(R.id.rl_filter_select_default)
        downloadLayout = rootView?.findViewById(R.id.rl_filter_select_download)
        progressLayout = rootView?.findViewById(R.id.rl_filter_select_progress_bar)
        progressBar = rootView?.findViewById(R.id.filter_select_progress_bar)
        // Progress set on the bar is read against a range of 0 to 100.
        progressBar?.max = 100
        defaultLayout?.setOnClickListener(this)
        downloadLayout?.setOnClickListener(this)
        progressLayout?.setOnClickListener(this)

    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // This is called only when the view is inflated from XML, not when it is built in code.
        updateState(defaultState)
    }

    /**
     * A mode other than 0, 1 or 2 matches no branch and leaves all three visibilities as they
     * were.
     */
    private fun updateState(mode:Int) {
        if (mode == defaultState) {
            defaultLayout?.visibility = View.VISIBLE
            downloadLayout?.visibility = View.GONE
            progressLayout?.visibility = View.GONE
        } else if (mode == downloadState) {
            defaultLayout?.visibility = View.GONE
            downloadLayout?.visibility = View.VISIBLE
            progressLayout?.visibility = View.GONE
        } else if (mode == progressState) {
            defaultLayout?.visibility = View.GONE
            downloadLayout?.visibility = View.GONE
            progressLayout?.visibility = View.VISIBLE
        }
    }


    /**
     * The download and progress layouts also register this listener, so taps on them are consumed
     * here but match no branch; only the default layout reaches the callback.
     */
    override fun onClick(v: View) {
        when(v.id){
            R.id.rl_filter_select_default -> {
                defaultClickListener?.onDefaultSelected()
            }
        }
    }

    interface DefaultClickListener{
        fun onDefaultSelected()
    }

    var defaultClickListener:DefaultClickListener? = null

}
