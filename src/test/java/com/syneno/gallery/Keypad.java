/*
 * Presses keys on NumberKeyboard by computing where each digit's key is drawn and sending a down
 * and an up touch there. type does this for every digit, then runs the main looper for one second
 * so the keypad's delayed answers have happened before the caller checks.
 */
package com.syneno.gallery;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.PointF;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.android.absbase.utils.DisplayUtils;
import com.syneno.R;
import com.syneno.function.gallery.common.NumberKeyboard;

import java.time.Duration;

/** Types on the vault's number keypad the way a finger would, at the keys' drawn positions. */
final class Keypad {
    private Keypad() {
    }

    static void type(View screen, String digits) {
        NumberKeyboard keyboard = screen.findViewById(R.id.keyboard_view);
        for (char c : digits.toCharArray()) {
            // Subtracting '0' maps a digit character to 0 to 9; any other character gives a number
            // outside the key range.
            PointF key = center(keyboard, c - '0');
            keyboard.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, key.x, key.y, 0));
            keyboard.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, key.x, key.y, 0));
        }
        // The keypad answers a full code after 200 ms, and a wrong one with a 500 ms shake.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Where the keypad draws the key of digit (0 to 9), in its own coordinates. */
    static PointF center(View keyboard, int digit) {
        DisplayMetrics display = keyboard.getResources().getDisplayMetrics();
        // Integer division happens before the widening to float, so a width of 1080 gives a step
        // of 270.
        float step = display.widthPixels / 4;
        // Also integer math: a height of 1920 gives (1920 - 640) / 2 = 640.
        float baseY = (display.heightPixels - display.heightPixels / 3) / 2;
        // Digits 1 to 9 fill three columns row by row, and 0 sits alone in the middle column of
        // the fourth row. For example, 5 gives column 1, row 1, and 0 gives column 1, row 3.
        int column = digit == 0 ? 1 : (digit - 1) % 3;
        int row = digit == 0 ? 3 : (digit - 1) / 3;
        // Column 1 lands at two steps across. The dp offsets, scaled by the configured density,
        // move the point a little right and up of the grid line.
        return new PointF(step * (column + 1) + DisplayUtils.dpToPx(5f),
                baseY + step * row - DisplayUtils.dpToPx(7.5f));
    }
}
