package com.syneno.home;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.syneno.R;
import com.syneno.ui.activity.FeedbackActivity;
import com.syneno.ui.view.LabelsView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    private FeedbackActivity open() {
        return Robolectric.buildActivity(FeedbackActivity.class).setup().get();
    }

    @Test
    public void submitSendsTheChosenTypesAndTextByMail() {
        FeedbackActivity feedback = open();
        LabelsView types = feedback.findViewById(R.id.lv_feedback_type);
        LabelsView subTypes = feedback.findViewById(R.id.lv_feedback_type_sub);
        types.getChildAt(0).performClick(); // "Ads" opens its sub-types
        assertEquals(3, subTypes.getChildCount());
        subTypes.getChildAt(0).performClick();
        types.getChildAt(2).performClick(); // "Crash"
        ((EditText) feedback.findViewById(R.id.et_feedback_desc)).setText("It stops");
        View submit = feedback.findViewById(R.id.bt_submit);
        assertTrue(submit.isEnabled());

        submit.performClick();
        Intent mail = shadowOf(feedback).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[]{"feedback@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Feedback for " + feedback.getString(R.string.app_name), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Ads/Too many ads,\tCrash\n\nIt stops"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real text widths for the label
    public void threeAttachmentsLeaveTheAddButtonAndItsLabelOnTheScreen() {
        FeedbackActivity feedback = open();
        View add = feedback.findViewById(R.id.iv_feedback_annex);
        for (int i = 0; i < 3; i++) {
            add.performClick();
            shadowOf(feedback).receiveResult(shadowOf(feedback).getNextStartedActivity(), Activity.RESULT_OK,
                    new Intent().setData(Uri.fromFile(new File(feedback.getCacheDir(), i + ".jpg"))));
        }
        shadowOf(Looper.getMainLooper()).idle();
        int screenWidth = feedback.getResources().getDisplayMetrics().widthPixels;
        for (View view : new View[]{add, ((ViewGroup) add.getParent()).getChildAt(2)}) {
            int[] at = new int[2];
            view.getLocationOnScreen(at);
            assertTrue(view.getWidth() > 0 && at[0] + view.getWidth() <= screenWidth);
        }
    }

    @Test
    public void deletingACharacterKeepsSubmitEnabledWhileTextRemains() {
        FeedbackActivity feedback = open();
        ((LabelsView) feedback.findViewById(R.id.lv_feedback_type)).getChildAt(2).performClick();
        EditText text = feedback.findViewById(R.id.et_feedback_desc);
        text.setText("abc");
        text.getText().delete(2, 3);
        assertTrue(feedback.findViewById(R.id.bt_submit).isEnabled());
        text.getText().clear();
        assertFalse(feedback.findViewById(R.id.bt_submit).isEnabled());
    }
}
