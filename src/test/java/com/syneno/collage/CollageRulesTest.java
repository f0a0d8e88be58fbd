/*
 * Checks the rules that collage editing rests on, some without any UI and some through a real
 * editor. Covered are template geometry and paid flags, the title chosen by request code, bitmap
 * loading per path, cell swaps and deletes, billing gates, frame spacing, video and GIF cells, the
 * back dialog, the saving animation's finish hook, background row rebinding, and GIF and MP4
 * export. open launches either the template entry (request code 108) or the plain collage entry
 * and reuses CollageEditorTest's pictures and waitFor. Media are faked by registering frames and
 * metadata with the shadow retriever and player before the editor opens.
 */
package com.syneno.collage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.syneno.R;
import com.syneno.bean.BitmapBean;
import com.syneno.bean.ExportOption;
import com.syneno.billing.BillingActivity;
import com.syneno.db.bean.BackgroundBean;
import com.syneno.camera.AgeResultTest;
import com.syneno.function.billing.BillingConfig;
import com.syneno.function.collage.model.CollageData;
import com.syneno.function.collage.model.CollageTemplate;
import com.syneno.function.collage.model.CollageTemplateProvider;
import com.syneno.function.collage.ui.CollageActivity;
import com.syneno.function.collage.ui.CollageItemView;
import com.syneno.function.collage.ui.CollageVideoView;
import com.syneno.function.edit.ui.SavingVideoAnimationView;
import com.syneno.function.share.ui.ShareActivity;
import com.syneno.media.MediaType;
import com.syneno.media.MediaInfoHelper;
import com.syneno.ui.adapter.BackgroundListAdapter;
import com.syneno.utils.ImageSaver;
import com.syneno.video.VideoEditWrapUtil;
import com.syneno.video.VideoSegment;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Picture;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The rules the collage editor's jobs rest on: layouts, purchase gates, cell bookkeeping, export. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = AgeResultTest.ShadowMediaScanner.class)
public class CollageRulesTest {

    @Test
    public void templatesHaveOneCellPerPictureAndPayRules() {
        // For 1 to 6 pictures, every template must have one cell per picture. Each cell must lie
        // in the unit square, and the cell areas must sum to 1 within 0.001.
        for (int count = 1; count <= 6; count++) {
            List<CollageTemplate> templates = CollageTemplateProvider.getTemplates(count);
            assertTrue(templates.size() >= 2);
            for (CollageTemplate template : templates) {
                List<CollageData> cells = template.getCells();
                assertEquals(count, cells.size());
                float area = 0;
                for (CollageData cell : cells) {
                    assertTrue(new RectF(0, 0, 1, 1).contains(cell.rect));
                    area += cell.rect.width() * cell.rect.height();
                    // Each cell's oval flag must equal the template's isAnimationUnsupported. A
                    // template's cells are therefore either all oval, with animation unsupported,
                    // or none oval.
                    assertEquals(cell.oval, template.isAnimationUnsupported());
                }
                assertEquals("cells tile the collage", 1.0F, area, 0.001F);
            }
        }
        List<CollageTemplate> templates = CollageTemplateProvider.getTemplates(4);
        // setTempSize gets the list size before isPaid is read. With that size the first template
        // must be free and the last one paid.
        for (CollageTemplate template : templates) {
            template.setTempSize(templates.size());
        }
        assertFalse(templates.get(0).isPaid());
        assertTrue(templates.get(templates.size() - 1).isPaid());
        // With a temp size of 2 the second template is free, so isPaid depends on the size that is
        // passed, not only on the position.
        templates.get(1).setTempSize(2);
        assertFalse(templates.get(1).isPaid());
    }

    /**
     * 108 goes through startWithTemplate with an empty template string; any other code goes
     * through startCollage. Both use tag "main" and fun type 0, and the wait matches
     * CollageEditorTest.open.
     */
    private CollageActivity open(ArrayList<BitmapBean> beans, int requestCode) throws Exception {
        Activity gallery = Robolectric.buildActivity(Activity.class).setup().get();
        if (requestCode == 108) {
            CollageActivity.startWithTemplate(gallery, beans, "", 108, "main", 0);
        } else {
            CollageActivity.startCollage(gallery, beans, requestCode, "main", 0);
        }
        Intent intent = shadowOf(gallery).getNextStartedActivityForResult().intent;
        CollageActivity editor = Robolectric.buildActivity(CollageActivity.class, intent).setup().visible().get();
        CollageEditorTest.waitFor(() -> editor.collageLayout != null
                && editor.collageLayout.getChildCount() == beans.size()
                && editor.collageLayout.getChildAt(0).getWidth() > 0);
        return editor;
    }

