/*
 * Covers the vault passcode settings: changing the code, reusing a keypad after a reset, and
 * hiding the vault tab. Tests save a code through AppBootstrap, type on SecretVaultSettingActivity
 * or a bare VaultPassword with Keypad, and read the stored code or setting back. The hide test
 * keeps a gallery open across the settings change and resumes it to see the vault tab disappear.
 */
package com.syneno.gallery;

import static com.syneno.gallery.MediaFixture.click;
import static com.syneno.gallery.MediaFixture.collagePick;
import static com.syneno.gallery.MediaFixture.settle;
import static com.syneno.gallery.MediaFixture.startGallery;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syneno.R;
import com.syneno.app.AppBootstrap;
import com.syneno.app.AppSettings;
import com.syneno.function.gallery.ui.GalleryActivity;
import com.syneno.ui.activity.SecretVaultSettingActivity;
import com.syneno.utils.VaultPassword;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SecretVaultSettingsTest {

    @Before
    public void setUp() {
        MediaFixture.install();
    }

    @Test
    public void changingThePasscodeTakesTheOldCodeThenTheNewOneTwice() {
        AppBootstrap.saveVaultPassword("1234");
        SecretVaultSettingActivity settings = Robolectric.setupActivity(SecretVaultSettingActivity.class);
        // The row is clicked twice, and the container must still hold a single keypad afterwards,
        // so a repeat click does not add a second one.
        click(settings.findViewById(R.id.setting_change_passcode));
        click(settings.findViewById(R.id.setting_change_passcode));
        ViewGroup keypad = settings.findViewById(R.id.id_setting_secret_vault_pwd_container);
        assertEquals(1, keypad.getChildCount());

        // The flow takes the old code first, then the new code twice, once to enter it and once to
        // confirm it.
        Keypad.type(keypad, "1234");
        assertEquals(settings.getString(R.string.enter_new_pwd),
                ((TextView) keypad.findViewById(R.id.tv_password_tip)).getText().toString());
        Keypad.type(keypad, "5678");
        Keypad.type(keypad, "5678");
        assertEquals("5678", AppBootstrap.getVaultPassword());
        // Once the change is confirmed, the keypad is removed from its container.
        assertEquals(0, keypad.getChildCount());
    }

    @Test
    public void aResetKeypadTakesACodeAgain() {
        AppBootstrap.saveVaultPassword("1234");
        // Built on a handler for the main looper, so the looper idling in Keypad.type runs its
        // delayed checks; the second argument is left null.
        VaultPassword lock = new VaultPassword(new Handler(Looper.getMainLooper()), null);
        lock.initialize();
        // State 2 is the one this test types the saved code into, both before and after the reset.
        lock.setState(2);
        // Two digits leave a partial entry, and reset must clear them so the next four digits are
        // read as a fresh code.
        Keypad.type(lock.getRootView(), "12");
        lock.reset();
        lock.setState(2);
        Keypad.type(lock.getRootView(), "1234");
        assertTrue(lock.isUnlocked());
    }

    @Test
    public void hidingTheVaultTakesItsTabAwayUntilTheTitleIsTappedTwice() {
        // This gallery is opened before the setting changes and kept so it can be resumed
        // afterwards.
        ActivityController<GalleryActivity> open = Robolectric.buildActivity(GalleryActivity.class,
                collagePick().setClass(RuntimeEnvironment.getApplication(), GalleryActivity.class)).setup();
        SecretVaultSettingActivity settings = Robolectric.setupActivity(SecretVaultSettingActivity.class);
        // Waits until layout has given the rows a height, so the visibility checks below measure
        // laid-out sizes.
        settle(() -> settings.findViewById(R.id.setting_change_passcode).getHeight() > 0);
        for (int id : new int[]{R.id.setting_change_passcode, R.id.setting_switch_hide_secret_vault}) {
            View row = settings.findViewById(id);
            Rect shown = new Rect();
            // Each row must be fully on screen, meaning its visible rectangle is as tall as the
            // row itself.
            assertTrue(row.getGlobalVisibleRect(shown));
            assertEquals(row.getHeight(), shown.height());
        }
        click(settings.findViewById(R.id.setting_switch_hide_secret_vault));
        assertTrue(AppSettings.isSecretVaultHidden());

        // Resuming makes the open gallery apply the hidden setting: the vault button is gone and
        // the pager drops to two pages.
        open.pause().resume();
        assertEquals(View.GONE, open.get().findViewById(R.id.secret_vault).getVisibility());
        assertEquals(2, open.get().viewPager.getAdapter().getCount());

        GalleryActivity gallery = startGallery(collagePick());
        // In a new gallery, two taps on the title bring the vault back as a third page and move
        // the pager to it, index 2.
        for (int i = 0; i < 2; i++) gallery.titleText.performClick();
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.secret_vault).getVisibility());
        assertEquals(3, gallery.viewPager.getAdapter().getCount());
        assertEquals(2, gallery.viewPager.getCurrentItem());
    }
}
