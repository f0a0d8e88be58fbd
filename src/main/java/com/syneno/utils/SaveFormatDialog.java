/*
 * Builds and shows a two-row list dialog and turns the tapped row into an ExportOption for the
 * listener.
 */
package com.syneno.utils;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import com.syneno.R;
import com.syneno.bean.ExportOption;

/**
 * Asks whether an animated collage is saved as a video or as a GIF.
 */
public final class SaveFormatDialog {

    public interface OnFormatSelected {
        void onSelected(ExportOption option);
    }

    private SaveFormatDialog() {
    }

    /**
     * title may be null for the default one.
     */
    public static AlertDialog show(Activity activity, String title, OnFormatSelected listener) {
        String[] items = {activity.getString(R.string.save_format_video), activity.getString(R.string.save_format_gif)};
        // Row 0 is the video item and maps to TYPE_MP4, and any other row maps to TYPE_GIF, so the
        // order of items must match. listener must not be null, or the tap throws. The dialog is
        // returned already shown.
        return new AlertDialog.Builder(activity)
                .setTitle(title != null ? title : activity.getString(R.string.save_format_title))
                .setItems(items, (dialog, which) -> listener.onSelected(
                        new ExportOption(which == 0 ? ExportOption.TYPE_MP4 : ExportOption.TYPE_GIF)))
                .show();
    }
}
