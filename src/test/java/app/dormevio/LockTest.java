/*
 * Drives the app lock through the shadowed biometric prompt: turning the lock on, locking on
 * demand, unlocking by button, and relocking on screen-off or after being away longer than the
 * stored delay. Locked means the WebView is invisible and the cover visible. Each prompt answer is
 * followed by idling the main looper, so the activity's callback runs before the assertions.
 */
package app.dormevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBiometricPrompt;

public class LockTest extends AppTest {

    static void prompt(boolean ok) {
        if (ok) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        else ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "cancel");
        // The prompt result is delivered through the main looper, so idling runs the activity's
        // success or error handler.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean locked(MainActivity activity) {
        return web(activity).getVisibility() == View.INVISIBLE
                && lockScreen(activity).getVisibility() == View.VISIBLE;
    }

    @Test
    public void turningTheLockOnAsksFirstAndTellsThePage() {
        secureDevice();
        MainActivity activity = start().get();
        // The lock turns on only after a successful prompt; then the preference is stored, the
        // page is told through hisaabLockChanged, and the screen stays open.
        bridge(activity).setLock(true);
        prompt(true);
        assertTrue(prefs().getBoolean("lock", false));
        assertEquals("window.hisaabLockChanged && hisaabLockChanged()", lastScript(activity));
        assertFalse(locked(activity));
    }

    @Test
    public void lockNowAndTheUnlockButton() {
        MainActivity activity = startLocked().get();
        prompt(true);
        assertFalse(locked(activity));
        bridge(activity).lockNow();
        assertTrue(locked(activity));

        // Child 3 of the cover is the unlock button. A cancelled prompt leaves the cover up, and a
        // second, successful try removes it.
        View unlock = ((ViewGroup) lockScreen(activity)).getChildAt(3);
        unlock.performClick();
        prompt(false);
        assertTrue(locked(activity));
        unlock.performClick();
        prompt(true);
        assertFalse(locked(activity));
    }

    @Test
    public void screenOffRelocks() {
        MainActivity activity = startLocked().get();
        prompt(true);
        // The broadcast goes to the application context, and the activity's receiver runs once the
        // looper idles.
        context().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(locked(activity));
    }

    @Test
    public void awayLongerThanTheDelayRelocks() {
        // With a 30000 ms delay, a 10 s stop keeps the app open on restart. A 45 s stop exceeds
        // the delay, so the restart shows the lock.
        prefs().edit().putLong("away", 30000L).commit();
        ActivityController<MainActivity> app = startLocked();
        prompt(true);

        app.pause().stop();
        // Advances the shadow clock while the activity is stopped, so the elapsed time is measured
        // on restart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        app.restart();
        assertFalse(locked(app.get()));

        app.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
        app.restart();
        assertTrue(locked(app.get()));
    }

    @Test
    public void onlyTheOfferedDelaysAreStored() {
        MainActivity activity = start().get();
        // 300000 ms is accepted and stored under "away"; 1234 ms is refused and leaves the stored
        // value unchanged.
        bridge(activity).setLockDelay(300000L);
        assertEquals(300000L, prefs().getLong("away", 0));
        bridge(activity).setLockDelay(1234L);
        assertEquals(300000L, prefs().getLong("away", 0));
    }
}
