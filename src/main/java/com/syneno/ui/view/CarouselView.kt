/*
 * Builds an auto-advancing image carousel from three fixed banner drawables inside an inflated
 * layout. After inflation it finds the pager and the dot row, creates one reusable ImageView per
 * banner, and installs an adapter whose pages map onto banners by position modulo the banner
 * count. Page selection moves the highlighted dot and reschedules the next advance. Auto-scrolling
 * only begins once startAutoScroll creates the main-thread handler, and detaching from the window
 * drops any pending advance.
 */
package com.syneno.ui.view

import android.content.Context
import android.os.Handler
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.android.absbase.utils.DisplayUtils
import com.bumptech.glide.Glide
import com.syneno.R

class CarouselView : FrameLayout, ViewPager.OnPageChangeListener {

    private lateinit var viewPager: ViewPager
    private lateinit var pagerAdapter: PagerAdapter
    private lateinit var navDotLayout: LinearLayout

    /**
     * Stays null until startAutoScroll runs, so before that the handler?. calls in onPageSelected
     * and onDetachedFromWindow do nothing.
     */
    private var handler: Handler? = null
    /**
     * One view per banner, in bannerIds order; the adapter hands out the same instance for every
     * page that maps to that banner.
     */
    private val imageViews = ArrayList<ImageView>()
    /**
     * Last selected pager position, kept so onPageSelected can reset the dot that was highlighted
     * before.
     */
    private var currentPosition = 0
    private val autoScroll = AutoScrollTask()
    private val bannerIds = arrayListOf(
        R.drawable.premium_banner_04,
        R.drawable.premium_banner_05,
        R.drawable.premium_banner_06
    )
    /**
     * Delay in milliseconds between automatic page advances.
     */
    private val intervalMillis = 2000L

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int)
        : super(context, attrs, defStyleAttr)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int)
        : super(context, attrs, defStyleAttr, defStyleRes)

    /**
     * Both steps need the child views from the inflated layout, so they cannot run in the
     * constructors.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        initViews()
        setupPager()
    }

    private fun initViews() {
        // The !! makes inflation fail at once if the layout lacks either id.
        navDotLayout = findViewById(R.id.ll_nav_dot)!!
        viewPager = findViewById(R.id.vp_carouse)!!
        viewPager.addOnPageChangeListener(this)
    }

    private fun setupPager() {
        val n = bannerIds.size
        val dotSize = DisplayUtils.dpToPx(context, 5f)
        for (i in 0 until n) {
            val imageView = ImageView(context)
            imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            imageView.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            )
            imageViews.add(imageView)
            // Dots are added only when there is more than one banner. dotSize (5 dp) is both the dot
            // size and its left margin.
            if (n > 1) {
                val dotView = ImageView(context)
                val params = LinearLayout.LayoutParams(dotSize, dotSize)
                params.setMargins(dotSize, 0, 0, 0)
                dotView.layoutParams = params
                dotView.setImageResource(if (i == 0) R.drawable.shape_carousel_dot_select_bg else R.drawable.shape_carousel_dot_normal_bg)
                navDotLayout.addView(dotView)
            }
        }

        pagerAdapter = object : PagerAdapter() {
            override fun isViewFromObject(view: View, o: Any) = view == o
            // A large count lets the pager scroll endlessly through the banners
            override fun getCount() = if (bannerIds.size > 1) Int.MAX_VALUE / 2 else bannerIds.size
            override fun instantiateItem(container: ViewGroup, i: Int): Any {
                var pos = i % bannerIds.size
                if (pos < 0) pos = bannerIds.size + i
                // With three banners, page 4 gives 4 % 3 = 1, so it shows the second banner; pages
                // 1, 4, 7 and so on all share that one ImageView.
                val imageView = imageViews[pos]
                val p = imageView.parent
                // A view can have only one parent, so the shared ImageView is detached from
                // wherever it was shown before being added here.
                if (p is ViewGroup) p.removeView(imageView)
                container.addView(imageView)
                Glide.with(context).load(bannerIds[pos]).into(imageView)
                return imageView
            }

            override fun destroyItem(container: ViewGroup, i: Int, obj: Any) {}
        }
        viewPager.adapter = pagerAdapter
        // Starts the pager at item 0, so the first dot, which setupPager drew as selected, matches
        // the visible page.
        viewPager.currentItem = 0
    }

    override fun onPageScrollStateChanged(state: Int) {

    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    /**
     * Example with three dots: moving from position 3 to 4 highlights dot 4 % 3 = 1 and resets dot
     * 3 % 3 = 0.
     */
    override fun onPageSelected(position: Int) {
        val count = navDotLayout.childCount
        val dotView = navDotLayout.getChildAt(position % count)
        if (dotView is ImageView)
            dotView.setImageResource(R.drawable.shape_carousel_dot_select_bg)
        val preDotView = navDotLayout.getChildAt(currentPosition % count)
        if (preDotView is ImageView)
            preDotView.setImageResource(R.drawable.shape_carousel_dot_normal_bg)
        currentPosition = position
        // Clears pending advances first, so a manual swipe restarts the full interval instead of
        // letting an older timer fire early.
        handler?.removeCallbacksAndMessages(null)
        handler?.postDelayed(autoScroll, intervalMillis)
    }

    /**
     * Must be called for auto-scrolling; the handler is created once and reused, so later calls
     * only post another advance.
     */
    fun startAutoScroll() {
        if (null == handler) {
            handler = Handler(context.mainLooper)
        }
        handler?.postDelayed(autoScroll, intervalMillis)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        handler?.removeCallbacksAndMessages(null)
    }

    /**
     * Each run moves one page forward and schedules itself again, so it repeats until the
     * handler's callbacks are removed.
     */
    private inner class AutoScrollTask : Runnable {
        override fun run() {
            viewPager.currentItem = viewPager.currentItem + 1
            handler?.postDelayed(this, intervalMillis)
        }
    }
}
