/*
 * Shows a tutorial dialog with a title, an unescaped description and a looping guide video scaled
 * to a fixed width. setUp finds the views and wires the close button. setListener must run before
 * the button is clicked or the dialog is cancelled, because the listener is lateinit. bind fills
 * the views from a TutorialLocalDataBean and plays the local file at its path, or downloads it
 * first with a VideoDownloadCallback. A preview image is used as the video view's background until
 * the first frame renders.
 */
package com.syneno.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.media.MediaPlayer
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.VideoView

import com.android.absbase.ui.widget.RippleImageView
import com.android.absbase.ui.widget.RippleTextView
import com.android.absbase.utils.FileUtils
import com.android.absbase.utils.ResourceUtils
import com.syneno.R
import com.syneno.bean.TutorialLocalDataBean
import com.syneno.function.download.Downloader
import com.syneno.glide.ImageLoader

import org.apache.commons.text.StringEscapeUtils

class GuideVideoDialog(context: Context) : BaseDialog(context) {
    private var titleIcon: RippleImageView? = null
    private var titleType: RippleTextView? = null
    private var description: RippleTextView? = null
    private var tryItNow: RippleTextView? = null
    private var videoView: VideoView? = null
    private var guideImage: ImageView? = null
    private var closeIcon: ImageView? = null
    private var btnLayout: LinearLayout? = null
    private lateinit var listener: CancelListener
    /**
     * Only bind reads this, so set it before calling bind; when it is false the title icon is
     * hidden.
     */
    var showIcon = false
    override fun setUp(context: Context) {
        super.setUp(context)
        setContentView(R.layout.pe_guide_video_item)
        titleIcon = findViewById(R.id.title_icon)
        titleType = findViewById(R.id.title_type)
        description = findViewById(R.id.guide_description)
        tryItNow = findViewById(R.id.guide_try_it_now)
        videoView = findViewById<VideoView>(R.id.guide_video_view)
        guideImage = findViewById(R.id.iv_guide)
        closeIcon = findViewById(R.id.iv_close)
        btnLayout = findViewById(R.id.btn_layout)
        guideImage?.visibility = View.GONE
        tryItNow?.visibility = View.VISIBLE
        tryItNow?.text = context.resources.getString(R.string.guide_text_close)
        // dismiss() does not go through cancel(), so this click notifies the listener itself,
        // once.
        btnLayout?.setOnClickListener {
            dismiss()
            listener.onCancelClick()
        }
    }

    /**
     * Back presses and outside touches close the dialog through cancel, so they notify the
     * listener too.
     */
    override fun cancel() {
        super.cancel()
        listener.onCancelClick()
    }

    fun bind(data: TutorialLocalDataBean) {
        // A null bean color falls back to the guide_icon_color resource and is used to tint the
        // title icon.
        val color:Int = (data.color ?: ResourceUtils.getColor(R.color.guide_icon_color))
        if (showIcon && (titleIcon != null)) {
            titleIcon?.visibility = View.VISIBLE
            val resIcon = ResourceUtils.getDrawable(data.resIconId)
            resIcon?.let {
                titleIcon?.setImageDrawable(it)
                titleIcon?.setColorFilter(color)
            }
            // If a small image URL is present, it is also loaded into the same view after the
            // resource drawable is set.
            data.defaultSmallImgUrl?.let {
                ImageLoader.loadImage(it, titleIcon)
            }
        } else {
            titleIcon?.visibility = View.GONE

        }
        // A title resource id takes priority over the plain title; with neither, the title is
        // empty.
        val title: String = if (data.titleResId == null) {
            data.title ?: ""
        } else {
            ResourceUtils.getString(data.titleResId!!)
        }
        titleType?.text = title


        val detailed: String = if (data.detailedResId == null) {
            data.detailed ?: ""
        } else {
            ResourceUtils.getString(data.detailedResId!!)
        }
        // Turns escape sequences stored as text, such as a backslash followed by n, into real
        // characters, so descriptions can hold line breaks.
        val formatDetail = StringEscapeUtils.unescapeJava(detailed)
        description?.text = formatDetail
        val defaultBigImgUrl = data.defaultBigImgUrl
        videoView?.let { video ->
            val res = video.context.resources
            // -1 means there is no background resource; otherwise its drawable is shown until the
            // video renders.
            if (data.resImgId != -1) {
                val bgImg = ResourceUtils.getDrawable(data.resImgId)
                bgImg?.let { video.background = it }
            }
            defaultBigImgUrl?.let {
                // The bitmap arrives later, so it only becomes the background if playback has not
                // started by then.
                ImageLoader.loadBitmap(video.context, defaultBigImgUrl, object : ImageLoader.LoadListener {
                    override fun onResourceReady(resource: Any?) {
                        if (resource is Bitmap) {
                            val bitmapDrawable = BitmapDrawable(res, resource)
                            // Only show the preview image while the video is not playing
                            if (!videoView?.isPlaying!!) {
                                videoView?.background = bitmapDrawable
                            }
                        }
                    }
                })
            }
            // An empty url skips sizing and playback and leaves only the preview background.
            if (data.url.isNotEmpty()) {
                val vW = data.videoWidth.toFloat()
                val vH = data.videoHeight.toFloat()
                val fixedWidth = ResourceUtils.getDimension(R.dimen.guide_video_width)
                // Keep the video's aspect ratio at the fixed width
                val fixedHeight = (vH / vW) * fixedWidth
                val videoParams = video.layoutParams
                videoParams?.width = fixedWidth.toInt()
                videoParams?.height = fixedHeight.toInt()
                val isFile = FileUtils.exists(data.path)
                video.setOnCompletionListener {
                    return@setOnCompletionListener
                }
                video.setOnPreparedListener {
                    it.isLooping = true
                    videoView?.start()
                }
                // Returning true marks the error as handled, so VideoView shows no error dialog
                // and does not call the completion listener.
                video.setOnErrorListener { mp, what, extra ->
                    return@setOnErrorListener true
                }
                // Once the first frame renders, the preview background is cleared so it no longer
                // covers the video.
                video.setOnInfoListener { mp, what, extra ->
                    if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START)
                        videoView?.background = null
                    true
                }
                // A bind during playback only stops it. Otherwise an existing file at data.path
                // plays at once, or playback is stopped and the file is downloaded first.
                if (video.isPlaying) {
                    video.stopPlayback()
                } else if (isFile) {
                    video.setVideoPath(data.path)
                    video.start()
                } else {
                    video.stopPlayback()
                    loadVideo(video, data)
                }
            }
        }
    }

    private fun loadVideo(videoView: VideoView?, bean: TutorialLocalDataBean) {
        val callback = VideoDownloadCallback(videoView, bean)
        Downloader.download(bean.url, bean.fileNameMd5, bean.dir, callback)
    }

    fun setListener(listener: CancelListener) {
        this.listener = listener
    }

    interface CancelListener {
        fun onCancelClick()
    }
}
