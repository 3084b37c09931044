/*
 * Builds a list of PublisherForm objects, either from a JSON array with a start index and page
 * size handed to ItemList, or from a Parcel. onCreateItem turns one JSON object into a
 * PublisherForm. Its JSONException or UnsupportedEncodingException can pass out through the JSON
 * constructor, which declares both.
 */
package net.nordedex.db.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.quatalor.core.model.ItemList;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublisherFormList extends ItemList<PublisherForm> {

    public PublisherFormList(int itemStartIdx, int nPageSize, JSONArray arr, Context context) throws JSONException,
            UnsupportedEncodingException {
        super(itemStartIdx, nPageSize, arr, context);
    }

    @Override
    protected PublisherForm onCreateItem(int nTag, JSONObject json, int nArrayParamIdx,
            String strExtraParam, Context context) throws JSONException, UnsupportedEncodingException {

        return new PublisherForm(json, context);
    }

    @Override
    protected ClassLoader onGetItemClassLoader() {
        return FormField.class.getClassLoader();
    }

    @Override
    public String getDisplayName() {
        // The text is built from the current item count, so 3 items give "3 Publisher FormList
        // Size".
        return this.size() + " Publisher FormList Size";
    }

    public PublisherFormList(Parcel in) {
        super(in);
    }

    /**
     * Android uses this creator to rebuild the list from a Parcel through the Parcel constructor.
     */
    public static final Parcelable.Creator<PublisherFormList> CREATOR = new Parcelable.Creator<PublisherFormList>() {
        @Override
        public PublisherFormList createFromParcel(Parcel in) {
            return new PublisherFormList(in);
        }

        @Override
        public PublisherFormList[] newArray(int size) {
            return new PublisherFormList[size];
        }
    };

}
