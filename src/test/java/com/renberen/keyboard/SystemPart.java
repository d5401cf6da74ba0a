/*
 * Acts out under Robolectric what Android does around the keyboard app: it lists the input method
 * in the system's lists and secure settings, starts activities with window focus, binds the
 * SoftKeyboard service to an EditText and sends it touch taps. launch resolves the launcher intent
 * and passes it on to start. type calls tap once per character, and tap reads key positions from
 * the input view, so bindKeyboard must run first. pickerShown casts the manager's shadow to
 * ShadowPicker, so the run must have that shadow in place.
 */
package com.renberen.keyboard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.inputmethodservice.Keyboard;
import android.os.Binder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethod;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInputMethodManager;

import java.lang.reflect.Field;
import java.util.List;

/**
 * What Android itself does around the app in a run or a test.
 */
class SystemPart {

    // The system's lists say that this keyboard is installed, and enabled and selected as given.
    static InputMethodInfo setInputMethod(boolean enabled, boolean selected) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Takes the first service in this package that answers the input method intent, and get(0)
        // throws if there is none. GET_META_DATA lets InputMethodInfo read the service's
        // meta-data.
        InputMethodInfo info = new InputMethodInfo(context, context.getPackageManager().queryIntentServices(
                new Intent(InputMethod.SERVICE_INTERFACE).setPackage(context.getPackageName()), PackageManager.GET_META_DATA).get(0));
        InputMethodManager inputMethodManager = context.getSystemService(InputMethodManager.class);
        shadowOf(inputMethodManager).setInputMethodInfoList(List.of(info));
        // Both the shadow's lists and the secure settings are written, so code that reads either
        // source sees the same state.
        shadowOf(inputMethodManager).setEnabledInputMethodInfoList(enabled ? List.of(info) : List.of());
        android.provider.Settings.Secure.putString(context.getContentResolver(), android.provider.Settings.Secure.ENABLED_INPUT_METHODS, enabled ? info.getId() : "");
        // Selected is set apart from enabled, so (false, true) makes the keyboard the default
        // without enabling it.
        android.provider.Settings.Secure.putString(context.getContentResolver(), android.provider.Settings.Secure.DEFAULT_INPUT_METHOD, selected ? info.getId() : "");
        return info;
    }

    // Starts the activity that the manifest marks MAIN/LAUNCHER, as the home screen does.
    static ActivityController<? extends Activity> launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        // resolveActivity supplies the class name that start needs, and it returns null, so this
        // line throws, when no activity matches.
        return start(intent.setClassName(context, context.getPackageManager().resolveActivity(intent, 0).activityInfo.name));
    }

    // Brings up the activity that an intent names; one that finishes at once never takes the focus.
    static ActivityController<? extends Activity> start(Intent intent) throws Exception {
        // The intent must name an explicit component, and its class is loaded by name so that
        // intents the app itself started can be followed too.
        Class<? extends Activity> activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent).setup();
        // setup runs the create, start and resume steps, and a finishing activity gets no focus
        // because it hands on to another one.
        return controller.get().isFinishing() ? controller : controller.windowFocusChanged(true);
    }

    /**
     * Records that the picker was asked for, in place of showing one.
     */
    @Implements(InputMethodManager.class)
    public static class ShadowPicker extends ShadowInputMethodManager {
        /**
         * Set by showInputMethodPicker and never reset, so it stays true from then on.
         */
        boolean shown;

        @Implementation
        protected void showInputMethodPicker() {
            shown = true;
        }
    }

    static boolean pickerShown() {
        return ((ShadowPicker) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(InputMethodManager.class))).shown;
    }

    static EditText showEditText() {
        // The activity has window focus, so the EditText can take the input focus.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true).get();
        EditText editText = new EditText(activity);
        activity.setContentView(editText);
        editText.requestFocus();
        return editText;
    }

    // Creates the keyboard service, binds it to the EditText and shows its window, as the system
    // does when the EditText takes the focus.
    static SoftKeyboard bindKeyboard(EditText editText) throws Exception {
        SoftKeyboard service = Robolectric.setupService(SoftKeyboard.class);
        // Marks WindowProviderService's private controller as attached to a display area, as the
        // system would before it shows an input method window.
        Field controllerField = Class.forName("android.window.WindowProviderService").getDeclaredField("mController");
        controllerField.setAccessible(true);
        Object controller = controllerField.get(service);
        Field attached = controller.getClass().getDeclaredField("mAttachedToDisplayArea");
        attached.setAccessible(true);
        attached.setInt(controller, 1);

        InputMethod inputMethod = service.onCreateInputMethodInterface();
        // The token is attached before startInput and showWindow, in the order the system uses.
        inputMethod.attachToken(new Binder());
        EditorInfo editorInfo = new EditorInfo();
        // onCreateInputConnection fills editorInfo from the EditText, and the same object then
        // goes to the keyboard.
        inputMethod.startInput(editText.onCreateInputConnection(editorInfo), editorInfo);
        service.showWindow(true);
        // Runs the queued main-looper work so the input view exists before tap reads key
        // positions.
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    // A finger's tap on the key with the given code.
    static void tap(SoftKeyboard service, int code) {
        for (Keyboard.Key key : service.mInputView.getKeyboard().getKeys()) {
            // Only a key's first code is compared.
            if (key.codes[0] != code) continue;
            long time = SystemClock.uptimeMillis();
            // Centre of the key, so a key at x=10 with width 40 gives x=30.
            float x = key.x + key.width / 2f, y = key.y + key.height / 2f;
            // Down and up share one timestamp, so the key sees a tap with no hold time.
            service.mInputView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
            service.mInputView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, y, 0));
            shadowOf(Looper.getMainLooper()).idle();
            return;
        }
        throw new AssertionError("no key " + code);
    }

    // Taps the keys that type the text, with shift before a capital.
    static void type(SoftKeyboard service, String text) {
        for (char c : text.toCharArray()) {
            // "Hi" taps SHIFT, h and i, and each lowercase character must equal some key's first
            // code, or tap throws an AssertionError.
            if (Character.isUpperCase(c)) tap(service, Keyboard.KEYCODE_SHIFT);
            tap(service, Character.toLowerCase(c));
        }
    }

    static Bitmap draw(View view) {
        // Uses the view's current size, so the view must be laid out, and a zero width or height
        // makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
