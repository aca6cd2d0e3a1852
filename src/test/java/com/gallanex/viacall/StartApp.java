/*
 * Launches the app the way the launcher would, using the manifest's launch intent under
 * Robolectric, then prints the visible text and buttons of the screen, any open dialog, and each
 * loaded effect with its speed, pitch, rate and special value. It waits for the effects list to
 * fill before printing, since loading finishes off the main thread.
 */
package com.gallanex.viacall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command: launches the app from its manifest's launcher intent under Robolectric, waits
 * until the effects are loaded and prints what the screen shows. Run it with
 * mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.gallanex.viacall");
        @SuppressWarnings("unchecked")
        Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(main, launch).setup().get();
        // Waits at most 500 × 20 ms, about 10 s, for the effects to load.
        for (int i = 0; i < 500 && SoundRecordingActivity.AllEffects.isEmpty(); i++) {
            Thread.sleep(20);
        }
        // Gives the loader time to post its UI updates, then runs them on the main looper.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.findViewById(android.R.id.content), "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== open dialog");
            print(dialog.getWindow().getDecorView(), "  ");
        }
        System.out.println("== effects (" + SoundRecordingActivity.AllEffects.size() + ")");
        for (Effects effect : SoundRecordingActivity.AllEffects) {
            System.out.println("  " + effect.EffectName + "  speed " + effect.speed + ", pitch " + effect.pitch
                    + ", rate " + effect.rate + ", special " + effect.spEffect);
        }
    }

    private static void print(View view, String indent) {
        // Prints only visible TextViews, with buttons in brackets and the view's resource entry
        // name in front when it has an id.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId()) + ": ";
            System.out.println(indent + (view instanceof Button ? "[" : "") + id + ((TextView) view).getText()
                    + (view instanceof Button ? "]" : ""));
        }
        // Children are walked even when their parent is hidden.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
