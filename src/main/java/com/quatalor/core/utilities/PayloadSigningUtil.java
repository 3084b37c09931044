package com.quatalor.core.utilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs a request: the HMAC-SHA256, in lower-case hex, of the JSON in canonical form (object
 * keys sorted, no spaces), keyed with the developer's secret key.
 */
public class PayloadSigningUtil {

	/**
	 * Object keys are sorted before signing, so the key order of the input does not change the
	 * signature.
	 */
	public static String calculateSignature(JSONObject pattern, String secretKey) throws JSONException {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			byte[] key = (secretKey == null ? "" : secretKey).getBytes("UTF-8");
			// An empty key is not allowed by the JCE, so it is signed with one zero byte, which
			// HMAC pads to the same block.
			mac.init(new SecretKeySpec(key.length == 0 ? new byte[1] : key, "HmacSHA256"));
			StringBuilder canonical = new StringBuilder();
			appendCanonical(canonical, pattern);
			// Both the key and the canonical text are signed as UTF-8 bytes.
			byte[] hmac = mac.doFinal(canonical.toString().getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : hmac) {
				// Masked to 0..255 so a negative byte still prints as two digits, e.g. -1 as "ff".
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (JSONException e) {
			// JSON faults pass through as they are; a missing algorithm or charset becomes
			// IllegalStateException.
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void appendCanonical(StringBuilder sb, Object value) throws JSONException {
		if (value instanceof JSONObject) {
			JSONObject object = (JSONObject) value;
			List<String> keys = new ArrayList<String>();
			for (Iterator<String> it = object.keys(); it.hasNext(); ) {
				keys.add(it.next());
			}
			// Sorted by String.compareTo, that is, by UTF-16 code units.
			Collections.sort(keys);
			sb.append('{');
			for (int i = 0; i < keys.size(); i++) {
				// E.g. {"b":1,"a":"x"} is written as {"a":"x","b":1}.
				sb.append(i > 0 ? "," : "").append(JSONObject.quote(keys.get(i))).append(':');
				appendCanonical(sb, object.get(keys.get(i)));
			}
			sb.append('}');
		} else if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			sb.append('[');
			// Array order is kept as given.
			for (int i = 0; i < array.length(); i++) {
				sb.append(i > 0 ? "," : "");
				appendCanonical(sb, array.get(i));
			}
			sb.append(']');
		} else if (value instanceof String) {
			sb.append(JSONObject.quote((String) value));
		} else {
			// Numbers, booleans and JSONObject.NULL are written with toString, e.g. NULL as null.
			sb.append(value);
		}
	}
}
