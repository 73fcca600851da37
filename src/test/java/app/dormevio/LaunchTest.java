/*
 * Checks the first screen. Without the lock preference, the activity loads the bundled page with
 * the bridge attached and hides the lock cover. With the lock on, the cover shows and the page
 * stays laid out but invisible.
 */
package app.dormevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;

public class LaunchTest extends AppTest {

    @Test
    public void opensThePageWithTheBridgeAndNoLock() {
        MainActivity activity = start().get();
        assertEquals("file:///android_asset/index.html", shadowOf(web(activity)).getLastLoadedUrl());
        assertNotNull(bridge(activity));
        // Compares the base color resource with its opaque ARGB value.
        assertEquals(0xFF131411, activity.getColor(R.color.base));
        assertEquals(View.VISIBLE, web(activity).getVisibility());
        assertEquals(View.GONE, lockScreen(activity).getVisibility());
    }

    @Test
    public void aLockedAppCoversThePage() {
        MainActivity activity = startLocked().get();
        assertEquals(View.INVISIBLE, web(activity).getVisibility());
        assertEquals(View.VISIBLE, lockScreen(activity).getVisibility());
    }
}
