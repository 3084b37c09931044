/*
 * Holds the profile's array elements keyed by path, and the element count of each extension array
 * under the same paths. shouldUserSelectElements compares the two to decide whether the user must
 * choose which profile elements to map. getFirstElementPath and getNextElementPath then hand out
 * the profile paths one at a time, with processedElements recording those already returned. All
 * three collections are carried across parcelling.
 */
package net.nordedex.schema.arrays;

import android.os.Parcel;
import android.os.Parcelable;

import com.quatalor.core.model.ModelBase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.nordedex.schema.Element;

/**
 * Holds the profile array elements and the extension array element counts,
 * used when the user has to select the profile and extension elements to map.
 * 
 */

public class PopArrayProfileSelection extends ModelBase {

	private Map<String, ArrayList<Element>> allProfileArrayElement = null;
	private Map<String, Integer> extensionArrayElements = null;

	/**
	 * Paths already handed out by getFirstElementPath or getNextElementPath, kept so each path is
	 * returned once per pass.
	 */
	private ArrayList<String> processedElements = new ArrayList<String>();

	@SuppressWarnings("unchecked")
	public PopArrayProfileSelection(Parcel in) {

		allProfileArrayElement = (Map<String, ArrayList<Element>>) in.readSerializable();
		extensionArrayElements = (Map<String, Integer>) in.readSerializable();
		processedElements = (ArrayList<String>) in.readSerializable();

	}

	/**
	 * processedElements keeps its initial empty list here.
	 */
	public PopArrayProfileSelection(Map<String, ArrayList<Element>> profileElements, Map<String, Integer> extensionElements) {

		allProfileArrayElement = profileElements;
		extensionArrayElements = extensionElements;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		// The casts require both maps to be Serializable; otherwise a ClassCastException is thrown
		// while parcelling.
		dest.writeSerializable((Serializable) allProfileArrayElement);
		dest.writeSerializable((Serializable) extensionArrayElements);
		dest.writeSerializable(processedElements);
	}

	public static final Parcelable.Creator<PopArrayProfileSelection> CREATOR = new Parcelable.Creator<PopArrayProfileSelection>() {

		@Override
		public PopArrayProfileSelection createFromParcel(Parcel in) {
			return new PopArrayProfileSelection(in);
		}

		@Override
		public PopArrayProfileSelection[] newArray(int size) {
			return new PopArrayProfileSelection[size];
		}
	};

	@Override
	public String getDisplayName() {
		return null;
	}

	public Map<String, ArrayList<Element>> getProfileElements() {

		return allProfileArrayElement;
	}

	/**
	 * The path must be a key of the profile map. The result is keyed by each element's path key in
	 * list order, and a repeated path key keeps its first position but takes the later element.
	 */
	public Map<String, Element> getExtractedProfileElements(String profileElementPath) {

		ArrayList<Element> elements = allProfileArrayElement.get(profileElementPath);
		LinkedHashMap<String, Element> convertedFields = new LinkedHashMap<String, Element>();
		for (Element e : elements) {
			convertedFields.put(e.getPathKey(), e);
		}
		return convertedFields;
	}

	public Map<String, Integer> getExtensionArrays() {

		return extensionArrayElements;
	}

	/**
	 * True as soon as any path has more profile elements than extension elements; for example, 3
	 * profile elements against an extension count of 2 gives true. Paths with no profile list are
	 * skipped, so an empty extension map gives false.
	 */
	public boolean shouldUserSelectElements() {

		ArrayList<Element> elements = null;
		boolean result = false;

		for (String key : extensionArrayElements.keySet()) {

			int extensionCount = extensionArrayElements.get(key);
			elements = allProfileArrayElement.get(key);

			if (elements == null) {
				continue;
			}
			int profileCount = elements.size();

			if (profileCount > extensionCount) {
				result = true;
				break;
			}
		}
		return result;
	}

	public String getFirstElementPath() {

		// Clearing starts a new pass, so the first key in the map's iteration order is always
		// returned, or null when the map is empty.
		processedElements.clear();
		Iterator<String> iterator = allProfileArrayElement.keySet().iterator();
		String path = null;

		while (iterator.hasNext()) {
			path = iterator.next();

			if (!processedElements.contains(path)) {
				processedElements.add(path);
				break;
			}
		}

		return path;
	}

	/**
	 * Returns the first key not yet handed out and records it, or null once every path has been
	 * returned. Calling it without getFirstElementPath continues from whatever earlier calls
	 * recorded.
	 */
	public String getNextElementPath() {

		Iterator<String> iterator = allProfileArrayElement.keySet().iterator();
		String path = null;

		while (iterator.hasNext()) {
			path = iterator.next();

			if (!processedElements.contains(path)) {
				processedElements.add(path);
				return path;
			}
		}

		return null;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	protected boolean onValidate() {

		boolean shouldValidate = true;

		// Invalid only when either map is missing; empty maps still pass.
		if (getProfileElements() == null || getExtensionArrays() == null) {
			shouldValidate = false;
		}

		return shouldValidate;
	}

}
