/*
 * Subclasses supply only a layout id, which must contain a StartPageBookmarks list and a
 * StartPageEmpty view. onCreateView binds an adapter, first empty, to that list and starts loader
 * 0 on the fragment's own LoaderManager. The loader callbacks swap bookmark cursors into the
 * adapter. A tap reads the row's url and passes it to the session activity's loadUrl.
 */
package com.garralia.ui.fragment;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.garralia.data.BookmarkCursorAdapter;
import com.garralia.manager.BrowserSession;
import com.garralia.providers.HistoryProvider;
import com.belnorex.privacyvault.R;

/**
 * The start page of a tab: the layout of the subclass, with the bookmarks listed; a tap loads
 * the bookmark in the tab.
 */
public abstract class BaseHomeFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>
{
	private BookmarkCursorAdapter adapter;

	public BaseHomeFragment()
	{
	}

	protected abstract int getLayoutId();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(getLayoutId(), container, false);

		ListView bookmarks = (ListView) view.findViewById(R.id.StartPageBookmarks);
		bookmarks.setEmptyView(view.findViewById(R.id.StartPageEmpty));

		adapter = new BookmarkCursorAdapter(getActivity(), R.layout.c_bookmark_row, null,
				new String[] { "title", "url" }, new int[] { R.id.BookmarkRow_Title, R.id.BookmarkRow_Url }, 0,
				R.drawable.app_web_browser_sm);
		bookmarks.setAdapter(adapter);

		bookmarks.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Cursor cursor = (Cursor) adapter.getItem(position);
				// The url goes to the activity held by the BrowserSession singleton, with false as
				// the second argument.
				BrowserSession.getInstance().getActivity().loadUrl(cursor.getString(cursor.getColumnIndex("url")), false);
			}
		});

		// On a recreated view, an existing loader delivers its cursor again to the new adapter
		// through onLoadFinished.
		getLoaderManager().initLoader(0, null, this);
		return view;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		return HistoryProvider.createBookmarksLoader(getActivity());
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data)
	{
		adapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		// Releases the cursor before the loader closes it.
		adapter.swapCursor(null);
	}
}
