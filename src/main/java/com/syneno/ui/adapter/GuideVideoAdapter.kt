/*
 * The one position property drives playback: setting it redraws every row, and bindHolder starts
 * the video in the matching row and stops it in every other. A playing row uses the local path
 * when the file exists; otherwise it starts Downloader with a VideoDownloadCallback for that
 * VideoView and bean.
 */
package com.syneno.ui.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import androidx.recyclerview.widget.RecyclerView
import com.android.absbase.utils.FileUtils
import com.android.absbase.utils.ResourceUtils
import com.syneno.R
import com.syneno.bean.TutorialLocalDataBean
import com.syneno.function.download.Downloader
import com.syneno.ui.VideoDownloadCallback

/**
 * Rows of the tutorial list: icon, title, text and a preview; the row at [position] plays its video
 * (downloaded first when it is not on the device yet), every other row shows its preview.
 */
class GuideVideoAdapter(
    private val context: Context,
    private val layoutId: Int,
    items: MutableList<TutorialLocalDataBean>
) : BaseListAdapter<TutorialLocalDataBean>() {

    /** Row whose video plays; -1 = none. */
    var position: Int = -1
        set(value) {
            field = value
            // A full redraw makes the row that played before rebind and stop, as well as the new
            // row start.
            notifyDataSetChanged()
        }

    init {
        this.items = items
    }

    fun refreshAll() = notifyDataSetChanged()

    /** Stops every video: no row plays until a position is set again. */
    fun resetItems() {
        position = -1
    }

    override fun createHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder =
        BaseViewHolder.inflate(context, parent, layoutId)

    override fun bindHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        val h = holder as BaseViewHolder
        val bean = items[position]
        h.findView<ImageView>(R.id.title_icon).apply {
            // A resource id of 0 clears the icon; without a colour in the bean, the icon is tinted
            // guide_icon_color.
            setImageDrawable(if (bean.resIconId != 0) ResourceUtils.getDrawable(bean.resIconId) else null)
            setColorFilter(bean.color ?: ResourceUtils.getColor(R.color.guide_icon_color))
        }
        // A string resource wins over plain text, and with neither the view is emptied.
        h.findView<TextView>(R.id.title_type).text =
            bean.titleResId?.let { ResourceUtils.getString(it) } ?: bean.title ?: ""
        h.findView<TextView>(R.id.guide_description).text =
            bean.detailedResId?.let { ResourceUtils.getString(it) } ?: bean.detailed ?: ""
        // Rows in this list show no buttons and no close icon.
        h.findView<View>(R.id.guide_try_it_now).visibility = View.GONE
        h.findView<View>(R.id.btn_layout).visibility = View.GONE
        h.findView<View>(R.id.iv_close).visibility = View.GONE
        val preview = h.findView<ImageView>(R.id.iv_guide)
        // -1 marks no preview, and then no image is set.
        if (bean.resImgId != -1) preview.setImageResource(bean.resImgId)
        val video = h.findView<VideoView>(R.id.guide_video_view)
        // Here position is the row being bound and this.position the playing row; with
        // this.position 2, row 2 plays and rows 0, 1 and 3 show previews. A bean with an empty url
        // never plays.
        if (position == this.position && bean.url.isNotEmpty()) {
            preview.visibility = View.GONE
            video.visibility = View.VISIBLE
            // Looping is set when playback is prepared, so a finished clip starts over.
            video.setOnPreparedListener { it.isLooping = true }
            if (FileUtils.exists(bean.path)) {
                video.setVideoPath(bean.path)
                video.start()
            } else {
                Downloader.download(bean.url, bean.fileNameMd5, bean.dir, VideoDownloadCallback(video, bean))
            }
        } else {
            // Rows that are not playing stop their VideoView, which matters for recycled views
            // that played before.
            video.stopPlayback()
            video.visibility = View.GONE
            preview.visibility = View.VISIBLE
        }
    }

    override fun getStableItemId(position: Int): Long = position.toLong()
}
