/*
 * Main settings screen for the keyboard. onCreate loads the gallery and copies stored preferences
 * into SoftKeyboard's static fields. It then wires a preview button, three tabs and the language
 * button. The Background and Style tabs swap a shared content container between the wallpaper grid
 * and a preference fragment. On devices that Utils.isMIUI detects, a pop-up permission is checked,
 * stored and, if missing, requested through a dialog; onActivityResult rechecks it. If the preview
 * button sends the user to enable the keyboard, an observer and handler bring this activity back,
 * and onDestroy unregisters that observer.
 */
package com.renberen.keyboard;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renberen.gallery.Gallery;

import java.util.List;

/**
 * Settings application for the IME.
 */
public class Settings extends AppCompatActivity {

    /**
     * Passed to Utils.openOtherPermissionSettings. onActivityResult rechecks the permission only
     * for this code.
     */
    private static final int REQUEST_DISPLAY_POPUP_PERMISSION = 1;

    /**
     * Static, so shared by every instance. The button handlers and toasts use it, and
     * unregisterSettingsObserverNow sets it to null.
     */
    private static Context mAppContext = null;

    public static final int JPEG_QUALITY_THUMBNAIL = 100;
    private static final int JPEG_QUALITY_BACKGROUND = 50;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_settings);

        mAppContext = getApplicationContext();

        // The base context is not an Activity, so the relaunch intent needs
        // FLAG_ACTIVITY_NEW_TASK. It is consumed at most once by the handler.
        mBaseContext = getBaseContext();
        mReLaunchTaskIntent = new Intent(mBaseContext, Settings.class);
        mReLaunchTaskIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Gallery.load runs before initGallery below builds the adapter that reads Gallery.mItems.
        Gallery.load(this);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        SoftKeyboard.SettingsPrediction = settings.getBoolean("prediction", true);
        SoftKeyboard.SettingsVibration = settings.getBoolean("vibration", false);
        // Defaults to true here; the permission check further down overwrites it in both the
        // static field and preferences.
        SoftKeyboard.SettingsDPWPermissionGranted = settings.getBoolean("dpw_permission_granted", true);
        SoftKeyboard.SettingsWallpaperInd = settings.getInt("wallpaper_ind", 0);
        SoftKeyboard.SettingsFontSize = settings.getInt("font_size", 5);
        SoftKeyboard.SettingsRoundness = settings.getInt("roundness", 4);
        SoftKeyboard.SettingsOpacity = settings.getInt("opacity", 255);

        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        ImageButton buttonSettingsBack = findViewById(R.id.buttonSettingsBack);
        buttonSettingsBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        Button btnSettingsPreview = findViewById(R.id.btnSettingsPreview);
        btnSettingsPreview.setOnClickListener(new View.OnClickListener() {
            // What the button does depends on state. If the keyboard is not enabled, it opens the
            // system input-method screen. If it is enabled but not selected, it shows the picker.
            // If it is both, it toggles the soft input for a preview.
            public void onClick(View v) {
                if(!Utils.isMyInputMethodEnabled(mAppContext)) {
                    // Request code 0 is ignored by onActivityResult. Return to this screen comes
                    // from mSecureSettingsChanged, registered on the next line.
                    startActivityForResult(new Intent(android.provider.Settings.ACTION_INPUT_METHOD_SETTINGS), 0);
                    mAppContext.getContentResolver().registerContentObserver(android.provider.Settings.Secure.getUriFor(android.provider.Settings.Secure.ENABLED_INPUT_METHODS), false, mSecureSettingsChanged);

                    View layoutOverlay = getLayoutInflater().inflate(R.layout.layout_settings_overlay, findViewById(R.id.settingsOverlay));
                    Toast toast = new Toast(mAppContext);
                    toast.setView(layoutOverlay);
                    toast.setDuration(Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.FILL, 0, 0);
                    toast.show();
                }
                else if(!Utils.isMyInputMethodActive(mAppContext)) {
                    InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    if(inputMethodManager != null) inputMethodManager.showInputMethodPicker();
                }
                else {
                    InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    // toggleSoftInput shows the keyboard with SHOW_FORCED when hidden and hides it
                    // when shown.
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                }
            }
        });

        // Both the Background and Style tabs empty this container and fill it with their own
        // content.
        final LinearLayout viewSettingsContent = findViewById(R.id.viewSettingsContent);

        final Button buttonSettingsNavBackground = findViewById(R.id.buttonSettingsNavBackground);
        // Starts bold because Background is the tab shown first.
        buttonSettingsNavBackground.setTypeface(null, Typeface.BOLD);
        final Button buttonSettingsNavStyle = findViewById(R.id.buttonSettingsNavStyle);
        final Button buttonSettingsNavLanguage = findViewById(R.id.buttonSettingsNavLanguage);

        buttonSettingsNavBackground.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Each tab handler restyles all three buttons. The chosen one gets its selected
                // drawable, the primary colour and bold; the other two are reset.
                buttonSettingsNavBackground.setBackgroundResource(R.drawable.btn_settingsnavbckg_selected);
                buttonSettingsNavBackground.setTextColor(getResources().getColor(R.color.colorPrimary, null));
                buttonSettingsNavBackground.setTypeface(null, Typeface.BOLD);

                buttonSettingsNavStyle.setBackgroundResource(R.drawable.btn_settingsnavstyle);
                buttonSettingsNavStyle.setTextColor(getResources().getColor(R.color.colorBtnText, null));
                buttonSettingsNavStyle.setTypeface(null, Typeface.NORMAL);

                buttonSettingsNavLanguage.setBackgroundResource(R.drawable.btn_settingsnavlang);
                buttonSettingsNavLanguage.setTextColor(getResources().getColor(R.color.colorBtnText, null));
                buttonSettingsNavLanguage.setTypeface(null, Typeface.NORMAL);

                // Clearing first lets the gallery replace whatever was shown, including the
                // fragment's view. initGallery then finds layoutSettingsGallery inside the new
                // layout.
                viewSettingsContent.removeAllViews();
                View layoutSettingsGallery = getLayoutInflater().inflate(R.layout.layout_settings_gallery, null);
                viewSettingsContent.addView(layoutSettingsGallery);
                initGallery();
            }
        });

        buttonSettingsNavStyle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                buttonSettingsNavBackground.setBackgroundResource(R.drawable.btn_settingsnavbckg);
                buttonSettingsNavBackground.setTextColor(getResources().getColor(R.color.colorBtnText, null));
                buttonSettingsNavBackground.setTypeface(null, Typeface.NORMAL);

                buttonSettingsNavStyle.setBackgroundResource(R.drawable.btn_settingsnavstyle_selected);
                buttonSettingsNavStyle.setTextColor(getResources().getColor(R.color.colorPrimary, null));
                buttonSettingsNavStyle.setTypeface(null, Typeface.BOLD);

                buttonSettingsNavLanguage.setBackgroundResource(R.drawable.btn_settingsnavlang);
                buttonSettingsNavLanguage.setTextColor(getResources().getColor(R.color.colorBtnText, null));
                buttonSettingsNavLanguage.setTypeface(null, Typeface.NORMAL);

                viewSettingsContent.removeAllViews();
                // The fragment goes into the same container. The committed transaction runs
                // asynchronously, after this handler returns.
                getSupportFragmentManager().beginTransaction().replace(R.id.viewSettingsContent, new SettingsPreferenceFragment()).commit();
            }
        });

        buttonSettingsNavLanguage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Looks for the first installed input method whose package matches this app's.
                InputMethodInfo myInputMethodInfo = null;
                InputMethodManager inputMethodManager = (InputMethodManager)mAppContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                List<InputMethodInfo> inputMethodInfoList = inputMethodManager.getInputMethodList();

                for(int idx = 0; idx < inputMethodInfoList.size(); ++idx)
                {
                    InputMethodInfo inputMethodInfo = inputMethodInfoList.get(idx);
                    String packageName = inputMethodInfo.getPackageName();

                    if(packageName.equals(mAppContext.getPackageName())) {
                        myInputMethodInfo = inputMethodInfo;
                        Utils.logd("Settings.onCreate - language: myInputMethodInfo package name: " + myInputMethodInfo.getPackageName());
                        break;
                    }
                }

                // The subtype screen opens only when more than one subtype exists. If the method
                // is not found or has 0 or 1 subtypes, the click does nothing.
                if(myInputMethodInfo != null && myInputMethodInfo.getSubtypeCount() > 1) {
                    String title = mAppContext.getString(R.string.select_language);

                    Intent intent = new Intent(android.provider.Settings.ACTION_INPUT_METHOD_SUBTYPE_SETTINGS);
                    intent.putExtra(android.provider.Settings.EXTRA_INPUT_METHOD_ID, myInputMethodInfo.getId());

                    // The title extra is added only when the string resource is non-empty.
                    if (!TextUtils.isEmpty(title))
                        intent.putExtra(Intent.EXTRA_TITLE, (CharSequence) title);

                    // NEW_TASK is needed because the activity is started from the application
                    // context rather than an Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

                    mAppContext.startActivity(intent);
                }
            }
        });

        initGallery();

        // Treated as granted unless the device is detected by Utils.isMIUI and the pop-up
        // permission check fails.
        boolean dpwPermissionGranted = true;

        if(Utils.isMIUI()) {
            Utils.logw("Settings.onCreate - MIUI detected");
            if (!Utils.isDisplayPopupWindowsPermissionGranted(this)) {
                Utils.logw("Settings.onCreate - MIUI - 'Display pop-up windows while running in the background' permission not granted");
                dpwPermissionGranted = false;
            }
        }

        SoftKeyboard.SettingsDPWPermissionGranted = dpwPermissionGranted;

        // commit writes synchronously, so the value is stored before the dialog appears.
        // SoftKeyboard reads the same flag from its static field.
        SharedPreferences.Editor sharedPreferenceEditor = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this).edit();
        sharedPreferenceEditor.putBoolean("dpw_permission_granted", dpwPermissionGranted);
        sharedPreferenceEditor.commit();

        // The prompt appears on every onCreate while the permission is missing.
        if(!dpwPermissionGranted) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Xiaomi permission required");

            // The two-argument fromHtml exists only from API 24. Older releases fall back to the
            // one-argument form.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                builder.setMessage(Html.fromHtml("In order to use some of the features of <b>RGB Keyboard</b> on <b>Xiaomi</b> device it is required that you grant permission<br><br><b>Display pop-up windows while running in the background</b><br><br>to allow you to open settings and set keyboard background directly from keyboard.", Html.FROM_HTML_MODE_LEGACY));
            else
                builder.setMessage(Html.fromHtml("In order to use some of the features of <b>RGB Keyboard</b> on <b>Xiaomi</b> device it is required that you grant permission<br><br><b>Display pop-up windows while running in the background</b><br><br>to allow you to open settings and set keyboard background directly from keyboard."));

            // Not cancelable, so only Accept or No, thanks can close it.
            builder.setCancelable(false);

            builder.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Opens the permission screen under REQUEST_DISPLAY_POPUP_PERMISSION.
                    // Returning from it lands in onActivityResult, which rechecks.
                    Utils.openOtherPermissionSettings(Settings.this, Settings.this, REQUEST_DISPLAY_POPUP_PERMISSION);

                    // A full-screen overlay toast shown over the permission screen as it opens.
                    View layoutOverlay = getLayoutInflater().inflate(R.layout.layout_popup_permission_overlay, findViewById(R.id.popupPermissionOverlay));
                    Toast toast = new Toast(mAppContext);
                    toast.setView(layoutOverlay);
                    toast.setDuration(Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.FILL, 0, 0);
                    toast.show();

                    dialog.dismiss();
                }
            });

            builder.setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which){
                    dialog.dismiss();
                }
            });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Repeats the onCreate check after the permission screen returns, updating both the static
        // flag and preferences.
        if(requestCode == REQUEST_DISPLAY_POPUP_PERMISSION) {

            boolean dpwPermissionGranted = true;

            if(Utils.isMIUI()) {
                Utils.logw("Settings.onActivityResult - MIUI detected");
                if (!Utils.isDisplayPopupWindowsPermissionGranted(this)) {
                    Utils.logw("Settings.onActivityResult - MIUI - 'Display pop-up windows while running in the background' permission not granted");
                    dpwPermissionGranted = false;
                }
            }

            SoftKeyboard.SettingsDPWPermissionGranted = dpwPermissionGranted;

            SharedPreferences.Editor sharedPreferenceEditor = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this).edit();
            sharedPreferenceEditor.putBoolean("dpw_permission_granted", dpwPermissionGranted);
            sharedPreferenceEditor.commit();
        }
    }

    /**
     * Does nothing when layoutSettingsGallery is absent, for example while the Style fragment
     * fills the container.
     */
    private void initGallery() {

        LinearLayout layoutSettingsGallery = findViewById(R.id.layoutSettingsGallery);

        if(layoutSettingsGallery == null) return;

        // Each call inflates a fresh recycler with a new adapter, replacing the previous one.
        layoutSettingsGallery.removeAllViews();
        View viewGallery = getLayoutInflater().inflate(R.layout.layout_settings_gallery_recycler_view, null);
        layoutSettingsGallery.addView(viewGallery);

        RecyclerView viewGalleryRecycler = findViewById(R.id.viewGalleryRecycler);
        if(viewGalleryRecycler == null) return;

        viewGalleryRecycler.setHasFixedSize(true);
        // Two columns, scrolled so the selected wallpaper is visible. For example, index 7 sits in
        // row 3 (0-based), since 7 / 2 = 3.
        viewGalleryRecycler.setLayoutManager(new GridLayoutManager(getApplicationContext(), 2));
        viewGalleryRecycler.setAdapter(new SettingsGalleryAdapter(getApplicationContext()));
        viewGalleryRecycler.scrollToPosition(SoftKeyboard.SettingsWallpaperInd);
    }

    @Override
    protected void onDestroy() {
        // dispatchMessage runs synchronously, so the observer is unregistered before
        // super.onDestroy.
        mGetBackHereHandler.dispatchMessage(mGetBackHereHandler.obtainMessage(KEY_MESSAGE_UNREGISTER_LISTENER));
        super.onDestroy();
    }

    private void unregisterSettingsObserverNow() {
        // Drops any queued unregister message. The null check skips the unregister once the static
        // context has been cleared.
        mGetBackHereHandler.removeMessages(KEY_MESSAGE_UNREGISTER_LISTENER);

        if (mAppContext != null) {
            ContentResolver contentResolver = mAppContext.getContentResolver();
            contentResolver.unregisterContentObserver(mSecureSettingsChanged);
            mAppContext = null;
        }
    }

    private static final int KEY_MESSAGE_RETURN_TO_APP = 446;
    private static final int KEY_MESSAGE_UNREGISTER_LISTENER = 447;
    /**
     * The no-argument Handler binds to the looper of the thread building the activity.
     */
    private final Handler mGetBackHereHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case KEY_MESSAGE_RETURN_TO_APP: {
                    // Bring this activity back to the front
                    if(mReLaunchTaskIntent != null && mBaseContext != null) {
                        // Clearing the intent makes the relaunch happen at most once.
                        mBaseContext.startActivity(mReLaunchTaskIntent);
                        mReLaunchTaskIntent = null;
                    }
                }
                    break;

                case KEY_MESSAGE_UNREGISTER_LISTENER:
                    unregisterSettingsObserverNow();
                    break;

                default:
                    super.handleMessage(msg);
            }
        }
    };

    /**
     * onChange removes any pending relaunch and posts a new one 50 ms later, so a burst of setting
     * changes yields one relaunch. The null Handler means it is not called through a looper.
     */
    private final ContentObserver mSecureSettingsChanged = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange) {
            mGetBackHereHandler.removeMessages(KEY_MESSAGE_RETURN_TO_APP);
            mGetBackHereHandler.sendMessageDelayed(mGetBackHereHandler.obtainMessage(KEY_MESSAGE_RETURN_TO_APP), 50);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return false;
        }
    };

    // Context and intent used to relaunch this activity
    private Context mBaseContext = null;
    private Intent mReLaunchTaskIntent = null;
}
