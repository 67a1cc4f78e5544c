/*
 * Record that carries a name and a flag restricted to 0 or 1. The constructor reads the name and
 * then the flag from a parcel, and any other flag value becomes 0. writeToParcel writes the
 * superclass data, then the two fields in that same order.
 */
package com.garralia.addon;

import android.os.Parcel;

public class FlaggedEntry extends AddonRecord{

	private String name;
	private int flag;
	
	public FlaggedEntry(Parcel parcel) {
		super(1);
		
		name = parcel.readString();
		flag = parcel.readInt();
		
		// only 0 and 1 are valid values
		if(flag!=0 && flag!=1)
			flag  = 0;
	}
	
	public String getName() {
		return name;
	}
	
	public int getFlag() {
		return flag;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		
		dest.writeString(name);
		dest.writeInt(flag);
	}	
}
