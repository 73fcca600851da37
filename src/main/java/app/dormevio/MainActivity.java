/*
 * Hosts one bundled HTML page in a WebView with network loads blocked, and overlays a native lock
 * screen that hides the page until biometric or device-credential authentication succeeds. The
 * page reads and writes records through the Bridge into a Records store in private files. It also
 * asks for exports, which go straight to the public Downloads collection on Android 10 and later,
 * or through a create-document picker fed from a cache temp file before that. Lock state is shared
 * by unlocked, promptDue and asking: screen-off, leaving with a zero delay, exceeding the away
 * delay, or lockNow clears unlocked, and onResume opens the prompt when promptDue is set. Outcomes
 * are reported back by evaluating page functions such as hisaabSaved and hisaabLockChanged, each
 * guarded so the page may leave them undefined.
 */
package app.dormevio;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The app is one local HTML page. Records are kept in a file in the app's
 * private storage.
 */
public class MainActivity extends Activity {

    /**
     * Loaded last in onCreate; shouldOverrideUrlLoading keeps the WebView on this page.
     */
    private static final String PAGE = "file:///android_asset/index.html";
    /**
     * Request codes route onActivityResult: PICK_FILE to the chooser callback, SAVE_FILE to
     * finishSaving, SCREEN_LOCK to unlockFinished on the pre-Android 11 credential path.
     */
    private static final int PICK_FILE = 1;
    private static final int SAVE_FILE = 2;
    private static final int SCREEN_LOCK = 3;

    /**
     * Used when no "away" preference is stored; 60000 ms is one minute.
     */
    private static final long DEFAULT_AWAY   = 60000L;
    /**
     * 5 * 60000 = 300000 ms, five minutes; it is both the grace period while a file picker is open
     * and one of the delays setLockDelay accepts.
     */
    private static final long FILE_LIMIT     = 5 * 60000L;

    private WebView web;
    private Records records;
    private SharedPreferences prefs;
    /**
     * Pending WebView chooser callback; a new chooser answers the old one with null before
     * replacing it.
     */
    private ValueCallback<Uri[]> picking;
    /**
     * Page-supplied id of the export in progress, non-null until saved reports its outcome; kept
     * across recreation through the instance state.
     */
    private String saving;

    /**
     * True while a prompt is on screen; it blocks every relock path and a second prompt.
     */
    private boolean asking;
    private Runnable afterUnlock;
    /**
     * True while a picker activity is in front, so onStop does not lock on a zero delay and
     * onStart measures against FILE_LIMIT instead.
     */
    private boolean choosingFile;

    /**
     * elapsedRealtime at the last onStop; 0 means no absence to count, and it is reset to 0 after
     * a successful unlock.
     */
    private long leftAt;

    /**
     * Only matters when lockOn is true; it starts false so an enabled lock shows at launch.
     */
    private boolean unlocked;
    /**
     * Whether onResume should open the prompt by itself rather than wait for the Unlock button.
     */
    private boolean promptDue = true;

    /**
     * Lock screen parts are kept so applyTheme can recolour them and playLockIntro can animate
     * them.
     */
    private View lockScreen;
    private FrameLayout rootView;
    private LinearLayout lockLayout;
    private View lockMark;
    private TextView lockTitle;
    private TextView lockSub;
    private View lockButton;

    // Locks the app as soon as the screen turns off.
    private final BroadcastReceiver screenOff = new BroadcastReceiver() {
        // Skipped while a prompt is open, so that prompt's result decides the state.
        @Override public void onReceive(Context context, Intent intent) {
            if (lockOn() && !asking) {
                unlocked = false;
                promptDue = true;
                showLockIfNeeded();
            }
        }
    };

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Records live in a file named "records" under the app's private files directory.
        records = new Records(new File(getFilesDir(), "records"));
        prefs = getSharedPreferences("app", MODE_PRIVATE);
        // Restores the export id; the temp export file in the cache is still on disk, so a picker
        // result arriving after recreation can still be written.
        if (state != null) saving = state.getString("saving");

