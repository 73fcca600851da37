/*
 * Covers the activity's screen plumbing: the restore file chooser, the screenshot switch, the
 * light theme, and back handling with and without the lock. It also checks recreation after the
 * WebView renderer dies, where a pending export id survives through saved state and is answered
 * when a later activity result arrives.
 */
package app.dormevio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.WindowManager;
import android.webkit.WebChromeClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ScreenTest extends AppTest {

    @Test
    public void restoreChooserHandsThePickedFileOrNull() {
        MainActivity activity = start().get();
        WebChromeClient chrome = shadowOf(web(activity)).getWebChromeClient();
        List<Uri[]> answers = new ArrayList<>();
        Uri picked = Uri.parse("content://docs/hisaab-2026-12-24.json");

        // The chooser starts a GET_CONTENT picker. Its result reaches the callback through
        // FileChooserParams.parseResult, which gives the picked URI on RESULT_OK and null on a
        // cancel.
        chrome.onShowFileChooser(web(activity), answers::add, null);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        chrome.onShowFileChooser(web(activity), answers::add, null);
        // The second chooser gets its own answer, so its cancel yields null rather than the
        // earlier URI.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);

        assertArrayEquals(new Uri[] {picked}, answers.get(0));
        assertNull(answers.get(1));
    }

    @Test
    public void screenshotsSwitchSetsAndClearsSecureFlag() {
        MainActivity activity = start().get();
        bridge(activity).setShots(false);
        // setShots(false) sets FLAG_SECURE on the window, and setShots(true) clears it.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        bridge(activity).setShots(true);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Test
    public void lightThemeIsShownAndKept() {
        MainActivity activity = start().get();
        bridge(activity).setTheme(true);
        // The frame's background switches to the light ARGB color, and the choice is kept under
        // "light".
        assertEquals(0xFFEEEFE8, ((ColorDrawable) frame(activity).getBackground()).getColor());
        assertTrue(prefs().getBoolean("light", false));
    }

    @Test
    public void backLeavesWhileLockedAndStaysWhenThePageHandlesIt() {
        MainActivity locked = startLocked().get();
        // While locked, back moves the task to the back without asking the page.
        locked.onBackPressed();
        assertTrue(shadowOf(locked).isTaskMovedToBack());

        // Turning the preference off before the second start gives an unlocked activity.
        prefs().edit().putBoolean("lock", false).commit();
        MainActivity open = start().get();
        open.onBackPressed();
        // When unlocked, back asks the page by script. An answer of "true" means the page handled
        // it, so the task stays in front.
        shadowOf(web(open)).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(shadowOf(open).isTaskMovedToBack());
    }

    @Test
    public void rendererCrashRecreatesAndKeepsTheExportId() {
        Bundle state = new Bundle();
        // Saved state under "saving" carries export id 42 into the activity as it is created.
        state.putString("saving", "42");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup(state);
        MainActivity first = controller.get();

        // Returning true tells the WebView the crash was handled; the activity is then recreated
        // once the looper idles.
        assertTrue(shadowOf(web(first)).getWebViewClient().onRenderProcessGone(web(first), null));
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity second = controller.get();
        assertTrue(second != first);
        // A cancelled result for request code 2 answers the kept id 42 with "declined" on the new
        // activity.
        shadowOf(second).callOnActivityResult(2, Activity.RESULT_CANCELED, null);
        assertEquals("window.hisaabSaved && hisaabSaved('42','declined')", lastScript(second));
    }
}
