/*
 * Walks the user through enabling and selecting this keyboard, and hands off to Settings once both
 * are done. onCreate copies stored style values into SoftKeyboard's static fields. On every focus
 * gain, onWindowFocusChanged checks the input-method state and sets up the buttons to match. The
 * Enable button opens the system input-method screen and registers mSecureSettingsChanged. When
 * the enabled list changes, that observer posts a delayed message, and mGetBackHereHandler then
 * relaunches this activity. onDestroy unregisters the observer through the same handler.
 */
package com.renberen.keyboard;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class Launcher extends AppCompatActivity {

    private Activity mActivity;
    private static Context mAppContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_launcher);

        // mAppContext is static, shared by all instances. It backs the toast in the Enable
        // handler, and unregisterSettingsObserverNow clears it.
        mActivity = this;
        mAppContext = getApplicationContext();

        // The base context is not an Activity, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK. The intent is built once here and is used at most once, by the
        // RETURN_TO_APP handler.
        mBaseContext = getBaseContext();
        mReLaunchTaskIntent = new Intent(mBaseContext, Launcher.class);
        mReLaunchTaskIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Stored values go into SoftKeyboard's static fields. The defaults 0, 5, 4 and 255 apply
        // when a key was never written.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        SoftKeyboard.SettingsWallpaperInd = settings.getInt("wallpaper_ind", 0);
        SoftKeyboard.SettingsFontSize = settings.getInt("font_size", 5);
        SoftKeyboard.SettingsRoundness = settings.getInt("roundness", 4);
        SoftKeyboard.SettingsOpacity = settings.getInt("opacity", 255);

        // When the keyboard is already enabled and selected, the setup screen is skipped.
        // finishAffinity closes this activity along with same-affinity activities beneath it, then
        // Settings opens.
        if(Utils.isMyInputMethodEnabled(this) && Utils.isMyInputMethodActive(this)) {
            finishAffinity();
            startActivity(new Intent(this, Settings.class));
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);
        Utils.logd("Launcher.onWindowFocusChanged");
        // Rechecking on every focus gain picks up changes made in system screens while this one
        // was hidden. There are three states: not enabled, enabled but not selected, and enabled
        // and selected.
        if(hasFocus) {
            Button btnEnable = findViewById(R.id.buttonEnable);
            Button btnSelect = findViewById(R.id.buttonSelect);
            ImageView tapFinger1 = findViewById(R.id.launcherTapFinger1);
            ImageView tapFinger2 = findViewById(R.id.launcherTapFinger2);
            if(Utils.isMyInputMethodEnabled(this)) {
                Utils.logd("Launcher.onWindowFocusChanged INPUT METHOD ENABLED");
                if(Utils.isMyInputMethodActive(this)) {

                    Utils.logd("Launcher.onWindowFocusChanged INPUT METHOD SELECTED");

                    btnEnable.setEnabled(false);
                    btnEnable.setTextColor(getResources().getColor(R.color.colorBtnDisabledText, null));
                    btnSelect.setEnabled(false);
                    btnSelect.setTextColor(getResources().getColor(R.color.colorBtnDisabledText, null));

                    tapFinger1.setVisibility(View.INVISIBLE);
                    tapFinger2.setVisibility(View.INVISIBLE);

                    finishAffinity();
                    startActivity(new Intent(this, Settings.class));
                }
                else {
                    Utils.logd("Launcher.onWindowFocusChanged INPUT METHOD NOT SELECTED");

                    btnEnable.setEnabled(false);
                    btnEnable.setTextColor(getResources().getColor(R.color.colorBtnDisabledText, null));
                    btnSelect.setEnabled(true);
                    btnSelect.setTextColor(getResources().getColor(R.color.white, null));

                    // The listener is set again on each focus gain and replaces the one attached
                    // earlier.
                    btnSelect.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (inputMethodManager != null) inputMethodManager.showInputMethodPicker();
                        }
                    });

                    tapFinger1.setVisibility(View.INVISIBLE);
                    tapFinger2.setVisibility(View.VISIBLE);
                }
            }
            else {
                Utils.logd("Launcher.onWindowFocusChanged INPUT METHOD DISABLED");

                btnEnable.setEnabled(true);
                btnEnable.setTextColor(getResources().getColor(R.color.white, null));
                btnSelect.setEnabled(false);
                btnSelect.setTextColor(getResources().getColor(R.color.colorBtnDisabledText, null));

                btnEnable.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Request code 0 is not handled on return. Coming back here is driven by
                        // the observer registered on the next line.
                        startActivityForResult(new Intent(android.provider.Settings.ACTION_INPUT_METHOD_SETTINGS), 0);
                        // Watching ENABLED_INPUT_METHODS makes enabling the keyboard in the system
                        // screen fire onChange, which brings this activity back.
                        mAppContext.getContentResolver().registerContentObserver(android.provider.Settings.Secure.getUriFor(android.provider.Settings.Secure.ENABLED_INPUT_METHODS), false, mSecureSettingsChanged);

                        View layoutOverlay = getLayoutInflater().inflate(R.layout.layout_settings_overlay, findViewById(R.id.settingsOverlay));
                        // The inflated overlay, shown with Gravity.FILL and LENGTH_LONG, covers
                        // the screen while the system settings screen opens beneath it.
                        Toast toast = new Toast(mAppContext);
                        toast.setView(layoutOverlay);
                        toast.setDuration(Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.FILL, 0, 0);
                        toast.show();
                    }
                });

                tapFinger1.setVisibility(View.VISIBLE);
                tapFinger2.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // dispatchMessage calls handleMessage at once on this thread instead of queueing. The
        // observer is therefore unregistered before super.onDestroy runs.
        mGetBackHereHandler.dispatchMessage(mGetBackHereHandler.obtainMessage(KEY_MESSAGE_UNREGISTER_LISTENER));
        super.onDestroy();
    }

    private void unregisterSettingsObserverNow() {
        // Any queued unregister message is dropped so it does not run again. Clearing the static
        // context makes a later call skip the unregister.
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
     * The no-argument Handler binds to the looper of the thread building this activity. Two
     * message codes are handled: relaunch and unregister.
     */
    private final Handler mGetBackHereHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case KEY_MESSAGE_RETURN_TO_APP: {
                    // Bring this activity back to the front
                    if(mReLaunchTaskIntent != null && mBaseContext != null) {
                        // Nulling the intent after use limits the relaunch to once per onCreate.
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
     * With a null Handler, onChange is not routed through a looper, so it re-posts to
     * mGetBackHereHandler. Removing any pending message before the 50 ms delayed send collapses
     * bursts into one relaunch. For example, changes at 0, 20 and 40 ms leave a single message due
     * at 90 ms.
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
