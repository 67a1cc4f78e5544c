/*
 * Record that carries a label and a list of string tags. The constructor hands the parcel and type
 * 5 to the superclass, then reads the label and the tags in the order writeToParcel writes them.
 */
package com.garralia.addon;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

public class TaggedLabel extends AddonRecord{

	private String label;
	private List<String> tags;
	
	public TaggedLabel(Parcel parcel) {
		super(parcel, 5);
		
		label = parcel.readString();		
		// readStringList fills a list that already exists, so the list has to be created before it
		// is called.
		tags = new ArrayList<String>();
		parcel.readStringList(tags);		
	}

	public String getLabel() {
		return label;
	}
	
	public List<String> getTags() {
		return tags;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		
		dest.writeString(label);
		dest.writeStringList(tags);		
	}	
}
