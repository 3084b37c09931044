/*
 * Parcelable record that links an extension key to a profile key and value, together with the
 * array element and the root element that contains it. Flags and a parent index describe nested
 * arrays and whether array counts should grow. The construct methods look up or clone elements,
 * index the root's first child with parentIndex, and, where a second index is given, the array's
 * first child with it. They then splice the two paths into one indexed path. The parcel
 * constructor, writeToParcel and the copy constructor must all handle the same fields.
 */
package net.nordedex.schema.arrays;

import android.os.Parcel;
import android.os.Parcelable;

import net.nordedex.schema.Element;
import net.nordedex.schema.Schema;

public class PopArrayValues implements Parcelable {

	private String extensionKey = null;
	private String profileKey = null;
	private String extensionValue = null;
	private Element arrayElement = null;
	private Element rootElement = null;
	// this is for arrays in arrays for the elements index associated to its root
	private int parentIndex = -1;

	/**
	 * Only carried through parcelling and the copy constructor.
	 */
	private String arrayParent = null;

	// determines it is just single array or (array in an array)
	private boolean containsMultipleArrays = false;
	/**
	 * Set by setIncrementArrayCount and read by shouldIncrement.
	 */
	private boolean incrementProfileArray = false;

	// determines if the child array should be incremented or not.
	private boolean incrementChildArray = false;

	/**
	 * Set by setHasParentIndex and read by isHasParentIndex.
	 */
	private boolean hasParentIndex = false;

	public PopArrayValues(Parcel in) {

		extensionKey = in.readString();
		profileKey = in.readString();
		extensionValue = in.readString();
		arrayElement = (Element) in.readSerializable();
		rootElement = (Element) in.readSerializable();

		// The four flags travel as one boolean array, and their slots 0 to 3 must match the order
		// writeToParcel uses.
		boolean[] tmpBoolSet = new boolean[4];
		in.readBooleanArray(tmpBoolSet);
		incrementProfileArray = tmpBoolSet[0];
		incrementChildArray = tmpBoolSet[1];
		containsMultipleArrays = tmpBoolSet[2];
		hasParentIndex = tmpBoolSet[3];

		// parentIndex and arrayParent come last, as writeToParcel writes them.
		parentIndex = in.readInt();
		arrayParent = in.readString();

	}

	/**
	 * The flags stay false and parentIndex stays -1 until their setters are called.
	 */
	public PopArrayValues(String extKey, String profKey, String extensionValue, Element arrayElement, Element rootElement) {

		this.extensionKey = extKey;
		this.profileKey = profKey;
		this.extensionValue = extensionValue;
		this.arrayElement = arrayElement;
		this.rootElement = rootElement;

	}

	/**
	 * Copies every field one by one; the two Element references are shared with the source, not
	 * duplicated.
	 */
	public PopArrayValues(PopArrayValues arrayValues) {

		extensionKey = arrayValues.extensionKey;
		profileKey = arrayValues.profileKey;
		extensionValue = arrayValues.extensionValue;
		arrayElement = arrayValues.arrayElement;
		rootElement = arrayValues.rootElement;
		incrementProfileArray = arrayValues.incrementProfileArray;
		incrementChildArray = arrayValues.incrementChildArray;
		parentIndex = arrayValues.parentIndex;
		arrayParent = arrayValues.arrayParent;
		containsMultipleArrays = arrayValues.containsMultipleArrays;
		hasParentIndex = arrayValues.hasParentIndex;

	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeString(extensionKey);
		dest.writeString(profileKey);
		dest.writeString(extensionValue);
		dest.writeSerializable(arrayElement);
		dest.writeSerializable(rootElement);

		// Same slot order as the parcel constructor: incrementProfileArray, incrementChildArray,
		// containsMultipleArrays, hasParentIndex.
		boolean[] tmpBoolSet = new boolean[4];

		tmpBoolSet[0] = incrementProfileArray;
		tmpBoolSet[1] = incrementChildArray;
		tmpBoolSet[2] = containsMultipleArrays;
		tmpBoolSet[3] = hasParentIndex;

		dest.writeBooleanArray(tmpBoolSet);

		dest.writeInt(parentIndex);
		dest.writeString(arrayParent);

	}

	public static final Creator<PopArrayValues> CREATOR = new Creator<PopArrayValues>() {

		@Override
		public PopArrayValues createFromParcel(Parcel in) {
			return new PopArrayValues(in);
		}

		@Override
		public PopArrayValues[] newArray(int size) {
			return new PopArrayValues[size];
		}
	};

	public String getExtensionKey() {
		return extensionKey;
	}

	public void setExtensionKey(String extensionKey) {
		this.extensionKey = extensionKey;
	}

	public String getProfileKey() {
		return profileKey;
	}

	public void setProfileKey(String profileKey) {
		this.profileKey = profileKey;
	}

	public String getExtValue() {
		return extensionValue;
	}

	public void setExtValue(String extensionValue) {
		this.extensionValue = extensionValue;
	}

	public void setIncrementArrayCount(boolean increment) {
		this.incrementProfileArray = increment;
	}

