package net.nordedex.schema;

import net.nordedex.schema.arrays.PopArrayManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One element of the profile schema. Its path key joins the element names from a root with ".";
 * inside an array the entry segment carries the index, e.g. "CreditCards.CreditCard[0].NameOnCard".
 */
public class Element implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	private static final String FIELD_VALUE = "fieldValue";
	private static final String PATH_NAMESPACE = "pathNameSpace";
	private static final String PROFILE_NAMESPACE = "profileNameSpace";

	private final String elementName;
	private final String elementTypeName;
	private final Annotation annotation;

	private String pathKey;
	private String parentPathKey;
	private String userVisiblePath;
	private ArrayList<Element> childElements = new ArrayList<Element>();

	// Set from the schema file.
	boolean arrayElement;
	boolean primaryKey;
	boolean mutableKey;
	/**
	 * These three default to true, as readFlags sets them when the attribute is absent.
	 */
	boolean dashboardStat = true;
	boolean storeInHistory = true;
	boolean showIncompleteField = true;
	boolean hiddenInCategory;
	boolean password;
	/**
	 * Kept when the schema gives no mask attribute.
	 */
	int maskingValue = -99;
	/**
	 * Kept when the schema gives no maxLength attribute.
	 */
	int maxLength = -1;

	// Worked out from the ancestors in filloutPathKey.
	private boolean fieldArray;
	private boolean address;
	/** The path segment of the innermost array entry that holds or is this element; -1 outside arrays. */
	private int entrySegment = -1;

	private boolean groupedElement;
	private String elementValue;
	private String profilePath;
	private String formKey;
	private int position;

	Element(String elementName, String elementTypeName, Annotation annotation) {
		this.elementName = elementName;
		this.elementTypeName = elementTypeName;
		this.annotation = annotation;
	}

	public String getPathKey() {
		return pathKey;
	}

	public void setPath(String pathKey) {
		this.pathKey = pathKey;
	}

	public String getParentPathKey() {
		return parentPathKey;
	}

	public void setParentPathKey(String parentPathKey) {
		this.parentPathKey = parentPathKey;
	}

	public String getFormattedPathKey() {
		return PopArrayManager.getFormattedPathKey(pathKey);
	}

	public String getFormattedParentPathKey() {
		return PopArrayManager.getFormattedPathKey(parentPathKey);
	}

	public String getElementName() {
		return elementName;
	}

	public String getElementTypeName() {
		return elementTypeName;
	}

	public String getDisplayName() {
		return (annotation != null && annotation.hasLabel()) ? annotation.getLabel() : elementName;
	}

	public String getUserVisiblePath() {
		return userVisiblePath != null ? userVisiblePath : getDisplayName();
	}

	public String getFillPath() {
		return getUserVisiblePath();
	}

	public String getProfilePath() {
		return profilePath;
	}

	public void setProfilePath(String profilePath) {
		this.profilePath = profilePath;
	}

	public String getFormKey() {
		return formKey;
	}

	public void setFormKey(String formKey) {
		this.formKey = formKey;
	}

	public String getElementValue() {
		return elementValue;
	}

	public void setElementValue(String elementValue) {
		this.elementValue = elementValue;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	/**
	 * -1 while no path key has been set.
	 */
	public int getIndex() {
		return pathKey == null ? -1 : PopArrayManager.extractIndex(pathKey);
	}

	public List<Element> getChildElements() {
		return childElements;
	}

	/**
	 * The list is kept, not copied, so later changes to it show in this element.
	 */
	public void setChildElements(ArrayList<Element> childElements) {
		this.childElements = childElements;
	}

	public void clearChildElements() {
		childElements.clear();
	}

	public void removeChildElement(Element element) {
		childElements.remove(element);
	}

	void addChildElement(Element element) {
		childElements.add(element);
	}

	public Element getChildElementAt(int index) {
		return childElements.get(index);
	}

	public int getChildrenCount() {
		return childElements.size();
	}

	public Element getFirstChildElement() {
		return childElements.isEmpty() ? null : childElements.get(0);
	}

	public boolean hasChildElements() {
		return !childElements.isEmpty();
	}

	/** A deep copy: the children are copied too, so changing the copy leaves this element alone. */
	@Override
	public Element clone() {
		try {
			Element copy = (Element) super.clone();
			// super.clone shares the list, so without a new one, adding to the copy's children
			// would change this element's. The annotation stays shared between the copies.
			copy.childElements = new ArrayList<Element>(childElements.size());
			for (Element child : childElements) {
				copy.childElements.add(child.clone());
			}
			return copy;
		} catch (CloneNotSupportedException e) {
			// Cannot happen, as this class implements Cloneable.
			throw new AssertionError(e);
		}
	}

	/**
	 * Sets the path keys of this element and its descendants from their names, registers each
	 * under its formatted path with the next sort position, and works out the flags that depend
	 * on the ancestors.
	 */
	public void filloutPathKey(HashMap<String, Integer> fieldSortOrder, LinkedHashMap<String, Element> mappedElements) {
		fillout(null, fieldSortOrder, mappedElements);
	}

	private void fillout(Element parent, HashMap<String, Integer> fieldSortOrder, LinkedHashMap<String, Element> mappedElements) {
		if (parent == null) {
			parentPathKey = null;
			// A root's path key is its own name; it has no parent key.
			pathKey = elementName;
			userVisiblePath = getDisplayName();
			fieldArray = false;
			address = false;
			entrySegment = -1;
		} else {
			// The parent is filled out before its children, so its path key is already set here.
			parentPathKey = parent.pathKey;
			pathKey = parent.pathKey + "." + elementName;
			// For example "A > B" under a parent shown as "A".
			userVisiblePath = parent.getUserVisiblePath() + " > " + getDisplayName();
			// Any array at any level above makes this a field inside an array.
			fieldArray = parent.arrayElement || parent.fieldArray;
			address = parent.address;
			// Mutable key passes downward and is never cleared here.
			mutableKey = mutableKey || parent.mutableKey;
			// For the entry "CreditCards.CreditCard" under the array "CreditCards", the split
			// gives 2 parts, so the entry segment is 1; everything below the entry inherits 1.
			entrySegment = parent.arrayElement ? pathKey.split("\\.").length - 1 : parent.entrySegment;
		}
		// Only a root named AddressDetails starts an address subtree; the flag then passes to
		// everything below it.
		address = address || "AddressDetails".equals(pathKey);
		String key = getFormattedPathKey();
		mappedElements.put(key, this);
		// With a map that starts empty, positions count 0, 1, 2 in depth-first order, each parent
		// before its children.
		fieldSortOrder.put(key, fieldSortOrder.size());
		for (Element child : childElements) {
			child.fillout(this, fieldSortOrder, mappedElements);
		}
	}

	/**
	 * Puts [index] after the array entry that holds or is e, in e's paths and its descendants';
	 * a negative index takes the index away. Elements outside arrays are left as they are.
	 */
	public void alterPathForArrays(Element e, int index) {
		// Elements with no array above them have entrySegment -1 and are skipped.
		if (e.entrySegment >= 0) {
			e.setIndexAt(e.entrySegment, index);
		}
	}

	private void setIndexAt(int segment, int index) {
		pathKey = indexSegment(pathKey, segment, index);
		// The parent key gets the same segment, so it stays a prefix of pathKey. With segment 1
		// and index 2, "CreditCards.CreditCard.NameOnCard" becomes
		// "CreditCards.CreditCard[2].NameOnCard" and its parent key becomes
		// "CreditCards.CreditCard[2]". The entry's own parent key "CreditCards" has no segment 1
		// and is returned as it is.
		parentPathKey = indexSegment(parentPathKey, segment, index);
		for (Element child : childElements) {
			child.setIndexAt(segment, index);
		}
	}

	private static String indexSegment(String path, int segment, int index) {
		if (path == null) {
			return null;
		}
		String[] parts = path.split("\\.");
		if (segment >= parts.length) {
			return path;
		}
		// Any index already on the segment is dropped first, so a second call replaces it instead
		// of stacking "[0][1]".
		parts[segment] = parts[segment].replaceAll("\\[\\d+\\]$", "") + (index >= 0 ? "[" + index + "]" : "");
		StringBuilder sb = new StringBuilder(parts[0]);
		for (int i = 1; i < parts.length; i++) {
			sb.append('.').append(parts[i]);
		}
		return sb.toString();
	}

	public String toString(String indent) {
		StringBuilder sb = new StringBuilder(indent).append(pathKey).append('\n');
		for (Element child : childElements) {
			sb.append(child.toString(indent + "\t"));
		}
		return sb.toString();
	}

	/** Resolves the type by name; a plain text type when the name is unknown or missing. */
	public ElementType getElementType(HashMap<String, ElementType> types) {
		// A null or unknown type name both resolve to text.
		ElementType type = elementTypeName == null ? null : types.get(elementTypeName);
		return type != null ? type : new ElementType(ElementType.Type.TEXT, null);
	}

	public boolean isArrayElement() {
		return arrayElement;
	}

	public boolean isFieldArray() {
		return fieldArray;
	}

	public boolean isAddress() {
		return address;
	}

	public boolean isMutableKey() {
		return mutableKey;
	}

	public boolean isPrimaryKey() {
		return primaryKey;
	}

	public boolean isNonRecursiveType() {
		return ElementType.isNonRecursiveType(elementTypeName);
	}

	public boolean isParentNonRecursiveType(Schema schema) {
		// False when the parent's formatted path is not in the schema, roots included.
		Element parent = schema.getElement(getFormattedParentPathKey());
		return parent != null && parent.isNonRecursiveType();
	}

	public boolean isDashboardStat() {
		return dashboardStat;
	}

	public boolean isHiddenInCategory() {
		return hiddenInCategory;
	}

	public boolean shouldShowIncompleteField() {
		return showIncompleteField;
	}

	public boolean shouldStoreInHistory() {
		return storeInHistory;
	}

	public boolean isPassword() {
		return password;
	}

	public boolean isEmail() {
		return ElementType.EMAIL_TYPE.equals(elementTypeName);
	}

	public int getMaskingValue() {
		return maskingValue;
	}

	public int getMaxLength() {
		return maxLength;
	}

	public void setIsGroupedElement(boolean groupedElement) {
		this.groupedElement = groupedElement;
	}

	/** The first element in root's subtree, root included, whose formatted path equals formattedPath. */
	public static Element findLeafElement(Element root, String formattedPath) {
		if (root == null || formattedPath == null) {
			return null;
		}
		if (formattedPath.equals(root.getFormattedPathKey())) {
			return root;
		}
		for (Element child : root.childElements) {
			Element found = findLeafElement(child, formattedPath);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The first leaf below root whose element name is suffix. */
	public static Element findLeafElementWithSuffix(Element root, String suffix) {
		if (root == null) {
			return null;
		}
		// Only leaves match; an inner element with that name is passed over, though the leaves
		// below it are still searched. suffix must not be null once root is not.
		if (!root.hasChildElements() && suffix.equals(root.elementName)) {
			return root;
		}
		for (Element child : root.childElements) {
			Element found = findLeafElementWithSuffix(child, suffix);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The first primary key in e's subtree, e included, or null. */
	public static Element findPrimaryKeyPath(Element e) {
		// A primary key is returned without searching below it, so a nested primary key under it
		// is never reached.
		if (e == null || e.primaryKey) {
			return e;
		}
		for (Element child : e.childElements) {
			Element found = findPrimaryKeyPath(child);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** path with [index] added; with allIndexes, any index already on the last segment is replaced. */
	public static String appendIndex(String path, int index, boolean allIndexes) {
		if (allIndexes) {
			// appendIndex("A.B[0]", 3, true) gives "A.B[3]"; with false it gives "A.B[0][3]".
			path = path.replaceAll("\\[\\d+\\]$", "");
		}
		return path + "[" + index + "]";
	}

	/** key without its first index, or without all of them when allIndexes is set. */
	public static String removeIndex(String key, boolean allIndexes) {
		if (key == null) {
			return null;
		}
		// removeIndex("A[0].B[1]", false) gives "A.B[1]"; with true it gives "A.B".
		return allIndexes ? key.replaceAll("\\[\\d+\\]", "") : key.replaceFirst("\\[\\d+\\]", "");
	}

	public static Map<String, String> convertElementsToValues(Map<String, Element> elements) {
		// Keeps the order of the given map, and null values stay as null entries.
		LinkedHashMap<String, String> values = new LinkedHashMap<String, String>();
		for (Map.Entry<String, Element> entry : elements.entrySet()) {
			values.put(entry.getKey(), entry.getValue().getElementValue());
		}
		return values;
	}

	/** True when the value is a fill-history record rather than a plain value. */
	public static boolean hasExtraValues(String value) {
		return record(value) != null;
	}

	public static boolean hasExtraValues(JSONObject object) {
		// fieldValue alone is not enough; at least one of the two namespace keys must be present
		// too.
		return object != null && object.has(FIELD_VALUE)
				&& (object.has(PATH_NAMESPACE) || object.has(PROFILE_NAMESPACE));
	}

	public static String extractFieldValue(String value) {
		JSONObject record = record(value);
		// A plain value comes back unchanged.
		return record != null ? record.optString(FIELD_VALUE, null) : value;
	}

	public static String extractFormNamespaceKey(String value) {
		JSONObject record = record(value);
		return record != null ? record.optString(PATH_NAMESPACE, null) : null;
	}

	public static String extractProfileNamespaceKey(String value) {
		JSONObject record = record(value);
		return record != null ? record.optString(PROFILE_NAMESPACE, null) : null;
	}

	private static JSONObject record(String value) {
		// Only strings that start with "{", after leading spaces, are parsed, so plain values
		// never reach the JSON parser. JSON that is not a record counts as plain.
		if (value == null || !value.trim().startsWith("{")) {
			return null;
		}
		try {
			JSONObject object = new JSONObject(value);
			return hasExtraValues(object) ? object : null;
		} catch (JSONException e) {
			return null;
		}
	}
}
