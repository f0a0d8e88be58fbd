/*
 * Copies a bitmap's pixels into an int array at a working scale, measures and adjusts that array
 * in place, and builds a new bitmap in getBitmap. Callers give regions in source pixels, and box
 * converts them. An optional mask, set by applyMask after construction, makes blend mix each
 * adjusted pixel with its old value, so contrast, levels and colour shift act only where the mask
 * is light; blur and setOpacity ignore it. Measurements read the current array, so their results
 * depend on which adjustments ran before.
 */
package com.syneno.function.camera.face;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.syneno.function.camera.outline.Region2;
import com.syneno.function.camera.outline.Rgb;

/**
 * Pixel work on a copy of a bitmap, kept at the given scale. Regions and {@link #width}/{@link #height} are in the
 * source bitmap's pixels. A mask (see {@link #applyMask}) limits the adjustments to where it is light.
 */
public class BitmapProcessor {
    /** Size of the source bitmap. */
    public int width;
    public int height;
    /** When set, {@link #applyColorShift} takes the texture's paper level from offsetX (left half) and offsetY. */
    public boolean useOffset;
    /**
     * Read only when useOffset is set; a value under 1 counts as 1, so there is no division by
     * zero.
     */
    public int offsetX;
    public int offsetY;

    /**
     * The working scale. w and h are the source size times it, at least 1 each: 1000x800 at 0.5
     * gives 500x400.
     */
    private final float scale;
    private final int w;
    private final int h;
    /**
     * ARGB pixels in row-major order with w per row, so pixel (x, y) is at y * w + x.
     */
    private int[] pixels;
    /**
     * A per-pixel weight from 0 to 1, aligned with pixels; null means adjustments apply fully.
     */
    private float[] mask;
    private Region2 region;

    public BitmapProcessor(Bitmap source) {
        this(source, 1f);
    }

    public BitmapProcessor(Bitmap source, float scale) {
        this.scale = scale;
        width = source.getWidth();
        height = source.getHeight();
        w = Math.max(1, Math.round(width * scale));
        h = Math.max(1, Math.round(height * scale));
        Bitmap scaled = scale == 1f ? source : Bitmap.createScaledBitmap(source, w, h, true);
        pixels = new int[w * h];
        scaled.getPixels(pixels, 0, w, 0, 0, w, h);
        // Only a copy made here is recycled; the caller's bitmap is left alone.
        if (scaled != source) scaled.recycle();
    }

    public Region2 region(int x, int y, int width, int height) {
        return new Region2(x, y, width, height);
    }

    /** The area {@link #averageBrightness} measures within. */
    public void setRegion(Region2 region) {
        this.region = region;
    }

    public Rgb averageColor(Region2 area) {
        long r = 0, g = 0, b = 0;
        // An area outside the image gives an empty box, so no loop runs and the returned Rgb keeps
        // its initial values.
        int[] box = box(area);
        int count = 0;
        for (int y = box[1]; y < box[3]; y++) {
            for (int x = box[0]; x < box[2]; x++) {
                int c = pixels[y * w + x];
                r += Color.red(c);
                g += Color.green(c);
                b += Color.blue(c);
                count++;
            }
        }
        Rgb rgb = new Rgb();
        if (count > 0) {
            // Integer division truncates: a sum of 1001 over 4 pixels gives 250.
            rgb.r = (int) (r / count);
            rgb.g = (int) (g / count);
            rgb.b = (int) (b / count);
        }
        return rgb;
    }

    /** Mean of (r + g + b) / 3. */
    public int averageGray(Region2 area) {
        Rgb c = averageColor(area);
        // A plain average of the channels, unlike the weighted sum in averageLuminance.
        return (c.r + c.g + c.b) / 3;
    }

    public int averageLuminance(Region2 area) {
        Rgb c = averageColor(area);
        return luminance(c.r, c.g, c.b);
    }

    /** Mean of the brightest channel, within the area set by {@link #setRegion} if any. */
    public float averageBrightness(Region2 area) {
        int[] box = box(area);
        if (region != null) {
            int[] limit = box(region);
            // The intersection of both boxes; when they do not overlap, the loops do not run and
            // the result is 0.
            box = new int[]{Math.max(box[0], limit[0]), Math.max(box[1], limit[1]), Math.min(box[2], limit[2]),
                    Math.min(box[3], limit[3])};
        }
        long sum = 0;
        int count = 0;
        for (int y = box[1]; y < box[3]; y++) {
            for (int x = box[0]; x < box[2]; x++) {
                int c = pixels[y * w + x];
                sum += Math.max(Color.red(c), Math.max(Color.green(c), Color.blue(c)));
                count++;
            }
        }
        return count == 0 ? 0 : (float) sum / count;
    }

