/*
 * Static registry of the built-in sticker sources, built once when the class loads. That requires
 * the app context from ContextHolder to be ready at that point. The emoji source takes its names
 * from a string array and maps each one to a path. The world-cup source lists an assets folder.
 * The LinkedHashMap keys them by package id in insertion order, emoji first, and PluginSticker
 * reads them from it.
 */
package com.syneno.function.sticker.emoji;

import android.text.TextUtils;

import com.syneno.R;
import com.syneno.function.loader.EmojiBitmapLoader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class StickerSources {

    /**
     * Created in its field initializer, which runs before the static block below, so it exists
     * when the block calls initialize on it.
     */
    public static final EmojiSource emojiSource = new EmojiSource();
    public static final WorldCupSource worldCupSource;


    public static final Map<String, StickerSource> sources;

    static {
        emojiSource.initialize();
        worldCupSource = new WorldCupSource();
        worldCupSource.initialize();

        sources = new LinkedHashMap<>();
        sources.put(emojiSource.getPackageId(), emojiSource);
        sources.put(worldCupSource.getPackageId(), worldCupSource);

    }

    public static class WorldCupSource extends StickerSource {

        private static final String resourceClass = EmojiBitmapLoader.class.getName();

        @Override
        protected void initialize() {
            title = "world cup";
            packageId = "com.syneno.plugins.sticker.inside.worldcup";
            usesFilePaths = true;
            String[] tempNames;
            try {
                // Empty names are dropped, and each remaining file becomes a path under the same
                // folder; a file a.png becomes stickers/flag/512/a.png.
                tempNames = com.android.absbase.ContextHolder.getContext().getAssets().list("stickers/flag/512");
                ArrayList<String> names = new ArrayList<>(tempNames.length);
                for (String name : tempNames) {
                    if (!TextUtils.isEmpty(name)) {
                        names.add(name);
                    }
                }
                int size = names.size();
                paths = new String[size];
                this.names = new String[size];
                for (int i = 0; i < size; i++) {
                    this.names[i] = names.get(i);
                    paths[i] = "stickers/flag/512" + File.separator + this.names[i];
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            imageIds = null;
            logoRes = R.drawable.strick_logo_worldcup;
            logoPath = "stickers/flag/logo/strick_logo.png";
        }

    }


    public static class EmojiSource extends StickerSource {

        private static final String resourceClass = EmojiBitmapLoader.class.getName();

        @Override
        protected void initialize() {
            title = "emoji";
            names = com.android.absbase.ContextHolder.getContext().getResources().getStringArray(R.array.sticker_emojis);
            paths = new String[names.length];
            for (int i = 0; i < names.length; i++) {
                // Each path index matches its name index, so position i in both arrays is the same
                // sticker.
                paths[i] = EmojiBitmapLoader.getPath(names[i]);
            }
            packageId = "com.syneno.plugins.sticker.inside.emoji";
            usesFilePaths = true;
            imageIds = null;
            logoRes = R.drawable.gird_icon_emoji;
        }

    }

    /**
     * Base for a built-in source. A subclass fills every field in initialize, which the static
     * block calls once; the getters then only read those fields.
     */
    public abstract static class StickerSource {
        protected String packageId;
        protected String[] paths;
        protected int[] imageIds;
        protected boolean usesFilePaths = false;

        protected String title;
        protected String[] names;

        protected int logoRes;
        protected String logoPath;


        protected abstract void initialize();

        public String getPackageId() {
            return packageId;
        }

        public boolean usesFilePathsFlag() {
            return usesFilePaths;
        }

        public String[] getPaths() {
            return paths;
        }

        public int[] getImageIds() {
            return imageIds;
        }

        public int getLogoRes() {
            return logoRes;
        }

        public String getLogoPath() {
            return logoPath;
        }

        public String[] getNames() {
            return names;
        }

        public String getTitle() {
            return title;
        }
    }
}
