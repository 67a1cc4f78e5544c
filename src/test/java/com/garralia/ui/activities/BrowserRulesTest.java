/*
 * Checks the rules and error paths under the browser flows. These are how the address bar tells
 * addresses from searches, how download names are chosen and which links are refused, and failed
 * and unknown completions. Also covered are the downloads list's cancel, clear and open buttons,
 * the one-time conversion of a finished JPEG, and the history provider's one-row-per-page and
 * bookmark rules. The history row menu is checked last. contextItem builds the menu item that
 * HistoryFragment.onContextItemSelected reads; BrowserJobsTest uses it as well.
 */
package com.garralia.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.webkit.DownloadListener;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.belnorex.privacyvault.R;
import com.belnorex.privacyvault.StoragePaths;
import com.garralia.data.DownloadRecord;
import com.garralia.database.DownloadDatabase;
import com.garralia.manager.BrowserSession;
import com.garralia.providers.HistoryProvider;
import com.garralia.ui.fragment.HistoryFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

/** The rules and error paths under the browser's jobs. */
@RunWith(RobolectricTestRunner.class)
public class BrowserRulesTest extends BrowserTestBase {

    /** A history row's context-menu item, as the list hands it over for child (group, child). */
    static MenuItem contextItem(int id, int group, int child) {
        // Packs (group, child) the way ExpandableListView does for a long-pressed child; the view
        // and id are left as null and 0, and only the packed position is given.
        final ContextMenu.ContextMenuInfo info = new ExpandableListView.ExpandableListContextMenuInfo(null,
                ExpandableListView.getPackedPositionForChild(group, child), 0);
        // getMenuInfo is overridden so the item carries that packed position to the handler.
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        };
    }

    @Test
    public void addressBarTellsAddressesFromSearches() {
        // blank text loads nothing; the first engine searches until another is chosen
        CBrowserActivity browser = openBrowser("");
        // Whitespace alone loads nothing, so no tab web view is created.
        type(browser, "   ");
        assertNull(currentWebView());
        type(browser, "hello");
        // Until another engine is chosen, the first engine's search address is used.
        assertEquals("https://www.google.com/search?q=hello", lastLoaded());
        type(browser, "https://a.org/x?y=1");
        assertEquals("https://a.org/x?y=1", lastLoaded());
        type(browser, " example.com/path ");
        assertEquals("http://example.com/path", lastLoaded());
        type(browser, "go to example.com");
        // An inner space makes the text a search even though it contains a host.
        assertEquals("https://www.google.com/search?q=go%20to%20example.com", lastLoaded());
        type(browser, "a&b=c");
        // The query is percent-encoded, & as %26 and = as %3D, so it stays one parameter.
        assertEquals("https://www.google.com/search?q=a%26b%3Dc", lastLoaded());
    }

    @Test
    public void downloadNamesFollowTheLinkAndOtherLinksQueueNothing() {
        openBrowser("http://example.com");
        DownloadListener listener = shadowOf(currentWebView()).getDownloadListener();
        // A .jpg link with a query string is expected to get a digits-plus-"_jpg" name, per the
        // first pattern below.
        listener.onDownloadStart("http://example.com/img/photo.jpg?size=2", "agent", "", "image/jpeg", 10);
        // No extension in the path, so the name is digits with .jpg, taken from the image/jpeg
        // type.
        listener.onDownloadStart("http://example.com/get", "agent", "", "image/jpeg", 10);
        listener.onDownloadStart("http://example.com/a/notes.txt", "agent", "", "text/plain", 10);
        // A data: link is refused with this toast and nothing is queued, which leaves three
        // records.
        listener.onDownloadStart("data:text/plain,hello", "agent", "", "text/plain", 5);
        assertEquals("This link can't be downloaded", ShadowToast.getTextOfLatestToast());

        List<DownloadRecord> records = DownloadDatabase.getInstance(app).getAllDownloads();
        assertEquals(3, records.size());
        assertEquals(3, downloads(app).getRequestCount());
        assertEquals(3, BrowserSession.getInstance().getDownloads().size());
        // Records come back in the order the links were given.
        assertTrue(records.get(0).getFileName().matches("\\d+_jpg"));
        assertTrue(records.get(1).getFileName().matches("\\d+\\.jpg"));
        assertEquals("notes.txt", records.get(2).getFileName());
        for (DownloadRecord record : records) {
            ShadowDownloadManager.ShadowRequest request = Shadow.extract(downloads(app).getRequest(Long.parseLong(record.getId())));
            assertEquals(Uri.fromFile(new File(StoragePaths.downloadPath, record.getFileName())), request.getDestination());
            // the two named as pictures are sent as JPEG images
            assertEquals(record.getFileName().endsWith(".txt") ? null : "image/jpeg", request.getMimeType() == null ? null : request.getMimeType().toString());
        }
    }

    @Test
    public void failedDownloadIsMarkedAndUnknownIdsAreLeftAlone() {
        CBrowserActivity browser = openBrowser("http://example.com");
        // The MIME type is empty, yet the download is still queued.
        shadowOf(currentWebView()).getDownloadListener().onDownloadStart("http://example.com/big.iso", "agent", "", "", 10);
        long id = Long.parseLong(DownloadDatabase.getInstance(app).getAllDownloads().get(0).getId());
        ShadowDownloadManager.ShadowRequest request = Shadow.extract(downloads(app).getRequest(id));
        request.setStatus(DownloadManager.STATUS_FAILED);

        // An id 100 past the real one matches no record, so the record stays In Progress.
        browser.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id + 100));
        idle();
        assertEquals("In Progress", DownloadDatabase.getInstance(app).getAllDownloads().get(0).getStatus());

        // The real id now reads STATUS_FAILED. The record turns Failed, a toast reports the
        // failure, the session drops the entry and no notification is posted.
        browser.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();
        assertEquals("Failed", DownloadDatabase.getInstance(app).getAllDownloads().get(0).getStatus());
        assertEquals("Download failed: unknown error", ShadowToast.getTextOfLatestToast());
        assertTrue(BrowserSession.getInstance().getDownloads().isEmpty());
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
    }

    @Test
    public void downloadsListCancelsClearsAndOpens() throws Exception {
        openBrowser("http://example.com");
        DownloadListener listener = shadowOf(currentWebView()).getDownloadListener();
        String[] names = {"a.pdf", "b.pdf", "c.pdf", "d.pdf"};
        for (String name : names) {
            listener.onDownloadStart("http://example.com/" + name, "agent", "", "application/pdf", 1);
            // Empty files in the download folder give cancel something to delete and open
            // something to show.
            new FileOutputStream(new File(StoragePaths.downloadPath, name)).close();
        }
        DownloadDatabase database = DownloadDatabase.getInstance(app);
        // Records b, c and d become Completed; a stays In Progress, so row 0 has the cancel
        // button.
        for (DownloadRecord record : database.getAllDownloads().subList(1, 4)) {
            database.updateStatus(Integer.parseInt(record.getId()), "Completed");
        }
        CDownloadActivity list = Robolectric.buildActivity(CDownloadActivity.class).setup().get();
        idle();
        ListView rows = list.findViewById(R.id.listview);

        // cancel: out of DownloadManager, the list and the folder
        row(rows, 0).findViewById(R.id.btncancel).performClick();
        // Cancel drops the request: four requests become three.
        assertEquals(3, downloads(app).getRequestCount());
        assertEquals(3, database.getAllDownloads().size());
        assertFalse(new File(StoragePaths.downloadPath, "a.pdf").exists());

        // clear: out of the list, the file stays
        row(rows, 0).findViewById(R.id.btnclear).performClick();
        // After the cancel, row 0 is b.
        assertEquals(2, database.getAllDownloads().size());
        assertTrue(new File(StoragePaths.downloadPath, "b.pdf").exists());

        // open: out of the list, shown by another app through the file provider
        row(rows, 0).findViewById(R.id.btnOpen).performClick();
        // Row 0 is now c.
        Intent view = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The file is offered as a content URI under the app's ".provider" authority with read
        // permission granted.
        assertTrue(view.getData().toString().startsWith("content://" + app.getPackageName() + ".provider/"));
        assertTrue(view.getData().toString().endsWith("/c.pdf"));
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Opening also removes the record, leaving d.
        assertEquals(1, database.getAllDownloads().size());

        // From here startActivity throws when no activity matches, which sends open down its
        // fallback toast.
        shadowOf(app).checkActivities(true);
        row(rows, 0).findViewById(R.id.btnOpen).performClick();
        assertEquals("No application found to open this file.", ShadowToast.getTextOfLatestToast());
        // Even when no app opens the file, d leaves the list, which is then empty.
        assertEquals(0, rows.getAdapter().getCount());
    }

    @Test
    @Config(shadows = BrowserJobsTest.ProgressDownloadManager.class)
    public void completedJpgDownloadIsConvertedOnceAndNotifiesWithItsLocation() throws Exception {
        // the browser goes behind the list, so only the list answers the completion
        openBrowserController("http://example.com").pause().stop();
        // The browser was paused and stopped first. The link ends in .jpg with a query string, so
        // the record gets a digits-plus-"_jpg" name.
        shadowOf(currentWebView()).getDownloadListener().onDownloadStart("http://example.com/p/photo.jpg?w=2", "agent", "", "image/jpeg", 10);
        DownloadRecord record = DownloadDatabase.getInstance(app).getAllDownloads().get(0);
        long id = Long.parseLong(record.getId());
        // A real 4x4 JPEG is written at the record's path so it can be decoded.
        try (FileOutputStream out = new FileOutputStream(record.getPath())) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The shadow reports 10 of 10 bytes and success for this id, so the list's poll sees it
        // finished.
        BrowserJobsTest.ProgressDownloadManager.progress.put(id, new long[] {10, 10, DownloadManager.STATUS_SUCCESSFUL});

        CDownloadActivity list = Robolectric.buildActivity(CDownloadActivity.class).setup().get();
        // The converted picture takes the same name with "_jpg" turned into ".jpg".
        File picture = new File(StoragePaths.downloadPath, record.getFileName().replace("_jpg", ".jpg"));
        // The list's poll alone, before any broadcast, makes the picture and marks the record
        // Completed.
        waitFor(picture::exists);
        assertEquals("Completed", DownloadDatabase.getInstance(app).getAllDownloads().get(0).getStatus());

        // the completion reaches the list while it is in front
        list.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();
        // Both the toast and the notification give the record's original path as a file URI.
        String expected = "Download complete: " + Uri.fromFile(new File(record.getPath()));
        assertEquals(expected, ShadowToast.getTextOfLatestToast());
        assertEquals(expected, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0).extras.getString(android.app.Notification.EXTRA_TEXT));

        // later polls make no second picture
        for (int i = 0; i < 3; i++) {
            // Three rounds of 2 s looper time with short sleeps let more polls run; the folder
            // must still hold one .jpg.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            Thread.sleep(50);
            idle();
        }
        assertEquals(1, new File(StoragePaths.downloadPath).list((dir, name) -> name.endsWith(".jpg")).length);
    }

    @Test
    public void historyKeepsOneRowPerPageAndBookmarksOutliveDeletion() {
        ContentResolver resolver = app.getContentResolver();
        HistoryProvider.updateHistory(resolver, "First", "http://a.example");
        // A null title keeps the earlier one, and the page stays a single row.
        HistoryProvider.updateHistory(resolver, null, "http://a.example");
        assertEquals(1, count("url = ? AND title = ?", "http://a.example", "First"));
        // A new title replaces the old one in that same row.
        HistoryProvider.updateHistory(resolver, "Second", "http://a.example");
        assertEquals(1, count("url = ? AND title = ?", "http://a.example", "Second"));

        long b = visit("http://b.example", "B", 1000);
        HistoryProvider.setBookmark(resolver, b, true);
        // The bookmarked page comes first in the suggestions for "example".
        Cursor suggestions = HistoryProvider.getSuggestions(resolver, "example");
        assertTrue(suggestions.moveToFirst());
        assertEquals("http://b.example", suggestions.getString(suggestions.getColumnIndex("url")));
        suggestions.close();

        // out of the history; the bookmark stays
        HistoryProvider.deleteHistoryItem(resolver, b);
        // Deleting a bookmarked page's history keeps its row, with visited_date 0 and bookmark 1.
        assertEquals(1, count("url = ? AND visited_date = 0 AND bookmark = 1", "http://b.example"));
        Cursor a = resolver.query(HistoryProvider.CONTENT_URI, new String[] {"_id"}, "url = ?", new String[] {"http://a.example"}, null);
        a.moveToFirst();
        // A page that is not bookmarked loses its row outright.
        HistoryProvider.deleteHistoryItem(resolver, a.getLong(0));
        a.close();
        assertEquals(0, count("url = ?", "http://a.example"));
    }

    @Test
    public void historyRowMenuCopiesSharesDeletesAndTheStarBookmarks() throws Exception {
        visit("http://a.example", "A", System.currentTimeMillis());
        visit("http://b.example", "B", System.currentTimeMillis() - 1000);
        CBrowserActivity browser = openBrowser("");
        CHistoryActivity history = Robolectric.buildActivity(CHistoryActivity.class, openHistory(browser).intent).setup().get();
        ExpandableListView list = history.findViewById(R.id.HistoryExpandableList);
        ExpandableListAdapter groups = list.getExpandableListAdapter();
        // Both visits fall today, so there is one group with two children.
        waitFor(() -> groups.getGroupCount() == 1);
        HistoryFragment fragment = (HistoryFragment) history.getFragmentManager().findFragmentById(R.id.history_fragment_container);

        // Item id 2 on child 0 copies its URL.
        fragment.onContextItemSelected(contextItem(2, 0, 0));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://a.example", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("URL copied to clipboard", ShadowToast.getTextOfLatestToast());

        // Item id 3 on child 1 shares it; the started activity is a chooser wrapping the share
        // intent.
        fragment.onContextItemSelected(contextItem(3, 0, 1));
        Intent chooser = shadowOf(history).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://b.example", share.getStringExtra(Intent.EXTRA_TEXT));

        // Each click on the star toggles the bookmark, with a toast for each direction.
        CheckBox star = groups.getChildView(0, 1, false, null, list).findViewById(R.id.HistoryRow_BookmarkStar);
        star.performClick();
        assertEquals(1, count("url = ? AND bookmark = 1", "http://b.example"));
        assertEquals("Bookmark added", ShadowToast.getTextOfLatestToast());
        star.performClick();
        assertEquals(0, count("url = ? AND bookmark = 1", "http://b.example"));
        assertEquals("Bookmark removed", ShadowToast.getTextOfLatestToast());

        // Item id 4 deletes child 0's page; the list reloads in the background down to the one
        // page left.
        fragment.onContextItemSelected(contextItem(4, 0, 0));
        assertEquals(0, count("url = ?", "http://a.example"));
        waitFor(() -> groups.getChildrenCount(0) == 1);
        assertEquals("http://b.example", ((com.garralia.data.HistoryItem) groups.getChild(0, 0)).getUrl());
    }
}
