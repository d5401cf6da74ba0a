package com.renberen.keyboard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start under Robolectric, run by the README's start command; not one of the tests.
 * It does what the system does: resolves the activity that the manifest marks MAIN/LAUNCHER,
 * brings it up with window focus, follows the activity it hands on to, and saves what the last one
 * shows as target/Launcher.png or target/Settings.png. -Dime=enabled or -Dime=selected makes the
 * system's lists say the keyboard is enabled, or enabled and selected.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        String ime = System.getProperty("ime", "");
        SystemPart.setInputMethod(!ime.isEmpty(), ime.equals("selected"));

        Activity activity = SystemPart.launch().get();
        for (Intent next = shadowOf(activity).getNextStartedActivity(); next != null; next = shadowOf(activity).getNextStartedActivity()) {
            activity = SystemPart.start(next).get();
        }

        Bitmap bitmap = SystemPart.draw(activity.getWindow().getDecorView());
        String file = "target/" + activity.getClass().getSimpleName() + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + activity.getClass().getName() + ", saved " + file);
    }
}
