/*
 * Parcelable model that groups schema elements under one primary key and its value. Either
 * constructor fills all three fields, and the parcel constructor reads them back in the order
 * writeToParcel writes them. Validation always passes.
 */
package net.nordedex.schema.arrays;

import android.os.Parcel;
import android.os.Parcelable;

import com.quatalor.core.model.ModelBase;

import java.util.ArrayList;

import net.nordedex.schema.Element;

/**
 * Container to store grouped array elements together with their primaryKey
 * and primaryKey value.
 * 
 */
public class PopArrayGroupedElements extends ModelBase {

	private String mstrPrimaryKey = null;
	private String mstrPrimaryKeyValue = null;
	private ArrayList<Element> mGroupedElements = null;

	@SuppressWarnings("unchecked")
	public PopArrayGroupedElements(Parcel in) {
		mstrPrimaryKey = in.readString();
		mstrPrimaryKeyValue = in.readString();
		// The element list goes through Java serialization, so the unchecked cast relies on
		// writeToParcel having written an ArrayList of Element.
		mGroupedElements = (ArrayList<Element>) in.readSerializable();

	}

	public PopArrayGroupedElements(String primaryKey, String primaryKeyValue) {
		mstrPrimaryKey = primaryKey;
		mstrPrimaryKeyValue = primaryKeyValue;
		// Starts with an empty, non-null list so callers can add elements straight away.
		mGroupedElements = new ArrayList<Element>();
	}

	public String getPrimaryKey() {
		return mstrPrimaryKey;
	}

	public void setPrimaryKey(String mstrPrimaryKey) {
		this.mstrPrimaryKey = mstrPrimaryKey;
	}

	public String getPrimaryKeyValue() {
		return mstrPrimaryKeyValue;
	}

	public void setPrimaryKeyValue(String mstrPrimaryKeyValue) {
		this.mstrPrimaryKeyValue = mstrPrimaryKeyValue;
	}

	public ArrayList<Element> getGroupedElements() {
		return mGroupedElements;
	}

	public void setGroupedElements(ArrayList<Element> mGroupedElements) {
		this.mGroupedElements = mGroupedElements;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order key, value, then list must match the parcel constructor exactly, or fields are
		// read into the wrong slots.
		dest.writeString(mstrPrimaryKey);
		dest.writeString(mstrPrimaryKeyValue);
		dest.writeSerializable(mGroupedElements);
	}

	public static final Parcelable.Creator<PopArrayGroupedElements> CREATOR = new Parcelable.Creator<PopArrayGroupedElements>() {

		@Override
		public PopArrayGroupedElements createFromParcel(Parcel in) {
			return new PopArrayGroupedElements(in);
		}

		@Override
		public PopArrayGroupedElements[] newArray(int size) {
			return new PopArrayGroupedElements[size];
		}
	};

	@Override
	public String getDisplayName() {
		// For key "id" and value "7" this gives "id,7"; a null field appears as the text "null".
		return mstrPrimaryKey + "," + mstrPrimaryKeyValue;
	}

	@Override
	protected boolean onValidate() {
		// No field is checked, so every instance counts as valid.
		return true;
	}

}