        web = new WebView(this);
        WebSettings s = web.getSettings();
        // JavaScript is needed for the page and the bridge; with file access off, android_asset
        // URLs still load.
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(false);
        s.setBlockNetworkLoads(true);          // no network loads
        // Caps the text zoom: a system setting of 130 becomes 115, while 100 is left alone.
        if (s.getTextZoom() > 115) s.setTextZoom(115);
        web.addJavascriptInterface(new Bridge(), "HisaabNative");

        web.setWebViewClient(new WebViewClient() {
            // Returning true cancels every navigation, so links never replace the page.
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                return true;                    // nothing ever leaves the asset page
            }

            // Recreate the screen around a fresh WebView after a renderer crash.
            @Override public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail d) {
                // Returning true tells the WebView the crash was handled, so the app process is
                // not killed with the renderer.
                recreate();
                return true;
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb,
                                                       FileChooserParams params) {
                // Answering the previous callback with null cancels it; the WebView expects each
                // callback to be answered.
                if (picking != null) picking.onReceiveValue(null);
                picking = cb;
                Intent pick = new Intent(Intent.ACTION_GET_CONTENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("*/*");
                try {
                    choosingFile = true;
                    startActivityForResult(pick, PICK_FILE);
                    return true;
                } catch (ActivityNotFoundException e) {
                    choosingFile = false;
                    picking = null;
                    return false;
                }
            }
        });

        // Applied before the content is set, so FLAG_SECURE is in force from the first frame.
        applyShots();
        lockScreen = makeLockScreen();
        rootView = new FrameLayout(this);
        rootView.setBackgroundColor(getColor(R.color.base));
        rootView.addView(web);
        // Added after the WebView so it is drawn on top of it.
        rootView.addView(lockScreen);
        // On API 35 windows are edge-to-edge; padding by the bar, cutout and keyboard insets keeps
        // the page and lock screen out from under them.
        if (Build.VERSION.SDK_INT >= 35) rootView.setOnApplyWindowInsetsListener((v, w) -> {
            Insets b = w.getInsets(WindowInsets.Type.systemBars()
                                 | WindowInsets.Type.displayCutout()
                                 | WindowInsets.Type.ime());
            v.setPadding(b.left, b.top, b.right, b.bottom);
            return WindowInsets.CONSUMED;
        });
        setContentView(rootView);
        // Runs before the page loads, so a locked app never shows the page first.
        showLockIfNeeded();

        IntentFilter offFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        if (Build.VERSION.SDK_INT >= 33) {
            // On API 33 and later, RECEIVER_NOT_EXPORTED keeps other apps from sending to this
            // receiver.
            registerReceiver(screenOff, offFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(screenOff, offFilter);
        }

        web.loadUrl(PAGE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Tells the page how long the app was away, in ms: stopped at 10000 and started at 25000
        // gives 15000; the first start and a start after unlock give 0.
        run("window.hisaabAway && hisaabAway(" + (leftAt > 0
            ? SystemClock.elapsedRealtime() - leftAt : 0) + ")");
        // With "away" at 30000 and an absence of 45000 ms, the lock returns; while a picker was
        // open the limit is FILE_LIMIT instead.
        long wait = choosingFile ? FILE_LIMIT : prefs.getLong("away", DEFAULT_AWAY);
        if (!asking && leftAt > 0 && SystemClock.elapsedRealtime() - leftAt > wait) {
            unlocked = false;
            promptDue = true;
        }
        showLockIfNeeded();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Any picker has closed by now, so later stops use the normal rules.
        choosingFile = false;
        showLockIfNeeded();
        // promptDue is cleared first so later resumes do not reopen the prompt; lockNow leaves it
        // false so the user taps Unlock instead.
        if (locked() && promptDue) {
            promptDue = false;
            unlock();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Recorded on every stop, including stops caused by the prompt or a picker.
        leftAt = SystemClock.elapsedRealtime();
        // Leaving only locks here when the delay is immediate and no prompt or
        // file picker is open. Screen-off is handled by the receiver.
        if (!asking && !choosingFile && lockOn() && prefs.getLong("away", DEFAULT_AWAY) == 0) {
            unlocked = false;
            promptDue = true;
            showLockIfNeeded();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putString("saving", saving);           // export file stays on disk for a re-picked URI
        // No authentication state is persisted.
    }

    @Override
    protected void onDestroy() {
        // Ignores the error thrown when the receiver is not registered.
        try { unregisterReceiver(screenOff); } catch (IllegalArgumentException ignored) {}
        web.destroy();
        super.onDestroy();
    }

    // The web page handles Back first. While locked, Back always leaves the app.
    @Override
    public void onBackPressed() {
        if (locked()) {
            moveTaskToBack(true);
            return;
        }
        // The result arrives as a JSON string, so only the literal "true" counts as handled; an
        // undefined hisaabBack yields false and the app goes to the background.
        web.evaluateJavascript("window.hisaabBack ? hisaabBack() : false", r -> {
            if (!"true".equals(r)) moveTaskToBack(true);     // not handled by the page: leave
        });
    }

    @Override
    protected void onActivityResult(int req, int code, Intent data) {
        super.onActivityResult(req, code, data);
        if (req == PICK_FILE && picking != null) {
            // parseResult turns the picker result into a Uri array, or null on cancel.
            picking.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(code, data));
            picking = null;
        } else if (req == SAVE_FILE) {
            // A cancelled picker or missing data becomes null, which finishSaving reports as
            // "declined".
            finishSaving(code == RESULT_OK && data != null ? data.getData() : null);
        } else if (req == SCREEN_LOCK) {
            unlockFinished(code == RESULT_OK);
        }
    }

    // ---------------- Export ----------------

    private File exportFile() { return new File(getCacheDir(), "export.tmp"); }

    private void startSaving(String exportId, String suggested, String contents) {
        // The earlier export id is overwritten, so only the new id gets a hisaabSaved report.
        if (saving != null) exportFile().delete();        // a new export replaces an unfinished one
        saving = exportId;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            saveToDownloads(suggested, contents);          // no picker needed since Android 10
            return;
        }
        // Before Android 10 the whole contents are written to the temp file first, then copied
        // into the picked document by finishSaving.
        File tmp = exportFile();
        try (OutputStream o = new FileOutputStream(tmp)) {
            o.write(contents.getBytes(StandardCharsets.UTF_8));
            Intent save = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType(suggested.endsWith(".csv") ? "text/csv" : "application/json")
                    .putExtra(Intent.EXTRA_TITLE, suggested);
            // Set before starting so onStop, which runs as the picker opens, does not lock the
            // app.
            choosingFile = true;
            startActivityForResult(save, SAVE_FILE);
        } catch (IOException | ActivityNotFoundException e) {
            choosingFile = false;
            saved("unavailable");
        }
    }

    // Android 10+ can write new public files through the owned-file MediaStore
    // scope, without requesting a broad storage permission or opening a picker.
    private void saveToDownloads(String suggested, String contents) {
        ContentResolver resolver;
        Uri file;
        try {
            resolver = getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, suggested);
            values.put(MediaStore.MediaColumns.MIME_TYPE,
                    suggested.endsWith(".csv") ? "text/csv" : "application/json");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                    Environment.DIRECTORY_DOWNLOADS);
            // IS_PENDING 1 hides the new entry from other apps until it is fully written.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            file = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            // insert may return null instead of throwing; both cases end in the same "unavailable"
            // report.
            if (file == null) throw new IOException("Cannot create the file");
        } catch (IOException | RuntimeException e) {
            Toast.makeText(this, "The file could not be saved to Downloads.", Toast.LENGTH_LONG).show();
            saved("unavailable");
            return;
        }
        // Mode "wt" truncates before writing.
        try (OutputStream output = resolver.openOutputStream(file, "wt")) {
            if (output == null) throw new IOException("Cannot write the file");
            output.write(contents.getBytes(StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            // an entry that could not be written is removed again
            try { resolver.delete(file, null, null); } catch (RuntimeException ignored) {}
            Toast.makeText(this, "The file could not be saved to Downloads.", Toast.LENGTH_LONG).show();
            saved("unavailable");
            return;
        }
        // Clearing IS_PENDING publishes the finished file; only then is the export reported as
        // saved.
        try {
            ContentValues visible = new ContentValues();
            visible.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(file, visible, null, null);
            saved("saved");
        } catch (RuntimeException e) {
            Toast.makeText(this, "The file could not be saved to Downloads.", Toast.LENGTH_LONG).show();
            saved("unavailable");
        }
    }

    private void finishSaving(Uri file) {
        if (file == null) { saved("declined"); return; }
        // Copies the temp file written by startSaving into the document the user picked.
        try (InputStream in = new FileInputStream(exportFile());
             OutputStream o = getContentResolver().openOutputStream(file, "wt")) {
            if (o == null) throw new IOException("Cannot write there");
            Records.copy(in, o);
        } catch (IOException | RuntimeException e) {      // targets can vanish or forbid writing even after a successful picker result
            Toast.makeText(this, "The file could not be saved. Try another folder.",
                    Toast.LENGTH_LONG).show();
            saved("unavailable");
            return;
        }
        saved("saved");
    }

    private void saved(String outcome) {
        // Every outcome deletes the temp file and clears saving, so each export is reported at
        // most once; with saving null nothing is sent to the page.
        exportFile().delete();
        // The id can be placed inside JavaScript quotes because saveFile only accepts one to nine
        // digits.
        if (saving != null) run("window.hisaabSaved && hisaabSaved('" + saving + "','" + outcome + "')");
        saving = null;
    }

    // ---------------- Screenshot and Recents privacy ----------------

    private KeyguardManager keyguard() {
        return (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
    }

    /**
     * True only when the device has a secure lock screen; without one the lock cannot be on.
     */
    private boolean canLock() { return keyguard().isDeviceSecure(); }

    private boolean shotsAllowed() { return prefs.getBoolean("shots", true); }

    private void applyShots() {
        // FLAG_SECURE blocks screenshots and screen recording of the window.
        if (shotsAllowed()) getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        else getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // The Recents thumbnail is hidden only when screenshots are off and the lock is on.
        if (Build.VERSION.SDK_INT >= 33) setRecentsScreenshotEnabled(shotsAllowed() || !lockOn());
    }

    // ---------------- App protection ----------------

    private boolean lockOn() { return prefs.getBoolean("lock", false) && canLock(); }
    /**
     * True only when the lock setting is on, the device is secure and no unlock has succeeded
     * since the last relock.
     */
    private boolean locked() { return lockOn() && !unlocked; }

    // Keep the page alive but make it impossible to see or focus while
    // locked.
    private void showLockIfNeeded() {
        boolean lock = locked();
        // Focus and the keyboard are dropped so typing cannot reach the hidden page.
        if (lock && web.hasFocus()) {
            web.clearFocus();
            InputMethodManager input = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            input.hideSoftInputFromWindow(web.getWindowToken(), 0);
        }
        // Checked before the visibility change, so the intro plays only when the lock screen goes
        // from hidden to shown.
        boolean coming = lock && lockScreen.getVisibility() != View.VISIBLE;
        // INVISIBLE rather than GONE keeps the page laid out and its state intact behind the lock
        // screen.
        web.setVisibility(lock ? View.INVISIBLE : View.VISIBLE);
        lockScreen.setVisibility(lock ? View.VISIBLE : View.GONE);
        if (coming) playLockIntro();
        // Re-evaluated because the lock setting may have changed since applyShots ran.
        if (Build.VERSION.SDK_INT >= 33) setRecentsScreenshotEnabled(shotsAllowed() || !lockOn());
    }

    /**
     * The action sets unlocked only after a successful prompt.
     */
    private void unlock() { authenticate(() -> unlocked = true); }

    private void authenticate(Runnable action) {
        // The first caller's action wins; later calls are dropped until unlockFinished runs.
        if (asking) return;                    // a prompt is already on screen
        asking = true;
        afterUnlock = action;
        if (Build.VERSION.SDK_INT >= 30) {
            // On API 30 and later a weak biometric or the device PIN, pattern or password is
            // accepted; a failed finger does not end the prompt, while cancel and other errors
            // count as failure.
            BiometricPrompt p = new BiometricPrompt.Builder(this)
                    .setTitle("Unlock My Hisaab")
                    .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK
                            | BiometricManager.Authenticators.DEVICE_CREDENTIAL)
                    .build();
            p.authenticate(new CancellationSignal(), getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
                @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                    unlockFinished(true);
                }
                @Override public void onAuthenticationError(int code, CharSequence text) {
                    unlockFinished(false);
                }
            });
        } else {
            // Before API 30 the system confirm-credential screen is used; a null intent means no
            // secure lock, which counts as failure.
            Intent c = keyguard().createConfirmDeviceCredentialIntent("Unlock My Hisaab", null);
            if (c == null) unlockFinished(false); else startActivityForResult(c, SCREEN_LOCK);
        }
    }

    /**
     * Clears asking and afterUnlock before running the action so the action starts clean; on
     * failure the action is dropped.
     */
    private void unlockFinished(boolean ok) {
        asking = false;
        Runnable action = afterUnlock;
        afterUnlock = null;
        if (ok) {
            // Zeroing leftAt keeps the next onStart from counting the time spent before the
            // unlock.
            leftAt = 0;
            if (action != null) action.run();
        }
        // Only the light theme is re-applied after the prompt.
        if (prefs.getBoolean("light", false)) applyTheme(true);
        showLockIfNeeded();
    }

    /**
     * Sizes are in dp times density: at density 2.75, 32 dp of padding is 88 px.
     */
    private View makeLockScreen() {
        float d = getResources().getDisplayMetrics().density;
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER);
        int pad = (int) (32 * d);
        col.setPadding(pad, 0, pad, (int) (56 * d));
        col.setBackgroundColor(getColor(R.color.base));
        // Clickable so touches on the lock screen do not pass through to the WebView below.
        col.setClickable(true);
        lockLayout = col;

        ImageView mark = new ImageView(this);
        mark.setImageResource(R.drawable.lock_mark);
        mark.setContentDescription("My Hisaab");
        lockMark = mark;
        int markSize = (int) (76 * d);
        col.addView(mark, new LinearLayout.LayoutParams(markSize, markSize));

        TextView title = new TextView(this);
        title.setText("My Hisaab is locked");
        title.setTextSize(24);
        title.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        title.setLetterSpacing(-0.02f);
        title.setGravity(Gravity.CENTER);
        title.setTextColor(getColor(R.color.ink));
        lockTitle = title;
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tp.topMargin = (int) (36 * d);
        col.addView(title, tp);

        TextView copy = new TextView(this);
        copy.setText("Your records stay on this phone.");
        copy.setTextSize(14);
        copy.setGravity(Gravity.CENTER);
        copy.setTextColor(0xFF9AA08C);
        lockSub = copy;
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cp.topMargin = (int) (8 * d);
        col.addView(copy, cp);

        TextView unlock = new TextView(this);
        unlock.setText("Unlock");
        unlock.setTextSize(16);
        unlock.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        unlock.setTextColor(0xFF131411);
        unlock.setGravity(Gravity.CENTER);
        GradientDrawable button = new GradientDrawable();
        button.setColor(getColor(R.color.lime));
        // A radius far larger than the 56 dp height gives fully round ends.
        button.setCornerRadius(999 * d);
        unlock.setBackground(button);
        unlock.setClickable(true);
        unlock.setFocusable(true);
        unlock.setOnClickListener(v -> unlock());
        unlock.setOnTouchListener((v, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    v.animate().scaleX(0.97f).scaleY(0.97f).setDuration(90).start();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    v.animate().scaleX(1f).scaleY(1f).setDuration(140).start();
                    break;
            }
            return false;   // the click listener still receives the tap
        });
        lockButton = unlock;
        LinearLayout.LayoutParams up = new LinearLayout.LayoutParams(
                (int) (176 * d), (int) (56 * d));
        up.topMargin = (int) (40 * d);
        col.addView(unlock, up);
        return col;
    }

    // A small staggered entrance, played each time the lock screen appears.
    private void playLockIntro() {
        // Each view starts transparent and 12 dp lower; start delays step by 55 ms, giving 0, 55,
        // 110 and 165 ms for the four views.
        float d = getResources().getDisplayMetrics().density;
        View[] items = {lockMark, lockTitle, lockSub, lockButton};
        for (int i = 0; i < items.length; i++) {
            View v = items[i];
            v.setAlpha(0f);
            v.setTranslationY(12 * d);
            v.animate().alpha(1f).translationY(0f).setStartDelay(55L * i)
                    .setDuration(420).setInterpolator(new DecelerateInterpolator(2f)).start();
        }
    }

    /**
     * Persists the choice to "light", which unlockFinished reads; the null checks let it run
     * before the views exist.
     */
    private void applyTheme(boolean light) {
        int bg = light ? 0xFFEEEFE8 : 0xFF131411;
        int ink = light ? 0xFF1B1D16 : 0xFFEDEFE6;
        prefs.edit().putBoolean("light", light).apply();
        getWindow().getDecorView().setBackgroundColor(bg);
        getWindow().setStatusBarColor(bg);
        getWindow().setNavigationBarColor(bg);
        if (rootView != null) rootView.setBackgroundColor(bg);
        if (lockLayout != null) lockLayout.setBackgroundColor(bg);
        if (lockTitle != null) lockTitle.setTextColor(ink);
        if (lockSub != null) lockSub.setTextColor(light ? 0xFF585E4D : 0xFF9AA08C);
        // The light flags switch the status and navigation bar icons to dark so they show on the
        // pale background.
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        if (light) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    /**
     * Fire-and-forget: the script result is ignored.
     */
    private void run(String js) {
        web.evaluateJavascript(js, null);
    }

    /**
     * Methods the local page calls through the WebView. They run off the UI
     * thread, so screen work is posted with runOnUiThread.
     */
    public final class Bridge {

        @JavascriptInterface
        public String readAll() {
            // The "ok:" prefix tells the page the data apart from the "error" result.
            try { return "ok:" + records.all(); }
            catch (IOException e) { return "error"; }
        }

        @JavascriptInterface
        public String put(String key, String json) {
            // The store's result string is handed to the page unchanged.
            return records.put(key, json);
        }

        @JavascriptInterface
        public String remove(String key) {
            return records.remove(key);
        }

        @JavascriptInterface
        public void saveFile(String exportId, String name, String contents) {
            // The id is later placed inside JavaScript quotes, so only one to nine digits are
            // accepted; other input is dropped with no reply.
            if (exportId == null || !exportId.matches("[0-9]{1,9}")
                    || name == null || contents == null) return;
            // An empty document is reported as unavailable without saving.
            if (contents.isEmpty()) {
                runOnUiThread(() ->
                    run("window.hisaabSaved && hisaabSaved('" + exportId + "','unavailable')"));
                return;
            }
            // Saving starts activities and touches views, so it runs on the UI thread.
            runOnUiThread(() -> startSaving(exportId, name, contents));
        }

        @JavascriptInterface public boolean shots() {
            return shotsAllowed();
        }

        @JavascriptInterface
        public void setShots(boolean on) {
            prefs.edit().putBoolean("shots", on).apply();
            runOnUiThread(MainActivity.this::applyShots);
        }

        @JavascriptInterface
        public void setTheme(boolean light) {
            runOnUiThread(() -> applyTheme(light));
        }

        @JavascriptInterface
        public String lockState() {
            // Booleans and a long need no escaping, giving for example
            // {"available":true,"on":false,"delay":60000}.
            return "{\"available\":" + canLock() + ",\"on\":" + lockOn()
                    + ",\"delay\":" + prefs.getLong("away", DEFAULT_AWAY) + "}";
        }

        @JavascriptInterface
        public void setLockDelay(long milliseconds) {
            // Only 0, 30 s, 60 s and five minutes are stored; any other value is ignored without a
            // reply.
            if (milliseconds == 0 || milliseconds == 30000L
                    || milliseconds == DEFAULT_AWAY || milliseconds == FILE_LIMIT)
                prefs.edit().putLong("away", milliseconds).apply();
        }

        @JavascriptInterface
        public void lockNow() {
            runOnUiThread(() -> {
                if (lockOn() && !asking) {
                    unlocked = false;
                    promptDue = false;      // explicit user action; onResume must not re-prompt
                    showLockIfNeeded();
                }
            });
        }

        @JavascriptInterface
        public void setLock(boolean on) {
            runOnUiThread(() -> {
                // Without a secure lock screen nothing happens and the page gets no callback.
                if (!canLock()) return;
                // Turning the lock on or off both need the device credential.
                authenticate(() -> {
                    // Marked unlocked so turning the lock on does not lock the screen straight
                    // away.
                    unlocked = true;
                    prefs.edit().putBoolean("lock", on).apply();
                    run("window.hisaabLockChanged && hisaabLockChanged()");
                });
            });
        }
    }
}
