/*
 * Holds a parsed schema in memory: the root elements, a map from formatted path keys to elements,
 * a map of named element types, and a table of path-key positions used for ordering. Loading goes
 * through SchemaFactory. addRootElements has each root fill the element map and the sort table
 * before lookups can work. Lookups and all three comparators first pass path keys through
 * PopArrayManager.getFormattedPathKey. The comparators read fieldSortOrder live, so a reload
 * changes the ordering of comparators already handed out.
 */
package net.nordedex.schema;

import android.content.Context;

import com.quatalor.browsersdk.model.ExtensionDataObject;
import com.quatalor.browsersdk.model.TempProfileStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import net.nordedex.schema.arrays.PopArrayManager;

public abstract class BaseSchema {
	protected static final String TAG = Schema.class.getName();
	protected boolean mLoaded;
	/**
	 * Insertion-ordered, so getAllElements returns elements in the order filloutPathKey added
	 * them.
	 */
	protected LinkedHashMap<String, Element> mappedElements = new LinkedHashMap<String, Element>();
	protected HashMap<String, ElementType> elementTypes = new HashMap<String, ElementType>();
	/**
	 * Position of each formatted path key; in all three comparators a key with no position sorts
	 * before any key that has one.
	 */
	protected HashMap<String, Integer> fieldSortOrder = new HashMap<String, Integer>();
	List<Element> rootElements;
	protected String mVersion = null;

	public BaseSchema() {
		rootElements = new ArrayList<Element>();
	}

	public void forceLoadSchema(Context context) {
		forceLoadSchema(context, null);
	}

	/**
	 * The sort order, root list, element map and type map are cleared before reloading.
	 */
	public void forceLoadSchema(Context context, String filename) {
		Schema parser;
		if (filename != null) {
			parser = SchemaFactory.create(context, filename);
		} else {
			parser = SchemaFactory.create(context);
		}
		// Clearing first stops entries from an earlier schema from surviving when the new one
		// lacks them.
		this.fieldSortOrder.clear();
		this.rootElements.clear();
		this.mappedElements.clear();
		this.elementTypes.clear();
		// Roots, types and version all come from the same parser, so they describe one load.
		addRootElements(parser.rootElements);
		setElementTypes(parser.elementTypes);
		mVersion = parser.getVersion();
	}

	/**
	 * The flag makes this load only on the first call; forceLoadSchema reloads every time.
	 */
	public void loadSchema(Context context) {
		if (!this.mLoaded) {
			this.mLoaded = true;
			forceLoadSchema(context);
		}
	}

	/**
	 * Returns null when no element matches the formatted key.
	 */
	public Element getElement(String namespace) {
		namespace = PopArrayManager.getFormattedPathKey(namespace);
		return this.mappedElements.get(namespace);
	}

	public Collection<Element> getAllElements() {
		return mappedElements.values();
	}

	/**
	 * Builds a new list on each call, in map order, holding only the elements that report
	 * isArrayElement.
	 */
	public Collection<Element> getAllArrayElements() {
		Collection<Element> arrayElements = new ArrayList<Element>();

		for (Element element : mappedElements.values()) {
			if (element.isArrayElement()) {
				arrayElements.add(element);
			}
		}

		return arrayElements;
	}

	public void setElementTypes(HashMap<String, ElementType> types) {
		this.elementTypes.clear();
		this.elementTypes.putAll(types);
	}

	public void addElementType(String name, ElementType type) {
		this.elementTypes.put(name, type);
	}

	public ElementType getElementType(String elementTypeName) {
		return this.elementTypes.get(elementTypeName);
	}

	public ElementType getElementType(Element element) {
		return element.getElementType(this.elementTypes);
	}

	/**
	 * Orders path strings by their sort position; when two paths share a position, the one with
	 * the larger extractIndex value is moved one place later. Example: paths at position 4 with
	 * indices 2 and 1 compare as 5 against 4, so the index-1 path comes first.
	 */
	public Comparator<String> createFieldSorter() {
		return new Comparator<String>() {
			public int compare(String lhs, String rhs) {
				String lhsKey = PopArrayManager.getFormattedPathKey(lhs);
				String rhsKey = PopArrayManager.getFormattedPathKey(rhs);

				Integer lhsIdx = fieldSortOrder.get(lhsKey);
				Integer rhsIdx = fieldSortOrder.get(rhsKey);
				int out = 0;
				if ((lhsIdx == null) && (rhsIdx == null)) {
					return out;
				}
				if (lhsIdx == null) {
					return -1;
				}
				if (rhsIdx == null) {
					return 1;
				}

				if (lhsIdx.intValue() == rhsIdx.intValue()) {
					int li = PopArrayManager.extractIndex(lhs);
					int ri = PopArrayManager.extractIndex(rhs);
					if (li > ri) {
						lhsIdx = lhsIdx + 1;
					} else if (li < ri) {
						rhsIdx = rhsIdx + 1;
					}
				}
				out = lhsIdx.compareTo(rhsIdx);

				return out;
			}
		};
	}

