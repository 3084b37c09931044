/*
 * Paged list of FormPop records that ItemList builds from a JSON array, one FormPop per element
 * through onCreateItem, or restores from a Parcel.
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

//A list of multiple instances of a model class
public class FormPopList extends ItemList<FormPop> {

    public FormPopList(int nPage, int nRecs, JSONArray json, Context con) throws JSONException, UnsupportedEncodingException {
        super(nPage, nRecs, json, con);
    }

    public FormPopList(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<FormPopList> CREATOR = new Parcelable.Creator<FormPopList>() {
        public FormPopList createFromParcel(Parcel in) {
            return new FormPopList(in);
        }

        public FormPopList[] newArray(int size) {
            return new FormPopList[size];
        }
    };

    /**
     * Each element goes through the FormPop JSON constructor, which needs the Context to encrypt
     * the field maps; the tag, index and extra parameter are not read.
     */
    @Override
    protected FormPop onCreateItem(int nTag, JSONObject jFormPop, int nArrayParamIdx, String strExtraParam, Context con) throws JSONException, UnsupportedEncodingException {
        return new FormPop(jFormPop, con);
    }

    @Override
    protected ClassLoader onGetItemClassLoader() {
        return FormField.class.getClassLoader();
    }


    /**
     * For three items this gives "3Form Pop List Size", with no space after the count.
     */
    @Override
    public String getDisplayName() {
        return size() + "Form Pop List Size";
    }
}
