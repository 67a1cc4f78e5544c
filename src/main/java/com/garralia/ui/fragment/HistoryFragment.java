/*
 * Shows browsing history in an expandable list and hands a chosen URL back to the hosting
 * activity. onCreateView builds the views and HistoryListAdapter once, then starts loader 0, which
 * queries HistoryProvider. onCreateLoader hides the list behind a progress bar. onLoadFinished
 * swaps in the cursor, re-expands the groups recorded in expandedGroups and shows the list again.
 * Child clicks and the context menu read HistoryItem objects from the adapter to open, copy,
 * share, delete or pass an entry to the session's browser menu; the row check boxes toggle
 * bookmarks through the provider.
 */
package com.garralia.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentBreadCrumbs;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DateSorter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garralia.menu.ContextMenuEntry;
import com.garralia.data.HistoryItem;
import com.garralia.data.HistoryListAdapter;
import com.garralia.utils.BrowserUtils;
import com.garralia.manager.BrowserSession;
import com.garralia.providers.HistoryProvider;
import com.garralia.ui.controller.BrowserController;
import com.belnorex.privacyvault.R;

/**
 * The raw LoaderCallbacks type is why onLoadFinished receives an Object and has to cast it to
 * Cursor.
 */
public class HistoryFragment extends Fragment implements LoaderManager.LoaderCallbacks
{
	/**
	 * Acts as the "already built" flag: onCreateView inflates and sets up views, adapter and
	 * loader only while this is null, and returns the same view on later calls.
	 */
	private View rootView = null;
	
	private ProgressBar progressBar;
	private ExpandableListView historyList;	
	
	private ListView groupList;
	private ListView childList;
	private FragmentBreadCrumbs breadCrumbs;
	
	private boolean dualPane;
	
	private BrowserController tabManager;
	private HistoryListAdapter historyAdapter;
	
	/**
	 * Starts true so that the first showProgress(false) in onCreateView gets past the equality
	 * check and actually hides the list.
	 */
	private boolean progressShown = true;
	
	/**
	 * One expanded flag per DateSorter bucket, indexed by group position. The expand and collapse
	 * listeners keep it in sync with the list, and onCursorLoaded replays it after each load.
	 */
	private boolean[] expandedGroups = new boolean[DateSorter.DAY_COUNT];
	/**
	 * Set after a delete so that the next load leaves group expansion alone; onCursorLoaded clears
	 * it again.
	 */
	private boolean skipExpand = false;
	
	private GroupAdapter groupAdapter;
	private ChildAdapter childAdapter;
	
	private int selectedGroup;
	
	public HistoryFragment()
	{
		// Taken from the BrowserSession singleton at construction; it is used only to pass the
		// current tab id to the browser menu.
		tabManager = BrowserSession.getInstance().getController();
		
		for (int i = 0; i < expandedGroups.length; i++) {
			expandedGroups[i] = false;
		}
		// The first group is the only one open initially. This needs DateSorter.DAY_COUNT to be at
		// least 1.
		expandedGroups[0] = true;
	}
	
	private void initViews()
	{
		// only the single expandable list layout is used
		dualPane = false;
			
		historyList = (ExpandableListView) rootView.findViewById(R.id.HistoryExpandableList);
	
		historyList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() 
		{
			@Override
			public void onGroupExpand(int groupPosition) 
			{
				expandedGroups[groupPosition] = true;
			}
		});
		
