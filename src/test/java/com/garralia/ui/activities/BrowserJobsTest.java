/*
 * Drives the browser's user flows under Robolectric, each begun from the screen a user would start
 * it on. The flows are: opening the browser from the downloads grid, loading, searching and
 * suggesting; a page download from queue to vault grid; the downloads list with live progress;
 * history grouped by day; and starred pages. The unqualified helpers (openBrowser, type,
 * lastLoaded, visit, count, row, click, idle, waitFor, downloads) are inherited from
 * BrowserTestBase. Tests that name ProgressDownloadManager in @Config swap it in for the download
 * manager's shadow, and it records every cursor it hands out.
 */
package com.garralia.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CursorAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belnorex.privacyvault.CDownloadsActivity;
import com.belnorex.privacyvault.R;
import com.belnorex.privacyvault.StoragePaths;
import com.garralia.data.DownloadRecord;
import com.garralia.database.DownloadDatabase;
import com.garralia.manager.BrowserSession;
import com.garralia.providers.HistoryProvider;
import com.garralia.ui.fragment.HistoryFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The browser's five jobs, each from where the user starts it. */
@RunWith(RobolectricTestRunner.class)
public class BrowserJobsTest extends BrowserTestBase {

    /**
     * Robolectric's DownloadManager cursor answers only the status as an int; this one also gives
     * the byte counts, as DownloadManager does: id -> {bytes so far, total, status}.
     */
    @Implements(DownloadManager.class)
    public static class ProgressDownloadManager extends ShadowDownloadManager {
        /**
         * Keyed by download id; each array is {bytes so far, total bytes, status}. It is static
         * because Robolectric builds the shadow itself, so tests can reach it only through the
         * class.
         */
        static final Map<Long, long[]> progress = new HashMap<>();
        /**
         * Every cursor returned by query, in order, so a test can check they were all closed and
         * count how many polls ran.
         */
        static final List<Cursor> cursors = new ArrayList<>();

        /**
         * Builds a cursor with one row per requested id that has a progress entry. Ids without an
         * entry get no row, so the caller sees them as absent.
         */
        @Implementation
        protected Cursor query(DownloadManager.Query query) {
            MatrixCursor cursor = new MatrixCursor(new String[] {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
                    DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_TOTAL_SIZE_BYTES,
                    DownloadManager.COLUMN_REASON, DownloadManager.COLUMN_LOCAL_URI});
            // The query's ids are read through its shadow, since DownloadManager.Query offers no
            // public getter for them.
            for (long id : ((ShadowQuery) Shadow.extract(query)).getIds()) {
                long[] p = progress.get(id);
                if (p != null) {
                    // getRequest is null for an id never queued through this manager, for example
                    // a record seeded straight into the database; then the local URI column stays
                    // null.
                    ShadowRequest request = getRequest(id) == null ? null : Shadow.extract(getRequest(id));
                    // The columns run id, status, so far, total, reason, local URI, so p[2], p[0],
                    // p[1] reorder the {so far, total, status} array. The reason is always 0.
                    cursor.addRow(new Object[] {id, p[2], p[0], p[1], 0, request == null ? null : request.getDestination().toString()});
                }
            }
            cursors.add(cursor);
            return cursor;
        }
    }

    @Before
    public void noProgress() {
        // Both collections are static and would carry over between tests, so they are emptied
        // before each one.
        ProgressDownloadManager.progress.clear();
        ProgressDownloadManager.cursors.clear();
    }

