package com.garralia.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * One row of the history and bookmarks table.
 */
public class HistoryItem {

	private long id;
	private String title;
	private String url;
	private boolean isBookmark;
	private boolean isFolder;
	private long parentFolderId;
	private byte[] favicon;

	public HistoryItem(long id, String title, String url, boolean isBookmark, boolean isFolder, long parentFolderId, byte[] favicon) {
		this.id = id;
		this.title = title;
		this.url = url;
		this.isBookmark = isBookmark;
		this.isFolder = isFolder;
		this.parentFolderId = parentFolderId;
		this.favicon = favicon;
	}

	public long getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}

	public boolean isBookmark() {
		return isBookmark;
	}

	/**
	 * The stored favicon, or null when the row has none.
	 */
	public Bitmap getFavicon() {
		if (favicon == null)
			return null;
		return BitmapFactory.decodeByteArray(favicon, 0, favicon.length);
	}
}
