package io.github.pelvaren.wfplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WarningForeverActivityTest {

    /** The lines logged with tag "wf" (the activity) or "wfplus" (the game) that start with prefix. */
    private static List<String> logs(String tag, String prefix) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg)
                .filter(line -> line.startsWith(prefix)).collect(Collectors.toList());
    }

    @Test
    public void launcherStartsTheGameOnItsSurface() throws Exception {
        Activity activity = Launch.start(null, null).get();

        assertTrue(activity instanceof WarningForeverActivity);
        assertFalse(activity.isFinishing());
        assertEquals("WF+", activity.getTitle().toString());
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof SurfaceView);
        assertEquals(List.of("nativeSetOverrides(0, 0)"), logs("wfplus", "nativeSetOverrides"));
        assertEquals(0, logs("wf", "intent overrides").size());
    }
}
