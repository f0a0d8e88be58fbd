/*
 * A lazy, process-wide singleton holding an unmodifiable list with one PluginSticker per entry of
 * StickerSources.sources. reload builds a fresh list and swaps it in through a volatile field, so
 * readers see either the old list or the new one whole.
 */
package com.syneno.function.sticker.emoji;

import android.content.Context;

import com.android.absbase.ContextHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The sticker sets the editor offers, one PluginSticker per built-in source in StickerSources
 * order. The first getInstance() loads them; reload() builds the list again.
 */
public class StickerRepository {

    private static StickerRepository instance;
    private volatile List<BaseSticker> stickers = Collections.emptyList();

    public static synchronized StickerRepository getInstance() {
        if (instance == null) {
            instance = new StickerRepository();
            // The load runs inside the synchronized getInstance, so a second caller waits for it
            // rather than getting the empty list.
            instance.reload(ContextHolder.getContext());
        }
        return instance;
    }

    public void reload(Context context) {
        List<BaseSticker> loaded = new ArrayList<>();
        for (StickerSources.StickerSource source : StickerSources.sources.values()) {
            loaded.add(new PluginSticker(context, source.getPackageId(), source.getTitle()));
        }
        stickers = Collections.unmodifiableList(loaded);
    }

    public List<BaseSticker> getStickers() {
        return stickers;
    }
}
