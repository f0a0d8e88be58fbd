/*
 * Builds every folder path once, when the class is first loaded, from the app's files directory
 * through ContextHolder, so that context must be available before anything touches these
 * constants. Downloads, icons and fonts each get their own subfolder. The single instance writes
 * the last video share target to a private preferences file named "share".
 */
package com.syneno.config;

import android.content.Context;

import com.android.absbase.ContextHolder;

import java.io.File;

/**
 * Where the app keeps what it downloads (under its files folder), and the share target last used
 * for a video.
 */
public class AppConstants {

    private static final String ROOT = ContextHolder.getContext().getFilesDir().getPath();
    public static final String downloadDir = ROOT + File.separator + "download";
    public static final String iconCacheDir = ROOT + File.separator + "icons";
    /** Font zips while they download. */
    public static final String FONT_DOWNLOAD_PATH = downloadDir + File.separator + "font";
    /** Downloaded font zips. */
    public static final String FONT_PATH = ROOT + File.separator + "font";
    /** Unzipped fonts, one folder per font package. */
    public static final String FONT_UNZIP_PATH = FONT_PATH + File.separator + "unzip";

    private static final AppConstants INSTANCE = new AppConstants();

    public static AppConstants get() {
        return INSTANCE;
    }

    public void saveShare(String packageName, String title) {
        // apply writes in the background, so the values may not be on disk yet when this returns.
        ContextHolder.getContext().getSharedPreferences("share", Context.MODE_PRIVATE).edit()
                .putString("video_share_package", packageName)
                .putString("video_share_title", title)
                .apply();
    }
}
