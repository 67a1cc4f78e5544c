/*
 * Expandable list adapter that sorts history rows from a cursor into DateSorter day buckets.
 * changeCursor looks up the _id and visited_date columns and calls computeGroups, which counts the
 * rows in each bucket in one pass. The other methods use toCursorPosition to turn a visible group
 * position into a bucket, and moveToChild to move the shared cursor to a child's row before
 * reading it. Each child row shows the title, the URL, a bookmark checkbox tied to the given
 * listener, and the favicon scaled to thumbnailSize.
 */
package com.garralia.data;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DateSorter;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnorex.privacyvault.R;

public class HistoryListAdapter extends BaseExpandableListAdapter {
	
	private Context context;
	
	private CompoundButton.OnCheckedChangeListener checkListener;

	private LayoutInflater inflater = null;
	private Cursor cursor;
	private DateSorter dateSorter;
	/**
	 * groupCounts holds the row count for each bucket, indexed by bucket and including empty ones.
	 * groupCount is the number of buckets the pass entered, which is the number of groups the list
	 * shows.
	 */
	private int[] groupCounts;
	private int groupCount;
	private int idColumn;
	private int dateColumn;
	
	/**
	 * Edge length in pixels of the square bitmap that each favicon is drawn into.
	 */
	private int thumbnailSize;

