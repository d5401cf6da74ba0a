/*
 * Exercises SoftKeyboard as a service bound by SystemPart to a shown EditText. Keys go in through
 * SystemPart's type and tap, and the results are read from the editor's text, the suggestion
 * strip, the shadowed vibrator, started intents and toasts. The drawing test renders mInputView to
 * a bitmap in native graphics mode and checks pixels. Several tests set SoftKeyboard's static
 * Settings fields directly, the same fields the settings screens write.
 */
package com.renberen.keyboard;

import static com.renberen.keyboard.SystemPart.bindKeyboard;
import static com.renberen.keyboard.SystemPart.draw;
import static com.renberen.keyboard.SystemPart.showEditText;
import static com.renberen.keyboard.SystemPart.tap;
import static com.renberen.keyboard.SystemPart.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.inputmethodservice.Keyboard;
import android.os.Vibrator;
import android.widget.Button;
import android.widget.EditText;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SoftKeyboardTest {

    @Test
    public void keysTypeIntoTheEditor() throws Exception {
        EditText editText = showEditText();
        SoftKeyboard service = bindKeyboard(editText);
        type(service, "Hi there");
        tap(service, Keyboard.KEYCODE_DELETE);
        // Delete drops the last letter and code 10 is sent as a newline, so 'Hi there' becomes 'Hi
        // ther\n'.
        tap(service, 10);
        assertEquals("Hi ther\n", editText.getText().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void storedLookIsDrawn() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("wallpaper_ind", 2).putInt("roundness", 10).putInt("opacity", 128).putInt("font_size", 0).commit();
        SoftKeyboard service = bindKeyboard(showEditText());
        Keyboard.Key q = service.mInputView.getKeyboard().getKeys().get(0);
        // Vertical middle of the first row, used both for the gap at x 0 and for the key fill.
        int middle = q.y + q.height / 2;

        Bitmap small = draw(service.mInputView);
        assertEquals(0xFF6A1B9A, small.getPixel(0, middle)); // wallpaper 2 between the keys
        // Roundness 10 gives a 20 dp radius, so this point near the key's top-left corner lies
        // outside the rounded shape and shows the wallpaper.
        assertEquals(0xFF6A1B9A, small.getPixel(q.x + 2, q.y + 2)); // a rounded corner
        // Opacity 128 is about half of 255, so the fill blends halfway between wallpaper and key
        // colour: red near (106 + 236) / 2 = 171, green near (27 + 239) / 2 = 133, within 2.
        int fill = small.getPixel(q.x + 4, middle); // half of the light key over the wallpaper
        assertEquals((0x6A + 0xEC) / 2, Color.red(fill), 2);
        assertEquals((0x1B + 0xEF) / 2, Color.green(fill), 2);

        // Font size 0 gives 10 dp labels and 10 gives 30 dp, so the first key's label must cover
        // more than twice as many dark pixels.
        SoftKeyboard.SettingsFontSize = 10;
        Bitmap large = draw(service.mInputView);
        assertTrue(labelPixels(large, q) > 2 * labelPixels(small, q));
    }

    /**
     * Counts pixels in the key's box whose red channel is below 0x60. That picks out the dark
     * label colour 0x21, since both the light key fill and the wallpaper's red 0x6A lie above it.
     */
    private static int labelPixels(Bitmap bitmap, Keyboard.Key key) {
        int count = 0;
        for (int x = key.x; x < key.x + key.width; ++x)
            for (int y = key.y; y < key.y + key.height; ++y)
                if (Color.red(bitmap.getPixel(x, y)) < 0x60) ++count;
        return count;
    }

    @Test
    public void keyPressVibratesOnlyWhenVibrationIsOn() throws Exception {
        SoftKeyboard service = bindKeyboard(showEditText());
        Vibrator vibrator = service.getSystemService(Vibrator.class);
        // A freshly bound service has loaded vibration off, so a tap must not buzz.
        tap(service, 'a');
        assertFalse(shadowOf(vibrator).isVibrating());

        SoftKeyboard.SettingsVibration = true;
        tap(service, 'a');
        assertTrue(shadowOf(vibrator).isVibrating());
        // 20 ms is VIBRATION_MS.
        assertEquals(20, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void predictionOffersEarlierWordsAndPicksThem() throws Exception {
        EditText editText = showEditText();
        SoftKeyboard service = bindKeyboard(editText);
        // The three finished words enter mWords in order, and the trailing 't' matches all of
        // them, filling the strip to MAX_SUGGESTIONS.
        type(service, "there three then t");
        assertEquals(3, service.mCandidateView.getChildCount());
        type(service, "h");
        tap(service, Keyboard.KEYCODE_DELETE);
        // 'th', delete, 'he' leaves mWord as 'the', which matches 'there' and 'then' but not
        // 'three'.
        type(service, "he");
        assertEquals(2, service.mCandidateView.getChildCount());
        // 'there' comes first because mWords keeps first-typed order.
        Button there = (Button) service.mCandidateView.getChildAt(0);
        assertEquals("there", there.getText().toString());

        there.performClick();
        // pickSuggestion deletes the three letters of 'the' and commits 'there' with no trailing
        // space.
        assertEquals("there three then there", editText.getText().toString());
        assertEquals(0, service.mCandidateView.getChildCount());

        SoftKeyboard.SettingsPrediction = false;
        // With prediction off the strip stays empty, although 'th' still matches earlier words.
        type(service, " th");
        assertEquals(0, service.mCandidateView.getChildCount());
    }

    @Test
    public void settingsKeyOpensSettingsOnlyWithThePopupPermission() throws Exception {
        SoftKeyboard service = bindKeyboard(showEditText());
        SoftKeyboard.SettingsDPWPermissionGranted = false;
        tap(service, SoftKeyboard.KEYCODE_SETTINGS);
        // Without the permission the settings key starts nothing and only shows the
        // popup_permission_needed toast.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(service.getString(R.string.popup_permission_needed), ShadowToast.getTextOfLatestToast());

        SoftKeyboard.SettingsDPWPermissionGranted = true;
        tap(service, SoftKeyboard.KEYCODE_SETTINGS);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.class.getName(), intent.getComponent().getClassName());
        // NEW_TASK must be set, since a service is doing the start.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
