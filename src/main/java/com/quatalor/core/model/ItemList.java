/*
 * Abstract base for one page of parsed model items; subclasses build each item through
 * onCreateItem. The main constructor walks every JSON array it is given and skips null arrays and
 * null entries. It keeps only non-null items that pass isValid, sorts them if a comparator is
 * given, and stores them with the page number and record count. Parcel round trips write the page,
 * the count and the list, and read them back in the same order, using onGetItemClassLoader for the
 * items. An empty result is stored as a null list, and size and get treat null as empty.
 */
package com.quatalor.core.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ItemList<T extends ModelBase> extends ModelBase implements Parcelable {
    protected List<T>   mList = null;
    protected int       mPage = 0;
    protected int       mRecs = 0;

    public ItemList(int nPage, int nRecs, int nTag, Comparator<T> sortComp, String strExtraParam, Context context, JSONArray... jsonSet) throws JSONException,UnsupportedEncodingException {
        List<T> items = new ArrayList<>();
        if (jsonSet != null) {
            for (int i = 0; i < jsonSet.length; i++) {
                JSONArray json = jsonSet[i];
                if (json != null) {
                    for (int j = 0; j < json.length(); j++) {
                        if (!json.isNull(j)) {
                            // The index i of the array within jsonSet is passed as nSource, so a
                            // subclass can tell which input array a record came from.
                            T item = onCreateItem(nTag, json.getJSONObject(j), i, strExtraParam, context);
                            // Records that the subclass turns into null, or that fail isValid, are
                            // dropped without error.
                            if (item != null && item.isValid()) {
                                items.add(item);
                            }
                        }
                    }
                }
            }
        }
        // Sorting runs after filtering, so the comparator sees only valid items. With a null
        // comparator, items stay in input order: arrays in argument order, then entries by index.
        if (sortComp != null) {
            Collections.sort(items, sortComp);
        }
        _setItemList(nPage, nRecs, items);
    }

    /**
     * With a null Parcel the defaults stay: page 0, 0 records and a null list. A list read back
     * empty is also left null, which matches _setItemList.
     */
    @SuppressWarnings("unchecked")
    public ItemList(Parcel in) {
        if (in != null) {
            mPage        = in.readInt();
            mRecs        = in.readInt();
            List<T> valSet = new ArrayList<T>();
            in.readList(valSet, onGetItemClassLoader());
            if (valSet.size() > 0) {
                mList = valSet;
            }
        }
    }

    /**
     * Single-array shortcut: tag 0, no sorting and no extra parameter.
     */
    public ItemList(int nPage, int nRecs, JSONArray json, Context context) throws JSONException,UnsupportedEncodingException {
        this(nPage, nRecs, 0, null, null, context, json);
    }

    /**
     * Same as the single-array shortcut, but strExtraParam is passed on to onCreateItem.
     */
    public ItemList(int nPage, int nRecs, JSONArray json, Context context, String strExtraParam) throws JSONException ,UnsupportedEncodingException{
        this(nPage, nRecs, 0, null, strExtraParam, context,  json);
    }

    public int size() { return (mList != null) ? mList.size() : 0; }
    /**
     * A null list or an out-of-range index gives null instead of throwing; for example, get(2) on
     * a two-item list returns null.
     */
    public T get(int idx) { return (mList != null && idx >= 0 && idx < mList.size()) ? mList.get(idx) : null; }
    protected void remove(int idx) {
        if (mList != null && idx >= 0 && idx < mList.size()) {
            mList.remove(idx);
        }
    }

    /**
     * Empty lists become null, so size, get, equals and hashCode treat every empty page the same
     * way.
     */
    private void _setItemList(int nPage, int nRecs, List<T> items) {
        mPage = nPage;
        mRecs = nRecs;
        if (items.size() > 0) {
            mList = items;
        } else {
            mList = null;
        }
    }

    public int getPage() { return mPage; }
    public int getNumRecs() { return mRecs; }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor.
        dest.writeInt(mPage);
        dest.writeInt(mRecs);
        dest.writeList(mList);
    }

    @Override
    public boolean onValidate() { return true; }

    /**
     * Subclass hook that builds one item from a JSON record; nTag and strExtraParam arrive
     * unchanged from the constructor.
     */
    protected abstract T onCreateItem(int nTag, JSONObject rec, int nSource, String strExtraParam, Context context) throws JSONException,UnsupportedEncodingException;
    /**
     * Loader given to Parcel.readList so the subclass item types can be recreated.
     */
    protected abstract ClassLoader onGetItemClassLoader();

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses the same three fields as equals, so equal lists give equal hash codes.
        result = prime * result + ((mList == null) ? 0 : mList.hashCode());
        result = prime * result + mPage;
        result = prime * result + mRecs;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // instanceof accepts any ItemList subclass, so two different subclasses with equal lists,
        // page and count compare equal.
        if (!(obj instanceof ItemList<?>))
            return false;
        ItemList<?> other = (ItemList<?>) obj;
        if (mList == null) {
            if (other.mList != null)
                return false;
        } else if (!mList.equals(other.mList))
            return false;
        if (mPage != other.mPage)
            return false;
        if (mRecs != other.mRecs)
            return false;
        return true;
    }
}
