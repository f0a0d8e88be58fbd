package com.syneno.glide;

import android.app.Activity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

/** Glide's request manager for an activity, under the name some callers use. */
public final class ImageLoader2 {
    private ImageLoader2() {
    }

    public static RequestManager with(Activity activity) {
        return Glide.with(activity);
    }
}
