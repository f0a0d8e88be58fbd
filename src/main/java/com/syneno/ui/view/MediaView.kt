/*
 * Plays one video on a SurfaceView and keeps a cover image in front whenever nothing is playing.
 * Playback starts only once three things hold: the surface exists, the player is prepared, and a
 * start has been requested. PlayerEventListener receives both the surface callbacks and every
 * MediaPlayer callback, and it updates the shared flags surfaceReady, prepared and startRequested,
 * so preparation and the start request can happen in either order. A source set before the surface
 * exists is prepared when surfaceCreated fires, and a start requested before preparation runs from
 * onPrepared. Detaching from the window releases the player, and a later start creates a new one.
 */
package com.syneno.ui.view

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaPlayer
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView

import com.android.absbase.helper.log.Logger
import com.syneno.R

/**
 * Video player view that shows a cover image until playback starts.
 */
class MediaView  @JvmOverloads constructor (context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0)
    : FrameLayout(context, attrs, defStyleAttr, defStyleRes) {

    private val tag = MediaView::class.java.name
    /**
     * One listener object serves the surface holder and every player callback, and it reads and
     * writes this view's private state.
     */
    private val playerListener = PlayerEventListener(this)

    private var surfaceView: SurfaceView? = null
    private var coverImage: ImageView? = null
    private var mediaPlayer: MediaPlayer? = null
    private var dataSource: String? = null
    private var looping: Boolean = false
    private var startDelay: Long = 0
    /**
     * Start task posted by playWithDelay, kept so that pausePlayback can cancel it before it runs.
     */
    private var pendingStart: Runnable? = null
    /**
     * Surface availability, preparation and the start request are tracked separately because their
     * callbacks arrive in no fixed order.
     */
    private var surfaceReady: Boolean = false
    private var prepared: Boolean = false
    private var startRequested: Boolean = false

    fun setLooping(looping: Boolean) {
        this.looping = looping
    }

    fun isLooping(): Boolean = looping

    override fun onFinishInflate() {
        super.onFinishInflate()

        bindViews()
        createPlayer()
    }

    fun setDefaultImage(resId: Int) {
        this.coverImage?.setImageResource(resId)
    }

    fun setDefaultImage(bitmap: Bitmap) {
        this.coverImage?.setImageBitmap(bitmap)
    }

    /**
     * Null sources are ignored. prepared is cleared before the reset, so requestStart cannot start
     * the player on the old source. Preparation begins now only if the surface exists; otherwise
     * surfaceCreated begins it. Errors are printed and leave prepared false.
     */
    fun setDataSource(source: String?) {
        val src = source ?: return

        prepared = false

        try {
            this.mediaPlayer?.reset()
            this.mediaPlayer?.setDataSource(src)

            if (surfaceReady) mediaPlayer?.prepareAsync()
        }
        catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Same flow as setDataSource, but reads a file from the app's assets through an
     * AssetFileDescriptor, passing its offset and length because the asset can sit inside a larger
     * file; use closes the descriptor when the block ends.
     */
    fun setAssetDataSource(source: String?) {
        val src = source ?: return

        prepared = false

        try {
            this.resources?.assets?.openFd(src)?.use {
                mediaPlayer?.reset()
                mediaPlayer?.setDataSource(it.fileDescriptor, it.startOffset, it.length)

                if (surfaceReady) mediaPlayer?.prepareAsync()
            }
        }
        catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Hides the cover and starts the player, either at once or after startDelay milliseconds with
     * the cover shown in the meantime. Example: requestStart(500) before preparation only records
     * the request; onPrepared then hides the cover, and this method shows it again and posts the
     * start 500 ms later.
     */
    private fun playWithDelay() {
        if (mediaPlayer == null) createPlayer()

        val runnable = Runnable {
            coverImage?.visibility = View.GONE
            surfaceView?.bringToFront()

            try {
                mediaPlayer?.videoWidth
                mediaPlayer?.videoHeight
                mediaPlayer?.start()
            }
            catch (e: Exception) {
            }
        }

        if (startDelay > 0) {
            displayCover()
            pendingStart = runnable
            handler.postDelayed(runnable, startDelay)
        }
        else {
            runnable.run()
        }
    }

    private fun displayCover() {
        coverImage?.visibility = View.VISIBLE
        coverImage?.bringToFront()
    }

    private fun prepareAsyncSafely() {
        try { mediaPlayer?.prepareAsync() } catch (e: Exception) { }
    }

    /**
     * Records the delay and the request even when playback cannot start yet; it starts now only if
     * the player is prepared and not already playing.
     */
    fun requestStart(delay: Long) {
        startDelay = delay
        startRequested = true

        if (prepared && (mediaPlayer?.isPlaying != true)) playWithDelay()
    }

    fun pausePlayback() {
        // Cancels a pending delayed start first, so a task posted earlier cannot start a view that
        // has been paused.
        removeCallbacks(pendingStart)
        if (mediaPlayer != null && mediaPlayer?.isPlaying == true) {
            try {
                mediaPlayer?.pause()
            }
            catch (e: Exception) {
            }
        }
    }

    private fun bindViews() {
        coverImage = findViewById<View>(R.id.image_view) as? ImageView

        surfaceView = findViewById<View>(R.id.surfaceView) as? SurfaceView
        surfaceView?.let {
            it.setZOrderOnTop(false)
            // Surface lifecycle callbacks drive preparation and the surfaceReady flag.
            it.holder.addCallback(playerListener)
        }

        coverImage?.visibility = View.VISIBLE
        coverImage?.bringToFront()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // The player is released and dropped here; playWithDelay builds a new one if a start comes
        // later.
        mediaPlayer?.release()
        mediaPlayer = null
    }

    /**
     * Registers the shared listener for every player event and attaches the surface only if it
     * already exists; otherwise surfaceCreated attaches it.
     */
    private fun createPlayer() {
        val player = MediaPlayer()

        if (surfaceReady) player.setDisplay(surfaceView?.holder)

        player.setOnCompletionListener(playerListener)
        player.setOnErrorListener(playerListener)
        player.setOnInfoListener(playerListener)
        player.setOnPreparedListener(playerListener)
        player.setOnSeekCompleteListener(playerListener)
        player.setOnVideoSizeChangedListener(playerListener)

        setDataSource(dataSource)

        mediaPlayer = player
    }

    private class PlayerEventListener(private val owner: MediaView) : MediaPlayer.OnCompletionListener,
            MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener
            , MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback {

        override fun onCompletion(mp: MediaPlayer) {
            Logger.debug(owner.tag, "onCompletion")
            // Looping restarts through playWithDelay, which repeats any start delay; otherwise the
            // cover is shown again.
            if (owner.isLooping()) owner.playWithDelay() else owner.displayCover()
        }

        override fun onVideoSizeChanged(mp: MediaPlayer, width: Int, height: Int) {
            Logger.debug(owner.tag, "onVideoSizeChanged: width=$width, height=$height")
        }

        override fun onSeekComplete(mp: MediaPlayer) {
            Logger.debug(owner.tag, "onSeekComplete: ${mp?.currentPosition ?: "null"}")
        }

        override fun onPrepared(mp: MediaPlayer) {
            Logger.debug(owner.tag, "onPrepared")
            // Marks the player ready, so from now on requestStart can start it directly.
            owner.prepared = true

            owner.coverImage?.visibility = View.GONE
            owner.surfaceView?.bringToFront()

            if (owner.startRequested) owner.playWithDelay()
        }

        override fun onInfo(mp: MediaPlayer, what: Int, extra: Int): Boolean {
            Logger.debug(owner.tag, "onInfo: what=$what, extra=$extra")

            // Returning false leaves the info event unhandled by this listener.
            return false
        }

        override fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean {
            Logger.debug(owner.tag, "onError: what=$what, extra=$extra")
            owner.displayCover()

            // Returning true marks the error as handled, so MediaPlayer does not go on to call
            // onCompletion.
            return true
        }

        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            Logger.debug(owner.tag, "surfaceChanged: format=$format, width=$width, height=$height")
        }

        override fun surfaceDestroyed(holder: SurfaceHolder) {
            Logger.debug(owner.tag, "surfaceDestroyed")
            // Clearing the flag makes later source changes wait for the next surfaceCreated before
            // preparing.
            owner.surfaceReady = false

            owner.pausePlayback()
        }

        override fun surfaceCreated(holder: SurfaceHolder) {
            Logger.debug(owner.tag, "surfaceCreated")
            owner.surfaceReady = true

            owner.mediaPlayer?.setDisplay(holder)

            // A new surface either begins preparation or, when the player is already prepared,
            // requests a start with the last delay. That call also sets startRequested, so
            // playback resumes even if no start had been requested before.
            if (owner.prepared.not()) owner.prepareAsyncSafely()
            else owner.requestStart(owner.startDelay)
        }
    }

}
