/*
 * Resolves the MAIN/LAUNCHER activity for this package through the package manager and starts it
 * under Robolectric after TestHost.prepare. TestHost.idle then lets pending work settle, and the
 * test walks the decor view tree and prints each visible text. The test fails if no launcher
 * activity resolves or if the walk finds no text.
 */
package com.teltevo.recomp;

import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the program as Android does (the Application from the manifest, then its LAUNCHER activity) and prints
 * what the launcher screen shows. README: mvn -q test -Dtest=LauncherStartTest
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherStartTest {

    @Test
    public void startShowsLauncherScreen() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0);
        assertFalse("no LAUNCHER activity in the manifest", found.isEmpty());
        TestHost.prepare();
        // Only the first match is used. Its class name comes from the manifest entry, and
        // asSubclass throws ClassCastException if that class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        // setup() drives create, start, resume and visible, so the window's views exist before
        // they are read.
        Activity activity = Robolectric.buildActivity(launcher, main).setup().get();
        TestHost.idle();
        List<String> lines = new ArrayList<>();
        describe(activity.getWindow().getDecorView(), lines);
        assertFalse("the launcher screen shows nothing", lines.isEmpty());
        System.out.println("== " + activity.getTitle() + " (" + launcher.getSimpleName() + ")");
        for (String line : lines) {
            System.out.println(line);
        }
    }

    /**
     * Depth-first walk in child order. A view that is not visible is skipped with its whole
     * subtree, because the return comes before the recursion. A TextView with empty text adds
     * nothing. A clickable TextView or any Button prints as "[text]", with " (disabled)" added
     * when it is not enabled. Other text prints as it is.
     */
    private static void describe(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                boolean button = view.isClickable() || view instanceof android.widget.Button;
                out.add(button ? "[" + text + "]" + (view.isEnabled() ? "" : " (disabled)") : text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), out);
            }
        }
    }
}
