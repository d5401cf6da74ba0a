/*
 * Gathers static helpers: tagged debug and warning logs, checks of whether this package's input
 * method is enabled or is the default one, and MIUI detection together with its background pop-up
 * permission check and permission screen. The input method checks read InputMethodManager and
 * Settings.Secure directly. The MIUI checks reach hidden platform methods through reflection and
 * return false when reflection fails.
 */
package com.renberen.keyboard;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

/**
 * Logging, the input method's state in the system, and MIUI's pop-up windows permission.
 */
public class Utils {

    private static final String TAG = "Keyboard";

    /**
     * MIUI's app-op for "Display pop-up windows while running in the background".
     */
    private static final int OP_BACKGROUND_START_ACTIVITY = 10021;

    public static void logd(String message) {
        Log.d(TAG, message);
    }

    public static void logw(String message) {
        Log.w(TAG, message);
    }

    /**
     * Matches on package name only, so any input method this package declares counts as enabled.
     */
    public static boolean isMyInputMethodEnabled(Context context) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        for (InputMethodInfo inputMethodInfo : inputMethodManager.getEnabledInputMethodList()) {
            if (inputMethodInfo.getPackageName().equals(context.getPackageName())) return true;
        }
        return false;
    }

    public static boolean isMyInputMethodActive(Context context) {
        // DEFAULT_INPUT_METHOD holds a flattened component name; a missing value or one that won't
        // parse counts as not active.
        String id = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.DEFAULT_INPUT_METHOD);
        ComponentName inputMethod = id == null ? null : ComponentName.unflattenFromString(id);
        return inputMethod != null && inputMethod.getPackageName().equals(context.getPackageName());
    }

    public static boolean isMIUI() {
        try {
            // SystemProperties is hidden, so its get is called reflectively. A null or empty value
            // means the property is unset, so the device is not MIUI.
            Object name = Class.forName("android.os.SystemProperties").getMethod("get", String.class).invoke(null, "ro.miui.ui.version.name");
            return !TextUtils.isEmpty((String) name);
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }

    public static boolean isDisplayPopupWindowsPermissionGranted(Context context) {
        AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        try {
            // This int-op overload is looked up by reflection. Only MODE_ALLOWED counts as
            // granted; any other mode, or a failed lookup, gives false.
            Object mode = AppOpsManager.class.getMethod("checkOpNoThrow", int.class, int.class, String.class)
                    .invoke(appOpsManager, OP_BACKGROUND_START_ACTIVITY, Process.myUid(), context.getPackageName());
            return (Integer) mode == AppOpsManager.MODE_ALLOWED;
        } catch (ReflectiveOperationException e) {
            logw("Utils.isDisplayPopupWindowsPermissionGranted: " + e);
            return false;
        }
    }

    /**
     * Opens MIUI's permission editor for this package, or the app's details screen where nothing
     * takes that intent. The result comes back to activity's onActivityResult with requestCode.
     */
    public static void openOtherPermissionSettings(Context context, Activity activity, int requestCode) {
        Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
        intent.putExtra("extra_pkgname", context.getPackageName());
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.getPackageName(), null));
        }
        // Starting from the given activity, not the context, is what delivers the result to its
        // onActivityResult.
        activity.startActivityForResult(intent, requestCode);
    }
}
