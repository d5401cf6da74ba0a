/*
 * Runs the input method. onCreate reads the stored settings into the static Settings fields and
 * fills the gallery. onCreateInputView builds a vertical layout with a suggestion strip above a
 * SoftKeyboardView, and onKey turns each key code into editor input. The word being typed lives in
 * mWord, and each finished word goes into mWords. updateCandidates rebuilds the strip from both
 * after every key and on each new input, and pickSuggestion swaps the partial word for a tapped
 * one. The static fields and Instance are shared with the settings screens, which rewrite the
 * fields and redraw mInputView through Instance.
 */
package com.renberen.keyboard;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.renberen.gallery.Gallery;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The input method: a letter keyboard drawn over the chosen wallpaper, with a settings key and,
 * when prediction is on, up to three words offered from those typed while it runs.
 */
public class SoftKeyboard extends InputMethodService implements KeyboardView.OnKeyboardActionListener {

    /**
     * Code of the settings key in res/xml/qwerty.xml.
     */
    static final int KEYCODE_SETTINGS = -100;
    /**
     * Cap on buttons in the suggestion strip; updateCandidates stops adding once the strip holds
     * this many.
     */
    private static final int MAX_SUGGESTIONS = 3;
    /**
     * Length of the key-press buzz in milliseconds, passed to Vibrator.vibrate in onPress.
     */
    private static final long VIBRATION_MS = 20;

    // Set by Launcher, Settings, SettingsPreferenceFragment and SettingsGalleryAdapter.
    public static boolean SettingsPrediction = true;
    public static boolean SettingsVibration = false;
    /**
     * When false, the settings key shows a toast instead of starting Settings.
     */
    public static boolean SettingsDPWPermissionGranted = true;
    /**
     * Position in Gallery.mItems of the wallpaper drawn behind the keys; loadBackground reads it
     * when the input view is built.
     */
    public static int SettingsWallpaperInd = 0;
    /**
     * SoftKeyboardView turns this into a label size of 10 + 2 × value dp, so the default 5 gives
     * 20 dp.
     */
    public static int SettingsFontSize = 5;
    /**
     * The corner radius is 2 × value dp: the default 4 gives 8 dp, and 0 gives square keys.
     */
    public static int SettingsRoundness = 4;
    /**
     * Alpha of the key fill only, from 0 transparent to 255 opaque; the label paint keeps full
     * alpha.
     */
    public static int SettingsOpacity = 255;

    /**
     * The running service, null when there is none.
     */
    public static SoftKeyboard Instance = null;

    /**
     * Created in onCreateInputView and null until then; SettingsPreferenceFragment invalidates it
     * through Instance.
     */
    SoftKeyboardView mInputView;
    /**
     * Holds the suggestion buttons; it is null until the input view is built, which is why
     * updateCandidates returns early.
     */
    LinearLayout mCandidateView;
    /**
     * Letters typed since the last non-letter key, used to find suggestions and to know how many
     * characters pickSuggestion deletes.
     */
    private final StringBuilder mWord = new StringBuilder();
    /**
     * Every finished word in first-typed order. The LinkedHashSet drops duplicates but keeps that
     * order, so suggestions appear oldest first; it lives only as long as the service.
     */
    private final Set<String> mWords = new LinkedHashSet<>();

    /**
     * Reads the stored settings with the keys and defaults that Settings uses.
     */
    static void loadSettings(SharedPreferences settings) {
        // Each default matches the field's initializer above, so an empty store gives the same
        // look as never loading.
        SettingsPrediction = settings.getBoolean("prediction", true);
        SettingsVibration = settings.getBoolean("vibration", false);
        SettingsDPWPermissionGranted = settings.getBoolean("dpw_permission_granted", true);
        SettingsWallpaperInd = settings.getInt("wallpaper_ind", 0);
        SettingsFontSize = settings.getInt("font_size", 5);
        SettingsRoundness = settings.getInt("roundness", 4);
        SettingsOpacity = settings.getInt("opacity", 255);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published so SettingsPreferenceFragment can reach this service's keyboard view.
        Instance = this;
        loadSettings(PreferenceManager.getDefaultSharedPreferences(this));
        // Must come before onCreateInputView, whose loadBackground indexes Gallery.mItems; load
        // does nothing when the list is already filled.
        Gallery.load(this);
    }

    @Override
    public void onDestroy() {
        // Cleared so that nothing reaches through Instance to a destroyed service.
        Instance = null;
        super.onDestroy();
    }

