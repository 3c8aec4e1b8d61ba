/*
 * Starts the app the way the launcher does under Robolectric, passing optional backend and refresh
 * extras. start() looks up the package's launch intent and loads its activity class by name from
 * that intent. It then runs the activity through Robolectric's create, start and resume setup.
 * launch() then gives the activity focus, runs the main looper and finally tears the activity
 * down.
 */
package io.github.pelvaren.wfplus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app as the launcher does, under Robolectric:
 * {@code mvn -q test -Dtest=Launch -Dbackend=vulkan -Drefresh=on}.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    /** Starts the package's launch activity with the given extras (null ones left out), as {@code am start --es}. */
    static ActivityController<? extends Activity> start(String backend, String refresh) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (backend != null) intent.putExtra("backend", backend);
        if (refresh != null) intent.putExtra("refresh", refresh);
        // The class comes from the launch intent's component, so whichever activity the manifest
        // marks for launch is the one started.
        Class<? extends Activity> activity =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(activity, intent).setup();
    }

    @Test
    public void launch() throws Exception {
        // Sends the activity's and the game's Log output to the Maven console, so a manual run can
        // be watched.
        ShadowLog.stream = System.out;
        ActivityController<? extends Activity> controller =
                start(System.getProperty("backend"), System.getProperty("refresh"));
        // setup() does not deliver window focus, and the focus-driven refresh work starts only
        // once focus arrives.
        controller.windowFocusChanged(true);
        // Simulated time, not wall time: the delayed tasks the activity posted on the main looper
        // run as the clock passes them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        controller.pause().stop().destroy();
    }
}
