/*
 * Record of one form population: publisher, form, domain, token and receipt details, a POP_TYPE,
 * share credentials and a timestamp, stored as a database row. Two field maps, fields and
 * all_fields, are stored as encrypted blobs through ProfileStore. saveFields and saveAllFields
 * write them, and getFields and getAllFields read them back. fieldsMap is a separate in-memory map
 * set by setFields and carried only through Parcels. Instances come from a Schema plus pop data
 * (social pops), from a share code and credentials, from JSON, or from a Parcel, whose read order
 * must mirror writeToParcel.
 */
package net.nordedex.db.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.quatalor.core.model.ModelBase;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import net.nordedex.db.FillrFormData;
import net.nordedex.schema.Element;
import net.nordedex.schema.Schema;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//Stored in the mobile's SQLite database
public class FormPop extends ModelBase implements FillrFormData  {

    @DatabaseField(generatedId = true)
    public int id;

    @DatabaseField
    public String popCode;

    @DatabaseField
    public String publisher_name;

    @DatabaseField
    public String form_name;

    @DatabaseField(index=true)
    public String form_id;

    @DatabaseField(index=true)
    public String domain;

    @DatabaseField
    public String token;

    @DatabaseField
    public int fields_populated;

    /**
     * Encrypted form of the approved field map, written by saveFields; STRING_BYTES stores the
     * string as bytes in the column.
     */
    @DatabaseField(dataType = DataType.STRING_BYTES)
    public String fields;

    /**
     * Encrypted form of the full field map, written by saveAllFields and stored the same way as
     * fields.
     */
    @DatabaseField(dataType = DataType.STRING_BYTES)
    public String all_fields;

    /**
     * Not a database column, so it is lost when the row is reloaded. It keeps insertion order and
     * survives only a Parcel round trip.
     */
    public LinkedHashMap<String, String> fieldsMap = new LinkedHashMap<String, String>();

    @DatabaseField
    public String receipt_number;

    @DatabaseField(dataType = DataType.ENUM_STRING)
    public POP_TYPE pop_type;

    public enum POP_TYPE {POP, REVERSE_POP, POP_SMS, POP_EMAIL, POP_UPDATE, POP_PROMO, POP_SHARE_RECEIVED, POP_SOCIAL}

    /**
     * Not a database column; it is carried only by Parcels and JSON.
     */
    public String month_year;

    @DatabaseField(dataType = DataType.BOOLEAN)
    public boolean reminder;

    @DatabaseField
    public String shareID;

    @DatabaseField
    public String shareSecret;

    @DatabaseField
    public String genericInfo;

    /**
     * DATE_STRING stores the date as formatted text rather than a number.
     */
    @DatabaseField(dataType = DataType.DATE_STRING)
    public Date timestamp;

    public static final Parcelable.Creator<FormPop> CREATOR = new Parcelable.Creator<FormPop>() {
        public FormPop createFromParcel(Parcel in) {
            return new FormPop(in);
        }

        public FormPop[] newArray(int size) {
            return new FormPop[size];
        }
    };

    /**
     * A timestamp written as null arrives as 0, which becomes the epoch date rather than null.
     */
    public FormPop(Parcel in) {
        this.id = in.readInt();
        this.timestamp = new Date(in.readLong());
    	this.popCode = in.readString();
    	this.publisher_name = in.readString();
    	this.form_name = in.readString();
    	this.form_id = in.readString();
        this.domain = in.readString();
        this.token = in.readString();
        this.fields_populated = in.readInt();
        this.fields = in.readString();
        this.all_fields = in.readString();

        // fieldsMap and pop_type go through Java serialization, so both casts rely on
        // writeToParcel having written those exact types.
        this.fieldsMap = (LinkedHashMap<String, String>) in.readSerializable();
        this.receipt_number = in.readString();
        this.pop_type = (POP_TYPE) in.readSerializable();
        this.month_year = in.readString();

        // reminder travels as a one-element boolean array, because writeToParcel writes it that
        // way.
        boolean[] tmpBool = new boolean[1];
        in.readBooleanArray(tmpBool);

        this.reminder = tmpBool[0];

        // genericInfo is not part of the Parcel, so it comes back null after a Parcel round trip.
        this.shareID = in.readString();
        this.shareSecret = in.readString();
    }

    public FormPop() {}
    
    /**
     * Builds a received-share pop with the current time and a fresh random UUID as its receipt
     * number; publisher, form and field data stay null.
     */
    public FormPop(String popCode, String shareId, String shareSecret) {
    	pop_type = POP_TYPE.POP_SHARE_RECEIVED;
    	this.shareID = shareId;
    	this.shareSecret = shareSecret;
    	this.popCode = popCode;
    	this.timestamp = Calendar.getInstance().getTime();
    	this.receipt_number = UUID.randomUUID().toString();
    }