    /**
     * The keyboard, with the offered words in a strip above its keys.
     */
    @Override
    public View onCreateInputView() {
        mInputView = new SoftKeyboardView(this);
        mInputView.setKeyboard(new Keyboard(this, R.xml.qwerty));
        mInputView.setOnKeyboardActionListener(this);
        // Decodes the wallpaper picked by SettingsWallpaperInd, which onCreate has already loaded.
        mInputView.loadBackground();

        mCandidateView = new LinearLayout(this);
        // The minimum height keeps the empty strip from collapsing to zero, so the keys stay put
        // as suggestions come and go.
        mCandidateView.setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.candidates_height));
        LinearLayout layout = new LinearLayout(this);
        // Vertical order with the strip added first puts the suggestions above the keys.
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(mCandidateView);
        layout.addView(mInputView);
        return layout;
    }

    @Override
    public void onStartInput(EditorInfo attribute, boolean restarting) {
        super.onStartInput(attribute, restarting);
        // A new editor starts with no partial word; mWords is kept, so words from earlier fields
        // are still offered.
        mWord.setLength(0);
        updateCandidates();
    }

    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        // Shift is one-shot: it toggles here, and the next letter turns it off.
        if (primaryCode == Keyboard.KEYCODE_SHIFT) {
            mInputView.setShifted(!mInputView.isShifted());
        } else if (primaryCode == Keyboard.KEYCODE_DELETE) {
            // DEL goes to the editor even when mWord is empty, so it can erase text from before
            // the current word; mWord only shrinks while it has letters.
            sendDownUpKeyEvents(KeyEvent.KEYCODE_DEL);
            if (mWord.length() > 0) mWord.setLength(mWord.length() - 1);
        } else if (primaryCode == KEYCODE_SETTINGS) {
            openSettings();
        } else if (Character.isLetter(primaryCode)) {
            char letter = (char) primaryCode;
            // A shifted letter is upper-cased and shift is released, so typing 'Hi' is shift, h,
            // i.
            if (mInputView.isShifted()) {
                letter = Character.toUpperCase(letter);
                mInputView.setShifted(false);
            }
            // mWord keeps the letter's case as typed, so the startsWith match in updateCandidates
            // is case-sensitive.
            mWord.append(letter);
            sendKeyChar(letter);
        } else {
            // Space and enter end the word, which prediction offers from then on.
            if (mWord.length() > 0) mWords.add(mWord.toString());
            mWord.setLength(0);
            // Any other code is sent as its character; for example, 10 inserts a newline.
            sendKeyChar((char) primaryCode);
        }
        // Runs after every key, shift and settings included, so the strip always follows mWord.
        updateCandidates();
    }

    private void openSettings() {
        // The flag mirrors the stored dpw_permission_granted that loadSettings reads.
        if (SettingsDPWPermissionGranted) {
            // NEW_TASK is set because the start comes from a service context, not an activity.
            startActivity(new Intent(this, Settings.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else {
            Toast.makeText(this, R.string.popup_permission_needed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Offers the earlier words that start with the word being typed.
     */
    private void updateCandidates() {
        // onStartInput can call this before onCreateInputView has built the strip.
        if (mCandidateView == null) return;
        // The strip is rebuilt from scratch on every call.
        mCandidateView.removeAllViews();
        if (SettingsPrediction && mWord.length() > 0) {
            String prefix = mWord.toString();
            // Walks the words in first-typed order. With mWords holding there, three and then,
            // prefix 't' matches all three and fills the strip, while prefix 'the' yields only
            // there and then.
            for (final String word : mWords) {
                // Checked before matching, so no more than MAX_SUGGESTIONS buttons are added and
                // the loop ends early.
                if (mCandidateView.getChildCount() == MAX_SUGGESTIONS) break;
                // A plain prefix test, so a finished word equal to the partial word, such as
                // 'then' for 'then', is offered too.
                if (!word.startsWith(prefix)) continue;
                Button candidate = new Button(this);
                // Shows the word in the case it was typed, instead of the Button default of all
                // caps.
                candidate.setAllCaps(false);
                candidate.setText(word);
                // word is final, so each listener captures the suggestion shown on its own button.
                candidate.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        pickSuggestion(word);
                    }
                });
                mCandidateView.addView(candidate);
            }
        }
    }

    /**
     * Puts the picked word in the editor in place of the partial word.
     */
    private void pickSuggestion(String word) {
        InputConnection inputConnection = getCurrentInputConnection();
        // Removes mWord.length() characters before the cursor; for 'the' it deletes 3, and 'there'
        // is committed in their place.
        inputConnection.deleteSurroundingText(mWord.length(), 0);
        // A cursor position of 1 puts the cursor just after the committed word.
        inputConnection.commitText(word, 1);
        // With mWord cleared, the next space adds nothing to mWords, which already holds the
        // picked word.
        mWord.setLength(0);
        updateCandidates();
    }

    @Override
    public void onPress(int primaryCode) {
        // The setting is read at each press, so a change takes effect on the next key.
        if (SettingsVibration) ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(VIBRATION_MS);
    }

    /**
     * The remaining callbacks are required by OnKeyboardActionListener; this keyboard has nothing
     * to do for them.
     */
    @Override
    public void onRelease(int primaryCode) {
    }

    @Override
    public void onText(CharSequence text) {
    }

    @Override
    public void swipeLeft() {
    }

    @Override
    public void swipeRight() {
    }

    @Override
    public void swipeDown() {
    }

    @Override
    public void swipeUp() {
    }
}
