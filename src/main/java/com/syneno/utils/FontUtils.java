/*
 * Keeps three fixed sans-serif typefaces, regular, bold and medium, and sets one of them on the
 * given text views. It can also walk a dialog's whole view tree and give every text view the
 * regular face. The typefaces are created once when the class loads and are shared by every call.
 */
package com.syneno.utils;

import android.app.Dialog;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Applies the app's UI typefaces to text views. */
public final class FontUtils {
    public static final Typeface typeface = Typeface.create("sans-serif", Typeface.NORMAL);
    private static final Typeface bold = Typeface.create("sans-serif", Typeface.BOLD);
    private static final Typeface medium = Typeface.create("sans-serif-medium", Typeface.NORMAL);

    private FontUtils() {
    }

    private static void set(Typeface face, TextView... views) {
        for (TextView v : views) {
            // Null entries are skipped, so callers may pass views that a layout variant lacks.
            if (v != null) {
                v.setTypeface(face);
            }
        }
    }

    public static void applyFont(TextView... views) {
        set(typeface, views);
    }

    public static void setBold(TextView... views) {
        set(bold, views);
    }

    public static void applyTabFont(TextView... views) {
        set(medium, views);
    }

    public static void applyCountFont(TextView... views) {
        set(medium, views);
    }

    /** Applies the regular typeface to every text view of the dialog's window. */
    public static void apply(Dialog dialog) {
        if (dialog.getWindow() != null) {
            applyTree(dialog.getWindow().getDecorView());
        }
    }

    private static void applyTree(View view) {
        // TextView subclasses such as buttons and edit fields match here too. The recursion goes
        // down only through ViewGroups, because only they have children.
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(typeface);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyTree(group.getChildAt(i));
            }
        }
    }
}
