/*
 * Checks WarningForeverActivity's behaviour through the lines it logs. The activity logs under
 * "wf" and the game's native calls under "wfplus". Activities are started through Launch.start, so
 * each test goes through the real launch intent. Timed behaviour is checked by advancing the main
 * looper's simulated clock with idle(): the debounced refresh work, the status-file poll and the
 * status overlay. Helpers locate the status file and find the overlay's close bar by its leading
 * character, since it has no id.
 */
package io.github.pelvaren.wfplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WarningForeverActivityTest {

    /** The lines logged with tag "wf" (the activity) or "wfplus" (the game) that start with prefix. */
    private static List<String> logs(String tag, String prefix) {
        // Robolectric clears ShadowLog between tests, so the lists hold only lines logged by the
        // current test.
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg)
                .filter(line -> line.startsWith(prefix)).collect(Collectors.toList());
    }

    private static void idle(long ms) {
        // Runs every main-looper task due within ms of simulated time, in order; nothing runs
        // while the clock is not advanced.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static File statusFile(Activity activity) {
        // Both activities started in one test share this app-specific directory, which the
        // stale-file test relies on.
        return new File(activity.getExternalFilesDir(null), "wf-status.txt");
    }

    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** The TextView under the window whose text starts with prefix, or null. */
    private static TextView find(View view, String prefix) {
        // The search is depth-first in child order, so the first matching view wins.
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(prefix)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = find(group.getChildAt(i), prefix);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static TextView closeBar(Activity activity) {
        return find(activity.getWindow().getDecorView(), "\u2715");
    }

    @Test
    public void launcherStartsTheGameOnItsSurface() throws Exception {
        Activity activity = Launch.start(null, null).get();

        assertTrue(activity instanceof WarningForeverActivity);
        assertFalse(activity.isFinishing());
        assertEquals("WF+", activity.getTitle().toString());
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof SurfaceView);
        // With no extras the game still gets the overrides call, with 0 for both values, and no
        // override line is logged.
        assertEquals(List.of("nativeSetOverrides(0, 0)"), logs("wfplus", "nativeSetOverrides"));
        assertEquals(0, logs("wf", "intent overrides").size());
    }

    @Test
    public void gameThatCannotLoadEndsTheStartBeforeThePoll() throws Exception {
        // Allowing every permission lets the test put the old manager back afterwards. Refusing
        // every link makes System.loadLibrary fail, so the activity finishes from inside onCreate.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkLink(String library) {
                throw new SecurityException("no " + library);
            }
        });
        Activity activity;
        try {
            activity = Launch.start(null, null).get();
        } finally {
            // Restored in finally, so the refusal cannot leak into later tests.
            System.setSecurityManager(null);
        }
        assertTrue(activity.isFinishing());
        assertEquals(0, logs("wfplus", "nativeSetOverrides").size());

        // A status file written now never shows, because a start that failed never began the poll.
        write(statusFile(activity), "written after a failed start");
        idle(500);
        assertNull(closeBar(activity));
    }

    @Test
    public void intentOverridesReachTheGameInAnyCaseAndRefreshOffIsHonoured() throws Exception {
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
                new Display.Mode(0, 320, 470, 60f), new Display.Mode(1, 320, 470, 90f));
        // Extras are matched without regard to case. VULKAN with On gives (1, 1) and one override
        // line.
        Launch.start("VULKAN", "On");
        // An unknown backend with no refresh gives (0, 0) and logs no override line, just like no
        // extras.
        Launch.start("metal", null);
        // gl with off gives (2, 2). Refresh off makes the focus step log that no rate was
        // requested.
        ActivityController<? extends Activity> refreshOff = Launch.start("gl", "off");
        refreshOff.windowFocusChanged(true);
        idle(750);

        assertEquals(List.of("nativeSetOverrides(1, 1)", "nativeSetOverrides(0, 0)", "nativeSetOverrides(2, 2)"),
                logs("wfplus", "nativeSetOverrides"));
        assertEquals(List.of("intent overrides: backend VULKAN, refresh On", "intent overrides: backend gl, refresh off",
                "refresh (focus): not requested (safe mode or refresh = off)"), logs("wf", ""));
        // Refresh off leaves the mode id at 0, with no mode preferred and no rate cap sent to the
        // game.
        assertEquals(0, refreshOff.get().getWindow().getAttributes().preferredDisplayModeId);
        assertEquals(0, logs("wfplus", "nativeSetMaxRefreshRate").size());
    }

    @Test
    public void focusPicksTheFastestModeAtTheCurrentResolution() throws Exception {
        // Mode 1 is faster but at another size; modes 2 and 3 tie at 90 Hz and 320x470, and the
        // lower id, 2, is expected.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
                new Display.Mode(0, 320, 470, 60f), new Display.Mode(1, 640, 940, 120f),
                new Display.Mode(2, 320, 470, 90f), new Display.Mode(3, 320, 470, 90f));
        ActivityController<? extends Activity> controller = Launch.start(null, null);
        Activity activity = controller.get();

        controller.windowFocusChanged(true);
        // The focus work is posted with a 750 ms delay. At 749 ms nothing has run; one more
        // millisecond triggers it.
        idle(749);
        assertEquals(0, logs("wfplus", "nativeRefreshState").size());
        idle(1);
        assertEquals(2, activity.getWindow().getAttributes().preferredDisplayModeId);
        assertEquals(List.of("refresh (focus): mode 2 320x470 @ 90.0 Hz (was 60.0 Hz)"), logs("wf", ""));
        assertEquals(List.of("nativeSetMaxRefreshRate(90.0)"), logs("wfplus", "nativeSetMaxRefreshRate"));

        // A second focus sends the game the 90 Hz cap again, but logs no second mode choice.
        controller.windowFocusChanged(true);
        idle(750);
        assertEquals(1, logs("wf", "refresh (focus): mode").size());
        assertEquals(2, logs("wfplus", "nativeSetMaxRefreshRate(90.0)").size());
    }

    @Test
    public void ownDisplayChangesAndRotationReapplyDebounced() throws Exception {
        ActivityController<? extends Activity> controller = Launch.start(null, null);
        Activity activity = controller.get();
        int other = ShadowDisplayManager.addDisplay("w100dp-h200dp");

        // Changes to a display other than the activity's own must not reach the game.
        ShadowDisplayManager.changeDisplay(other, "w200dp-h100dp");
        idle(750);
        assertEquals(0, logs("wfplus", "nativeRefreshState").size());
        // A change to the default display reaches the game after the same 750 ms debounce.
        ShadowDisplayManager.changeDisplay(Display.DEFAULT_DISPLAY, "w470dp-h320dp");
        idle(750);
        assertEquals(1, logs("wfplus", "nativeRefreshState").size());

        controller.windowFocusChanged(true);
        idle(500);
        Configuration rotated = new Configuration(activity.getResources().getConfiguration());
        rotated.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The rotation comes 500 ms after focus. It restarts the 750 ms wait, so the focus run
        // never fires on its own: at 1000 ms the count is still 1, and it reaches 2 only 750 ms
        // after the rotation.
        controller.configurationChange(rotated);
        idle(500);
        assertEquals(1, logs("wfplus", "nativeRefreshState").size());
        idle(250);
        assertEquals(2, logs("wfplus", "nativeRefreshState").size());
        // The same instance is kept, so the activity handles the rotation itself rather than being
        // recreated.
        assertSame(activity, controller.get());
    }

    @Test
    public void statusFileOfThisRunShowsAtTheTop() throws Exception {
        Activity activity = Launch.start(null, null).get();
        File status = statusFile(activity);
        write(status, "shader cache: 12 files");
        // The poll runs at least every 500 ms, so one idle is enough for the overlay to appear.
        idle(500);

        TextView text = find(activity.getWindow().getDecorView(), "shader cache");
        assertNotNull(text);
        // The overlay is the close bar's parent and is pinned to the top of the content frame.
        View overlay = (View) closeBar(activity).getParent();
        assertEquals(Gravity.TOP, ((FrameLayout.LayoutParams) overlay.getLayoutParams()).gravity);

        write(status, "x".repeat(70000));
        idle(500);
        // Text is cut to 65536 characters: a 70000-character file shows its first 65536.
        assertEquals(65536, text.getText().length());

        // Backdating the file by five seconds puts it before this run's start, so the next poll
        // treats it as not this run's and removes the overlay.
        assertTrue(status.setLastModified(System.currentTimeMillis() - 5000));
        idle(500);
        assertNull(closeBar(activity));
    }

    @Test
    public void staleStatusFileIsDeletedAtStartAndTheOverlayGoesWithTheFile() throws Exception {
        File status = statusFile(Launch.start(null, null).get());
        write(status, "left from an earlier run");
        // Starting the second activity deletes the file the first run left behind, before any poll
        // runs.
        Activity activity = Launch.start(null, null).get();
        assertFalse(status.exists());

        write(status, "vulkan failed, using gl");
        idle(500);
        assertNotNull(closeBar(activity));
        // Deleting the file is enough for the next poll to remove the overlay.
        assertTrue(status.delete());
        idle(500);
        assertNull(closeBar(activity));
    }

    @Test
    public void tapOnTheCloseBarDismissesTheStatus() throws Exception {
        Activity activity = Launch.start(null, null).get();
        File status = statusFile(activity);
        write(status, "vulkan failed, using gl");
        idle(500);

        // The click acts at once, with no idle needed: it tells the game, deletes the file and
        // removes the bar.
        closeBar(activity).performClick();

        assertEquals(1, logs("wfplus", "nativeDismissStatus()").size());
        assertFalse(status.exists());
        assertNull(closeBar(activity));
    }

    @Test
    public void pauseAndResumeReachTheGame() throws Exception {
        ActivityController<? extends Activity> controller = Launch.start(null, null);
        controller.pause().resume();

        // setup() already resumed once, so the calls run false, true on pause, and false on
        // resume.
        assertEquals(List.of("nativeSetPaused(false)", "nativeSetPaused(true)", "nativeSetPaused(false)"),
                logs("wfplus", "nativeSetPaused"));
    }

    @Test
    public void backGoesToTheGameAsAKey() throws Exception {
        Activity activity = Launch.start(null, null).get();
        // Back arrives as keycode 4, KEYCODE_BACK, on both down and up. The activity does not
        // finish, so the default back handling is not applied.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

        assertEquals(List.of("onNativeKeyDown(4)", "onNativeKeyUp(4)"), logs("wfplus", "onNativeKey"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void destroyStopsThePollAndTheDisplayListener() throws Exception {
        ActivityController<? extends Activity> controller = Launch.start(null, null);
        Activity activity = controller.get();
        controller.windowFocusChanged(true);
        controller.pause().stop().destroy();

        // After destroy, neither a display change nor a new status file may do anything, even
        // after a full second.
        ShadowDisplayManager.changeDisplay(Display.DEFAULT_DISPLAY, "w470dp-h320dp");
        write(statusFile(activity), "written after destroy");
        idle(1000);
        assertEquals(0, logs("wfplus", "nativeRefreshState").size());
        assertNull(closeBar(activity));
    }
}
