/*
 * Shows a history page and a bookmarks page in one screen, switched by two tab labels. onCreate
 * wires the back button, the tabs and the bookmark list, then starts loader 0. The loader
 * callbacks feed a cursor into the list's adapter. Tapping a bookmark ends the activity with
 * RESULT_OK and the tapped row's url.
 */
package com.garralia.ui.activities;

import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.garralia.data.BookmarkCursorAdapter;
import com.garralia.providers.HistoryProvider;
import com.garralia.ui.fragment.HistoryFragment;
import com.belnorex.privacyvault.R;

/**
 * History and bookmarks, started for result by the browser: HistoryFragment on one tab, the
 * bookmarks on the other. A chosen page comes back as EXTRA_URL with EXTRA_NEW_TAB.
 */
public class CHistoryActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private BookmarkCursorAdapter bookmarksAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.c_activity_history);

        findViewById(R.id.ivbtn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Only on a fresh start: after recreation the fragment manager restores the fragment
        // itself, and adding it again would put a second HistoryFragment in the container.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.history_fragment_container, new HistoryFragment()).commit();
        }

        ListView bookmarks = (ListView) findViewById(R.id.lvBookmarks);
        bookmarks.setEmptyView(findViewById(R.id.tvNoBookmarks));
        // The adapter starts with no cursor, so the list shows tvNoBookmarks until the loader
        // delivers rows. The column names and view ids are given in matching order.
        bookmarksAdapter = new BookmarkCursorAdapter(this, R.layout.c_bookmark_row, null,
                new String[]{"title", "url"}, new int[]{R.id.BookmarkRow_Title, R.id.BookmarkRow_Url}, 0,
                R.drawable.app_web_browser_sm);
        bookmarks.setAdapter(bookmarksAdapter);
        bookmarks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor cursor = (Cursor) bookmarksAdapter.getItem(position);
                Intent result = new Intent();
                // Bookmarks picked here always come back with EXTRA_NEW_TAB false.
                result.putExtra("EXTRA_NEW_TAB", false);
                result.putExtra("EXTRA_URL", cursor.getString(cursor.getColumnIndex("url")));
                // The result is set before finish so it reaches the caller; leaving by the back
                // button sets none.
                setResult(RESULT_OK, result);
                finish();
            }
        });
        // initLoader reuses an existing loader 0 across recreation and delivers its last cursor
        // again; otherwise it calls onCreateLoader.
        getLoaderManager().initLoader(0, null, this);

        findViewById(R.id.tvHistoryTab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBookmarks(false);
            }
        });
        findViewById(R.id.tvBookmarksTab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBookmarks(true);
            }
        });
        // This also runs after recreation, so the screen always reopens on the history page.
        showBookmarks(false);
    }

    /**
     * Switches pages by visibility and highlights the active tab label; e.g. show=true hides the
     * history container, shows bookmarks_page and colors tvBookmarksTab browser_tab_on.
     */
    private void showBookmarks(boolean show) {
        findViewById(R.id.history_fragment_container).setVisibility(show ? View.GONE : View.VISIBLE);
        findViewById(R.id.bookmarks_page).setVisibility(show ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.tvHistoryTab)).setTextColor(getResources().getColor(show ? R.color.text_clr : R.color.browser_tab_on));
        ((TextView) findViewById(R.id.tvBookmarksTab)).setTextColor(getResources().getColor(show ? R.color.browser_tab_on : R.color.text_clr));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return HistoryProvider.createBookmarksLoader(this);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor does not close the old cursor; the loader owns the cursors it delivers.
        bookmarksAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The adapter drops the cursor before the loader closes it, so the list never reads a
        // closed cursor.
        bookmarksAdapter.swapCursor(null);
    }
}
