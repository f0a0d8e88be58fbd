/*
 * Covers the home screen and the base activity behind it. The tests check that messages reach a
 * screen through the base activity's main handler, that buttons start their screens, the tutorial
 * overlay, the double back press to exit, and that screen broadcasts reach listeners through the
 * shared ScreenStatusBroadcastReceiver singleton. Each test builds its own activity; started()
 * pops the next started intent and returns its class name.
 */
package com.syneno.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.android.absbase.receiver.ScreenStatusBroadcastReceiver;
import com.android.absbase.ui.BaseActivity;
import com.syneno.R;
import com.syneno.function.collage.ui.MainActivity;
import com.syneno.function.gallery.ui.GalleryActivity;
import com.syneno.ui.activity.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private static String started(MainActivity home) {
        return shadowOf(home).getNextStartedActivity().getComponent().getClassName();
    }

    /** A screen on the app's base activity that handles what is sent through its main handler. */
    public static class MessageScreen extends BaseActivity {
        /**
         * Records the what value of each message in arrival order. handleMainMessage returns the
         * result of add, which is always true for an ArrayList, so every message counts as
         * handled.
         */
        final List<Integer> handled = new ArrayList<>();

        @Override
        protected boolean handleMainMessage(Message message) {
            return handled.add(message.what);
        }
    }

    @Test
    public void messagesSentThroughTheMainHandlerReachTheScreen() {
        MessageScreen screen = Robolectric.buildActivity(MessageScreen.class).setup().get();
        // The message is only queued here; idling the main looper delivers it, so the list holds
        // exactly 7.
        screen.getMainHandler().sendEmptyMessage(7);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(7), screen.handled);
    }

    @Test
    public void buttonsOpenTheirScreens() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity starts another activity from onStart. Popping that intent first means the
        // next pops return the intents from the two button clicks.
        shadowOf(home).getNextStartedActivity(); // drop what onStart asked for

        home.findViewById(R.id.iv_setting).performClick();
        assertEquals(SettingsActivity.class.getName(), started(home));
        home.findViewById(R.id.btn_fun_edit).performClick();
        assertEquals(GalleryActivity.class.getName(), started(home));
    }

    @Test
    public void tutorialOverlayListsTheTutorialsAndBackHidesIt() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.iv_guide).performClick();
        View overlay = home.findViewById(R.id.recycler_video_view);
        assertEquals(7, ((RecyclerView) overlay).getAdapter().getItemCount());
        // The overlay is shown and hidden on the list's third ancestor, not on the list itself, so
        // the test watches that container.
        View guide = (View) overlay.getParent().getParent().getParent();
        assertEquals(View.VISIBLE, guide.getVisibility());
        ((RecyclerView) overlay).setAdapter(((RecyclerView) overlay).getAdapter()); // the same list again
        assertEquals(View.VISIBLE, overlay.getVisibility());

        // While the overlay is shown, back only hides it and does not finish the activity.
        home.onBackPressed();
        assertEquals(View.GONE, guide.getVisibility());
        assertFalse(home.isFinishing());
    }

    @Test
    public void backTwiceWithinTwoSecondsLeaves() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first back shows the click_again_to_exit toast and keeps the activity. The second
        // call follows with no looper time in between, so it falls inside the two seconds and
        // finishes the activity.
        home.onBackPressed();
        assertFalse(home.isFinishing());
        assertEquals(home.getString(R.string.click_again_to_exit), ShadowToast.getTextOfLatestToast());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void screenBroadcastsReachListenersThroughTheAppsReceiver() {
        List<String> seen = new ArrayList<>();
        ScreenStatusBroadcastReceiver.Listener listener = new ScreenStatusBroadcastReceiver.Listener() {
            @Override
            public void onScreenOff(Context context, Intent intent) {
                seen.add("off");
            }

            @Override
            public void onUserPresent(Context context, Intent intent) {
                seen.add("present");
            }
        };
        // The receiver is a process-wide singleton, so the listener is removed in finally and
        // cannot see broadcasts sent by later tests.
        ScreenStatusBroadcastReceiver.getInstance().addListener(listener);
        try {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
            // Both broadcasts are delivered on the main looper; after idling, the list order
            // matches the order in which they were sent.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(List.of("off", "present"), seen);
        } finally {
            ScreenStatusBroadcastReceiver.getInstance().removeListener(listener);
        }
    }
}