    public FormPop(Schema schema, JSONObject popData) throws JSONException {
        this.timestamp = Calendar.getInstance().getTime();
        pop_type = POP_TYPE.POP_SOCIAL;

        popCode = getFilteredString(popData, "popCode");
        form_id = getFilteredString(popData, "form_id");
        // domain is filled from the publisher_name key, the same value publisher_name gets below.
        domain = getFilteredString(popData, "publisher_name");
        form_name = getFilteredString(popData, "form_name");

        // A missing form name is shown as "N/A".
        if (form_name == null)
            form_name = "N/A";

        publisher_name = getFilteredString(popData, "publisher_name");
        // The TreeMap orders keys with the schema's field sorter, so setFields copies the entries
        // into fieldsMap in schema order.
        TreeMap<String, String> fields = new TreeMap<String, String>( schema.createFieldSorter()  );

        // Only fieldsMap is filled here. The encrypted fields column stays null until saveFields
        // is called, so onValidate fails before then.
        if (popData.has("fields")) {
            Object o = popData.get("fields");
            JSONObject fieldsJSON = new JSONObject();

            // A fields value that is not an object leaves fieldsJSON empty. Then names() is null,
            // the loop is skipped, and setFields clears fieldsMap.
            if (o instanceof JSONObject) {
                fieldsJSON = (JSONObject) o;
            }

            JSONArray arr = fieldsJSON.names();

            if (arr != null) {
                for (int itr = 0; itr < arr.length(); itr++) {

                    String k = arr.getString(itr);
                    String v = fieldsJSON.getString(k);
                    fields.put(k, v);
                }
            }
            setFields(fields);
        }
    }

    /**
     * Restores a pop from JSON; pop_type is the one the JSON held, POP when it holds none, and
     * fieldsMap is left empty.
     */
    public FormPop(JSONObject jobj, Context con) throws JSONException, UnsupportedEncodingException {
    	id = getFilteredInt(jobj, "id");
    	timestamp = new Date(getFilteredLong(jobj, "timestamp"));
    	
    	popCode = getFilteredString(jobj, "popCode");
    	publisher_name = getFilteredString(jobj, "publisher_name");
    	form_name = getFilteredString(jobj, "form_name");
    	form_id = getFilteredString(jobj, "form_id");
    	domain = getFilteredString(jobj, "domain");
    	token = getFilteredString(jobj, "token");
    	fields_populated = getFilteredInt(jobj,"fields_populated");

        // The array is flattened by getFormFields into an ordered map, which saveFields then
        // encrypts into the fields column.
        JSONArray tempFields = getFilteredJSONArray(jobj, "fields");
        if (tempFields != null) {
            LinkedHashMap<String, String> fields = new LinkedHashMap<String, String>();
            getFormFields(tempFields, fields);
            saveFields(con, fields);
        }

        JSONArray tempAllFields = getFilteredJSONArray(jobj, "all_fields");
        if (tempAllFields != null) {
            LinkedHashMap<String, String> fields_all = new LinkedHashMap<String, String>();
            getFormFields(tempAllFields, fields_all);
            saveAllFields(con, fields_all);
        }

        receipt_number = getFilteredString(jobj, "receipt_number");
        String popType = getFilteredString(jobj, "pop_type");
        // An absent pop_type defaults to POP. A name that matches no constant makes valueOf throw
        // IllegalArgumentException.
        pop_type = popType != null ? POP_TYPE.valueOf(popType) : POP_TYPE.POP;
        month_year = getFilteredString(jobj, "month_year");
        reminder = getFilteredBoolean(jobj, "reminder");

        shareID = getFilteredString(jobj, "shareID");
        shareSecret = getFilteredString(jobj, "shareSecret");
        genericInfo = getFilteredString(jobj, "genericInfo");
    }

    /**
     * Each array element must be a JSONObject. An element that Element.hasExtraValues accepts is
     * stored whole, as its JSON text, under its path namespace. Any other element has each of its
     * keys copied across, and its values must be strings or the cast throws. A later key
     * overwrites an earlier one: [{"a":"1"},{"a":"2","b":"3"}] gives a=2, b=3.
     */
    private void getFormFields(JSONArray tempFields, LinkedHashMap<String, String> fields) throws JSONException {
        for (int i = 0; i < tempFields.length(); i++) {
            JSONObject fieldObj = (JSONObject) tempFields.get(i);

            if (Element.hasExtraValues(fieldObj)) {
                String n = fieldObj.getString("pathNameSpace");
                // A blank path namespace such as "" or "  " falls back to the profile namespace as
                // the key.
                if (n == null || n.trim().equals(""))
                    n = fieldObj.getString("profileNameSpace");

                fields.put(n, fieldObj.toString());
            }
            else {
                Iterator<String> it = fieldObj.keys();
                while (it.hasNext()) {
                    String n = it.next();
                    String v = (String) fieldObj.get(n);
                    fields.put(n, v);
                }
            }
        }
    }

