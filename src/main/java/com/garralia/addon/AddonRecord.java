package com.garralia.addon;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Base of the records an addon hands over in a Parcel. The type is written first, so whoever reads
 * the parcel can pick the subclass before the subclass reads its own fields.
 */
public class AddonRecord implements Parcelable {

	private int type;

	public AddonRecord(int type) {
		this.type = type;
	}

	/**
	 * For a subclass read from a parcel whose type the reader has already taken off it.
	 */
	public AddonRecord(Parcel parcel, int type) {
		this(type);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(type);
	}
}
