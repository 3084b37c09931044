/*
 * Holds one publisher form as an ORMLite-persisted row and converts it to and from JSON and an
 * Android Parcel. The JSON constructor reads every column, plus a required "fields" array that
 * fills listOfFields. toJSONObject writes the columns back, with dates as epoch milliseconds. The
 * Parcel constructor and writeToParcel carry the same columns in one fixed order, and CREATOR
 * rebuilds instances from a Parcel through that constructor.
 */
package net.nordedex.db.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.quatalor.core.model.ModelBase;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import net.nordedex.db.FillrFormData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublisherForm extends ModelBase implements FillrFormData {

    /**
     * The database generates this key when a row is created.
     */
    @DatabaseField(generatedId = true)
    public int id = 0;

    @DatabaseField(index = true)
    public String formId = null;

    @DatabaseField(index = true)
    public String domain = null;

    @DatabaseField
    public String publisherName = null;

    @DatabaseField
    public String formName = null;

    @DatabaseField
    public String token = null;

    @DatabaseField(index = true)
    public int noOfFieldsObsolete = 0;

    @DatabaseField(dataType = DataType.BOOLEAN, index = true)
    public boolean alertDisabled = false;

    @DatabaseField(dataType = DataType.BOOLEAN, index = true)
    public boolean hidden = false;

    /**
     * DATE_STRING stores the date as formatted text in its column, while JSON carries the same
     * value as epoch milliseconds.
     */
    @DatabaseField(dataType = DataType.DATE_STRING, index = true)
    public Date hideUntilDate = null;

    @DatabaseField(dataType = DataType.DATE_STRING, index = true)
    public Date lastUpdatedDate = null;

    /**
     * This field has no annotation, so ORMLite does not store it. Only the JSON constructor fills
     * it; the Parcel and no-argument constructors leave it null.
     */
    public FormFieldList listOfFields;

    public PublisherForm(JSONObject obj, Context context) throws JSONException, UnsupportedEncodingException {
        super();
        id = getFilteredInt(obj, "id");
        formId = getFilteredString(obj, "formId");
        domain = getFilteredString(obj, "domain");
        publisherName = getFilteredString(obj, "publisherName");
        formName = getFilteredString(obj, "formName");
        token = getFilteredString(obj, "token");
        noOfFieldsObsolete = getFilteredInt(obj, "noOfFieldsObsolete");
        alertDisabled = getFilteredBoolean(obj, "alertDisabled");
        hidden = getFilteredBoolean(obj, "hidden");
        // Each Date is built from the long read for its key, so 1000 gives one second past the
        // epoch. Here the date is never null, unlike after a Parcel read.
        hideUntilDate = new Date(getFilteredLong(obj, "hideUntilDate"));
        lastUpdatedDate = new Date(getFilteredLong(obj, "lastUpdatedDate"));

        // getJSONArray throws JSONException when "fields" is missing or is not an array, so the
        // whole form fails to load.
        JSONArray listOfFieldsArr = obj.getJSONArray("fields");
        listOfFields = new FormFieldList(0, 0, listOfFieldsArr, context);
    }

    @Override
    protected boolean onValidate() {
        return true;
    }

    @Override
    public String getDisplayName() {
        return null;
    }

    @Override
    public JSONObject toJSONObject(Context context) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("id", id);
        obj.put("formId", formId);
        obj.put("domain", domain);
        obj.put("publisherName", publisherName);
        obj.put("formName", formName);
        obj.put("token", token);
        obj.put("noOfFieldsObsolete", noOfFieldsObsolete);
        obj.put("alertDisabled", alertDisabled);
        obj.put("hidden", hidden);
        // Dates are checked first because getTime on null would throw, so an absent date leaves
        // its key out. A null string put above also leaves no key, because org.json's put removes
        // a key whose value is null.
        if (hideUntilDate != null) {
            obj.put("hideUntilDate", hideUntilDate.getTime());
        }
        if (lastUpdatedDate != null) {
            obj.put("lastUpdatedDate", lastUpdatedDate.getTime());
        }
        return obj;

    }

    /**
     * ORMLite needs this constructor; it creates the object empty and then sets the fields from
     * the row.
     */
    public PublisherForm() {

    }

    /**
     * Reads values in exactly the order writeToParcel writes them. Adding or moving a field in
     * only one of the two methods shifts every later value.
     */
    public PublisherForm(Parcel in) {
        id = in.readInt();
        formId = in.readString();
        domain = in.readString();
        publisherName = in.readString();
        formName = in.readString();
        token = in.readString();
        noOfFieldsObsolete = in.readInt();
        // The array must be sized 2 to match the two-element array that writeToParcel writes,
        // since readBooleanArray rejects a length mismatch.
        boolean[] boolArray = new boolean[2];
        in.readBooleanArray(boolArray);
        alertDisabled = boolArray[0];
        hidden = boolArray[1];
        // readSerializable gives back null for a date that was written as null.
        hideUntilDate = (Date) in.readSerializable();
        lastUpdatedDate = (Date) in.readSerializable();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(formId);
        dest.writeString(domain);
        dest.writeString(publisherName);
        dest.writeString(formName);
        dest.writeString(token);
        dest.writeInt(noOfFieldsObsolete);
        dest.writeBooleanArray(new boolean[]{alertDisabled, hidden});
        dest.writeSerializable(hideUntilDate);
        dest.writeSerializable(lastUpdatedDate);
    }

    public static final Parcelable.Creator<PublisherForm> CREATOR = new Parcelable.Creator<PublisherForm>() {
        @Override
        public PublisherForm createFromParcel(Parcel in) {
            return new PublisherForm(in);
        }

        @Override
        public PublisherForm[] newArray(int size) {
            return new PublisherForm[size];
        }
    };
}