    public void writeToParcel(Parcel dest, int flags) {
    	dest.writeInt(id);
        // A null timestamp is written as 0, because writeLong cannot carry null.
        dest.writeLong((timestamp != null) ? timestamp.getTime() : 0 );
    	dest.writeString(popCode);
    	dest.writeString(publisher_name);
    	dest.writeString(form_name);
    	dest.writeString(form_id);
        dest.writeString(domain);
        dest.writeString(token);
        dest.writeInt(fields_populated);
        dest.writeString(fields);
        dest.writeString(all_fields);

        // The whole fieldsMap is serialized; the read side casts it back to LinkedHashMap.
        dest.writeSerializable(fieldsMap);
        dest.writeString(receipt_number);
        dest.writeSerializable(pop_type);
        dest.writeString(month_year);
        dest.writeBooleanArray(new boolean[] { reminder });

        dest.writeString(shareID);
        dest.writeString(shareSecret);
    }

	/**
	 * Replaces the contents but keeps the same map instance, and takes the argument's iteration
	 * order.
	 */
	public void setFields(Map<String, String> approvedFields) {
		fieldsMap.clear();
		fieldsMap.putAll(approvedFields);
	}

    /**
     * Returns null when nothing has been saved. Otherwise it decrypts the blob and casts it to
     * LinkedHashMap, which assumes saveFields was given a LinkedHashMap.
     */
    public LinkedHashMap<String, String> getFields(Context con) {
        LinkedHashMap<String, String> res = null;
    	if (fields != null) {
            final ProfileStore profileStore = ProfileStore_.getInstance_(con);
    		res = (LinkedHashMap<String, String>) profileStore.decrypt(fields);
    	}
    	
        return res;
    }

    public void saveFields(Context con, Map<String, String> newfields) {
        final ProfileStore profileStore = ProfileStore_.getInstance_(con);
        // A map that is not Serializable leaves fields as it was, with no error.
        if(newfields instanceof Serializable)
            fields = profileStore.encrypt((Serializable)newfields);
    }
    public LinkedHashMap<String, String> getAllFields(Context con) {
        LinkedHashMap<String, String> res = null;
    	if (all_fields != null) {
            final ProfileStore profileStore = ProfileStore_.getInstance_(con);
    		res = (LinkedHashMap<String, String>) profileStore.decrypt(all_fields);
    	}
    	
        return res;
    }

    /**
     * Only the keys are logged, at debug level. The map is encrypted into all_fields only when it
     * is Serializable, and otherwise left unchanged.
     */
    public void saveAllFields(Context con, Map<String, String> newfields) {
        final ProfileStore profileStore = ProfileStore_.getInstance_(con);
        for (Map.Entry<String, String> entry: newfields.entrySet()) {
            Log.d("SAVE_ALL_FIELDS", entry.getKey());
        }
        if(newfields instanceof Serializable) {
            all_fields = profileStore.encrypt((Serializable)newfields);
        }
    }
    public int describeContents() {
        return 0;
    }


	@Override
	protected boolean onValidate() {

        // Requires publisher_name, form_id and the encrypted fields string; entries in fieldsMap
        // alone do not count.
        return (publisher_name != null && form_id != null && fields != null);
	}

	@Override
	public String getDisplayName() {
		return null;
	}

	/**
	 * Reads the publisher name from the nested "user" object's "name" key; any JSONException sets
	 * publisher_name to null.
	 */
	public void setPublisherName(JSONObject jsonObject) {
		 try {
			JSONObject obj = getFilteredJSONObj(jsonObject, "user");
			publisher_name = getFilteredString(obj, "name");
		} catch (JSONException e) {
			e.printStackTrace();
			publisher_name = null;
		}
	}
	
	/**
	 * Reads "fieldCount" into fields_populated; any JSONException sets it to 0.
	 */
	public void setFieldCount(JSONObject jsonObject) {
		 try {
			fields_populated = getFilteredInt(jsonObject, "fieldCount");
		} catch (JSONException e) {
			e.printStackTrace();
			fields_populated = 0;
		}
	}

    @Override
    public JSONObject toJSONObject(Context context) throws JSONException, UnsupportedEncodingException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", id);

        // The timestamp key is left out entirely when there is no timestamp.
        if (timestamp != null)
            jsonObject.put("timestamp", timestamp.getTime());

        jsonObject.put("popCode", popCode);
        jsonObject.put("publisher_name", publisher_name);
        jsonObject.put("form_name", form_name);
        jsonObject.put("form_id", form_id);
        jsonObject.put("domain", domain);
        jsonObject.put("token", token);
        jsonObject.put("fields_populated", fields_populated);
        // Both maps are decrypted with this Context before being flattened into the output.
        jsonObject.put("fields", flattenLinkedListValues(getFields(context)));
        jsonObject.put("all_fields", flattenLinkedListValues(getAllFields(context)));
        jsonObject.put("receipt_number", receipt_number);
        // pop_type must be set: the no-argument constructor leaves it null, and toString would
        // then throw NullPointerException.
        jsonObject.put("pop_type", pop_type.toString());
        jsonObject.put("month_year", month_year);
        jsonObject.put("reminder", reminder);
        jsonObject.put("shareID", shareID);
        jsonObject.put("shareSecret", shareSecret);
        jsonObject.put("genericInfo", genericInfo);

        return jsonObject;
    }
}