    /**
     * Tints a dark-part texture for a multiply draw: its paper stays white, and the darker a pixel is than the paper,
     * the more it turns towards the skin colour (left colour on the left half, right on the right), by amount and by
     * the start level (xStart left, yStart right) over 255.
     */
    public void applyColorShift(Rgb left, Rgb right, float amount, int xStart, int yStart) {
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // For odd widths the middle column belongs to the right half, because w / 2
                // truncates.
                boolean leftSide = x < w / 2;
                Rgb skin = leftSide ? left : right;
                // The paper level is the luminance treated as blank: pixels at or above it turn
                // white.
                float paper = useOffset ? Math.max(1, leftSide ? offsetX : offsetY) : 255f;
                float start = (leftSide ? xStart : yStart) / 255f;
                int c = pixels[y * w + x];
                // With paper 255, amount 1 and start 255, luminance 127 gives dark ≈ 0.5 and shade
                // ≈ 0.5, and a skin red of 200 becomes 255 − 0.5 × 55 ≈ 227.
                float dark = clamp01((paper - luminance(Color.red(c), Color.green(c), Color.blue(c))) / paper);
                float shade = Math.min(1f, dark * amount * start);
                // The new colour depends only on darkness and skin colour: the pixel's own hue is
                // replaced and its alpha kept.
                int tinted = Color.argb(Color.alpha(c), (int) (255 - shade * (255 - skin.r)),
                        (int) (255 - shade * (255 - skin.g)), (int) (255 - shade * (255 - skin.b)));
                pixels[y * w + x] = blend(c, tinted, y * w + x);
            }
        }
    }

    /** Multiplies every pixel's alpha by alpha / 255. */
    public void setOpacity(int alpha) {
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            // Not masked: alpha 200 at 128 becomes 200 × 128 / 255 = 100, and the colour bits are
            // untouched.
            pixels[i] = (c & 0x00FFFFFF) | ((Color.alpha(c) * alpha / 255) << 24);
        }
    }

    /** Moves each channel away from pivot by 1 + amount (below 0 lowers contrast). */
    public void adjustContrast(float amount, int pivot) {
        float factor = 1 + amount;
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            // With amount 0.5 and pivot 128, a red of 200 gives 128 + 72 × 1.5 = 236; amount −1
            // flattens every channel to the pivot.
            int adjusted = Color.argb(Color.alpha(c), channel(pivot + (Color.red(c) - pivot) * factor),
                    channel(pivot + (Color.green(c) - pivot) * factor), channel(pivot + (Color.blue(c) - pivot) * factor));
            pixels[i] = blend(c, adjusted, i);
        }
    }

    /** Takes mask (stretched to this image) as the weight of later adjustments: its lightness times its alpha. */
    public void applyMask(Bitmap source) {
        // Stretched to the working size so that mask indices match pixels; a new mask replaces any
        // earlier one.
        Bitmap scaled = Bitmap.createScaledBitmap(source, w, h, true);
        int[] values = new int[w * h];
        scaled.getPixels(values, 0, w, 0, 0, w, h);
        if (scaled != source) scaled.recycle();
        mask = new float[w * h];
        for (int i = 0; i < values.length; i++) {
            int c = values[i];
            // Opaque white gives 1, black or transparent gives 0, and half-transparent white gives
            // 0.5.
            mask[i] = luminance(Color.red(c), Color.green(c), Color.blue(c)) / 255f * Color.alpha(c) / 255f;
        }
    }

    /** The mask-weighted mean luminance in the area; 0 where no mask covers it. */
    public int maskedLevel(Region2 area) {
        int[] box = box(area);
        float sum = 0, weight = 0;
        for (int y = box[1]; y < box[3]; y++) {
            for (int x = box[0]; x < box[2]; x++) {
                int c = pixels[y * w + x];
                // Without a mask each pixel weighs 1, which gives the plain mean luminance.
                float m = mask == null ? 1 : mask[y * w + x];
                sum += luminance(Color.red(c), Color.green(c), Color.blue(c)) * m;
                weight += m;
            }
        }
        return weight == 0 ? 0 : Math.round(sum / weight);
    }

    /** Box blur of the given radius, repeated passes times. */
    public void blur(int radius, int passes) {
        // A radius below 1 or zero passes leave the image unchanged; each pass runs horizontally,
        // then vertically.
        if (radius < 1) return;
        for (int pass = 0; pass < passes; pass++) {
            pixels = boxBlur(boxBlur(pixels, w, h, radius, true), w, h, radius, false);
        }
    }

    /**
     * Deepens the shadows: a pixel darker than threshold percent of brightLevel is darkened by contrast times how far
     * below that it is, then mixed in by bleed (and the mask).
     */
    public void applyLevels(int threshold, float contrast, float bleed, int brightLevel) {
        float cut = brightLevel * threshold / 100f;
        // A cut of 0 or less would divide by zero below, and no luminance lies under it anyway.
        if (cut <= 0) return;
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            int l = luminance(Color.red(c), Color.green(c), Color.blue(c));
            if (l >= cut) continue;
            // brightLevel 200 and threshold 50 give cut 100; luminance 40 with contrast 1 and
            // bleed 1 gives keep = 1 − 0.6 = 0.4, so each channel is multiplied by 0.4.
            float keep = 1 - Math.min(1f, contrast * (cut - l) / cut) * Math.min(1f, bleed);
            int darker = Color.argb(Color.alpha(c), channel(Color.red(c) * keep), channel(Color.green(c) * keep),
                    channel(Color.blue(c) * keep));
            pixels[i] = blend(c, darker, i);
        }
    }

    /** The work at its scale. */
    public Bitmap getBitmap() {
        // At working size, w by h, so a scale below 1 returns a bitmap smaller than the source.
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    public void release() {
        pixels = new int[0];
        mask = null;
    }

    /** The area as [left, top, right, bottom) in working pixels, clipped to the image. */
    private int[] box(Region2 area) {
        // Left and top round down and right and bottom round up, so partly covered pixels count:
        // origin 10,10 and size 5x5 at scale 0.5 give a three-by-three box from 5,5 to 8,8.
        int left = (int) Math.floor(area.origin.x * scale);
        int top = (int) Math.floor(area.origin.y * scale);
        int right = (int) Math.ceil((area.origin.x + area.size.width) * scale);
        int bottom = (int) Math.ceil((area.origin.y + area.size.height) * scale);
        return new int[]{Math.max(0, left), Math.max(0, top), Math.min(w, right), Math.min(h, bottom)};
    }

    /** from mixed towards to by the mask weight at index i (fully without a mask). */
    private int blend(int from, int to, int i) {
        if (mask == null) return to;
        float m = mask[i];
        // A linear mix for each channel, alpha included: mask 0.25 from 100 towards 200 gives 125.
        return Color.argb(channel(Color.alpha(from) + (Color.alpha(to) - Color.alpha(from)) * m),
                channel(Color.red(from) + (Color.red(to) - Color.red(from)) * m),
                channel(Color.green(from) + (Color.green(to) - Color.green(from)) * m),
                channel(Color.blue(from) + (Color.blue(to) - Color.blue(from)) * m));
    }

    private static int[] boxBlur(int[] src, int w, int h, int radius, boolean horizontal) {
        int[] out = new int[src.length];
        int lines = horizontal ? h : w, length = horizontal ? w : h;
        for (int line = 0; line < lines; line++) {
            for (int k = 0; k < length; k++) {
                int a = 0, r = 0, g = 0, b = 0, count = 0;
                // Near the edges the window is cut short and count shrinks, so edge pixels average
                // fewer neighbours instead of darkening: radius 2 at k = 0 averages three pixels.
                for (int j = Math.max(0, k - radius); j <= Math.min(length - 1, k + radius); j++) {
                    int c = src[horizontal ? line * w + j : j * w + line];
                    a += Color.alpha(c);
                    r += Color.red(c);
                    g += Color.green(c);
                    b += Color.blue(c);
                    count++;
                }
                out[horizontal ? line * w + k : k * w + line] = Color.argb(a / count, r / count, g / count, b / count);
            }
        }
        return out;
    }

    private static int luminance(int r, int g, int b) {
        // An integer form of the ITU-R BT.601 weights 0.299, 0.587 and 0.114; white gives 255000 /
        // 1000 = 255.
        return (r * 299 + g * 587 + b * 114) / 1000;
    }

    private static float clamp01(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    private static int channel(float value) {
        // Rounds to the nearest integer, then clamps to 0..255.
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
