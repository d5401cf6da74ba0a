/*
 * Checks the launcher screen under Robolectric for each input method state that SystemPart fakes:
 * not enabled, enabled but not selected, and enabled and selected. Each test sets the state,
 * launches through SystemPart, and then inspects views, started intents, toasts and content
 * observers through Robolectric's shadows. One test checks that launching copies the stored look,
 * or its defaults, into SoftKeyboard's static fields.
 */
package com.renberen.keyboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SystemPart.ShadowPicker.class)
public class LauncherTest {

    /**
     * Collects the four look fields in a fixed order (wallpaper index, font size, roundness,
     * opacity), so one array comparison checks them all.
     */
    private static int[] look() {
        return new int[] {SoftKeyboard.SettingsWallpaperInd, SoftKeyboard.SettingsFontSize, SoftKeyboard.SettingsRoundness, SoftKeyboard.SettingsOpacity};
    }

    // Only the active button takes a tap, and the tap finger points at it.
    private static void assertActive(Activity launcher, boolean enable) {
        // When enable is true, Enable is clickable and Select is not; false flips both.
        assertEquals(enable, launcher.findViewById(R.id.buttonEnable).isEnabled());
        assertEquals(!enable, launcher.findViewById(R.id.buttonSelect).isEnabled());
        assertEquals(enable ? View.VISIBLE : View.INVISIBLE, launcher.findViewById(R.id.launcherTapFinger1).getVisibility());
        assertEquals(enable ? View.INVISIBLE : View.VISIBLE, launcher.findViewById(R.id.launcherTapFinger2).getVisibility());
    }

    @Test
    public void openingLoadsTheStoredLookOrItsDefaults() throws Exception {
        SystemPart.setInputMethod(false, false);
        // No default equals 9, so the next assert shows that launching overwrote the field.
        SoftKeyboard.SettingsWallpaperInd = 9;
        SystemPart.launch();
        // 0, 5, 4 and 255 are the same defaults loadSettings uses for an empty store.
        assertArrayEquals(new int[] {0, 5, 4, 255}, look());

        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("wallpaper_ind", 3).putInt("font_size", 8).putInt("roundness", 0).putInt("opacity", 90).commit();
        SystemPart.launch();
        // The stored values replace the defaults on the next launch, including a roundness of 0.
        assertArrayEquals(new int[] {3, 8, 0, 90}, look());
    }

    @Test
    public void notEnabledEnableOpensTheSystemSettingsAndComesBack() throws Exception {
        SystemPart.setInputMethod(false, false);
        ActivityController<? extends Activity> controller = SystemPart.launch();
        Activity launcher = controller.get();
        assertActive(launcher, true);

        launcher.findViewById(R.id.buttonEnable).performClick();
        // Enable is expected to open the system's input method settings for a result.
        assertEquals(android.provider.Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(launcher).getNextStartedActivityForResult().intent.getAction());
        Toast toast = ShadowToast.getLatestToast();
        // The toast is identified by its custom view's id; it must fill the screen and last
        // LENGTH_LONG.
        assertEquals(R.id.settingsOverlay, toast.getView().getId());
        assertEquals(Toast.LENGTH_LONG, toast.getDuration());
        assertEquals(Gravity.FILL, toast.getGravity());

        // The user enables the keyboard in the system's settings.
        Uri enabled = android.provider.Settings.Secure.getUriFor(android.provider.Settings.Secure.ENABLED_INPUT_METHODS);
        ContentResolver contentResolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Changing the faked state and notifying ENABLED_INPUT_METHODS stands for the user's
        // switch; the 50 ms idle lets the main looper deliver the observer callback.
        SystemPart.setInputMethod(true, false);
        contentResolver.notifyChange(enabled, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // The relaunch is expected among the application's started activities, aimed at Launcher
        // and carrying NEW_TASK.
        Intent relaunch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Launcher.class.getName(), relaunch.getComponent().getClassName());
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        controller.destroy();
        // Destroying the launcher must unregister its observer on ENABLED_INPUT_METHODS.
        assertTrue(shadowOf(contentResolver).getContentObservers(enabled).isEmpty());
    }

    @Test
    public void enabledNotSelectedSelectOpensThePicker() throws Exception {
        SystemPart.setInputMethod(true, false);
        Activity launcher = SystemPart.launch().get();
        assertActive(launcher, false);

        launcher.findViewById(R.id.buttonSelect).performClick();
        // Select is expected to bring up the system input method picker, as recorded by
        // SystemPart.
        assertTrue(SystemPart.pickerShown());
    }

    @Test
    public void enabledAndSelectedGoesOnToSettings() throws Exception {
        SystemPart.setInputMethod(true, true);
        Activity launcher = SystemPart.launch().get();
        // With the keyboard enabled and selected, the launcher must finish at once and start
        // Settings.
        assertTrue(launcher.isFinishing());
        assertEquals(Settings.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }
}
