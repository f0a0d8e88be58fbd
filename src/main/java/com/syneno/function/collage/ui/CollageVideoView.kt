/*
 * Stacks a still-frame cell and a texture video view in one frame layout, and delegates the
 * CollageItemView interface to the cell. Before every draw, a pre-draw listener rebuilds the
 * video's transform from the cell's bitmap size and draw matrix, so any change to the cell's
 * matrix reaches the video on the next frame. Playback and sound calls go to the video view, and
 * release frees both children.
 */
package com.syneno.function.collage.ui

import android.content.Context
import android.graphics.Matrix
import android.view.ViewGroup
import android.widget.FrameLayout
import com.syneno.ui.view.TextureVideoView

/**
 * A video cell: the [cell] shows the first frame and takes every gesture, and a
 * [TextureVideoView] above it plays the video through the cell's draw matrix, so the video
 * follows the user's pan and zoom. The sound is off until [setSoundOn].
 */
class CollageVideoView(context: Context, private val cell: CollagePathView) : FrameLayout(context),
        CollageItemView by cell {

    private val videoView = TextureVideoView(context)
    private var soundOn = false

    init {
        addView(cell, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // It is added second, so it sits above the cell in drawing order.
        addView(videoView, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // Returning true lets the draw go ahead. The listener runs on every pre-draw pass of the
        // view tree, not only when the cell changes.
        viewTreeObserver.addOnPreDrawListener {
            syncVideoTransform()
            true
        }
    }

    private fun syncVideoTransform() {
        // Before layout, or before the cell has a bitmap, the ratios below would be zero or a
        // division by zero, so the previous transform is kept.
        if (width == 0 || height == 0 || cell.getBitmapWidth() == 0) {
            return
        }
        val matrix = Matrix()
        // A TextureView stretches its content to the view's size, so this first maps view space to
        // bitmap space; the cell's draw matrix then maps bitmap to screen. For example, a 1000x500
        // bitmap in a 500x500 view scales x by 2 and y by 1.
        matrix.setScale(cell.getBitmapWidth().toFloat() / width, cell.getBitmapHeight().toFloat() / height)
        matrix.postConcat(cell.getDrawMatrix())
        videoView.setTransform(matrix)
    }

    fun setSoundOn(soundOn: Boolean) {
        this.soundOn = soundOn
        videoView.setSoundOn(soundOn)
    }

    fun isSoundOn(): Boolean = soundOn

    fun setPlaybackCallback(callback: TextureVideoView.PlaybackCallback, index: Int) {
        videoView.setPlaybackCallback(callback, index)
    }

    override fun setVideoPath(path: String) {
        videoView.setVideoPath(path)
    }

    override fun startPlayback() {
        videoView.start()
    }

    override fun pausePlayback() {
        videoView.pause()
    }

    override fun release() {
        videoView.release()
        cell.release()
    }
}
