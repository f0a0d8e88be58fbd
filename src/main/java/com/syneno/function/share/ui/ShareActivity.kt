/*
 * Shows an image handed over by an earlier screen and lets the user send it to other apps, with an
 * ad below. onCreate sets the layout, then initViews takes the bitmap held by the application and
 * reads the extras written by launch. Those extras fill bitmapBean, whose media type picks the
 * share targets and the share route in both click handlers. A row offers the first targets plus a
 * "more" entry that opens a bottom sheet grid. onDestroy releases the ad, its cache entry, the
 * sheet and the bitmap.
 */
package com.syneno.function.share.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ads.sdk.cache.AdCache
import com.android.absbase.ContextHolder
import com.android.absbase.ui.view.BaseAdView
import com.android.absbase.utils.DisplayUtils
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.syneno.R
import com.syneno.ad.AdPlacement
import com.syneno.analytics.EventLogger
import com.syneno.app.AppApplication
import com.syneno.app.Base2Activity
import com.syneno.bean.BitmapBean
import com.syneno.config.AppConstants
import com.syneno.events.ShareContinueEvent
import com.syneno.function.gallery.ui.GalleryActivity
import com.syneno.function.share.ShareFiles
import com.syneno.function.share.ShareHelper
import com.syneno.function.share.ui.ShareImageRecyclerAdapter.ShareItemWrapper
import com.syneno.media.MediaType
import com.syneno.data.EditCounter
import com.syneno.ui.ItemClickBinder
import com.syneno.ui.flow.ad.AdItem
import com.syneno.ui.flow.item.FlowItem
import com.syneno.ui.flow.view.FlowAdView
import org.greenrobot.eventbus.EventBus

class ShareActivity : Base2Activity(), View.OnClickListener {

    /**
     * Lazy lookups with !!, so they must first be read after setContentView, and a missing id
     * throws.
     */
    private val mSharePicIv: ImageView by lazy { findViewById<ImageView>(R.id.share_picture_iv)!! }
    private val mShareRv: RecyclerView by lazy { findViewById<RecyclerView>(R.id.share_rv)!! }
    private var iconAdapter: ShareIconAdapter? = null
    private var shareUri: Uri? = null
    /**
     * Default 1 falls through to IMAGE in fillBitmapBean.
     */
    private var fromWhere: Int = 1
    private var jumpKey: String? = null

    private var sheetAdapter: ShareImageRecyclerAdapter? = null
    private var sheetRecycler: RecyclerView? = null
    private var shareBitmap: Bitmap? = null
    /**
     * Stops a second sheet from opening while one is up; the sheet's dismiss listener clears it.
     */
    private var sheetShowing = false
    /**
     * Shared by both click handlers, which read its type and uri on every tap.
     */
    private val bitmapBean = BitmapBean()
    private var shareSheet: BottomSheetDialog? = null
    /**
     * Reused across sheet openings, so showShareSheet clears it before refilling.
     */
    private val sheetItems = ArrayList<FlowItem<*>>()

