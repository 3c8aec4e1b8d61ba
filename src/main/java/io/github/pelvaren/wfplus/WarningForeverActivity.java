/*
 * Starts the native game through SDL and runs two timers on one main-thread Handler, `ui`. The
 * first timer is a debounced refresh-rate pass. Focus, configuration and display events all go
 * through `schedule`, and the `apply` Runnable then asks the native side whether the highest rate
 * is wanted before it sets the window mode and the surface frame rate. The second timer is the
 * self-reposting `pollStatus` loop that mirrors the status file into an overlay. `onCreate` starts
 * both the poll and the display listener, and `onDestroy` removes both callbacks and the listener.
 */
package io.github.pelvaren.wfplus;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;

import org.libsdl.app.SDLActivity;

/**
 * SDLActivity subclass that loads the game library, forwards intent overrides
 * to the native side, keeps the display at the highest refresh rate available
 * for the current resolution, and shows the native status file as an overlay.
 */
public class WarningForeverActivity extends SDLActivity implements DisplayManager.DisplayListener {
    // Load the game library.
    @Override
    protected String[] getLibraries() {
        return new String[]{NATIVE_LIB};
    }

    @Override
    protected String getMainSharedObject() {
        // Builds the full path from the library name, e.g. nativeLibraryDir + "/libwfplus.so", so
        // the shared object SDL opens is the same one `getLibraries` loads.
        return getContext().getApplicationInfo().nativeLibraryDir + "/lib" + NATIVE_LIB + ".so";
    }

    static final String NATIVE_LIB = "wfplus";

    private static native int nativeRefreshState();

    private static native void nativeSetMaxRefreshRate(float rate);

    private static final String TAG = "wf";
    /**
     * Every `schedule` call restarts this delay, so a burst of events collapses into one apply
     * pass 750 ms after the last event.
     */
    private static final long APPLY_DELAY_MS = 750L;

    private final Handler ui = new Handler(Looper.getMainLooper());
    private DisplayManager displayManager;
    /**
     * Only the latest reason is kept; it is used for log text and for re-scheduling while the
     * native side is undecided.
     */
    private String pendingWhy;
    private Surface rateSurface; // re-vote only for a fresh/changed surface
    /**
     * Paired with `rateSurface` so `setFrameRate` is skipped when neither the surface object nor
     * the rate has changed.
     */
    private float rateHz;

    private final Runnable apply = new Runnable() {
        @Override
        public void run() {
            // Reads `pendingWhy` when it runs, not when posted, so the logged reason is that of
            // the last event in a burst.
            applyHighestRefreshRate(pendingWhy);
        }
    };

    // backend: 0 = default, 1 = vulkan, 2 = gl; refresh: 0 = default, 1 = on, 2 = off
    private static native void nativeSetOverrides(int backend, int refresh);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returning here means no overrides are sent, no status poll is started and no display
        // listener is registered.
        if (isFinishing()) {
            // SDLActivity finished itself during onCreate.
            return;
        }
        // Forward the "backend" and "refresh" intent extras to the native side.
        try {
            final Intent intent = getIntent();
            final String backend = intent != null ? intent.getStringExtra("backend") : null;
            final String refresh = intent != null ? intent.getStringExtra("refresh") : null;
            // Matching ignores case, so "VULKAN" gives b = 1; a missing or unknown value leaves 0,
            // the default.
            int b = 0, r = 0;
            if ("vulkan".equalsIgnoreCase(backend)) b = 1;
            else if ("gl".equalsIgnoreCase(backend)) b = 2;
            if ("on".equalsIgnoreCase(refresh)) r = 1;
            else if ("off".equalsIgnoreCase(refresh)) r = 2;
            // Sent even when both values are 0, so the native side always receives an explicit
            // choice.
            nativeSetOverrides(b, r);
            if (b != 0 || r != 0) Log.i(TAG, "intent overrides: backend " + backend + ", refresh " + refresh);
        } catch (Throwable t) {
            // Catching Throwable also covers an UnsatisfiedLinkError if the native method is not
            // bound.
            Log.w(TAG, "intent overrides: " + t);
        }

        // Recorded before the old file is deleted; `updateStatus` compares the file's modification
        // time against this value.
        createdAt = System.currentTimeMillis();
        // Drop a status file left over from an earlier run.
        try {
            statusFile().delete();
        } catch (Throwable t) {
            Log.w(TAG, "status: " + t);
        }
        // The first poll runs after 500 ms, and `pollStatus` then reposts itself.
        ui.postDelayed(pollStatus, STATUS_POLL_MS);