    private static int color(Bitmap bitmap) {
        // Reads the centre pixel. The pictures are solid, so this identifies which source picture
        // a bitmap came from.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private static void touch(View view, int action, float x, float y, long time) {
        // The down time stays as given while the event time is now. A MOVE sent after idling
        // therefore still belongs to the gesture that began at down.
        view.dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    @Test
    public void templateRequestKeepsTheTemplateTitle() throws Exception {
        CollageActivity editor = open(CollageEditorTest.pictures(2), 108);
        assertEquals("Template", ((TextView) editor.findViewById(R.id.collage_title)).getText().toString());
    }

    @Test
    public void picturesInPathsWithSpacesKeepTheirOwnCopies() throws Exception {
        ArrayList<BitmapBean> beans = CollageEditorTest.pictures(3);
        for (BitmapBean bean : beans) {
            // Renames each file to a name starting "my ", so every path contains a space. The
            // editor must still decode three distinct bitmaps rather than reuse one.
            File spaced = new File(new File(bean.path).getParentFile(), "my " + new File(bean.path).getName());
            new File(bean.path).renameTo(spaced);
            bean.path = spaced.getAbsolutePath();
        }
        CollageActivity editor = open(beans, 106);
        // Neighbouring pictures are red, green and blue, so equal centre colours would mean a
        // shared copy.
        assertNotEquals(color(editor.sourceBitmaps.get(0)), color(editor.sourceBitmaps.get(1)));
        assertNotEquals(color(editor.sourceBitmaps.get(1)), color(editor.sourceBitmaps.get(2)));
    }

    @Test
    public void deletingAfterASwapRemovesTheDraggedPicture() throws Exception {
        CollageActivity editor = open(CollageEditorTest.pictures(3), 106);
        // Picture 0 is red. After the swap, sourceBitmaps index 1 must hold it, so the list
        // follows the order of the cells.
        int red = color(editor.sourceBitmaps.get(0));
        View layout = editor.collageLayout;
        View first = editor.collageLayout.getChildAt(0);
        float x0 = first.getLeft() + 10;
        float y0 = first.getTop() + 10;
        float x1 = editor.collageLayout.getChildAt(1).getLeft() + 10;
        float y1 = editor.collageLayout.getChildAt(1).getTop() + 10;
        long down = SystemClock.uptimeMillis();
        touch(layout, MotionEvent.ACTION_DOWN, x0, y0, down);
        // Holding the down for a second before moving turns the gesture into a long-press drag
        // instead of a tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(layout, MotionEvent.ACTION_MOVE, x1, y1, down);
        touch(layout, MotionEvent.ACTION_UP, x1, y1, down);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(red, color(editor.sourceBitmaps.get(1)));

        // the red picture now sits in the second cell: select it and delete it
        down = SystemClock.uptimeMillis();
        touch(layout, MotionEvent.ACTION_DOWN, x1, y1, down);
        touch(layout, MotionEvent.ACTION_UP, x1, y1, down);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, editor.popMenu.getVisibility());
        editor.findViewById(R.id.bottom_popmenu_item_delete_layout).performClick();
        // Delete asks first; the dialog's ok button confirms it.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, editor.collageLayout.getChildCount());
        // No remaining bitmap may be red. This proves the removed picture is the one that was
        // dragged, not the one that first sat at that index.
        for (Bitmap bitmap : editor.sourceBitmaps) {
            assertNotEquals(red, color(bitmap));
        }
    }

    @Test
    public void paidRatioSendsToPurchaseInsteadOfKeepingIt() throws Exception {
        // Billing enabled is a process-wide setting. Restoring it in finally keeps it from leaking
        // into other tests even when an assertion fails.
        boolean enabled = BillingConfig.INSTANCE.getBillingEnabled();
        BillingConfig.INSTANCE.updateBillingEnabled(true);
        try {
            paidRatioIsGated();
        } finally {
            BillingConfig.INSTANCE.updateBillingEnabled(enabled);
        }
    }