    private val mAdLayout: RelativeLayout by lazy { findViewById<RelativeLayout>(R.id.ad_content)!! }
    private var adPlacement: AdPlacement? = null
    /**
     * Key of the ad now shown; its AdCache entry is removed when a new ad replaces it or the page
     * is destroyed.
     */
    private var cacheKey: String? = null
    private var adEnabled: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share)
        initViews()
        // Runs after initViews, once the layout holding mAdLayout exists.
        loadAd()
    }

    private fun initViews() {
        findViewById<View>(R.id.share_back_iv)?.setOnClickListener(this)
        findViewById<View>(R.id.share_continue_tv)?.setOnClickListener(this)
        // The bitmap is taken, then cleared from the application, so this page alone holds it and
        // recycles it in onDestroy; if none is cached, the preview stays empty.
        val bitmap = AppApplication.currentInstance()?.getCachedBitmap()
        bitmap?.let { mSharePicIv.setImageBitmap(it) }
        shareBitmap = bitmap
        AppApplication.currentInstance()?.clearCachedBitmap()
        // Keys match those written by launch.
        shareUri = intent.getParcelableExtra<Uri>("share_uri")
        fromWhere = intent.getIntExtra("from_where", 1)
        jumpKey = intent.getStringExtra("jump_key")
        fillBitmapBean()
        setupRecyclerView()
    }

    private fun fillBitmapBean() {
        bitmapBean.uri = shareUri
        // Null when no uri was passed.
        bitmapBean.path = shareUri?.path
        // Media type stored on the bean depends on the screen that opened the share page
        bitmapBean.type = when (fromWhere) {
            2 -> MediaType.VIDEO
            3 -> MediaType.GIF
            else -> MediaType.IMAGE
        }
    }

    private fun setupRecyclerView() {
        val isVideo = MediaType.isVideo(bitmapBean.type)
        val isGif = MediaType.isGif(bitmapBean.type)
        iconAdapter = ShareIconAdapter()
        val wrappers = ArrayList<FlowItem<*>>()
        // Passes 1 for video and 2 otherwise, and false as the last argument only for GIFs.
        val allItems = ShareHelper.queryShareItems(this, if (isVideo) 1 else 2, true, !isGif)
        // Keeps at most four targets: six results give four, two give two. The copy lets the
        // "more" entry be added without touching allItems.
        val shareIcons = ArrayList<ShareImageItem.ShareItemData>(allItems.subList(0, minOf(4, allItems.size)))

        // Appended last, so the row holds up to five entries; the click handler opens the full
        // sheet for an entry whose key is null.
        shareIcons.add(ShareHelper.moreShareItem(this))
        for (item in shareIcons) {
            val wrapper = ShareItemWrapper()
            wrapper.item = item
            wrappers.add(wrapper)
        }
        iconAdapter!!.setItems(wrappers)
        mShareRv.apply {
            adapter = iconAdapter
            layoutManager = LinearLayoutManager(this@ShareActivity).apply {
                orientation = LinearLayoutManager.HORIZONTAL
            }
            bindItemClick(this, iconAdapter!!)
        }
    }

    private fun bindItemClick(view: RecyclerView, adapter: ShareImageRecyclerAdapter) {
        ItemClickBinder(view, adapter).setListener(object : ItemClickBinder.ItemClickListener {
            override fun onItemClick(parent: RecyclerView, itemView: View, position: Int, id: Long) {
                // Position indexes the adapter's own list, which setItems filled with the wrappers
                // above.
                val item = adapter.items[position]
                if (item is ShareItemWrapper) {
                    val shareItem = item.item
                    val key = shareItem.key
                    val isVideo = MediaType.isVideo(bitmapBean.type)
                    if (key == null) {
                        // The item without a package opens the full share sheet
                        if (!sheetShowing) {
                            // Set before building the sheet so a quick second tap is ignored.
                            sheetShowing = true
                            showShareSheet()
                        }
                    } else if (ShareHelper.isInstalled(this@ShareActivity.application, key)) {
                        // Instagram gets a provider uri for video and the raw uri for images; any
                        // other app goes through shareImage with the whole bean, and video shares
                        // are also recorded with saveShare whether or not the share succeeded.
                        val isSuccess: Boolean = if ("com.instagram.android" == key) {
                            if (isVideo) {
                                ShareHelper.shareToApp(this@ShareActivity, key, shareItem.title, ShareFiles.toProviderUri(bitmapBean.uri), MediaType.isVideo(bitmapBean.type))
                            } else {
                                ShareHelper.shareToApp(this@ShareActivity, key, shareItem.title, bitmapBean.uri, MediaType.isVideo(bitmapBean.type))
                            }
                        } else {
                            val share = ShareHelper.shareImage(ContextHolder.getContext(), key, shareItem.title, bitmapBean)
                            if (isVideo) AppConstants.get().saveShare(key, shareItem.title)
                            share
                        }
                        // A success logs "_" plus the label and bumps the edit count by one; a
                        // failure shows the same not-installed toast as an app that is missing.
                        if (isSuccess) {
                            EventLogger.logEvent("_" + shareItem.label)
                            EditCounter.setCount(EditCounter.getCount() + 1)
                        } else {
                            Toast.makeText(ContextHolder.getContext(), R.string.not_install, Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        Toast.makeText(ContextHolder.getContext(), R.string.not_install, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the page, including coming back from the target app after a
        // share.
        ShareFiles.clearTempFiles()
    }

    private fun showShareSheet() {
        // A new dialog and adapter are built on each opening.
        shareSheet = BottomSheetDialog(this)
        val dialogView = layoutInflater.inflate(R.layout.dialog_share_img_bottom, null, false)
        sheetRecycler = dialogView.findViewById<View>(R.id.rv_share) as RecyclerView
        sheetAdapter = ShareImageRecyclerAdapter()
        sheetItems.clear()
        val list = ShareHelper.getShareSheetItems(this, MediaType.isVideo(bitmapBean.type))
        // A null list leaves the grid empty rather than failing.
        if (list != null) {
            for (item in list) {
                val wrapper = ShareItemWrapper()
                wrapper.item = item
                sheetItems.add(wrapper)
            }
        }
        sheetAdapter!!.setItems(sheetItems)
        sheetRecycler!!.adapter = sheetAdapter
        // Four targets per row.
        sheetRecycler!!.layoutManager = GridLayoutManager(this, 4)
        bindSheetItemClick(sheetRecycler!!, sheetAdapter!!)
        shareSheet!!.setContentView(dialogView)

        // The sheet container only exists after setContentView; its peek height is set to 375 dp
        // converted to pixels.
        val bottomSheet = shareSheet!!.window?.findViewById<View>(R.id.design_bottom_sheet)
        bottomSheet?.let {
            val behavior = BottomSheetBehavior.from(it)
            behavior.setPeekHeight(DisplayUtils.dpToPx(this, 375f))
        }

        shareSheet!!.show()
        // Lets the next tap on the "more" entry open the sheet again.
        shareSheet!!.setOnDismissListener { sheetShowing = false }
    }

    /**
     * Same share route as the row, but with no null-key case: every sheet entry goes straight to
     * the installed check.
     */
    private fun bindSheetItemClick(view: RecyclerView, adapter: ShareImageRecyclerAdapter) {
        ItemClickBinder(view, adapter).setListener(object : ItemClickBinder.ItemClickListener {
            override fun onItemClick(recyclerView: RecyclerView, view: View, position: Int, id: Long) {
                val item = adapter.items[position]
                if (item is ShareItemWrapper) {
                    val shareItem = item.item
                    val key = shareItem.key
                    val isVideo = MediaType.isVideo(bitmapBean.type)
                    if (ShareHelper.isInstalled(this@ShareActivity.application, key)) {
                        val isSuccess: Boolean = if ("com.instagram.android" == key) {
                            if (isVideo) {
                                ShareHelper.shareToApp(this@ShareActivity, key, shareItem.title, ShareFiles.toProviderUri(bitmapBean.uri), MediaType.isVideo(bitmapBean.type))
                            } else {
                                ShareHelper.shareToApp(this@ShareActivity, key, shareItem.title, bitmapBean.uri, MediaType.isVideo(bitmapBean.type))
                            }
                        } else {
                            val share = ShareHelper.shareImage(ContextHolder.getContext(), key, shareItem.title, bitmapBean)
                            if (isVideo) AppConstants.get().saveShare(key, shareItem.title)
                            share
                        }
                        if (isSuccess) {
                            EventLogger.logEvent("_" + shareItem.label)
                            EditCounter.setCount(EditCounter.getCount() + 1)
                        } else {
                            Toast.makeText(ContextHolder.getContext(), R.string.not_install, Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        Toast.makeText(ContextHolder.getContext(), R.string.not_install, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // The listener is cleared and the field set to null, so a late onAdLoaded takes the
        // page_no_showing branch instead of touching the layout.
        adPlacement?.destroy()
        adPlacement?.setListener(null)
        adPlacement = null
        if (!TextUtils.isEmpty(cacheKey)) {
            AdCache.getInstance().remove(cacheKey)
        }
        val tag = mAdLayout?.tag
        // The tag holds the ad view stored by onAdLoaded; without it nothing is destroyed.
        if (tag is BaseAdView) {
            tag.destroy()
            mAdLayout?.removeAllViews()
        }
        // A sheet still showing would leak its window with the destroyed page.
        shareSheet?.dismiss()
        recycleBitmap()
    }

    private fun recycleBitmap() {
        // Skips a bitmap already recycled, then drops the reference.
        shareBitmap?.takeIf { !it.isRecycled }?.let { it.recycle() }
        shareBitmap = null
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.share_back_iv -> finish()
            R.id.share_continue_tv -> {
                // The event carries jumpKey and is posted before the picker opens and this page
                // finishes.
                EventBus.getDefault().post(ShareContinueEvent(jumpKey))
                GalleryActivity.startCollagePicker(this, "main", false)
                finish()
            }
        }
    }

    override fun finish() {
        super.finish()
    }

    private fun loadAd() {
        if (adPlacement == null) {
            // Created once per page; later calls to loadAd reuse it and only call load again.
            adPlacement = AdPlacement.create("share", "ad6", 0)
            adPlacement?.setListener(object : AdPlacement.Listener {
                override fun onAdLoaded(cacheKey: String) {
                    // The placement is null once the page is destroyed.
                    val placement = adPlacement ?: run {
                        AdPlacement.logEvent("share", "page_no_showing")
                        return
                    }
                    if (!placement.isReady()) {
                        AdPlacement.logEvent("share", "no_has_ad")
                        return
                    }
                    // Frees the cache entry of the ad being replaced before keeping the new key.
                    if (!TextUtils.isEmpty(this@ShareActivity.cacheKey)) {
                        AdCache.getInstance().remove(this@ShareActivity.cacheKey)
                    }
                    this@ShareActivity.cacheKey = placement.getCacheKey()
                    val adItem = AdItem(this@ShareActivity.cacheKey)
                    adItem.setAutoRefresh(true)
                    adItem.setStyle(5)
                    val flowAdView = FlowAdView.create(null)
                    // 14 sp is turned into pixels here and set as pixels, so the system does not
                    // scale it again.
                    flowAdView.titleName?.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayUtils.spToPx(this@ShareActivity, 14f).toFloat())
                    flowAdView.setAdLayoutId(R.layout.sc_layout_style_inapp2)
                    flowAdView.bind(adItem)
                    flowAdView.setTitleLayoutVisibility(View.GONE)
                    // Clears any earlier ad view before adding the new one, so only one shows.
                    mAdLayout.removeAllViews()
                    mAdLayout.addView(flowAdView)
                    // Read by onDestroy to destroy this view.
                    mAdLayout.tag = flowAdView
                }

                override fun onAdError(err: String) {}

                override fun onAdClicked(cacheKey: String) {}

                override fun onAdImpression(cacheKey: String) {}
            })
        }
        adPlacement?.load()
    }

    override fun isAdEnabled(): Boolean = adEnabled

    companion object {
        @JvmStatic
        fun launch(context: Context, uri: Uri, fromWhere: Int, bundle: Bundle?, jumpKey: String) {
            val intent = Intent(context, ShareActivity::class.java)
            intent.putExtra("from_where", fromWhere)
            intent.putExtra("share_uri", uri)
            intent.putExtra("jump_key", jumpKey)
            context.startActivity(intent)
        }
    }
}
