/*
 * Database row for one stored form field value, keyed by publisher id and by field, path and
 * profile namespaces, with out-of-date and track-new flags. The value is held only in encrypted
 * form. setFieldValue encrypts it through ProfileStore and getFieldValue decrypts it. So the JSON
 * constructor and toJSONObject carry plaintext, while the Parcel and the database column carry the
 * encrypted text.
 */
package net.nordedex.db.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.quatalor.core.model.ModelBase;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.UnsupportedEncodingException;

import net.nordedex.DLog;
import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import net.nordedex.db.FillrFormData;

import org.json.JSONException;
import org.json.JSONObject;

// Stored in the mobile's SQLite database
public class FormField extends ModelBase implements FillrFormData{

	@DatabaseField(generatedId = true)
	public int id = 0;

	@DatabaseField(index = true)
	public int publisherId = 0;
	@DatabaseField(index = true)
	public String fieldNameSpace = null;
	// encrypted
	@DatabaseField(index = true)
	private String fieldValue = null;

	@DatabaseField(index = true)
	public String pathNameSpace = null;

	@DatabaseField(index = true)
	public String profileNameSpace;

	@DatabaseField(dataType = DataType.BOOLEAN, index = true)
    public boolean outOfDate;

	@DatabaseField(dataType = DataType.BOOLEAN, index = true)
	public boolean trackNew;

	public static final Parcelable.Creator<FormField> CREATOR = new Parcelable.Creator<FormField>() {
		public FormField createFromParcel(Parcel in) {
			return new FormField(in);
		}

		public FormField[] newArray(int size) {
			return new FormField[size];
		}
	};

	public FormField() {
	}

	/**
	 * Reads must follow the exact order writeToParcel uses; any change to one side must be
	 * mirrored in the other.
	 */
	public FormField(Parcel in) {
		id = in.readInt();
		publisherId = in.readInt();
		fieldNameSpace = in.readString();
		fieldValue = in.readString();
		pathNameSpace = in.readString();
		profileNameSpace = in.readString();
		// Both flags travel as one two-element boolean array, outOfDate first and trackNew second,
		// matching writeToParcel.
		boolean[] tmpBoolSet = new boolean[2];
		in.readBooleanArray(tmpBoolSet);
		outOfDate = tmpBoolSet[0];
		trackNew = tmpBoolSet[1];
	}

	public FormField(JSONObject in, Context con) throws JSONException, UnsupportedEncodingException {
		id = getFilteredInt(in, "id");
		publisherId = getFilteredInt(in, "publisherId");
		fieldNameSpace =getFilteredString(in, "fieldNameSpace");
		pathNameSpace = getFilteredString(in, "pathNameSpace");
		profileNameSpace = getFilteredString(in, "profileNameSpace");
		// The JSON holds the plain value, so it goes through setFieldValue and is encrypted before
		// being stored.
		setFieldValue(con, getFilteredString(in, "fieldValue"));
		outOfDate = getFilteredBoolean(in, "outOfDate");
		trackNew = getFilteredBoolean(in, "trackNew");
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeInt(publisherId);
		dest.writeString(fieldNameSpace);
		// Writes the encrypted value as it is stored, so the Parcel carries ciphertext and needs
		// no Context.
		dest.writeString(fieldValue);
		dest.writeString(pathNameSpace);
		dest.writeString(profileNameSpace);
		dest.writeBooleanArray(new boolean[] { outOfDate, trackNew });
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * Returns null when nothing has been stored. Otherwise it decrypts with the ProfileStore for
	 * this Context and casts the result to String; the end time is logged only in that branch.
	 */
	public String getFieldValue(Context con) {
		String res = null;
		long start = DLog.printTime("getFieldValue()", true);
		if (fieldValue != null) {
			final ProfileStore profileStore = ProfileStore_.getInstance_(con);
			res = (String) profileStore.decrypt(fieldValue);
			DLog.printTime("getFieldValue()", false, start);
		}
		return res;
	}

	/**
	 * Every call replaces the stored value with ProfileStore's encryption of the argument, timed
	 * through DLog.
	 */
	public void setFieldValue(Context con, String fieldValue) {
		long start = DLog.printTime("setFieldValue()", true);
		final ProfileStore profileStore = ProfileStore_.getInstance_(con);
		this.fieldValue = profileStore.encrypt(fieldValue);
		DLog.printTime("setFieldValue()", false, start);
	}
	@Override
	public JSONObject toJSONObject(Context context) throws JSONException, UnsupportedEncodingException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("id", id);
		jsonObject.put("publisherId", publisherId);
		jsonObject.put("fieldNameSpace", fieldNameSpace);
		jsonObject.put("pathNameSpace", pathNameSpace);
		jsonObject.put("profileNameSpace", profileNameSpace);
		// Decrypted here, so the JSON output contains the plain value.
		jsonObject.put("fieldValue", getFieldValue(context));
		jsonObject.put("outOfDate", outOfDate);
		jsonObject.put("trackNew", trackNew);
		return jsonObject;
	}

	@Override
	protected boolean onValidate() {
		// Valid only when both ids are non-negative and all three namespaces are non-null; the
		// field value is not checked.
		return id >= 0 && publisherId >= 0 && fieldNameSpace != null && profileNameSpace != null && pathNameSpace != null;
	}

	@Override
	public String getDisplayName() {
		return null;
	}
}