        try {
            displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
            if (displayManager != null) {
                // Passing `ui` delivers display callbacks on the main looper, the same thread that
                // runs `apply` and the status poll.
                displayManager.registerDisplayListener(this, ui);
            }
        } catch (Throwable t) {
            Log.w(TAG, "refresh: no display listener: " + t);
            displayManager = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Both Runnables are removed before super, so neither runs after destruction; `pollStatus`
        // would otherwise keep reposting itself.
        ui.removeCallbacks(apply);
        ui.removeCallbacks(pollStatus);
        if (displayManager != null) {
            try {
                displayManager.unregisterDisplayListener(this);
            } catch (Throwable t) {
                Log.w(TAG, "refresh: " + t);
            }
            displayManager = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        try {
            // Pausing the native side before super and resuming it after super mirrors the order
            // of the lifecycle.
            nativeSetPaused(true);
        } catch (Throwable t) {
            Log.w(TAG, "pause: " + t);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            nativeSetPaused(false);
        } catch (Throwable t) {
            Log.w(TAG, "resume: " + t);
        }
    }

    private static native void nativeSetPaused(boolean paused);

    // Re-apply on focus, configuration and display changes, debounced by
    // APPLY_DELAY_MS.
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Clearing this forces the next apply pass to call `setFrameRate` again, even if the
            // rate is unchanged.
            rateSurface = null; // surface may have been re-created while unfocused
            schedule("focus");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        schedule("configuration");
    }

    @Override
    public void onDisplayChanged(int displayId) {
        try {
            final Display display = currentDisplay();
            // Changes on any other display are ignored.
            if (display != null && display.getDisplayId() == displayId) {
                schedule("display");
            }
        } catch (Throwable t) {
            Log.w(TAG, "refresh (display): " + t);
        }
    }

    @Override
    public void onDisplayAdded(int displayId) {
    }

    @Override
    public void onDisplayRemoved(int displayId) {
    }

    private void schedule(String why) {
        pendingWhy = why;
        ui.removeCallbacks(apply);
        ui.postDelayed(apply, APPLY_DELAY_MS);
    }