	public boolean shouldIncrement() {
		return this.incrementProfileArray;
	}

	public void setIncrementChildArray(boolean childArray) {
		this.incrementChildArray = childArray;
	}

	public boolean shouldIncrementChild() {
		return this.incrementChildArray;
	}

	/**
	 * A result of -1 from extractIndex, for a key without an index, is treated as index 0.
	 */
	public int getExtensionIndex() {
		int index = PopArrayManager.extractIndex(extensionKey);
		if (index == -1) {
			index = 0;
		}
		return index;
	}

	public Element getArrayElement() {
		return arrayElement;
	}

	// return the parent element where the arrays resides.
	public Element getParentArrayElement() {
		return rootElement;
	}

	public void setArrayInArrayParentIndex(int parentIndex) {

		this.parentIndex = parentIndex;
	}

	public int getParentIndex() {
		return parentIndex;
	}

	/**
	 * Method to construct the path for arrays in arrays. For Ex-
	 * rules.q_row[0].rules.criteria[0].min_v In this final path, rules[0] is
	 * the rule at 0th index. criteria[0] belongs to the rules[0] element. so
	 * when we update any fields, we need to update together, like rules[0] with
	 * criteria[1] the returned path contains rules[0] with the correct index.
	 */

	public String constructArrayInArrayPath(int secondIndex, Schema schema) {

		// Each element is looked up in the schema by path and cloned before alterPathForArrays
		// rewrites its path with an index.
		Element clonedLeafElement = schema.getElement(extensionKey).clone();
		Element clonedRootElement = schema.getElement(rootElement.getPathKey()).clone();
		Element clonedArrayElement = schema.getElement(arrayElement.getPathKey()).clone();

		Element temp = clonedRootElement.getFirstChildElement();
		temp.alterPathForArrays(temp, parentIndex);
		String arr1 = temp.getPathKey();

		Element temp2 = clonedArrayElement.getFirstChildElement();
		temp2.alterPathForArrays(temp2, secondIndex);
		Element leafElement = Element.findLeafElement(temp2, clonedLeafElement.getFormattedPathKey());
		String arr2 = leafElement.getPathKey();
		// The first n characters of the leaf path are replaced by the root child's indexed path,
		// where n is the length of that child's formatted path; with n = 11, the leaf path is kept
		// from character 11 on. The leaf path must be at least n characters long, or substring
		// throws.
		String finalPath = arr1 + arr2.substring(temp.getFormattedPathKey().length(), arr2.length());

		return finalPath;
	}

	/**
	 * Method to retrieve the image coding path
	 */
	public String constructImagePath(int secondIndex, Schema schema) {

		Element clonedLeafElement = schema.getElement(extensionKey).clone();
		Element clonedRootElement = schema.getElement(rootElement.getPathKey()).clone();
		Element clonedArrayElement = schema.getElement(arrayElement.getPathKey()).clone();

		Element temp = clonedRootElement.getFirstChildElement();
		temp.alterPathForArrays(temp, parentIndex);
		String arr1 = temp.getPathKey();

		Element temp2 = clonedArrayElement.getFirstChildElement();
		temp2.alterPathForArrays(temp2, secondIndex);
		Element leafElement = Element.findLeafElement(temp2, clonedLeafElement.getFormattedPathKey());

		// Unlike constructArrayInArrayPath, this takes the leaf's parent path, so the result stops
		// one level above the leaf.
		String arr2 = leafElement.getParentPathKey();
		String finalPath = arr1 + arr2.substring(temp.getFormattedPathKey().length(), arr2.length());

		return finalPath;
	}

	/**
	 * Method to return the constructed path with parent index and the array
	 * element
	 */

	public String constructPathCount() {

		// The root's first child is cloned directly, not looked up in the schema, before
		// parentIndex is applied.
		Element temp = rootElement.getFirstChildElement().clone();
		String extraPath = arrayElement.getFormattedPathKey();
		temp.alterPathForArrays(temp, parentIndex);// put index
		String path2 = temp.getFormattedPathKey();
		// The prefix dropped from the array element's formatted path is as long as the indexed
		// child's formatted path, measured after the index was applied.
		String subPath = extraPath.substring(path2.length());
		String finalPath = temp.getPathKey() + subPath;

		return finalPath;

	}

	public String constructParentPath() {

		// Only the root's first child with parentIndex applied, with no array element or second
		// index added.
		Element temp = rootElement.getFirstChildElement().clone();
		temp.alterPathForArrays(temp, parentIndex);
		String finalPath = temp.getPathKey();

		return finalPath;
	}

	public boolean containsMultipleArrays() {
		return containsMultipleArrays;
	}

	/**
	 * Setter that shares its name with the getter above and differs only by its parameter.
	 */
	public void containsMultipleArrays(boolean containsMultipleArrays) {
		this.containsMultipleArrays = containsMultipleArrays;
	}

	public boolean isHasParentIndex() {
		return hasParentIndex;
	}

	public void setHasParentIndex(boolean hasParentIndex) {
		this.hasParentIndex = hasParentIndex;
	}

}
