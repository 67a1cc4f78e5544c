/*
 * Gives browser tests a shared setup and the steps a user takes. Before each test it rebuilds the
 * download path, drops the DownloadDatabase singleton and empties the session's download list,
 * because all three outlive a single test. Steps that change what the browser shows end by idling
 * the main looper, so posted work has run before the caller asserts. The helpers that read the
 * current tab go through the BrowserSession singleton, so a browser must be opened first.
 * openHistory and returnResult are used as a pair to send a screen started for a result back to
 * the browser.
 */
package com.garralia.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import com.belnorex.privacyvault.R;
import com.belnorex.privacyvault.StoragePaths;
import com.garralia.database.DownloadDatabase;
import com.garralia.manager.BrowserSession;
import com.garralia.providers.HistoryProvider;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** What the browser tests share: the vault's download folder, fresh state, and the steps a user takes. */
abstract class BrowserTestBase {
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshBrowserState() throws Exception {
        // as the vault home sets it
        StoragePaths.downloadPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/"
                + app.getPackageName() + "/" + app.getString(R.string.folder) + "/.download";
        // Clearing DownloadDatabase's static instance by reflection makes the next use build a new
        // database rather than reuse one left by an earlier test; the null target is accepted
        // because the field is static.
        Field instance = DownloadDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The session singleton keeps its own in-memory download list, which the database reset
        // does not touch.
        BrowserSession.getInstance().getDownloads().clear();
    }

    static void idle() {
        // Runs only what is already due on the paused main looper; delayed messages wait until the
        // clock is advanced.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Loaders and Glide work on other threads: run the main looper until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Ten seconds of wall-clock time. The condition is checked before the deadline, so a
        // condition that is already true returns after a single idle.
        long until = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > until) fail("timed out");
            // The short sleep gives background threads time to post their results before the next
            // idle.
            Thread.sleep(10);
        }
    }

    static ActivityController<CBrowserActivity> openBrowserController(String url) {
        Intent open = new Intent("com.garralia.OPEN_FIRST").putExtra("url", url);
        // setup() takes the activity through create, start and resume with this intent, whose
        // action and url extra ask it to open that page.
        ActivityController<CBrowserActivity> browser = Robolectric.buildActivity(CBrowserActivity.class, open).setup();
        idle();
        return browser;
    }

    static CBrowserActivity openBrowser(String url) {
        return openBrowserController(url).get();
    }

    static WebView currentWebView() {
        return BrowserSession.getInstance().getController().getCurrentTab().getWebView();
    }

    static String lastLoaded() {
        // Reads the URL that the shadow recorded as last passed to the current WebView's loadUrl.
        return shadowOf(currentWebView()).getLastLoadedUrl();
    }

    /** Types into the address bar and presses Go. */
    static void type(CBrowserActivity browser, String text) {
        AutoCompleteTextView bar = browser.findViewById(R.id.etUrl);
        bar.setText(text);
        bar.onEditorAction(EditorInfo.IME_ACTION_GO);
        idle();
    }

    long visit(String url, String title, long date) {
        ContentValues values = new ContentValues();
        values.put("url", url);
        values.put("title", title);
        values.put("visited_date", date);
        // The new row's id is taken from the last segment of the returned URI: a URI ending in /7
        // gives 7.
        return Long.parseLong(app.getContentResolver().insert(HistoryProvider.CONTENT_URI, values).getLastPathSegment());
    }

    int count(String selection, String... args) {
        // The projection and sort order are null because only the number of rows matching the
        // selection is used; the cursor is closed before returning.
        Cursor cursor = app.getContentResolver().query(HistoryProvider.CONTENT_URI, null, selection, args, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /** The browser's menu opens history and bookmarks for a result. */
    static ShadowActivity.IntentForResult openHistory(CBrowserActivity browser) {
        shadowOf(browser).clickMenuItem(R.id.browser_menu_history);
        ShadowActivity.IntentForResult started = shadowOf(browser).getNextStartedActivityForResult();
        // Fails the test unless the history menu item started CHistoryActivity.
        assertEquals(CHistoryActivity.class.getName(), started.intent.getComponent().getClassName());
        return started;
    }

    /** Hands the finished screen's result back to the browser. */
    static void returnResult(CBrowserActivity browser, ShadowActivity.IntentForResult started, Activity screen) {
        // The result code and intent are whatever the finished screen passed to setResult. Passing
        // back the started intent lets the browser match the result to its request.
        shadowOf(browser).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
    }

    static ShadowDownloadManager downloads(Context context) {
        return shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    static View row(ListView list, int position) {
        // A null convert view makes the adapter build a new row on each call.
        return list.getAdapter().getView(position, null, list);
    }

    static void click(ListView list, int position) {
        // The adapter's item id is passed so a listener that reads the id sees the value the real
        // list would give.
        list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
        idle();
    }
}
