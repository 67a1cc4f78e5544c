/*
 * Cursor adapter for bookmark rows. SimpleCursorAdapter first binds the mapped columns, and then
 * the thumbnail is replaced according to the row's is_folder and thumbnail columns. Folder rows
 * get the folder icon and the Folder text in the URL field. Other rows show the stored thumbnail
 * bitmap, or the default drawable given to the constructor if none is stored.
 */
package com.garralia.data;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.belnorex.privacyvault.R;

public class BookmarkCursorAdapter extends SimpleCursorAdapter {

	private int defaultThumbnail;

	public BookmarkCursorAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to, int flags, int defaultThumbnail) {
		super(context, layout, c, from, to, flags);

		this.defaultThumbnail = defaultThumbnail;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		 
		View view = super.getView(position, convertView, parent);
	 
		ImageView thumbnailView = (ImageView) view.findViewById(R.id.BookmarkRow_Thumbnail);

		// super.getView has already moved the cursor to this position, so this reads the current
		// row. Any value above 0 marks the row as a folder.
		boolean isFolder = getCursor().getInt(getCursor().getColumnIndex("is_folder")) > 0;
	 
			if (!isFolder) {
 
				final byte[] thumbnailBytes = getCursor().getBlob(getCursor().getColumnIndex("thumbnail"));
 
				// A null thumbnail blob means no image is stored, and the row falls back to the
				// defaultThumbnail resource id.
				if (thumbnailBytes != null) {
	 
					Bitmap thumbnailBitmap = BitmapFactory.decodeByteArray(thumbnailBytes, 0, thumbnailBytes.length);
	 
					thumbnailView.setImageBitmap(thumbnailBitmap);
				} else
					thumbnailView.setImageResource(defaultThumbnail);
	 
			} else {
	  
				// Set the description text field to "Folder"
				final TextView descriptionView = (TextView) view.findViewById(R.id.BookmarkRow_Url);
	 
				// findViewById returns null when the inflated layout has no URL field, and in that
				// case the text is skipped.
				if (descriptionView != null)
					descriptionView.setText(R.string.Folder);
	 
				thumbnailView.setImageResource(R.drawable.ic_folder);
			}		 
 
		return view;
	}
}
