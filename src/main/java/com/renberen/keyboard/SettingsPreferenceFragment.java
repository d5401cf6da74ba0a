package com.renberen.keyboard;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

/**
 * The Style tab: prediction, vibration, font size, key roundness and key opacity. A change is
 * stored under its key, reaches SoftKeyboard's fields and redraws the running keyboard.
 */
public class SettingsPreferenceFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        SoftKeyboard.loadSettings(sharedPreferences);
        if(SoftKeyboard.Instance != null && SoftKeyboard.Instance.mInputView != null)
            SoftKeyboard.Instance.mInputView.invalidate();
    }
}
