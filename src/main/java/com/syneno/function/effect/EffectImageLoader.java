/*
 * Lists the four built-in font families and finds each downloaded font by scanning its unzip
 * folder for a .ttf or .otf file. isInstalled, getTypeface and loadIcon all go through that scan,
 * so a downloaded font counts as usable only after it has been unzipped. isDownloaded checks a
 * different place: the zip in the font folder, whose name StoreManager derives from the download
 * URL. The helpers are static, so they work without the singleton instance.
 */
package com.syneno.function.effect;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.widget.ImageView;

import com.syneno.config.AppConstants;
import com.syneno.function.store.EffectBean;
import com.syneno.function.store.StoreManager;
import com.syneno.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Fonts for the text tool: the built-in families, whose package name is the family name, and
 * downloaded fonts, whose files are unzipped into a folder named after their package.
 */
public class EffectImageLoader {
    private static final EffectImageLoader instance = new EffectImageLoader();
    /**
     * Each name is passed to Typeface.create as a family, except "DEFAULT", which getTypeface maps
     * to the Typeface.DEFAULT constant.
     */
    private static final String[] BUILDIN_FONTS = {"DEFAULT", "serif", "monospace", "cursive"};

    public static EffectImageLoader getInstance() {
        return instance;
    }

    public List<EffectBean> getFontList() {
        // Only built-in families are listed, and a new list is built on each call.
        List<EffectBean> fonts = new ArrayList<>();
        for (String family : BUILDIN_FONTS) {
            // The family name becomes the bean's package name, which getTypeface later reads back
            // to build the typeface.
            fonts.add(new EffectBean(family, true, null, false));
        }
        return fonts;
    }

    /**
     * The unzipped font file of a downloaded font, or null.
     */
    private static File getFontFile(EffectBean bean) {
        // listFiles returns null when the folder is missing or is not a directory, which makes the
        // method return null. When several font files exist, the first one in listing order wins,
        // and File.listFiles does not guarantee that order.
        File[] files = new File(AppConstants.FONT_UNZIP_PATH, bean.getPkgName()).listFiles();
        if (files != null) {
            for (File file : files) {
                // The name is lower-cased so that ".TTF" or ".OTF" also match.
                String name = file.getName().toLowerCase();
                if (name.endsWith(".ttf") || name.endsWith(".otf")) {
                    return file;
                }
            }
        }
        return null;
    }

    public static boolean isInstalled(EffectBean bean) {
        return bean.isBuildin() || getFontFile(bean) != null;
    }

    /**
     * Whether the font's zip is in the font folder, waiting to be unzipped.
     */
    public static boolean isDownloaded(EffectBean bean) {
        // A bean without a URL, such as a built-in family, never counts as downloaded.
        if (bean.getDownloadUrl() == null) {
            return false;
        }
        String zipName = StoreManager.getInstance().getZipName(FileUtils.getNameFromUrl(bean.getDownloadUrl()));
        return new File(AppConstants.FONT_PATH, zipName).exists();
    }

    /**
     * Falls back to the default typeface when a downloaded font has no file.
     */
    public static Typeface getTypeface(EffectBean bean) {
        if (bean.isBuildin()) {
            return "DEFAULT".equals(bean.getPkgName()) ? Typeface.DEFAULT : Typeface.create(bean.getPkgName(), Typeface.NORMAL);
        }
        File file = getFontFile(bean);
        // A missing file silently falls back, so callers cannot tell a broken download from the
        // default font.
        return file != null ? Typeface.createFromFile(file) : Typeface.DEFAULT;
    }

    /**
     * Shows a sample of the font as its icon.
     */
    public static void loadIcon(EffectBean bean, ImageView view) {
        // A new 96x96 transparent bitmap is built on every call. With CENTER alignment, the x of
        // 48 centres "Aa" horizontally, and a baseline at 64 with 44 px text keeps the glyphs near
        // the middle.
        Bitmap icon = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(44);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(getTypeface(bean));
        new Canvas(icon).drawText("Aa", 48, 64, paint);
        view.setImageBitmap(icon);
    }
}
