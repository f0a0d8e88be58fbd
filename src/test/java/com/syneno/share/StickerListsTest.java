/*
 * Runs under Robolectric: checks that StickerManager fills the StickerRepository singleton with
 * the emoji and World Cup sets and tells its listener on the main thread after each load and
 * reload, and that a PluginSticker whose source gives drawable ids uses no file paths. Callback
 * threads are collected in calls while the main looper is pumped, and the second test borrows the
 * static StickerSources.sources map.
 */
package com.syneno.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.syneno.R;
import com.syneno.function.sticker.emoji.BaseSticker;
import com.syneno.function.sticker.emoji.PluginSticker;
import com.syneno.function.sticker.emoji.StickerManager;
import com.syneno.function.sticker.emoji.StickerRepository;
import com.syneno.function.sticker.emoji.StickerSources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The sticker sets load on the loader thread and the editor hears of it on the main thread. */
@RunWith(RobolectricTestRunner.class)
public class StickerListsTest {

    private final List<Thread> calls = new ArrayList<>();

    /**
     * Polls at most 200 times, 10 ms apart, so about two seconds in all, idling the main looper
     * each round so that callbacks posted to it run. It stops once count is reached and then
     * requires exactly count calls.
     */
    private void awaitCalls(int count) throws InterruptedException {
        for (int i = 0; i < 200 && calls.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, calls.size());
    }

    @Test
    public void theEmojiAndWorldCupSetsLoadAndReload() throws Exception {
        StickerManager manager = new StickerManager(RuntimeEnvironment.getApplication());
        manager.setOnLoadListener(() -> calls.add(Thread.currentThread()));
        awaitCalls(1);
        assertEquals(Looper.getMainLooper().getThread(), calls.get(0));

        List<BaseSticker> sets = StickerRepository.getInstance().getStickers();
        assertEquals(2, sets.size());
        PluginSticker emoji = (PluginSticker) sets.get(0);
        assertEquals("emoji", emoji.getTitle());
        assertArrayEquals(new String[]{"smile", "heart", "star"}, emoji.getStickerNames());
        assertEquals("stickers/emoji/heart.png", emoji.getImagePaths()[1]);
        assertEquals(5, emoji.getColumnCount());
        PluginSticker worldCup = (PluginSticker) sets.get(1);
        // Compared as sets, so only the World Cup names count and not their order; unlike the
        // emoji names, they keep the .png suffix.
        assertEquals(new HashSet<>(Arrays.asList("flag_red.png", "flag_blue.png")),
                new HashSet<>(Arrays.asList(worldCup.getStickerNames())));
        assertEquals(4, worldCup.getColumnCount());
        assertEquals(R.drawable.strick_logo_worldcup, worldCup.getLogoRes());

        // Reload must call the listener again, taking the count from 1 to 2.
        manager.reload();
        awaitCalls(2);
        manager.release();
    }

    @Test
    public void aSetOfImageIdsUsesNoFilePaths() {
        StickerSources.StickerSource source = new StickerSources.StickerSource() {
            {
                packageId = "com.syneno.plugins.sticker.inside.ids";
                names = new String[]{"heart"};
                imageIds = new int[]{R.drawable.gird_icon_emoji};
            }

            @Override
            protected void initialize() {
            }
        };
        // The map is static, so the finally block removes the entry even when an assertion fails,
        // keeping it from later tests.
        StickerSources.sources.put(source.getPackageId(), source);
        try {
            PluginSticker ids = new PluginSticker(RuntimeEnvironment.getApplication(), source.getPackageId(), "ids");
            assertFalse(ids.isUsingFilePaths());
            assertArrayEquals(new int[]{R.drawable.gird_icon_emoji}, ids.getImageIds());
        } finally {
            StickerSources.sources.remove(source.getPackageId());
        }
    }
}
