/*
 * Checks DelayedCache's expiry on the main looper's clock: a put with the same key replaces the
 * value and gets its own full lifetime, a value is gone once its time has passed, and take removes
 * what it returns. Keys are compared by equality, not identity.
 */
package com.syneno.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DelayedCacheTest {

    @Test
    public void aValueLivesItsFullTimeEvenWhenItReplacedAnEarlierOne() {
        DelayedCache.INSTANCE.put("face", "first", 1000L);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // An equal key that is a different object. At 1200 ms the first put's 1000 ms has passed
        // but only 600 of the second's, so "second" must still be there.
        DelayedCache.INSTANCE.put(new String("face"), "second", 1000L);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("second", DelayedCache.INSTANCE.take("face"));
        assertNull(DelayedCache.INSTANCE.take("face"));
    }

    @Test
    public void aValueIsGoneAfterItsTime() {
        DelayedCache.INSTANCE.put("face", "old", 1000L);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertNull(DelayedCache.INSTANCE.take("face"));
    }
}
