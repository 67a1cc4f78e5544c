/*
 * Record that holds one string value under a record type the caller chooses. Because value is
 * protected, subclasses can set it directly.
 */
package com.garralia.addon;

import android.os.Parcel;

public class ValueEntry extends AddonRecord{
	
	protected String value;
	
	public ValueEntry(Parcel parcel, int addonType) {
		super(addonType);
		
		value = parcel.readString();
	}
	
	public String getValue() {
		return value;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		
		dest.writeString(value);
	}	
}