	public HistoryListAdapter(Context context, CompoundButton.OnCheckedChangeListener checkListener, int thumbnailSize) {
		this.context=context;
		
		this.checkListener = checkListener;
		
		cursor = null;
		dateColumn = -1;
		this.thumbnailSize = thumbnailSize;
		dateSorter = new DateSorter(this.context);

		inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	
	private long getLong(final int column) {
		return cursor.getLong(column);
	}

	/**
	 * A new group starts only when a row's bucket index is higher than the current one. A row with
	 * a lower index is counted in the current group, so the counts match only when rows arrive
	 * newest first. Example: rows in buckets 0,0,2,2 give counts [2,0,2,...] and groupCount 2.
	 */
	private void computeGroups() {
		groupCounts = new int[DateSorter.DAY_COUNT];

		for (int i = 0; i < DateSorter.DAY_COUNT; i++)
			groupCounts[i] = 0;

		groupCount = 0;

		int curGroup = -1;

		if (cursor.moveToFirst() && cursor.getCount() > 0)
			while (!cursor.isAfterLast()) {

				final long dateLong = getLong(dateColumn);

				int dateIndex = dateSorter.getIndex(dateLong);

				if (dateIndex > curGroup) {
					groupCount++;
					curGroup = dateIndex;

					// Every row from here on belongs to the last bucket, so the rest is counted at
					// once and the loop ends. Example: with 10 rows and the cursor at position 6,
					// the count is 4.
					if (curGroup == DateSorter.DAY_COUNT - 1) {
						groupCounts[curGroup] = cursor.getCount()
								- cursor.getPosition();

						break;
					}
				}

				groupCounts[curGroup]++;

				cursor.moveToNext();
			}
	}

	/**
	 * The cursor row is the sum of the counts of all earlier buckets plus childPosition. Example:
	 * with counts [2,0,2], group 1 maps to bucket 2, and child 1 lands on row 2+0+1 = 3. It
	 * returns false if the cursor is closed or the move fails.
	 */
	private boolean moveToChild(final int groupPosition, final int childPosition) {
		if (cursor.isClosed())
			return false;

		final int cursorGroupPosition = toCursorPosition(groupPosition);

		int cursorChildPosition = childPosition;

		for (int i = 0; i < cursorGroupPosition; i++)
			cursorChildPosition += groupCounts[i];

		return cursor.moveToPosition(cursorChildPosition);
	}

	// Translates the visible group position to its DateSorter index, skipping empty groups
	private int toCursorPosition(int groupPosition) {
		if (groupPosition < 0 || groupPosition >= DateSorter.DAY_COUNT)
			throw new AssertionError("group position out of range");

		// When every bucket has rows, visible positions and bucket indexes are the same.
		if (DateSorter.DAY_COUNT == groupCount)
			return groupPosition;

		// With no groups, the skipping loop below would run past the end of groupCounts, so the
		// position is returned unchanged.
		if (groupCount == 0)
			return groupPosition;

		int cursorGroupPosition = -1;

		// Steps through the buckets and counts down only on non-empty ones. Example: with counts
		// [2,0,2], position 1 passes bucket 0, skips bucket 1, and stops at bucket 2.
		while (groupPosition > -1) {
			cursorGroupPosition++;

			if (groupCounts[cursorGroupPosition] != 0)
				groupPosition--;
		}

		return cursorGroupPosition;
	}

	private View newRowView() {
		return inflater.inflate(R.layout.c_history_row, null, false);
	}

	public void changeCursor(Cursor cursor) {
		// Passing the cursor that is already set returns at once, without counting the groups
		// again or notifying the list.
		if (this.cursor == cursor)
			return;

		this.cursor = cursor;

		if (this.cursor != null) {
			idColumn = this.cursor.getColumnIndexOrThrow("_id");
			dateColumn = this.cursor.getColumnIndexOrThrow("visited_date");

			computeGroups();
			notifyDataSetChanged();

		} else {
			idColumn = -1;
			dateColumn = -1;
			notifyDataSetInvalidated();
		}
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Fields are looked up by column name on the row moveToChild selected. Any value of 1 or
		// more in bookmark and in is_folder counts as true.
		moveToChild(groupPosition, childPosition);
		return new HistoryItem(
				cursor.getLong(
						cursor.getColumnIndex("_id")),
				cursor.getString(
						cursor.getColumnIndex("title")),
				cursor.getString(
						cursor.getColumnIndex("url")),
				cursor.getInt(
						cursor.getColumnIndex("bookmark"))>=1,
				cursor.getInt(
						cursor.getColumnIndex("is_folder"))>=1,
				cursor.getLong(
						cursor.getColumnIndex("parent_folder_id")),
				cursor.getBlob(
						cursor.getColumnIndex("favicon")));
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		long id = 0;

		if (moveToChild(groupPosition, childPosition))
			id = getLong(idColumn);

		return id;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		// Each call inflates a new row instead of reusing convertView.
		View view = newRowView();

		TextView titleView = (TextView) view.findViewById(R.id.HistoryRow_Title);
		HistoryItem item = (HistoryItem)getChild(groupPosition, childPosition);
		
		titleView.setText(item.getTitle());

		TextView urlView = (TextView) view.findViewById(R.id.HistoryRow_Url);
		urlView.setText(item.getUrl());

		CheckBox bookmark = (CheckBox) view.findViewById(R.id.HistoryRow_BookmarkStar);
		
		bookmark.setTag(item.getId());

		// The listener is removed before setChecked, so restoring the stored state does not
		// trigger checkListener. The tag set above carries the item id for the listener to read.
		bookmark.setOnCheckedChangeListener(null);
		bookmark.setChecked(item.isBookmark());
		bookmark.setOnCheckedChangeListener(checkListener);
		
		ImageView historyImage = (ImageView)view.findViewById(R.id.HistoryRow_Thumbnail);
		
		Bitmap img = item.getFavicon();
		
		if(img!=null){
			BitmapDrawable dr =  new BitmapDrawable(view.getResources(), img);
			// BitmapDrawable scales the favicon into a square of thumbnailSize, so icons of any
			// size show at the same size.
			Bitmap bitmap = Bitmap.createBitmap(thumbnailSize, thumbnailSize, Bitmap.Config.ARGB_8888);
			
			Canvas canvas = new Canvas(bitmap);
			dr.setBounds(0, 0, thumbnailSize, thumbnailSize);
			dr.draw(canvas);
			
			historyImage.setImageBitmap(bitmap);
			
		}else{
			historyImage.setImageResource(R.drawable.app_web_browser_sm);
		}

		return view;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// groupCounts stays null until a non-null cursor is set, and until then every group
		// reports 0 children.
		if (groupCounts != null)
			return groupCounts[toCursorPosition(groupPosition)];

		return 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		String title = null;

		// The switch uses the bucket index, not the visible position, so titles stay correct when
		// earlier buckets are empty. Example: with no rows from today, the first group shows the
		// Yesterday title.
		switch (toCursorPosition(groupPosition)) {

		case 0:
			title = context.getResources().getString(R.string.HistoryToday);
			break;

		case 1:
			title = context.getResources().getString(R.string.HistoryYesterday);
			break;

		case 2:
			title = context.getResources().getString(R.string.HistoryLastSevenDays);
			break;

		case 3:
			title = context.getResources().getString(R.string.HistoryLastMonth);
			break;

		default:
			title = context.getResources().getString(R.string.HistoryOlder);
			break;
		}

		return title;
	}

	@Override
	public int getGroupCount() {
		return groupCount;
	}

	@Override
	public long getGroupId(int groupPosition) {
		// The id is the visible position, so the same id can mean another bucket after the cursor
		// changes.
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		final TextView view;
		
		// The header layout is inflated and cast as a single TextView, so convertView is reused
		// only when it has that type.
		if (convertView != null && convertView instanceof TextView) {
			view = (TextView) convertView;
		}else{
			view =
					(TextView) LayoutInflater.from(context).inflate(
						R.layout.c_expandable_list_header, null);
		}
		
		view.setText(getGroup(groupPosition).toString());
		
		return view;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