		historyList.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() 
		{
			@Override
			public void onGroupCollapse(int groupPosition) 
			{
				expandedGroups[groupPosition] = false;
			}
		});
		
		// Returning true marks the click as consumed, so the list does not apply its own default
		// handling.
		historyList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() 
		{			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) 
			{
				openEntry(groupPosition, childPosition);
				return true;
			}
		});
		
		progressBar = (ProgressBar) rootView.findViewById(R.id.HistoryProgressBar);
	}
	
	/**
	 * Looks up the HistoryItem at the clicked position, returns its URL with EXTRA_NEW_TAB false
	 * as an OK result, and finishes the activity. Context item 1 builds the same intent with
	 * EXTRA_NEW_TAB true.
	 */
	private void openEntry(int groupPosition, int childPosition)
	{
		HistoryItem item = (HistoryItem) historyAdapter.getChild(groupPosition, childPosition);
		Intent result = new Intent();
		result.putExtra("EXTRA_NEW_TAB", false);
		result.putExtra("EXTRA_URL", item.getUrl());
		
		getActivity().setResult(Activity.RESULT_OK, result);
		getActivity().finish();
	}
	
	private void selectGroup(View view, int groupId)
	{
		CharSequence title = ((TextView) view).getText();
		breadCrumbs.setTitle(title, title);
		childAdapter.setGroup(groupId);
		groupList.setItemChecked(groupId, true);
		selectedGroup = groupId;
	}

	/**
	 * Presents the shared HistoryListAdapter as a flat list. The registered observer forwards its
	 * change and invalidation events, so this adapter's views refresh whenever the tree adapter's
	 * data changes.
	 */
	private abstract class BaseHistoryAdapter extends BaseAdapter
	{
		protected HistoryListAdapter adapter;
		private DataSetObserver observer = new DataSetObserver() {

			@Override
			public void onChanged() {
				super.onChanged();
				BaseHistoryAdapter.this.notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				super.onInvalidated();
				BaseHistoryAdapter.this.notifyDataSetInvalidated();
			}
		};

		public BaseHistoryAdapter(HistoryListAdapter adapter)
		{
			this.adapter = adapter;
			this.adapter.registerDataSetObserver(observer);
		}
	}

	/**
	 * Each group header of historyAdapter becomes one row. getItem returns null and the row id is
	 * the position, so callers must work with positions.
	 */
	private class GroupAdapter extends BaseHistoryAdapter
	{
		public GroupAdapter(HistoryListAdapter wrappedAdapter)
		{
			super(wrappedAdapter);
		}

		@Override
		public int getCount()
		{
			return HistoryFragment.this.historyAdapter.getGroupCount();
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			return HistoryFragment.this.historyAdapter.getGroupView(position, false, convertView, parent);
		}
	}

	/**
	 * Shows the children of one group, chosen with setGroup. Changing the group calls
	 * notifyDataSetChanged so the rows are rebuilt for the new group.
	 */
	private class ChildAdapter extends BaseHistoryAdapter
	{
		private int group;

		public ChildAdapter(HistoryListAdapter wrappedAdapter)
		{
			super(wrappedAdapter);
		}

		public int getGroup()
		{
			return group;
		}

		public void setGroup(int group)
		{
			this.group = group;
			notifyDataSetChanged();
		}

		@Override
		public int getCount()
		{
			return HistoryFragment.this.historyAdapter.getChildrenCount(group);
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			return HistoryFragment.this.historyAdapter.getChildView(group, position, false, convertView, parent);
		}		
	}
	
	private CompoundButton.OnCheckedChangeListener checkListener;
	
	/**
	 * A value of true hides the progress bar and shows the list; false does the reverse. Passing
	 * the current value returns immediately without touching visibility.
	 */
	private void showProgress(boolean value)
	{
		if (progressShown == value)
			return;
		
		progressShown = value;
		if (progressShown) 
		{			
			progressBar.setVisibility(View.GONE);
			
			if (dualPane)
				childList.setVisibility(View.VISIBLE);
			else historyList.setVisibility(View.VISIBLE);
		} 
		else
		{			
			progressBar.setVisibility(View.VISIBLE);
			
			if (dualPane)
				childList.setVisibility(View.GONE);
			else
				historyList.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Called on every finished load. Whether or not the cursor is null, the progress bar ends up
	 * hidden and the list visible.
	 */
	public void onCursorLoaded(Loader<Cursor> loader, Cursor data)
	{
		historyAdapter.changeCursor(data);
		if (data != null)
		{
			if (!dualPane)
			{
				if (!skipExpand && historyAdapter.getGroupCount() > 0)
				{
					for (int i = 0; i < expandedGroups.length; i++)
					{
						if (expandedGroups[i])
							historyList.expandGroup(i, true);
					}
				}
				skipExpand = false;
			} else {
				selectGroup(historyAdapter.getGroupView(selectedGroup, false, null, null), selectedGroup);
			}
		}
		
		showProgress(true);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}
	
	/**
	 * Only child rows resolve to a HistoryItem. Long-pressing a group header leaves hItem null, so
	 * the selection goes straight to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		HistoryItem hItem = null;
		if (dualPane)
		{
			AdapterView.AdapterContextMenuInfo contextInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			int groupPosition = childAdapter.getGroup();
			hItem = (HistoryItem) historyAdapter.getChild(groupPosition, contextInfo.position);
		} else {
			ExpandableListView.ExpandableListContextMenuInfo contextInfo = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
			int itemType = ExpandableListView.getPackedPositionType(contextInfo.packedPosition);
			if (itemType == ExpandableListView.PACKED_POSITION_TYPE_CHILD)
			{
				int groupPosition = ExpandableListView.getPackedPositionGroup(contextInfo.packedPosition);
				int childPosition = ExpandableListView.getPackedPositionChild(contextInfo.packedPosition);

				hItem = (HistoryItem) historyAdapter.getChild(groupPosition, childPosition);
			}
		}
		
		if (hItem != null)
		{
			// item ids as added in onCreateContextMenu
			switch (item.getItemId())
			{
			case 1:
			{
				Intent result = new Intent();
				result.putExtra("EXTRA_NEW_TAB", true);
				result.putExtra("EXTRA_URL", hItem.getUrl());
				
				getActivity().setResult(Activity.RESULT_OK, result);
				getActivity().finish();
				return true;
			}
				
			case 2:
			{
				if (hItem != null)
					BrowserUtils.copyToClipboard(getActivity(), hItem.getUrl(), getActivity().getResources().getString(R.string.UrlCopyToastMessage));
				return true;
			}
			
			case 3:
			{
				if (hItem != null)
				{
					BrowserUtils.share(getActivity(), null, hItem.getUrl());
				}
				return true;
			}
				
			// Deletes by row id through the provider. The list is refreshed by the next load, not
			// here.
			case 4:
			{
				HistoryProvider.deleteHistoryItem(getActivity().getContentResolver(), hItem.getId());
				skipExpand = true;
				return true;
			}
				
			// If the browser menu does not handle the id, control falls through to the
			// superclass below.
			default:
			{
				// Any id other than 1 to 4 goes to the session's browser menu with the entry's
				// title, URL and the current tab id. The fixed cases take precedence, so a menu
				// entry whose action id is 1 to 4 would never reach this call.
				if (BrowserSession.getInstance().getBrowserMenu().handleContextItem(getActivity(), item.getItemId(), hItem.getTitle(), hItem.getUrl(), tabManager.getCurrentTabId()))
					return true;
			}
			}
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Builds a menu only for child rows: a header with the favicon (when one can be decoded) and
	 * the title, the fixed ids 1 to 4, and then one item per browser-menu entry for the current
	 * tab.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		
		HistoryItem hItem = null;
		
		if (dualPane)
		{
			AdapterView.AdapterContextMenuInfo contextInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
			int groupPosition = childAdapter.getGroup();
			hItem = (HistoryItem) historyAdapter.getChild(groupPosition, contextInfo.position);
		}
		else
		{
			ExpandableListView.ExpandableListContextMenuInfo contextInfo = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
			int itemType = ExpandableListView.getPackedPositionType(contextInfo.packedPosition);
			if (itemType == ExpandableListView.PACKED_POSITION_TYPE_CHILD)
			{
				int groupPosition = ExpandableListView.getPackedPositionGroup(contextInfo.packedPosition);
				int childPosition = ExpandableListView.getPackedPositionChild(contextInfo.packedPosition);

				hItem = (HistoryItem) historyAdapter.getChild(groupPosition, childPosition);
			}
		}
		
		if (hItem != null)
		{
			BitmapDrawable favicon = BrowserUtils.getFaviconDrawable(getActivity(), hItem.getFavicon());
			if (favicon != null)
				menu.setHeaderIcon(favicon);
			
			menu.setHeaderTitle(hItem.getTitle());
			
			menu.add(0, 1, 0, R.string.OpenInTab);
			menu.add(0, 2, 0, R.string.CopyUrl);
			menu.add(0, 3, 0, R.string.ContextMenuShareUrl);
			menu.add(0, 4, 0, R.string.DeleteHistoryItem);
			
			for (ContextMenuEntry entry : BrowserSession.getInstance().getBrowserMenu().getMenuEntries(tabManager.getCurrentTabId()))
			{
				menu.add(0, entry.getAction().getId(), 0, entry.getTitle());
			}
		}
	}
	
	/**
	 * Runs when the loader is first created. It resets the selected group and covers the list with
	 * the progress bar until onLoadFinished.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		selectedGroup = 0;
		showProgress(false);
		return HistoryProvider.createHistoryLoader(getActivity());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{	
		if (rootView == null)
		{
			rootView = inflater.inflate(R.layout.c_history_fragment, container, false);

			initViews();
			
			// Each check box's tag must hold the history row id as a Long, or the unboxing cast
			// fails. The listener writes the bookmark flag to the provider and shows a toast for
			// the new state.
			checkListener = new CompoundButton.OnCheckedChangeListener() 
			{
				@Override
				public void onCheckedChanged(CompoundButton button, boolean state) 
				{
					long id = (Long) button.getTag();
					HistoryProvider.setBookmark(getActivity().getContentResolver(), id, state);
					Toast.makeText(getActivity(), (state ? R.string.BookmarkAdded : R.string.BookmarkRemoved), Toast.LENGTH_SHORT).show();
				}
			};
	
			// The adapter receives the bookmark listener to attach to rows, and the favicon size
			// is read from resources.
			historyAdapter = new HistoryListAdapter(getActivity(), 
					checkListener,
					getActivity().getResources().getInteger(R.integer.favicon_size));
			if (dualPane)
			{		
				this.groupAdapter = new GroupAdapter(historyAdapter);
				groupList.setAdapter(groupAdapter);
				
				this.childAdapter = new ChildAdapter(historyAdapter);
				childList.setAdapter(childAdapter);				
			}
			else historyList.setAdapter(historyAdapter);
			
			registerForContextMenu(dualPane ? childList : historyList); 
			
			showProgress(false);

			// Loader id 0 with this fragment as callbacks. If a loader with id 0 already exists,
			// LoaderManager reuses it instead of calling onCreateLoader again.
			getLoaderManager().initLoader(0, null, this);
		}
		
		return rootView;
	}

	@Override
	public void onLoadFinished(Loader loader, Object data)
	{
		onCursorLoaded(loader, (Cursor) data);			
	}

	/**
	 * Drops the adapter's cursor so that no rows read from a cursor the loader is releasing.
	 */
	@Override
	public void onLoaderReset(Loader loader)
	{
		historyAdapter.changeCursor(null);
	}
}