    private void paidRatioIsGated() throws Exception {
        CollageActivity editor = open(CollageEditorTest.pictures(2), 106);
        editor.findViewById(R.id.bottom_tab_item_ratio_layout).performClick();
        android.view.ViewGroup tabs = (android.view.ViewGroup) editor.findViewById(R.id.ratio_list_layout);
        // The last ratio tab is the one expected to be paid.
        tabs.getChildAt(tabs.getChildCount() - 1).performClick();
        editor.findViewById(R.id.edit_operation_view_done).performClick();
        // Done with a paid ratio must start the billing screen and leave the edit bar open rather
        // than keep the ratio.
        Intent next = shadowOf(editor).getNextStartedActivity();
        assertEquals(BillingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.edit_operation_layout).getVisibility());

        // Saving while the paid ratio is still applied must also start the billing screen.
        editor.findViewById(R.id.save).performClick();
        next = shadowOf(editor).getNextStartedActivity();
        assertEquals(BillingActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void frameSpacingShrinksCellsAndCancelRestoresIt() throws Exception {
        CollageActivity editor = open(CollageEditorTest.pictures(2), 106);
        int width = editor.collageLayout.getChildAt(0).getWidth();
        editor.findViewById(R.id.bottom_tab_item_frame_layout).performClick();
        SeekBar spacing = editor.findViewById(R.id.frame_distance_seekbar);
        // Calls the listener directly with progress 80, marked as coming from the user, instead of
        // moving the bar.
        shadowOf(spacing).getOnSeekBarChangeListener().onProgressChanged(spacing, 80, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(editor.collageLayout.getChildAt(0).getWidth() < width);
        editor.findViewById(R.id.edit_operation_view_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancel must restore the exact pixel width, not merely a larger one.
        assertEquals(width, editor.collageLayout.getChildAt(0).getWidth());
    }

    /** A magenta 320 x 240 video of duration ms, as the host's media retriever and player know it. */
    private static BitmapBean video(int duration) {
        // Every video uses the path clip.mp4 in the cache dir. No file is written there; the
        // shadow retriever and player answer from what is registered for the path.
        BitmapBean video = new BitmapBean();
        video.path = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4").getPath();
        video.type = MediaType.VIDEO;
        Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.MAGENTA);
        // The frame at time 0 and the width, height and duration metadata are what the retriever
        // will return for this path.
        ShadowMediaMetadataRetriever.addFrame(video.path, 0, frame);
        ShadowMediaMetadataRetriever.addMetadata(video.path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(video.path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(video.path, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + duration);
        // MediaInfo takes the duration and a preparation delay of 0, so the shadow player prepares
        // without waiting.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.path), new ShadowMediaPlayer.MediaInfo(duration, 0));
        return video;
    }

    @Test
    public void videoCellGetsVideoToolsAndItsOwnSoundSwitch() throws Exception {
        ArrayList<BitmapBean> beans = CollageEditorTest.pictures(1);
        beans.add(video(5000));
        CollageActivity editor = open(beans, 106);
        View cell = editor.collageLayout.getChildAt(1);
        assertTrue(cell instanceof CollageVideoView);
        // The editor writes the measured duration back into the bean it was given.
        assertEquals(5000, beans.get(1).duration);
        // A video in the collage hides the filter tab and shows a video sound tab.
        assertEquals(View.GONE, editor.findViewById(R.id.bottom_tab_item_filter_layout).getVisibility());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.bottom_tab_item_video_sound_layout).getVisibility());

        long down = SystemClock.uptimeMillis();
        touch(editor.collageLayout, MotionEvent.ACTION_DOWN, cell.getLeft() + 20, cell.getTop() + 20, down);
        touch(editor.collageLayout, MotionEvent.ACTION_UP, cell.getLeft() + 20, cell.getTop() + 20, down);
        CollageEditorTest.settle();
        // Selecting the video cell shows the voice-off item and hides rotate. Sound starts off,
        // and the item turns it on.
        assertEquals(View.VISIBLE, editor.findViewById(R.id.bottom_popmenu_item_voice_off_layout).getVisibility());
        assertEquals(View.GONE, editor.findViewById(R.id.bottom_popmenu_item_rotate_layout).getVisibility());
        assertFalse(((CollageVideoView) cell).isSoundOn());
        editor.findViewById(R.id.bottom_popmenu_item_voice_off_layout).performClick();
        assertTrue(((CollageVideoView) cell).isSoundOn());
    }

    @Test
    public void backAsksBeforeLeaving() throws Exception {
        CollageActivity editor = open(CollageEditorTest.pictures(1), 106);
        // Back through onKeyUp only opens a dialog; the editor finishes once ok is tapped.
        editor.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(editor.isFinishing());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        assertTrue(editor.isFinishing());
    }

    @Test
    public void savingStoppedBeforeItsEndRunsNoFinishAction() throws Exception {
        CollageActivity editor = open(CollageEditorTest.pictures(1), 106);
        SavingVideoAnimationView saving = editor.findViewById(R.id.saving_video_anim_view);
        int[] finished = new int[1];
        // frames at the clock's pace: the 2 s run to 100 is a quarter done after 500 ms
        ShadowChoreographer.setPaused(true);
        saving.show();
        saving.runWhenDone(() -> finished[0]++);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        ((ViewGroup) saving.getParent()).removeView(saving);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(0, finished[0]);
    }

    @Test
    public void backgroundRowRecycledFromAColourShowsItsImage() {
        BackgroundBean colour = new BackgroundBean();
        colour.setType(3);
        colour.setColor(Color.RED);
        BackgroundBean image = new BackgroundBean();
        image.setType(2);
        BackgroundListAdapter adapter = new BackgroundListAdapter();
        adapter.setItems(List.of(colour, image));
        // A single holder is bound first to a type 3 colour row and then to a type 2 row. The
        // second bind must show the icon and hide the colour view, so each bind resets what the
        // previous item set.
        BackgroundListAdapter.ItemViewHolder row = (BackgroundListAdapter.ItemViewHolder)
                adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
        adapter.onBindViewHolder(row, 0);
        adapter.onBindViewHolder(row, 1);
        assertEquals(View.VISIBLE, row.iconView.getVisibility());
        assertEquals(View.GONE, row.colorView.getVisibility());
    }

    /** A GIF cell that shows red for its first half second and blue after, or, blinking, each 100 ms. */
    private static CollageItemView gifCell(Bitmap red, Bitmap blue, boolean blinking) {
        // A dynamic proxy of the CollageItemView interface in which only getFrameBitmap answers,
        // choosing a bitmap by the time in ms it is given; every other method returns null. For
        // example, at 250 ms the blinking cell gives 250 / 100 = 2, even, so red, and the plain
        // cell also gives red, because 250 < 500.
        return (CollageItemView) Proxy.newProxyInstance(CollageItemView.class.getClassLoader(),
                new Class<?>[]{CollageItemView.class}, (proxy, method, args) -> !method.getName().equals("getFrameBitmap")
                        ? null : (blinking ? (Long) args[0] / 100 % 2 == 0 : (Long) args[0] < 500) ? red : blue);
    }

    /**
     * A GIF exported from one red and blue GIF cell over a white background: 1000 ms, or 5000 ms blinking (long
     * enough to be still playing when an editor has opened, whatever time the opening's frames took).
     */
    private static File exportGif(boolean blinking) {
        // The 40 x 40 frames, scaled 2x by the matrix, fill an 80 x 80 clip at the top-left of a
        // 160 x 160 white background.
        Bitmap red = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        Bitmap blue = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        Bitmap background = Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888);
        background.eraseColor(Color.WHITE);
        BitmapBean gif = new BitmapBean();
        // The type and duration are set directly on the bean. The blinking cell runs 5000 ms, long
        // enough to outlast an editor's opening.
        gif.type = 1;
        gif.duration = blinking ? 5000 : 1000;
        Matrix matrix = new Matrix();
        matrix.setScale(2, 2);
        Path clip = new Path();
        clip.addRect(0, 0, 80, 80, Path.Direction.CW);
        ArrayList<VideoSegment> segments = new ArrayList<>();
        segments.add(new VideoSegment(gifCell(red, blue, blinking), gif, matrix, clip));
        File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "collage.gif");
        // composeVideo must report success, with a GIF ExportOption, writing to out.
        assertTrue(VideoEditWrapUtil.composeVideo(background, Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888),
                true, segments, null, out.getPath(), true, true, new ExportOption(ExportOption.TYPE_GIF), true));
        return out;
    }

    @Test
    public void gifExportPlaysTheCellsFramesForItsLength() throws Exception {
        File out = exportGif(false);

        BitmapBean saved = new BitmapBean();
        saved.path = out.getPath();
        // The duration read back from the GIF must equal the cell's 1000 ms.
        MediaInfoHelper.updateDuration(saved);
        assertEquals(1000, saved.duration);
        Bitmap frame = BitmapFactory.decodeFile(out.getPath());
        assertEquals(160, frame.getWidth());
        // (40, 40) is inside the clip and shows the first frame, red, since it is under 500 ms;
        // (120, 120) is outside the clip and shows the white background.
        assertEquals(Color.RED, frame.getPixel(40, 40));
        assertEquals(Color.WHITE, frame.getPixel(120, 120));
    }

    @Test
    public void gifAndVideoCellsPlayWhenTheEditorOpens() throws Exception {
        BitmapBean gif = new BitmapBean();
        gif.path = exportGif(true).getPath();
        gif.type = MediaType.GIF;
        List<MediaPlayer> players = new ArrayList<>();
        // Records every MediaPlayer created, so the newest one can be checked once the video
        // surface is available.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ArrayList<BitmapBean> beans = CollageEditorTest.pictures(1);
        beans.add(gif);
        beans.add(video(3000));
        CollageActivity editor = open(beans, 106);

        // the GIF plays first: on screen its cell shows its next frame (100 ms on) 150 ms later; more would
        // allow a second change, as a frame can come some ms late on a busy machine
        View cell = editor.collageLayout.getChildAt(1);
        // The quarter point of the GIF cell, well inside its picture.
        int x = cell.getLeft() + cell.getWidth() / 4;
        int y = cell.getTop() + cell.getHeight() / 4;
        Bitmap screen = Bitmap.createBitmap(editor.collageLayout.getWidth(), editor.collageLayout.getHeight(),
                Bitmap.Config.ARGB_8888);
        editor.collageLayout.draw(new Canvas(screen));
        int before = screen.getPixel(x, y);
        // 150 ms covers one 100 ms frame change of the blinking GIF but not two, so the pixel must
        // differ from before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        editor.collageLayout.draw(new Canvas(screen));
        assertNotEquals(before, screen.getPixel(x, y));

        // then the video, on the surface that the device's renderer gives its view
        TextureView video = (TextureView) ((ViewGroup) editor.collageLayout.getChildAt(2)).getChildAt(1);
        video.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 320, 240);
        // Six seconds leaves time for the player to prepare and start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(players.get(players.size() - 1).isPlaying());
    }

    @Test
    public void videoCollageSavedAsMp4OpensTheSharePage() throws Exception {
        ArrayList<BitmapBean> beans = CollageEditorTest.pictures(1);
        beans.add(video(400));
        CollageActivity editor = open(beans, 106);
        editor.findViewById(R.id.save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Intent[] share = new Intent[1];
        CollageEditorTest.waitFor(() -> (share[0] = shadowOf(editor).getNextStartedActivity()) != null
                && ShareActivity.class.getName().equals(share[0].getComponent().getClassName()));
        // The share intent must carry from_where 2, and a share_uri whose file is in the save
        // folder.
        assertEquals(2, share[0].getIntExtra("from_where", 0));

        File saved = new File(((Uri) share[0].getParcelableExtra("share_uri")).getPath());
        assertEquals(new File(ImageSaver.getSaveDir()), saved.getParentFile());
        // jcodec reads the saved file frame by frame. Every frame must be 1280 x 1280, and there
        // must be more than one frame.
        FrameGrab grab = FrameGrab.createFrameGrab(NIOUtils.readableChannel(saved));
        int frames = 0;
        for (Picture picture; (picture = grab.getNativeFrame()) != null; frames++) {
            assertEquals(1280, picture.getWidth());
            assertEquals(1280, picture.getHeight());
        }
        assertTrue(frames > 1);
    }
}
