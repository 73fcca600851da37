package app.dormevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void opensThePageWithTheBridgeAndNoLock() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
        ViewGroup frame = (ViewGroup) root.getChildAt(0);
        WebView web = (WebView) frame.getChildAt(0);
        assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
        assertNotNull(shadowOf(web).getJavascriptInterface("HisaabNative"));
        assertEquals(0xFF131411, activity.getColor(R.color.base));
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, frame.getChildAt(1).getVisibility());
    }

    @Test
    public void aLockedAppCoversThePage() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        context.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putBoolean("lock", true).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup frame = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(View.INVISIBLE, frame.getChildAt(0).getVisibility());
        assertEquals(View.VISIBLE, frame.getChildAt(1).getVisibility());
    }
}
