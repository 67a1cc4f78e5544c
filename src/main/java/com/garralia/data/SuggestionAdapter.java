/*
 * Cursor adapter for address suggestions. After the normal column binding, it chooses a bookmark
 * or history icon from the row's bookmark column. It also sets the AutoCompleteQueryBuilder image
 * to send the row's URL to the optional SuggestionListener.
 */
package com.garralia.data;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;

import com.belnorex.privacyvault.R;

public class SuggestionAdapter extends SimpleCursorAdapter {

	public interface SuggestionListener {
		void onSuggestionSelected(String suggestion);
	}

	private SuggestionListener listener = null;

	public SuggestionAdapter(Context context, int layout, Cursor c,	String[] from, int[] to, int flags, SuggestionListener listener) {
		super(context, layout, c, from, to, flags);
		
		this.listener = listener;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);

		ImageView imageView = (ImageView) view.findViewById(R.id.AutocompleteImageView);
		
		// Any nonzero value in the bookmark column shows the bookmark icon, and 0 shows the
		// history icon.
		int bookmark = getCursor().getInt(getCursor().getColumnIndex("bookmark"));

		imageView.setImageResource((bookmark != 0) ? R.drawable.ic_search_category_bookmark : R.drawable.ic_search_category_history);

		// The URL is read now and captured as final, because the click happens later, when the
		// shared cursor may be on another row.
		final String url = getCursor().getString(getCursor().getColumnIndex("url"));

		ImageView queryBuilder = (ImageView) view.findViewById(R.id.AutoCompleteQueryBuilder);

		queryBuilder.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// The listener may be null, and in that case clicks do nothing.
				if (listener != null) {
					listener.onSuggestionSelected(url);
				}
			}
		});

		return view;
	}
}