    @Test
    public void downloadsGridOpensBrowserThatLoadsSearchesAndSuggests() {
        // setup() creates, starts, resumes and shows the activity, so the floating button is
        // attached and clickable.
        CDownloadsActivity grid = Robolectric.buildActivity(CDownloadsActivity.class).setup().get();
        grid.findViewById(R.id.fab).performClick();
        // The grid starts the browser for a result. Resolving the intent through the package
        // manager proves it names the browser activity.
        Intent open = shadowOf(grid).getNextStartedActivityForResult().intent;
        assertEquals(CBrowserActivity.class.getName(), app.getPackageManager().resolveActivity(open, 0).activityInfo.name);
        CBrowserActivity browser = Robolectric.buildActivity(CBrowserActivity.class, open).setup().get();
        idle();
        assertNotNull(browser.findViewById(R.id.StartPageBookmarks));
        // No tab web view exists until something loads; the start page with its bookmarks list
        // shows instead.
        assertNull(currentWebView());

        // an address loads in the tab's web view and is recorded when the page is done
        type(browser, "example.com");
        assertEquals("http://example.com", lastLoaded());
        assertSame(browser.findViewById(R.id.browser_content), currentWebView().getParent().getParent());
        // Robolectric's shadow web view loads nothing, so onPageFinished is called by hand. Only
        // then is the visit written with a visited_date above 0.
        shadowOf(currentWebView()).getWebViewClient().onPageFinished(currentWebView(), "http://example.com");
        assertEquals(1, count("url = ? AND visited_date > 0", "http://example.com"));

        // suggestions: bookmarks first, then visits; the arrow puts the address in the bar
        long bookmark = visit("http://examples.org", "Examples", 1000);
        HistoryProvider.setBookmark(app.getContentResolver(), bookmark, true);
        AutoCompleteTextView bar = browser.findViewById(R.id.etUrl);
        CursorAdapter suggestions = (CursorAdapter) bar.getAdapter();
        // Runs the adapter's filter query on this thread and swaps in its cursor, the path typing
        // would take without the filter thread. "xampl" matches both example.com and examples.org.
        suggestions.changeCursor(suggestions.runQueryOnBackgroundThread("xampl"));
        // The bookmarked page comes first and the plain visit second, which the icon checks below
        // confirm.
        assertEquals(2, suggestions.getCount());
        View first = suggestions.getView(0, null, null);
        View second = suggestions.getView(1, null, null);
        assertEquals("http://examples.org", ((TextView) first.findViewById(R.id.AutocompleteUrl)).getText().toString());
        assertEquals(R.drawable.ic_search_category_bookmark, iconOf(first));
        assertEquals(R.drawable.ic_search_category_history, iconOf(second));
        // The query-builder arrow copies the row's URL into the bar; it loads nothing.
        second.findViewById(R.id.AutoCompleteQueryBuilder).performClick();
        assertEquals("http://example.com", bar.getText().toString());

        // other text is searched with the engine chosen
        browser.findViewById(R.id.ivEngine).performClick();
        // The engine button opens a list dialog; item 2 is the engine whose search address is
        // checked two lines down.
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), 2);
        type(browser, "cute cats");
        // Spaces in the search are encoded as %20, not +.
        assertEquals("https://duckduckgo.com/?q=cute%20cats", lastLoaded());
    }

    private static int iconOf(View suggestion) {
        // Robolectric records the resource a drawable was created from, so rows are compared by
        // resource id, not by pixels.
        return shadowOf(((ImageView) suggestion.findViewById(R.id.AutocompleteImageView)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void pageDownloadIsQueuedListedCompletedAndShownInTheVaultGrid() throws Exception {
        CBrowserActivity browser = openBrowser("http://example.com/files");
        // Fires as the web view would for a 4-byte PDF link; the empty argument is the content
        // disposition.
        shadowOf(currentWebView()).getDownloadListener()
                .onDownloadStart("http://example.com/files/report.pdf", "agent", "", "application/pdf", 4);

        // The name is the link's last path segment, placed in the app's download folder.
        File file = new File(StoragePaths.downloadPath, "report.pdf");
        // The record's id is the DownloadManager id, which is how the record and the request are
        // matched below.
        DownloadRecord record = DownloadDatabase.getInstance(app).getAllDownloads().get(0);
        assertEquals("In Progress", record.getStatus());
        assertEquals(file.getAbsolutePath(), record.getPath());
        long id = Long.parseLong(record.getId());
        // The request's shadow shows where DownloadManager was told to write the file.
        ShadowDownloadManager.ShadowRequest request = Shadow.extract(downloads(app).getRequest(id));
        assertEquals(Uri.fromFile(file), request.getDestination());
        assertTrue(file.getParentFile().isDirectory());
        // The session holds one entry per download in flight.
        assertEquals(1, BrowserSession.getInstance().getDownloads().size());

        // DownloadManager writes the file and says it is done
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writing the bytes here plays DownloadManager's part, since Robolectric's shadow
            // writes no file.
            out.write(new byte[] {1, 2, 3, 4});
        }
        // The status is set before the broadcast because the completion is expected to read it
        // back from DownloadManager; the failed-download test relies on the same order.
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // idle then runs the completion receiver on the main looper.
        browser.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();
        assertTrue(BrowserSession.getInstance().getDownloads().isEmpty());
        // The completion notification uses the file name as its title and the file URI in its
        // text.
        Notification done = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("report.pdf", done.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Download complete: " + Uri.fromFile(file), done.extras.getString(Notification.EXTRA_TEXT));

        // The menu item starts the downloads list; that intent is then built into a real activity.
        shadowOf(browser).clickMenuItem(R.id.browser_menu_downloads);
        CDownloadActivity list = Robolectric.buildActivity(CDownloadActivity.class, shadowOf(browser).getNextStartedActivity()).setup().get();
        idle();
        View row = row((ListView) list.findViewById(R.id.listview), 0);
        assertEquals("report.pdf", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("Completed", ((TextView) row.findViewById(R.id.tv_progress)).getText().toString());

        CDownloadsActivity grid = Robolectric.buildActivity(CDownloadsActivity.class).setup().get();
        GridView files = grid.findViewById(R.id.gridview);
        // The grid fills its adapter in the background, so waitFor polls until one is set.
        waitFor(() -> files.getAdapter() != null);
        assertEquals(1, files.getAdapter().getCount());
    }

    @Test
    @Config(shadows = ProgressDownloadManager.class)
    public void downloadsListShowsProgressAndTheButtonsOfEachState() {
        DownloadDatabase database = DownloadDatabase.getInstance(app);
        String folder = StoragePaths.downloadPath;
        // Three records seeded straight into the database, one per status. Ids 7 to 9 were never
        // queued, so only id 7, which has a progress entry, gets a cursor row.
        database.addDownload(new DownloadRecord("", "7", "http://h/a.zip", "a.zip", folder + "/a.zip", "In Progress"));
        database.addDownload(new DownloadRecord("", "8", "http://h/b.zip", "b.zip", folder + "/b.zip", "Completed"));
        database.addDownload(new DownloadRecord("", "9", "http://h/c.zip", "c.zip", folder + "/c.zip", "Failed"));
        // 512 of 2048 bytes gives 512 * 100 / 2048 = 25, hence "In Progress 25 %" on row 0.
        ProgressDownloadManager.progress.put(7L, new long[] {512, 2048, DownloadManager.STATUS_RUNNING});

        // An empty address opens the browser on its start page with nothing loaded.
        CBrowserActivity browser = openBrowser("");
        shadowOf(browser).clickMenuItem(R.id.browser_menu_downloads);
        ActivityController<CDownloadActivity> screen = Robolectric.buildActivity(CDownloadActivity.class, shadowOf(browser).getNextStartedActivity()).setup();
        idle();
        ListView rows = screen.get().findViewById(R.id.listview);
        // The last three arguments are the visibilities of open, clear and cancel. A running
        // download can only be cancelled, a finished one opened or cleared, and a failed one only
        // cleared.
        assertRow(row(rows, 0), "In Progress 25 %", View.GONE, View.GONE, View.VISIBLE);
        assertRow(row(rows, 1), "Completed", View.VISIBLE, View.VISIBLE, View.GONE);
        assertRow(row(rows, 2), "Failed", View.GONE, View.VISIBLE, View.GONE);

        // each poll closes its cursors; closing the screen ends the polls
        assertTrue(ProgressDownloadManager.cursors.stream().allMatch(Cursor::isClosed));
        // Destroying the screen should end its polling; the cursor count is taken right after.
        screen.pause().stop().destroy();
        int queries = ProgressDownloadManager.cursors.size();
        // Four seconds of looper time would run any poll still scheduled, so an unchanged count
        // shows none was.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(queries, ProgressDownloadManager.cursors.size());
    }

    /**
     * Checks one row's status text and the visibility of its open, clear and cancel buttons, each
     * given as View.VISIBLE or View.GONE.
     */
    static void assertRow(View row, String status, int open, int clear, int cancel) {
        assertEquals(status, ((TextView) row.findViewById(R.id.tv_progress)).getText().toString());
        assertEquals(open, row.findViewById(R.id.btnOpen).getVisibility());
        assertEquals(clear, row.findViewById(R.id.btnclear).getVisibility());
        assertEquals(cancel, row.findViewById(R.id.btncancel).getVisibility());
    }

    @Test
    public void historyGroupsVisitsByDayAndLoadsTheChosenPage() throws Exception {
        long now = System.currentTimeMillis();
        // The long literal keeps every multiple in long arithmetic: 60 * day = 5,184,000,000,
        // which an int cannot hold.
        long day = 24L * 60 * 60 * 1000;
        // One visit for each history bucket: now, and 1, 3, 20 and 60 days back.
        visit("http://today.example", "Today page", now);
        visit("http://yesterday.example", "Yesterday page", now - day);
        visit("http://week.example", "Week page", now - 3 * day);
        visit("http://month.example", "Month page", now - 20 * day);
        visit("http://old.example", "Old page", now - 60 * day);

        CBrowserActivity browser = openBrowser("");
        // The request started for a result is kept so the history screen's result can be fed back
        // to the browser.
        ShadowActivity.IntentForResult started = openHistory(browser);
        CHistoryActivity history = Robolectric.buildActivity(CHistoryActivity.class, started.intent).setup().get();
        ExpandableListView list = history.findViewById(R.id.HistoryExpandableList);
        ExpandableListAdapter groups = list.getExpandableListAdapter();
        // The groups fill in the background; five groups means the load has finished.
        waitFor(() -> groups.getGroupCount() == 5);
        String[] titles = {"Today", "Yesterday", "Last 7 days", "Last month", "Older"};
        for (int i = 0; i < 5; i++) {
            assertEquals(titles[i], groups.getGroup(i));
            assertEquals(1, groups.getChildrenCount(i));
        }
        assertTrue(list.isGroupExpanded(0));
        assertFalse(list.isGroupExpanded(1));

        // a tap loads the page in the current tab
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0));
        list.performItemClick(groups.getChildView(0, 0, false, null, list), flat, 0);
        // A tap finishes the history screen. returnResult hands its result to the browser, which
        // then loads the page.
        assertTrue(history.isFinishing());
        returnResult(browser, started, history);
        assertEquals("http://today.example", lastLoaded());
        // The page goes into the existing tab, so there is still one tab.
        assertEquals(1, BrowserSession.getInstance().getController().getTabs().size());

        // the row menu opens it in a new tab
        ShadowActivity.IntentForResult again = openHistory(browser);
        CHistoryActivity history2 = Robolectric.buildActivity(CHistoryActivity.class, again.intent).setup().get();
        ExpandableListAdapter groups2 = ((ExpandableListView) history2.findViewById(R.id.HistoryExpandableList)).getExpandableListAdapter();
        waitFor(() -> groups2.getGroupCount() == 5);
        // The fragment handles the row menu, so its handler is called directly with a built menu
        // item.
        HistoryFragment fragment = (HistoryFragment) history2.getFragmentManager().findFragmentById(R.id.history_fragment_container);
        // Item id 1 on (group 1, child 0), the Yesterday page; the test expects this id to open it
        // in a new tab.
        fragment.onContextItemSelected(BrowserRulesTest.contextItem(1, 1, 0));
        returnResult(browser, again, history2);
        assertEquals(2, BrowserSession.getInstance().getController().getTabs().size());
        assertEquals("http://yesterday.example", lastLoaded());
    }

    @Test
    public void starredPagesAreListedAndATapLoadsOne() throws Exception {
        visit("http://plain.example", "Plain", System.currentTimeMillis());
        long starred = visit("http://starred.example", "Starred", System.currentTimeMillis() - 1000);
        // Only the second visit is starred, so each bookmark list below should hold one row.
        HistoryProvider.setBookmark(app.getContentResolver(), starred, true);

        CBrowserActivity browser = openBrowser("");
        ListView startPage = browser.findViewById(R.id.StartPageBookmarks);
        waitFor(() -> startPage.getAdapter().getCount() == 1);

        ShadowActivity.IntentForResult started = openHistory(browser);
        CHistoryActivity history = Robolectric.buildActivity(CHistoryActivity.class, started.intent).setup().get();
        // The bookmarks tab shows the bookmarks page and hides the history container.
        history.findViewById(R.id.tvBookmarksTab).performClick();
        assertEquals(View.VISIBLE, history.findViewById(R.id.bookmarks_page).getVisibility());
        assertEquals(View.GONE, history.findViewById(R.id.history_fragment_container).getVisibility());
        ListView bookmarks = history.findViewById(R.id.lvBookmarks);
        waitFor(() -> bookmarks.getAdapter().getCount() == 1);
        assertEquals("Starred", ((TextView) row(bookmarks, 0).findViewById(R.id.BookmarkRow_Title)).getText().toString());

        // Tapping a bookmark finishes the history screen with a result, as a history row does.
        click(bookmarks, 0);
        returnResult(browser, started, history);
        assertEquals("http://starred.example", lastLoaded());
    }
}