    private Display currentDisplay() {
        // API 30 and later use the activity's own display; older versions fall back to the
        // WindowManager default display.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return getDisplay();
        }
        return getWindowManager().getDefaultDisplay();
    }

    // nativeRefreshState: 0 = not decided yet (check again later),
    //                     1 = highest refresh rate requested,
    //                     anything else = not requested.
    private void applyHighestRefreshRate(String why) {
        if (isFinishing()) {
            return;
        }
        try {
            int state = nativeRefreshState();
            // State 0 keeps re-scheduling with the same reason every 750 ms, with no retry limit,
            // until the native side decides.
            if (state == 0) {
                schedule(why);
                return;
            }
            // Any state other than 1 leaves the window preference and the surface untouched.
            if (state != 1) {
                Log.i(TAG, "refresh (" + why + "): not requested (safe mode or refresh = off)");
                return;
            }
        } catch (Throwable t) {
            // The native library is not reachable; leave the panel alone.
            Log.w(TAG, "refresh: native side not reachable: " + t);
            return;
        }
        try {
            Display display = currentDisplay();
            if (display == null) {
                return;
            }
            Display.Mode current = display.getMode();
            Display.Mode best = current;
            // Example: the current mode is 1080x2400 @ 60, and the supported modes are 60, 90 and
            // 120 at 1080x2400 plus 120 at 720x1600. The pass picks 120 at 1080x2400. Because of
            // the strict >, best stays at current when nothing is faster, and the first of two
            // equal rates is kept.
            for (Display.Mode mode : display.getSupportedModes()) {
                // Keep the current resolution; pick the highest rate.
                if (mode.getPhysicalWidth() == current.getPhysicalWidth()
                        && mode.getPhysicalHeight() == current.getPhysicalHeight()
                        && mode.getRefreshRate() > best.getRefreshRate()) {
                    best = mode;
                }
            }
            float highest = best.getRefreshRate();

            // Comparing ids avoids a redundant setAttributes call and a log line when the
            // preferred mode already matches.
            int prev = getWindow().getAttributes().preferredDisplayModeId;
            if (prev != best.getModeId()) {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.preferredDisplayModeId = best.getModeId();
                getWindow().setAttributes(lp);
                Log.i(TAG, "refresh (" + why + "): mode " + best.getModeId() + " " + best.getPhysicalWidth()
                        + "x" + best.getPhysicalHeight() + " @ " + highest
                        + " Hz (was " + current.getRefreshRate() + " Hz)");
            }

            try {
                // Reported on every pass that reaches here, even when the mode was not changed.
                nativeSetMaxRefreshRate(highest);
            } catch (Throwable t) {
                Log.w(TAG, "refresh: native side not reachable: " + t);
            }

            // Also vote for the rate on the SDL surface.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && mSurface != null) {
                Surface surface = mSurface.getHolder().getSurface();
                if (surface != null && surface.isValid()
                        && (surface != rateSurface || highest != rateHz)) {
                    surface.setFrameRate(highest, Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE);
                    rateSurface = surface;
                    rateHz = highest;
                    Log.i(TAG, "refresh (" + why + "): Surface.setFrameRate(" + highest + ")");
                }
            }
        } catch (Throwable t) {
            // A failure here is only logged; the next focus, configuration or display event
            // retries the pass.
            Log.w(TAG, "refresh (" + why + "): " + t);
        }
    }

    // Status file written by the native side; shown as an overlay while it
    // exists and is from this run.
    private static final long STATUS_POLL_MS = 500L;

    /**
     * External app storage is preferred and internal storage is the fallback; deletion, reading
     * and dismissal all use this same path.
     */
    private File statusFile() {
        File dir = getExternalFilesDir(null);
        if (dir == null) {
            dir = getFilesDir();
        }
        return new File(dir, "wf-status.txt");
    }

    private TextView statusText;
    private LinearLayout statusView;
    /**
     * Holds the last text shown, so `setText` runs only when the file content changes.
     */
    private String statusShown;
    private long createdAt;
    private final Runnable pollStatus = new Runnable() {
        @Override
        public void run() {
            updateStatus();
            // `updateStatus` runs before the repost, so the loop continues every 500 ms until
            // `onDestroy` removes it.
            ui.postDelayed(this, STATUS_POLL_MS);
        }
    };

    private static native void nativeDismissStatus();

    private void updateStatus() {
        String text = null;
        try {
            File f = statusFile();
            // A two-second grace is allowed: with createdAt = 10000, a file modified at 8500 is
            // shown and one modified at 7000 is ignored.
            if (f.isFile() && f.lastModified() >= createdAt - 2000) {
                // Reads at most 64 KiB; any longer file is shown truncated.
                int len = (int) Math.min(f.length(), 65536);
                byte[] buf = new byte[len];
                try (FileInputStream in = new FileInputStream(f)) {
                    int n = 0;
                    // `read` may return fewer bytes than asked, so it loops; it stops early at end
                    // of file if the file shrank after `length()`.
                    while (n < buf.length) {
                        int got = in.read(buf, n, buf.length - n);
                        if (got < 0) {
                            break;
                        }
                        n += got;
                    }
                    text = new String(buf, 0, n, StandardCharsets.UTF_8);
                }
            }
        } catch (Throwable t) {
            // An unreadable file counts as no status.
            text = null;
        }
        try {
            // With no status, the overlay is detached and all three fields are reset, so the next
            // status builds a new overlay.
            if (text == null) {
                if (statusView != null) {
                    ((ViewGroup) statusView.getParent()).removeView(statusView);
                    statusView = null;
                    statusText = null;
                    statusShown = null;
                }
                return;
            }
            // The overlay is built once; later polls only update its text.
            if (statusView == null) {
                ViewGroup root = (ViewGroup) getWindow().getDecorView();
                TextView close = new TextView(this);
                close.setText("\u2715  Tap here to close (android.status_overlay = off in wf-plus.ini turns this off)");
                close.setTextSize(13);
                close.setTextColor(Color.WHITE);
                close.setBackgroundColor(Color.argb(230, 96, 0, 0));
                close.setPadding(24, 20, 24, 20);
                close.setOnClickListener(v -> dismissStatus());

                statusText = new TextView(this);
                statusText.setTextIsSelectable(true);
                statusText.setTypeface(Typeface.MONOSPACE);
                statusText.setTextSize(12);
                statusText.setTextColor(Color.rgb(255, 255, 160));
                statusText.setPadding(24, 16, 24, 16);
                ScrollView scroll = new ScrollView(this);
                scroll.addView(statusText);

                statusView = new LinearLayout(this);
                statusView.setOrientation(LinearLayout.VERTICAL);
                statusView.setBackgroundColor(Color.argb(200, 0, 0, 48));
                statusView.addView(close, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                statusView.addView(scroll, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
                // Added to the decor view with top gravity, so it sits above the SDL content
                // across the full width.
                root.addView(statusView, lp);
            }
            // On the first pass `statusShown` is null, so `equals` is false and the text is set.
            if (!text.equals(statusShown)) {
                statusText.setText(text);
                statusShown = text;
            }
        } catch (Throwable t) {
            Log.w(TAG, "status: " + t);
        }
    }

    /**
     * Notifies the native side, deletes the file, then runs `updateStatus` at once so the overlay
     * closes without waiting for the next poll. A file written again later shows up on a later
     * poll.
     */
    private void dismissStatus() {
        try {
            nativeDismissStatus();
        } catch (Throwable t) {
            Log.w(TAG, "status: " + t);
        }
        try {
            statusFile().delete();
        } catch (Throwable t) {
            Log.w(TAG, "status: " + t);
        }
        updateStatus();
    }

    @Override
    public void onBackPressed() {
        // Forward Back to the game as a key press.
        SDLActivity.onNativeKeyDown(KeyEvent.KEYCODE_BACK);
        // Down and up are sent back to back. Super is not called, so Back never finishes the
        // activity by default.
        SDLActivity.onNativeKeyUp(KeyEvent.KEYCODE_BACK);
    }
}
