/*
 * Drives the feedback screen under Robolectric: each test builds a fresh FeedbackActivity through
 * open(), then taps its label rows, text box and buttons and checks what the activity starts or
 * shows. The mail test reads the intent that the submit button starts. The attachment test answers
 * each picker request through receiveResult, waits for the thumbnails to decode and then measures
 * the row. The sub-type test advances the main looper so the closing row can finish hiding.
 * mediaStoreUri and shown serve the attachment test only.
 */
package com.syneno.home;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.syneno.R;
import com.syneno.gallery.MediaFixture;
import com.syneno.ui.activity.FeedbackActivity;
import com.syneno.ui.view.LabelsView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    /**
     * setup() runs create, start, resume and visible, so views are laid out and click listeners
     * are bound before a test taps them.
     */
    private FeedbackActivity open() {
        return Robolectric.buildActivity(FeedbackActivity.class).setup().get();
    }

    @Test
    public void submitSendsTheChosenTypesAndTextByMail() {
        FeedbackActivity feedback = open();
        LabelsView types = feedback.findViewById(R.id.lv_feedback_type);
        LabelsView subTypes = feedback.findViewById(R.id.lv_feedback_type_sub);
        types.getChildAt(0).performClick(); // "Ads" opens its sub-types
        // The three sub-type labels exist only after "Ads" is chosen; the test picks the first one
        // before choosing a second top-level type.
        assertEquals(3, subTypes.getChildCount());
        subTypes.getChildAt(0).performClick();
        types.getChildAt(2).performClick(); // "Crash"
        ((EditText) feedback.findViewById(R.id.et_feedback_desc)).setText("It stops");
        View submit = feedback.findViewById(R.id.bt_submit);
        // Submit is enabled because a type is chosen and the description is not empty; the last
        // test shows that clearing the text turns it off again.
        assertTrue(submit.isEnabled());

        submit.performClick();
        // getNextStartedActivity removes the intent from Robolectric's queue, so a second call
        // would return a later intent or null.
        Intent mail = shadowOf(feedback).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[]{"feedback@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Feedback for " + feedback.getString(R.string.app_name), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body starts with the chosen labels: a sub-type is written after its parent with a
        // slash, and entries are joined by a comma and a tab. A blank line and the description
        // follow; startsWith leaves room for anything appended after that.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Ads/Too many ads,\tCrash\n\nIt stops"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real text widths for the label, real pictures
    public void threeAttachedPicturesShowTheirThumbnailsAndLeaveTheAddButtonOnTheScreen() throws Exception {
        // MediaFixture.install is called before the activity is built; MediaFixture.settle later
        // waits for the thumbnails.
        MediaFixture.install();
        FeedbackActivity feedback = open();
        View add = feedback.findViewById(R.id.iv_feedback_annex);
        int[] colours = {Color.RED, Color.GREEN, Color.BLUE};
        for (int colour : colours) {
            // Each pass taps add, takes the picker intent that tap started and answers it with
            // RESULT_OK and a media store uri. Red, green and blue are attached in that order, so
            // adapter position i should show colours[i].
            add.performClick();
            shadowOf(feedback).receiveResult(shadowOf(feedback).getNextStartedActivity(), Activity.RESULT_OK,
                    new Intent().setData(mediaStoreUri(feedback, colour)));
        }
        RecyclerView annexes = feedback.findViewById(R.id.rv_feedback_annex);
        MediaFixture.settle(() -> shown(annexes, colours)); // Glide decodes off the main thread
        int screenWidth = feedback.getResources().getDisplayMetrics().widthPixels;
        // Both the add button and the third child of its parent must have a positive width and end
        // within the screen width, even with three thumbnails in the row.
        for (View view : new View[]{add, ((ViewGroup) add.getParent()).getChildAt(2)}) {
            int[] at = new int[2];
            view.getLocationOnScreen(at);
            assertTrue(view.getWidth() > 0 && at[0] + view.getWidth() <= screenWidth);
        }
    }

    /** A picture of one colour in the camera folder, as the media store's uri that the gallery hands back. */
    private static Uri mediaStoreUri(Activity activity, int colour) throws Exception {
        // The file is named by the colour in hex, so each colour gets its own file; Color.RED
        // gives "ffff0000.png".
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + Integer.toHexString(colour) + ".png");
        // mkdirs creates DCIM/Camera on the first call; on later calls the folder exists and
        // nothing changes.
        file.getParentFile().mkdirs();
        // The picture is 200 by 200 and has one colour, so any pixel of its thumbnail should carry
        // that colour.
        Bitmap picture = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        picture.eraseColor(colour);
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The row is found by its _data path. The test relies on the media store holding a row for
        // this file, because the result of moveToFirst is not checked before getLong.
        try (Cursor row = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_id"}, "_data = ?", new String[]{file.getPath()}, null)) {
            row.moveToFirst();
            return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row.getLong(0));
        }
    }

    /** Whether the list shows two or more rows, each with a thumbnail of its picture's colour. */
    private static boolean shown(RecyclerView annexes, int[] colours) {
        // Each row's drawable is drawn into a 20 by 20 bitmap, and the centre pixel is compared
        // with the colour at that row's adapter position. A row with no drawable yet, or with
        // another colour, returns false, so settle keeps waiting.
        for (int i = 0; i < annexes.getChildCount(); i++) {
            View row = annexes.getChildAt(i);
            Drawable thumbnail = ((ImageView) row.findViewById(R.id.iv_image)).getDrawable();
            if (thumbnail == null) return false;
            Bitmap drawn = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
            thumbnail.setBounds(0, 0, 20, 20);
            thumbnail.draw(new Canvas(drawn));
            if (drawn.getPixel(10, 10) != colours[annexes.getChildAdapterPosition(row)]) return false;
        }
        // With no rows the loop does nothing, so only this count keeps an empty list from passing.
        return annexes.getChildCount() >= 2;
    }

    @Test
    public void theSubTypeRowTakesTapsWhileItCloses() {
        FeedbackActivity feedback = open();
        LabelsView types = feedback.findViewById(R.id.lv_feedback_type);
        LabelsView subTypes = feedback.findViewById(R.id.lv_feedback_type_sub);
        types.getChildAt(0).performClick(); // "Ads" opens its sub-types
        // After "Ads" opens the sub-type row, choosing "Crash" starts to close it, and the next
        // tap lands on a sub-type while it hides.
        types.getChildAt(2).performClick(); // "Crash" closes the row
        subTypes.getChildAt(0).performClick(); // while it hides
        // One second of looper time lets the hide finish; the tap made during the hide must not
        // leave the row visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, subTypes.getVisibility());
    }

    @Test
    public void deletingACharacterKeepsSubmitEnabledWhileTextRemains() {
        FeedbackActivity feedback = open();
        ((LabelsView) feedback.findViewById(R.id.lv_feedback_type)).getChildAt(2).performClick();
        EditText text = feedback.findViewById(R.id.et_feedback_desc);
        text.setText("abc");
        // Deleting the third character leaves "ab", which is still not empty, so submit stays on;
        // clear() then leaves zero characters and submit must go off.
        text.getText().delete(2, 3);
        assertTrue(feedback.findViewById(R.id.bt_submit).isEnabled());
        text.getText().clear();
        assertFalse(feedback.findViewById(R.id.bt_submit).isEnabled());
    }
}
