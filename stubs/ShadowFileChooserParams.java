/*
 * Stand-in for the WebView provider's WebChromeClient.FileChooserParams.parseResult, which the
 * Robolectric host lacks. A picker that answers RESULT_OK with a URI gives that URI alone; any
 * other answer, a cancel among them, gives null. Used by the tests only.
 */
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {

    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) return null;
        return new Uri[] {data.getData()};
    }
}
