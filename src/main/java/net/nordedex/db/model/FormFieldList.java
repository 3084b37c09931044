/*
 * Paged list of FormField items that ItemList builds from a JSON array, or restores from a Parcel.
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

public class FormFieldList extends ItemList<FormField> {

	public FormFieldList(int nPage, int nRecs, JSONArray json, Context con) throws JSONException, UnsupportedEncodingException {
		super(nPage, nRecs, json, con);
	}

	public FormFieldList(Parcel in) {
		super(in);
	}

	public static final Parcelable.Creator<FormFieldList> CREATOR = new Parcelable.Creator<FormFieldList>() {
		public FormFieldList createFromParcel(Parcel in) {
			return new FormFieldList(in);
		}

		public FormFieldList[] newArray(int size) {
			return new FormFieldList[size];
		}
	};

	/**
	 * Called for each JSON element. The tag, index and extra parameter are not read; the Context
	 * is passed on so the field value can be encrypted.
	 */
	@Override
	protected FormField onCreateItem(int nTag, JSONObject jFormField, int nArrayParamIdx, String strExtraParam,
			Context con) throws JSONException, UnsupportedEncodingException {
		return new FormField(jFormField, con);
	}

	/**
	 * Supplies FormField's class loader for ItemList to use when it rebuilds items from a Parcel.
	 */
	@Override
	protected ClassLoader onGetItemClassLoader() {
		return FormField.class.getClassLoader();
	}


	/**
	 * For three items this gives "3 Form Fields Size".
	 */
	@Override
	public String getDisplayName() {
		return size() + " Form Fields Size";
	}
}
