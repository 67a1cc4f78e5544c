/*
 * Record that holds a URL and a title. The constructor reads them from the parcel in the same
 * order writeToParcel appends them after the superclass data.
 */
package com.garralia.addon;

import android.os.Parcel;

public class UrlTitleEntry extends AddonRecord{

	private String url;
	private String title;
	
	public UrlTitleEntry(Parcel parcel) {
		super(2);
		
		url = parcel.readString();
		title = parcel.readString();
	}
	
	public String getUrl() {
		return url;
	}
	
	public String getTitle() {
		return title;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		
		dest.writeString(url);
		dest.writeString(title);
	}	
}
