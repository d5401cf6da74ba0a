/*
 * Drives the Settings screen under Robolectric after reaching it as the launcher does, with the
 * input method enabled and selected. The tests cover the back and preview buttons, the wallpaper
 * gallery, the Style tab, the language button and MIUI's pop-up permission flow. Each is checked
 * through started intents, toasts, dialogs, stored preferences and SoftKeyboard's static fields,
 * and for the gallery also through a pixel of the drawn keyboard. mPreferences is the same default
 * store that SoftKeyboard.loadSettings reads.
 */
package com.renberen.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SystemPart.ShadowPicker.class)
public class SettingsTest {

    /**
     * Same op code as in Utils, so the shadowed AppOpsManager answers Utils's reflective check.
     */
    private static final int OP_BACKGROUND_START_ACTIVITY = 10021;
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

    // Settings as Launcher starts it once the keyboard is enabled and selected.
    private static ActivityController<? extends Activity> openSettings() throws Exception {
        // With both flags true, launching makes the launcher start Settings; that intent is then
        // run through SystemPart.
        SystemPart.setInputMethod(true, true);
        return SystemPart.start(shadowOf(SystemPart.launch().get()).getNextStartedActivity());
    }

    @Test
    public void backClosesTheScreen() throws Exception {
        Activity settings = openSettings().get();
        settings.findViewById(R.id.buttonSettingsBack).performClick();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void previewShowsTheKeyboardOrLeadsToSelectingOrEnablingIt() throws Exception {
        ActivityController<? extends Activity> controller = openSettings();
        Activity settings = controller.get();
        View preview = settings.findViewById(R.id.btnSettingsPreview);
        // With the keyboard selected, preview is expected to show the soft input.
        preview.performClick();
        assertTrue(shadowOf(mContext.getSystemService(InputMethodManager.class)).isSoftInputVisible());

        // Enabled but not selected: preview opens the picker instead.
        SystemPart.setInputMethod(true, false);
        preview.performClick();
        assertTrue(SystemPart.pickerShown());

        // Not enabled: preview goes to the system's input method settings and shows the overlay
        // toast.
        SystemPart.setInputMethod(false, false);
        preview.performClick();
        assertEquals(android.provider.Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(settings).getNextStartedActivityForResult().intent.getAction());
        assertEquals(R.id.settingsOverlay, ShadowToast.getLatestToast().getView().getId());

        // Enabling the keyboard in the system's settings brings Settings back.
        Uri enabled = android.provider.Settings.Secure.getUriFor(android.provider.Settings.Secure.ENABLED_INPUT_METHODS);
        ContentResolver contentResolver = mContext.getContentResolver();
        contentResolver.notifyChange(enabled, null);
        // The 50 ms idle lets the observer's callback run on the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals(Settings.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        controller.destroy();
        // Destroying Settings must remove its observer too.
        assertTrue(shadowOf(contentResolver).getContentObservers(enabled).isEmpty());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void galleryMarksAndStoresTheTappedWallpaperAndRedrawsTheKeyboard() throws Exception {
        // Stored before the keyboard binds, so both the grid and the keyboard start from index 1.
        mPreferences.edit().putInt("wallpaper_ind", 1).commit();
        // A bound keyboard gives the tap a running view to redraw.
        SoftKeyboard keyboard = SystemPart.bindKeyboard(SystemPart.showEditText());
        RecyclerView grid = openSettings().get().findViewById(R.id.viewGalleryRecycler);
        // Two columns over the four shipped wallpapers.
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertEquals(4, grid.getAdapter().getItemCount());
        assertMarked(grid, 1);

        // Tapping position 2 should move the mark, store wallpaper_ind 2 and redraw the keyboard.
        grid.findViewHolderForAdapterPosition(2).itemView.performClick();
        // Idling runs any work the tap posted before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertMarked(grid, 2);
        assertEquals(2, mPreferences.getInt("wallpaper_ind", -1));
        // The left-edge pixel is expected to show the wallpaper, in the colour SoftKeyboardTest
        // expects for wallpaper 2, proving the redraw used the new choice.
        assertEquals(0xFF6A1B9A, SystemPart.draw(keyboard.mInputView).getPixel(0, 28));
    }

    private static void assertMarked(RecyclerView grid, int position) {
        // Only item views the grid has laid out are checked; exactly the one at position must show
        // its selection image.
        for (int i = 0; i < grid.getChildCount(); ++i) {
            View item = grid.getChildAt(i);
            int visibility = grid.getChildAdapterPosition(item) == position ? View.VISIBLE : View.INVISIBLE;
            assertEquals(visibility, item.findViewById(R.id.imageSettingsGalleryItemSelected).getVisibility());
        }
    }

    @Test
    public void styleTabStoresThePreferencesAndHandsThemToTheKeyboard() throws Exception {
        AppCompatActivity settings = (AppCompatActivity) openSettings().get();
        settings.findViewById(R.id.buttonSettingsNavStyle).performClick();
        // Idling lets the fragment transaction commit before the fragment is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        SettingsPreferenceFragment style = (SettingsPreferenceFragment) settings.getSupportFragmentManager().findFragmentById(R.id.viewSettingsContent);
        // Five preferences, one for each setting the fragment offers.
        assertEquals(5, style.getPreferenceScreen().getPreferenceCount());
        // 5 is the font size default with nothing stored.
        assertEquals(5, ((SeekBarPreference) style.findPreference("font_size")).getValue());
        SwitchPreferenceCompat vibration = style.findPreference("vibration");
        assertFalse(vibration.isChecked());
        // Toggling persists the value and fires onSharedPreferenceChanged, registered since
        // onResume, which reloads SoftKeyboard's fields.
        vibration.performClick();
        assertTrue(mPreferences.getBoolean("vibration", false));
        assertTrue(SoftKeyboard.SettingsVibration);

        ((SeekBarPreference) style.findPreference("opacity")).setValue(100);
        assertEquals(100, mPreferences.getInt("opacity", -1));
        // A seek bar change reaches the store and the static field the same way.
        assertEquals(100, SoftKeyboard.SettingsOpacity);
    }

    @Test
    public void languageOpensTheSubtypeSettingsOfThisKeyboardWhenTheSystemListsIt() throws Exception {
        Activity settings = openSettings().get();
        // The faked info is kept so its id can be compared with the intent's extra.
        InputMethodInfo info = SystemPart.setInputMethod(true, true);
        settings.findViewById(R.id.buttonSettingsNavLanguage).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_INPUT_METHOD_SUBTYPE_SETTINGS, intent.getAction());
        assertEquals(info.getId(), intent.getStringExtra(android.provider.Settings.EXTRA_INPUT_METHOD_ID));

        // With no listed input methods this keyboard isn't found, and the button must start
        // nothing.
        shadowOf(mContext.getSystemService(InputMethodManager.class)).setInputMethodInfoList(List.of());
        settings.findViewById(R.id.buttonSettingsNavLanguage).performClick();
        assertNull(shadowOf(settings).getNextStartedActivity());
    }

    private void setPopupPermission(int mode) {
        // Utils.isMIUI only tests this property for being non-empty, so any non-empty value marks
        // the device as MIUI.
        ShadowSystemProperties.override("ro.miui.ui.version.name", "V140");
        // Sets the mode that Utils.isDisplayPopupWindowsPermissionGranted reads for this uid and
        // package.
        shadowOf(mContext.getSystemService(AppOpsManager.class)).setMode(OP_BACKGROUND_START_ACTIVITY, Process.myUid(), mContext.getPackageName(), mode);
    }

    @Test
    public void miuiAsksForThePopupPermissionUntilItIsGranted() throws Exception {
        // Any mode but MODE_ALLOWED counts as not granted.
        setPopupPermission(AppOpsManager.MODE_IGNORED);
        ComponentName editor = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.PermissionsEditor");
        // An activity with a DEFAULT-category filter for the MIUI action lets resolveActivity in
        // Utils.openOtherPermissionSettings find it, so the MIUI editor opens instead of the app
        // details screen.
        shadowOf(mContext.getPackageManager()).addActivityIfNotPresent(editor);
        IntentFilter filter = new IntentFilter("miui.intent.action.APP_PERM_EDITOR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(mContext.getPackageManager()).addIntentFilterForActivity(editor, filter);
        Activity settings = openSettings().get();
        // Opening Settings without the permission must store false and mirror it in SoftKeyboard.
        assertFalse(SoftKeyboard.SettingsDPWPermissionGranted);
        assertFalse(mPreferences.getBoolean("dpw_permission_granted", true));

        // Accepting the dialog should open the editor for a result and show the overlay toast.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals("miui.intent.action.APP_PERM_EDITOR", started.intent.getAction());
        assertEquals(mContext.getPackageName(), started.intent.getStringExtra("extra_pkgname"));
        assertEquals(R.id.popupPermissionOverlay, ShadowToast.getLatestToast().getView().getId());

        setPopupPermission(AppOpsManager.MODE_ALLOWED);
        // Delivering the result after granting the mode makes Settings check again and store true.
        shadowOf(settings).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertTrue(SoftKeyboard.SettingsDPWPermissionGranted);
        assertTrue(mPreferences.getBoolean("dpw_permission_granted", false));

        // With the permission, Settings asks nothing.
        openSettings();
        // The latest dialog is not showing, so reopening asked nothing new.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
