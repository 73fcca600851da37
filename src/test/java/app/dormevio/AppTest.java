/*
 * Robolectric base for the app's tests: each helper builds a fully set-up MainActivity or reaches
 * into one. The view helpers rely on the content view holding a single container whose first child
 * is the WebView and whose second is the lock cover. Tests set preferences and device security
 * before calling start, since the activity reads them while it is created.
 */
package app.dormevio;

import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as the launcher does and reaches its views and bridge. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    static Context context() { return RuntimeEnvironment.getApplication(); }

    /**
     * The same "app" preference file the activity reads; writing with commit makes the values land
     * before the next start.
     */
    static SharedPreferences prefs() { return context().getSharedPreferences("app", Context.MODE_PRIVATE); }

    static ActivityController<MainActivity> start() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** A device with a secure lock screen, which the app lock needs. */
    static void secureDevice() {
        // Must run before start so the activity sees a secure keyguard when it decides whether the
        // lock can apply.
        shadowOf(context().getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
    }

    /** A secure device with the lock preference on. */
    static ActivityController<MainActivity> startLocked() {
        secureDevice();
        prefs().edit().putBoolean("lock", true).commit();
        return start();
    }

    static ViewGroup frame(MainActivity activity) {
        // Takes child 0 of the content view, which is the single root container the activity sets.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static WebView web(MainActivity activity) { return (WebView) frame(activity).getChildAt(0); }

    static View lockScreen(MainActivity activity) { return frame(activity).getChildAt(1); }

    static MainActivity.Bridge bridge(MainActivity activity) {
        // Fetches the object the activity registered under the JavaScript interface name
        // "HisaabNative"; the cast fails if an object of another type was registered there.
        return (MainActivity.Bridge) shadowOf(web(activity)).getJavascriptInterface("HisaabNative");
    }

    static String lastScript(MainActivity activity) {
        // Returns only the most recent script, so assertions see the last callback sent to the
        // page.
        return shadowOf(web(activity)).getLastEvaluatedJavascript();
    }
}
