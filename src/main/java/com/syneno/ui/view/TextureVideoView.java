/*
 * Ties a MediaPlayer to the TextureView's surface. openVideo runs from both setVideoPath and
 * onSurfaceTextureAvailable, and only a call that finds both path and surface set builds and
 * prepares a player. Destroying the surface releases the player, and a new surface prepares it
 * again from the stored path. startWhenPrepared carries a start request across preparation.
 */
package com.syneno.ui.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.TextureView;

/**
 * Plays one video file on a TextureView with a MediaPlayer. The player is prepared when both the
 * path and the surface are there; a start asked for before that runs once it is prepared. Every
 * player event goes to the PlaybackCallback together with the index given with it.
 */
public class TextureVideoView extends TextureView implements TextureView.SurfaceTextureListener {

    public interface PlaybackCallback {
        void onCompletion(MediaPlayer player, int index);

        boolean onError(MediaPlayer player, int index, int what, int extra);

        boolean onInfo(MediaPlayer player, int index, int what, int extra);

        void onPrepared(MediaPlayer player, int index);

        void onBufferingUpdate(MediaPlayer player, int index, int percent);

        void onVideoSizeChanged(MediaPlayer player, int index, int width, int height);
    }

    private MediaPlayer player;
    private Surface surface;
    private String path;
    private PlaybackCallback callback;
    private int index;
    /**
     * True only between onPrepared and the next release; start and pause touch the player only
     * while it is set.
     */
    private boolean prepared;
    private boolean startWhenPrepared;
    /**
     * Kept apart from the player so that a setting made before preparation is applied in
     * onPrepared.
     */
    private boolean soundOn;

    public TextureVideoView(Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    public void setPlaybackCallback(PlaybackCallback callback, int index) {
        this.callback = callback;
        // index is handed back unchanged with every event, so one callback can serve several
        // views.
        this.index = index;
    }

    public void setVideoPath(String path) {
        this.path = path;
        openVideo();
    }

    public void setSoundOn(boolean soundOn) {
        this.soundOn = soundOn;
        if (player != null) {
            float volume = soundOn ? 1.0F : 0.0F;
            player.setVolume(volume, volume);
        }
    }

    public void start() {
        if (prepared) {
            // Each start plays from the beginning rather than resuming after a pause.
            player.seekTo(0);
            player.start();
        } else {
            startWhenPrepared = true;
        }
    }

    public void pause() {
        // Clearing it cancels a start still waiting for preparation.
        startWhenPrepared = false;
        if (prepared && player.isPlaying()) {
            player.pause();
        }
    }

    public void release() {
        startWhenPrepared = false;
        releasePlayer();
    }

    private void releasePlayer() {
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void openVideo() {
        if (path == null || surface == null) {
            return;
        }
        // A new path or a new surface discards any earlier player before a fresh one is built.
        releasePlayer();
        player = new MediaPlayer();
        player.setOnPreparedListener(mp -> {
            prepared = true;
            setSoundOn(soundOn);
            if (callback != null) {
                callback.onPrepared(mp, index);
            }
            if (startWhenPrepared) {
                // prepared is already true here, so start seeks to 0 and plays instead of queuing
                // again.
                start();
            }
        });
        player.setOnCompletionListener(mp -> {
            if (callback != null) {
                callback.onCompletion(mp, index);
            }
        });
        // With no callback this returns false, which lets MediaPlayer go on to call the completion
        // listener.
        player.setOnErrorListener((mp, what, extra) -> callback != null && callback.onError(mp, index, what, extra));
        player.setOnInfoListener((mp, what, extra) -> callback != null && callback.onInfo(mp, index, what, extra));
        player.setOnBufferingUpdateListener((mp, percent) -> {
            if (callback != null) {
                callback.onBufferingUpdate(mp, index, percent);
            }
        });
        player.setOnVideoSizeChangedListener((mp, width, height) -> {
            if (callback != null) {
                callback.onVideoSizeChanged(mp, index, width, height);
            }
        });
        try {
            player.setDataSource(path);
            player.setSurface(surface);
            player.prepareAsync();
        } catch (Exception e) {
            if (callback != null) {
                callback.onError(player, index, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
            releasePlayer();
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        surface = new Surface(texture);
        openVideo();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        releasePlayer();
        surface = null;
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }
}