	/**
	 * Before the position rule, the optional empty-field check puts objects without data ahead of
	 * objects with data. Next, indexed objects (array, field-array or address elements) go ahead
	 * of the others. Only when both sides tie on these do the path-key position and index
	 * tie-break apply, as in createFieldSorter.
	 */
	public Comparator<ExtensionDataObject> createFieldSorterDataObject(final TempProfileStore profileStore, final PopArrayManager popArrayManager, final boolean checkEmptyFields) {
		return new Comparator<ExtensionDataObject>() {
			public int compare(ExtensionDataObject lhsObject, ExtensionDataObject rhsObject) {
				String lhsKey = PopArrayManager.getFormattedPathKey(lhsObject.getNamespace());
				String rhsKey = PopArrayManager.getFormattedPathKey(rhsObject.getNamespace());

				Integer lhsIdx = fieldSortOrder.get(lhsKey);
				Integer rhsIdx = fieldSortOrder.get(rhsKey);
				int out = 0;

				boolean lhsHasIndex = lhsObject.getElement().isArrayElement() || lhsObject.getElement().isFieldArray() || lhsObject.getElement().isAddress();
				boolean rhsHasIndex = rhsObject.getElement().isArrayElement() || rhsObject.getElement().isFieldArray() || rhsObject.getElement().isAddress();

				if (checkEmptyFields) {
					if (!popArrayManager.hasData(profileStore, lhsObject.getElement()) && popArrayManager.hasData(profileStore, rhsObject.getElement())) {
						return -1;
					} else if (!popArrayManager.hasData(profileStore, rhsObject.getElement()) && popArrayManager.hasData(profileStore, lhsObject.getElement())) {
						return 1;
					}
				}
				if (lhsHasIndex && !rhsHasIndex) {
					return -1;
				} else if (rhsHasIndex && !lhsHasIndex) {
					return 1;
				}

				if ((lhsIdx == null) && (rhsIdx == null)) {
					return out;
				}
				if (lhsIdx == null) {
					return -1;
				}
				if (rhsIdx == null) {
					return 1;
				}

				if (lhsIdx.intValue() == rhsIdx.intValue()) {
					// The index tie-break reads the element's own path key, not the object
					// namespace used to find the position.
					int li = PopArrayManager.extractIndex(lhsObject.getElement().getPathKey());
					int ri = PopArrayManager.extractIndex(rhsObject.getElement().getPathKey());
					if (li > ri) {
						lhsIdx = lhsIdx + 1;
					} else if (li < ri) {
						rhsIdx = rhsIdx + 1;
					}
				}
				out = lhsIdx.compareTo(rhsIdx);

				return out;
			}
		};
	}

	public boolean hasElement(String namespace) {
		return getElement(namespace) != null;
	}

	/**
	 * Returns false when the path or its type is unknown, rather than failing.
	 */
	public boolean isImage(String namespace) {
		boolean result = false;
		Element element = getElement(namespace);
		if (element != null) {
			ElementType type = getElementType(element);
			if ((type != null) && (type.type == ElementType.Type.IMAGE)) {
				result = true;
			}
		}
		return result;
	}

	public boolean isDate(String namespace) {
		Element element = getElement(namespace);
		ElementType type = getElementType(element);
		return type.type == ElementType.Type.DATE;
	}

	public boolean isMonthYear(String namespace) {
		Element element = getElement(namespace);
		ElementType type = getElementType(element);
		return type.type == ElementType.Type.MONTHYEAR;
	}

	public List<Element> getRootElements() {
		return this.rootElements;
	}

	/**
	 * Each root fills the sort table and element map before the list is replaced, so entries from
	 * earlier calls remain unless forceLoadSchema cleared them.
	 */
	public void addRootElements(Collection<Element> elements) {
		for (Element element : elements) {
			element.filloutPathKey(this.fieldSortOrder, this.mappedElements);
		}
		this.rootElements.clear();
		this.rootElements.addAll(elements);
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Element element : this.rootElements) {
			sb.append(element.toString("\t"));
		}
		return sb.toString();
	}

	/**
	 * Unlike the data-object sorter, array and field-array elements go after plain ones here; the
	 * position and index tie-break then applies.
	 */
	public Comparator<Element> createFieldGroupSorter() {
		return new Comparator<Element>() {
			public int compare(Element lhsElement, Element rhsElement) {
				String lhsKey = PopArrayManager.getFormattedPathKey(lhsElement.getPathKey());
				String rhsKey = PopArrayManager.getFormattedPathKey(rhsElement.getPathKey());

				Integer lhsIdx = fieldSortOrder.get(lhsKey);
				Integer rhsIdx = fieldSortOrder.get(rhsKey);
				int out = 0;
				// Array-like elements sort after plain ones, whichever side they are on.
				if ((lhsElement.isArrayElement() || lhsElement.isFieldArray()) && (!rhsElement.isArrayElement()) && (!rhsElement.isFieldArray())) {
					return 1;
				}
				if ((rhsElement.isArrayElement() || rhsElement.isFieldArray()) && (!lhsElement.isArrayElement()) && (!lhsElement.isFieldArray())) {
					return -1;
				}
				if ((lhsIdx == null) && (rhsIdx == null)) {
					return out;
				}
				if (lhsIdx == null) {
					return -1;
				}
				if (rhsIdx == null) {
					return 1;
				}
				if (lhsIdx.intValue() == rhsIdx.intValue()) {
					int li = PopArrayManager.extractIndex(lhsElement.getPathKey());
					int ri = PopArrayManager.extractIndex(rhsElement.getPathKey());
					if (li > ri) {
						lhsIdx = lhsIdx + 1;
					} else if (li < ri) {
						rhsIdx = rhsIdx + 1;
					}
				}
				out = lhsIdx.compareTo(rhsIdx);
				return out;
			}
		};
	}

	/**
	 * Returns null for a position at or past the end instead of throwing.
	 */
	public Element getRootElementAt(int position) {
		if (position >= getRootElementCount()) {
			return null;
		}
		return this.rootElements.get(position);
	}

	public int getRootElementCount() {
		return this.rootElements.size();
	}

	public String getVersion() {
		return mVersion;
	}

	public void setVersion(String mVersion) {
		this.mVersion = mVersion;
	}

}
