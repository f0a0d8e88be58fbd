/*
 * Static helpers that feed synthetic touch sequences straight into a view's dispatchTouchEvent and
 * then let the paused main looper run, so each view's reaction is in place before the test
 * asserts.
 */
package com.syneno.collage.filter;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;

/** Finger input and main-thread settling for the collage bar tests. */
public final class Gestures {
    private Gestures() {
    }

    public static void settle() {
        // Moves the paused main looper's clock ahead 100 ms and runs any posted or delayed work
        // due in that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** A finger put down at (fromX, y), moved to toX in steps, and lifted. */
    public static void drag(View view, float fromX, float toX, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        // Five moves 20 ms apart cover the distance in equal fifths; from 100 to 180 they land at
        // 116, 132, 148, 164 and 180, and the lift follows at 120 ms.
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / 5, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, toX, y, 0));
        settle();
    }

    /** A tap on the middle of a list's child. */
    public static void tap(View list, View child) {
        // The child's bounds are relative to the list, so this centre is already in the list's
        // coordinates.
        float x = (child.getLeft() + child.getRight()) / 2f;
        float y = (child.getTop() + child.getBottom()) / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }
}
