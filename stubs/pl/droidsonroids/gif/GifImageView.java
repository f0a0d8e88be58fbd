/*
 * Stand-in for android-gif-drawable's GifImageView (pl.droidsonroids.gif), whose native library
 * cannot load here. It is a plain ImageView; a GifDrawable set on it animates itself.
 */
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {

    public GifImageView(Context context, AttributeSet attrs) {
        // A GIF given as the src attribute is not turned into a GifDrawable here, unlike the real
        // view.
        super(context, attrs);
    }
}
