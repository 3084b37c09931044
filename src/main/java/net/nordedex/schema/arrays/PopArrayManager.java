/*
 * Keeps array-shaped branches of a profile in a ProfileStore of path/value strings, and matches
 * form or extension fields against them. Each array path gets a ".Count" key holding how many
 * entries were ever added and a ".All" key listing the live indexes, comma-separated. Adding
 * raises the count and appends the new index. Removing deletes the entry's stored values and
 * rewrites only ".All", so freed indexes are not handed out again. Readers clone schema Elements
 * and rebind their bracketed indexes to stored ones. Matching compares primary key values
 * case-insensitively to pick the stored entry a field belongs to, recording the result as
 * PopArrayValues or PopArrayGroupedElements.
 */
package net.nordedex.schema.arrays;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.nordedex.BaseProfileStore;
import net.nordedex.ProfileStore;
import net.nordedex.db.model.FormField;
import net.nordedex.helper.Utils;
import net.nordedex.schema.Element;
import net.nordedex.schema.Schema;

/**
 * Element paths here carry zero-based indexes in square brackets, such as "X.Y[2].Z", and each
 * helper below either strips, reads or rewrites those brackets.
 */
public class PopArrayManager {
	
	/**
	 * Store used for every read and write, except by the methods that take their own store
	 * parameter; getProfileSelection passes its parameter only to
	 * mapElementsFromExtensionToProfile and still reads array entries through this field.
	 */
	private ProfileStore profileStore;
	
	/**
	 * Suffix of the key that holds the live indexes of an array as text, for example "0,2,3" after
	 * entry 1 was removed.
	 */
	public static final String ALL = ".All";
	
	/**
	 * Suffix of the key that holds the entry counter as a decimal string; a missing key is read as
	 * 0 everywhere in this class.
	 */
	public static final String COUNT = ".Count";
	
	/**
	 * Group key and primary key text used by mapFormDataToProfile for fields that are not in an
	 * array with an immutable key.
	 */
	public static final String KEY_UNCATEGORIZED = "Details";
	
	public PopArrayManager(ProfileStore profileStore) {
		this.profileStore = profileStore;
	}
	
	/**
	 * 
	 * @param matchString - AddressDetails.Address[0]
	 * @return Extract index within the square brackets
	 */
	public static int extractIndex(String matchString) {
		// The lazy group stops at the first closing bracket, so only the first index counts:
		// "A[2].B[5]" gives 2. The bracket text goes to Integer.parseInt, so it must be a decimal
		// integer.
		Pattern pattern = Pattern.compile("\\[(.*?)\\]");
		Matcher matcher = pattern.matcher(matchString);
		 if(matcher.find()) {
			String value = matcher.group(1);
			return Integer.parseInt(value);
		}
		// Callers read -1 as "the path has no index", for example getProfileSelection treats it as
		// one entry.
		return -1;
	}
	
	/**
	 * Eliminates the index and the trailing . from a string
	 */
	public static String getFormattedPathKey(String key) {
		// A null key gives null back.
		String path = null;
		if(key != null) {
			// The alternatives remove every "[digits]" and a final dot, and the empty alternative
			// removes nothing: "A.B[0].C[1]." becomes "A.B.C".
			String regex = "\\[\\d+\\]|\\.$|";
			path = key.replaceAll(regex, "");
		}
		return path;
	}
	
	/**
	 * Replaces all the indexes in the path with the new index
	 */
	public static String replaceIndex(String inputString, int index) {
		if(index >= 0) {
			// Each whole "[n]" is replaced, so "A[12]" with index 3 gives "A[3]"; digits outside
			// brackets stay.
			return inputString.replaceAll("\\[\\d+\\]", "[" + index + "]");
		}
		// Negative indexes give null, so callers must either pass a stored index or check the
		// result.
		return null;
		
	}
	
	/**
	 * Will delete all profile data from the ProfileStore and 
	 * will also delete the .Count namespace from the ProfileStore
	 * @param selectedElement - Element to delete from the ProfileStore
	 * @param context - Context to help delete any images
	 * @return Number of array elements left
	 */
	public int removeProfileData(Element rootElement, Element selectedElement, boolean store, Context context) {
		Element e = rootElement.getFirstChildElement().clone();
		String pathHackNameSpace = getArrayElementCountPath(e);
		// Clears the stored values below the selected entry; the root element plays no part in
		// that deletion.
		deleteProfileData(rootElement, selectedElement, context);
		// The entry's own index comes from the first bracket of its path, for example 2 for
		// "Addresses.Address[2]".
		int deletedElementIndex = extractIndex(selectedElement.getPathKey());
		// Reads the live list under the selected entry's parent path, first building it from the
		// count if ".All" is missing.
		int[] indexes = getAllArrayElements(selectedElement);
		StringBuilder allArrayElementsStringBuilder = new StringBuilder();
		int count = 0;
		// Copies every index except the deleted one: with ".All" "0,2,3" and index 2 removed, the
		// list becomes "0,3" and count is 2.
		for(int i = 0; i < indexes.length; i++) {
			if(indexes[i] != deletedElementIndex) {
				if(allArrayElementsStringBuilder.length() > 0) {
					allArrayElementsStringBuilder.append(",");
				}
				allArrayElementsStringBuilder.append(indexes[i]);
				count++;
			}
		}	
		String allArrayElementsString = allArrayElementsStringBuilder.toString();
		// Only ".All" is rewritten; the counter keeps its value, so the next added entry still
		// gets a fresh index.
		String allArrayElementsPath = selectedElement.getParentPathKey() + ALL;
		profileStore.setData(allArrayElementsPath, allArrayElementsString);
		// With store false the change stays in memory and the caller must call store() later.
		if(store) {
			profileStore.store();
		}
		// Returns the number of live entries left, which can be below the stored counter.
		return count;
	}
	
	/**
	 * Increments profile count for a certain array branch or element
	 * @param rootElement - Element containing all the info of the parent
	 * @param store
	 */
	public int addNamespaceToProfile(Element rootElement, boolean store) {
		// Loading first makes the increment work on the persisted state when the call is also
		// going to persist.
		if(store) {
			profileStore.load();
		}
		// The root's first child is the entry template, whose parent path is the array path that
		// owns ".Count".
		Element e = rootElement.getFirstChildElement();
		if(e == null) {
			Log.e(this.getClass().toString(), "Ciritical error, could not find element");
			return -1;
		} else {
			String path = getArrayElementCountPath(e);
			int actualCount = getProfileElementCount(e);
			// A missing ".All" is first built from the count, so the entries already stored stay
			// listed.
			getAllArrayElements(e);
			// The new entry's index equals the old counter: with count 3 and ".All" "0,2", the new
			// entry is index 3, count becomes 4 and ".All" becomes "0,2,3".
			actualCount++;
			profileStore.setData(path, String.valueOf(actualCount));
			String allArrayElementsPath = rootElement.getPathKey() + ALL;
			String allArrayElementsString = profileStore.getData(allArrayElementsPath);
			if(allArrayElementsString == null) {
				allArrayElementsString = "";
			}
			StringBuilder allArrayElementsStringBuilder = new StringBuilder(allArrayElementsString);

			if(allArrayElementsStringBuilder.length() > 0) {
				allArrayElementsStringBuilder.append(",");
			}
			// Appends the zero-based index of the new entry, one less than the new counter.
			allArrayElementsStringBuilder.append(actualCount-1);
			allArrayElementsString = allArrayElementsStringBuilder.toString();
			profileStore.setData(allArrayElementsPath, allArrayElementsString);
			// Passes the new counter, so preFillFirstAndLastName subtracts one to reach the new
			// entry's index.
			preFillFirstAndLastName(e.getPathKey(), actualCount);
			if(store) {
				profileStore.store();
			}
			// Returns the new counter, one more than the index given to the entry.
			return actualCount;
		}
	}
	
	/**
	 * Pre-fills the name of a new credit card, license or passport entry
	 * with the first and last name from the personal details
	 * @param pathKey
	 * @param index - One-based count of the new entry
	 */
	private void preFillFirstAndLastName(String pathKey, int index) {
		// Only paths containing one of these three array paths get a pre-filled name; any other
		// array is left untouched.
		if(pathKey.contains("CreditCards.CreditCard") || pathKey.contains("IdentificationDetails.Licenses.License") || pathKey.contains("IdentificationDetails.Passports.Passport")) {
			String firstName = profileStore.getData("PersonalDetails.FirstName");
			String lastName = profileStore.getData("PersonalDetails.LastName");
			// Missing names become empty text, so the result is never null; when both are missing
			// it is " ", which trims to empty and nothing is written. A first name "Ann" with no
			// last name stores "Ann " with a trailing space.
			String fullName = (firstName == null ? "" : firstName)+" "+(lastName == null ? "" : lastName);
			if(fullName != null && fullName.trim().length() > 0) {
				if(pathKey.contains("CreditCards.CreditCard")) {					
					// Turns the one-based count back into the new entry's index: count 4 writes
					// "CreditCards.CreditCard[3].NameOnCard".
					String key = "CreditCards.CreditCard[{index}].NameOnCard".replace("{index}", Integer.toString(index-1));
					profileStore.setData(key, fullName);
				}
				if(pathKey.contains("IdentificationDetails.Licenses.License")) {
					String key = "IdentificationDetails.Licenses.License[{index}].Name".replace("{index}", Integer.toString(index-1));
					profileStore.setData(key, fullName);
					Log.d("pop_generic", key+"|"+fullName);
				}
				if(pathKey.contains("IdentificationDetails.Passports.Passport")) {
					String key = "IdentificationDetails.Passports.Passport[{index}].Name".replace("{index}", Integer.toString(index-1));
					profileStore.setData(key, fullName);
				}
			}
		}
	}
	
	/**
	 * Path hack increments the profile count for that element
	 * @param pathKey
	 * @param store
	 */
	public int addNamespaceToProfileHack(String pathKey, boolean store) {
		// Raises only pathKey + ".Count" and never touches ".All"; with no stored count the first
		// call writes and returns 1.
		if(store) {
			profileStore.load();
		}
		String path = pathKey + COUNT;
		String count = profileStore.getData(path);
		int actualCount = 0;
		if(count != null) {
			actualCount = Integer.parseInt(count);
		}

		actualCount++;
		profileStore.setData(path, String.valueOf(actualCount));
		if(store) {
			profileStore.store();
		}
		return actualCount;
	}
	
	/**
	 * The count key of an entry element lives under its parent, the array path.
	 */
	public String getArrayElementCountPath(Element selectedElement) {
		return selectedElement.getParentPathKey() + COUNT;
	}
	
	/**
	 * This overload takes the array path itself rather than an element.
	 */
	private String getArrayElementCountPath(String pathHackNameSpace){
		return pathHackNameSpace + COUNT;
	}
	
	/**
	 * Expects an entry element, so that its parent path is the array path; passing the array root
	 * looks one level too high.
	 */
	public int[] getAllArrayElements(Element selectedElement) {
		return getAllArrayElements(selectedElement.getParentPathKey());
	}
	
	public int[] getAllArrayElements(String arrayRootPath) {
		String allArrayElementsPath = arrayRootPath + ALL;
		String allArrayElementsString = profileStore.getData(allArrayElementsPath);
		// With no ".All", the list is built as every index below the counter and written back to
		// memory: count 3 gives "0,1,2", count 0 gives "".
		if(allArrayElementsString == null) {
			int count = getProfileElementCount(arrayRootPath);
			StringBuilder allArrayElementsStringBuilder = new StringBuilder();
			for(int i = 0; i < count; i++) {

				if(allArrayElementsStringBuilder.length() > 0) {
					allArrayElementsStringBuilder.append(",");
				}
				allArrayElementsStringBuilder.append(i);
			}	
			allArrayElementsString = allArrayElementsStringBuilder.toString();
			profileStore.setData(allArrayElementsPath, allArrayElementsString);
		}
		// Empty tokens are dropped, so "" gives an empty array rather than a parse of an empty
		// string.
		String[] indexStrings = allArrayElementsString.split(",");
		ArrayList<String> indexList = new ArrayList<String>();
		for(int i = 0; i < indexStrings.length; i++) {
			String indexString = indexStrings[i];
			if(indexString.length() > 0) {
				indexList.add(indexString);
			}
		}
		int[] indexes = new int[indexList.size()];
		for(int i = 0; i < indexList.size(); i++) {
			// Indexes come back in stored list order, which is the order they were added.
			indexes[i] = Integer.parseInt(indexList.get(i));
		}
		return indexes;
	}
	
	private void deleteProfileData(Element rootElement, Element selectedElement, Context context) {
		deleteProfileData(selectedElement,context);
		
	}
	
	/**
	 * Deletes the data of all child elements from the ProfileStore
	 * @param e - rootElement to the branch
	 * @param context - Needed to delete images from memory
	 */
	private void deleteProfileData(Element e, Context context) {
		List<Element> nodeList = e.getChildElements();
 		for(int i = 0; i < nodeList.size(); i++) {
			Element currentNode = nodeList.get(i);
			if(currentNode != null) {
				if(currentNode.hasChildElements()) {
					deleteProfileData(currentNode, context);
					profileStore.deleteData(currentNode.getPathKey());
					profileStore.deleteData(getArrayElementCountPath(currentNode));
				} else {
					if(currentNode != null && currentNode.getPathKey() != null) {
						profileStore.deleteData(currentNode.getPathKey());
						profileStore.deleteData(getArrayElementCountPath(currentNode));
						if(currentNode.getPathKey().contains("ImageData")) {
							Utils.deleteImage(context, currentNode.getPathKey());
						}
					}
				}
			}
		}
	}
	
	/**
	 * Gets the profile element count
	 * @param selectedElement - Element of the array branch in the profileStore
	 * @return int - Count of profile elements on an array branch in ProfileStore
	 */
	private int getProfileElementCount(Element selectedElement) {
		// A missing count reads as 0; a stored value must be a decimal integer for parseInt.
		String path = getArrayElementCountPath(selectedElement);
		String count = profileStore.getData(path);
		int actualCount = 0;
		if(count != null) {
			actualCount = Integer.parseInt(count);
		}
		return actualCount;
	}
	
	/**
	 * Treats the argument as the array path itself, so ".Count" is appended directly to it.
	 */
	public int getProfileElementCount(String rootNodeParentPath) {
		String path = getArrayElementCountPath(rootNodeParentPath);
		String count = profileStore.getData(path);
		int actualCount = 0;
		if(count != null) {
			actualCount = Integer.parseInt(count);
		}
		return actualCount;
	}
	
	/**
	 * Returns the first element listed for a particular array
	 * @param selectedElement - Element of the array
	 * @return Element - First element of the array in the profile, or null if there is none
	 */
	public Element readFirstArrayElement(Element selectedElement) {
		// The loop breaks on its first pass, so this returns a clone bound to the first index in
		// ".All" order: ".All" "2,5" binds index 2. An empty list returns null.
		Element firstElement = null;
		int[] indexes = getAllArrayElements(selectedElement);
		for(int i = 0; i < indexes.length; i++) {
			Element element = selectedElement.clone();
			element.alterPathForArrays(element, indexes[i]);
			firstElement =  element;
			break;
		}

		return firstElement;
	}
	
	/**
	 * 
	 * Reads all the array elements for a certain profile 
	 * array branch and returns them in an arraylist
	 * @param parentElement - Element of the array branch
	 * @return ArrayList<Element> - All array elements in the profile store
	 * for this certain array branch
	 */
	public ArrayList<Element>readAllArrayElementsForNameSpace(Element parentElement) {
		// Each clone gets its list position and its stored index, which can differ: ".All" "0,3"
		// gives positions 0 and 1 bound to indexes 0 and 3.
		ArrayList<Element> arr = new ArrayList<Element>();
		int[] indexes = getAllArrayElements(parentElement);
		for(int i = 0; i < indexes.length; i++) {
			Element element = parentElement.clone();
			element.setPosition(i);
			element.alterPathForArrays(element, indexes[i]);
			arr.add(element);
		}

		return arr;
	}
	
	/**
	 * Obtains the number of array elements a certain profile element
	 * e - Array element (can be a child of index n)
	 */
	public int getArrayElementCount(Element e) {
		// Reads the counter under the element's parent path, not the number of live entries in
		// ".All".
		String path = getArrayElementCountPath(e);
		String count = profileStore.getData(path);
		int actualCount = 0;
		if(count != null) {
			actualCount = Integer.parseInt(count);
		}
		return actualCount;
	}
	
	/**
	 * Return the child of the parentArray element which has an index assingned to it
	 * @param parentArray - The parent array element
	 * @param extensionKey - Key, which is in the extension format
	 * @param originalMappedElement - The element which was originally mapped based on the extensionKey
	 * @return Element - Element which has an index within the parentArray element based on the extensionKey
	 */
	public Element getChildOfArray(Element parentArray, String extensionKey, Element originalMappedElement) {
		// Works on a clone of the array, binds its entry template to the first index in
		// extensionKey, then searches that entry for the leaf with the mapped element's unindexed
		// path. The result is null when parentArray is null or not an array. When the key has no
		// bracket, -1 is passed to alterPathForArrays.
		Element child = null;
		if(parentArray != null ) {
			if(parentArray.isArrayElement()) {
				Element clonedParentArray = parentArray.clone();
				child = clonedParentArray.getFirstChildElement();
				int index = extractIndex(extensionKey);
				child.alterPathForArrays(child, index);
				child = Element.findLeafElement(child, originalMappedElement.getFormattedPathKey());
			}
		}
		return child;
	}
	
	/**
	 * Identifies whether the elements attributed to the extension key
	 * are array elements.
	 * @param schema - Instance of a plugin or extension schema
	 * @param extensionKey - Key which is associated with a plugin schema
	 * @return Element - An element if found to be an array element
	 * null if not an array element
	 */
	public Element isFieldArrayElement(Schema schema, String extensionKey) {
		// Walks up parents from the unindexed key's element and returns the first one that is an
		// array, the element itself included. The walk makes one step fewer than the key has dot
		// segments. For "A.B.C" with no array, C and B are checked and A is returned without a
		// check, so callers must test isArrayElement on the result.
		Element element = null;
		extensionKey = getFormattedPathKey(extensionKey);
		if(extensionKey != null) {
			String[] paths = extensionKey.split("\\.");
			int count = paths.length;
			element = schema.getElement(extensionKey);
			if(element != null) {
				for(int i = 1; i < count; i++) {
					if(element != null) {
						if(element.isArrayElement()) {
							return element;
						} else {
							element = schema.getElement(element.getFormattedParentPathKey());
						}
					}
				}
			} 
		}
		return element;
	}
	
	/**
	 * Searches the leaves below an element and returns the one matching
	 * a formatted key
	 * @param startElement - Element to start the search from
	 * @param extFormattedKey - Key which is associated with a plugin schema
	 * @return Element - The matching leaf element, null if not found
	 */
	public Element findChildElementRecursively(Element startElement, String extFormattedKey) {
		// Depth first, returning the first leaf whose unindexed path equals the unindexed key; the
		// raw key is passed down and reformatted at each level.
		String formattedKey = getFormattedPathKey(extFormattedKey);
		Element element = null;
		if(startElement != null && startElement.hasChildElements()) {
			List<Element>list = startElement.getChildElements();
			for(Element childElement: list) {
				element = findChildElementRecursively(childElement, extFormattedKey);
				if(element != null)
					return element;
			}
		} else {
			if(startElement.getFormattedPathKey().equals(formattedKey)) {
				element = startElement;
			}
		}
		return element;
	}
	
	/**
	 * Identifies all elements which are array elements within the plugin or extensionKey
	 * @param schema Main schema
	 * @param extensionKey Extension key on which the splitting is done
	 */
	public ArrayList<Element> isFieldArrayInArrayElement(Schema schema, String extensionKey) {
		// Collects every array on the path from the key's element upwards, nearest first, so for
		// an array inside an array, index 0 is the inner array and index 1 the outer.
		Element element;
		extensionKey = getFormattedPathKey(extensionKey);
		ArrayList<Element> arrays = new ArrayList<Element>();
		if(extensionKey != null) {
			String[] paths = extensionKey.split("\\.");
			int count = paths.length;
			element = schema.getElement(extensionKey);
			if(element != null) {
				for(int i = 0; i < count; i++) {
					if(element != null) {
						if(element.isArrayElement()) {
							arrays.add(element);
							element = schema.getElement(element.getFormattedParentPathKey());
						} else {
							element = schema.getElement(element.getFormattedParentPathKey());
						}
					}
				}
			} 
		}
		return arrays;
	}

	public String mapElementsFromExtensionToProfile(ProfileStore profileStore, String namespace, Element element) {
		// A namespace without an index is read at entry 0 by swapping the first child's path
		// inside it for its indexed form. An element without children then yields null. An indexed
		// namespace is read as is from the store passed in.
		int index = extractIndex(namespace);
		String data = null;
		if(index == -1 && element != null) {
			if(element.hasChildElements()) {
				Element checkElement = element.getFirstChildElement();
				String tmpNameSpace = Element.appendIndex(checkElement.getPathKey(), 0, false);
				String tmp = namespace.replace(checkElement.getPathKey(), tmpNameSpace);
				data = profileStore.getData(tmp);
			}
		} else {
			data = profileStore.getData(namespace);
		}
		
		return data;
	}

	/**
	 * Decides which arrays need the user to choose profile entries. For each field under an array,
	 * it records how many entries the fields use (highest index plus one, or 1 with no index). For
	 * arrays where the field has a stored value, it also loads all stored entries.
	 */
	public PopArrayProfileSelection getProfileSelection(ProfileStore profileStore, Schema schema, ArrayList<String> fieldNames) {
		Element parent;
		String value;
		int count;
		Map<String, ArrayList<Element>> allProfileArrayElement = new LinkedHashMap<String, ArrayList<Element>>();
		Map<String, Integer> extensionArrayElements = new LinkedHashMap<String, Integer>();
		for(String fieldName: fieldNames) {
			parent = this.isFieldArrayElement(schema, fieldName);
			if(parent != null && parent.isArrayElement()) {
				value = this.mapElementsFromExtensionToProfile(profileStore, fieldName, parent);
				count = extractIndex(fieldName);
				// Turns an index into an entry count: no index means 1, index 1 means 2.
				count = (count == -1) ? 1 : (count+1);
				if(!extensionArrayElements.containsKey(parent.getPathKey())) {
					extensionArrayElements.put(parent.getPathKey(), (count) == -1 ? 1 : count);
				} else {
					int existingCount = extensionArrayElements.get(parent.getPathKey());
					extensionArrayElements.put(parent.getPathKey(), count >= existingCount ? count : existingCount);
				}
				if(value != null && !allProfileArrayElement.containsKey(parent.getPathKey())) {
					allProfileArrayElement.put(parent.getPathKey(), this.readAllArrayElementsForNameSpace(parent.getFirstChildElement()));
				}
			}
		}
		
		// Drops arrays whose stored entries do not exceed what the fields use. With fields at
		// indexes 0 and 1 (count 2), three stored entries stay for selection and two are removed.
		for(String key: extensionArrayElements.keySet()) {
			count = extensionArrayElements.get(key);
			ArrayList<Element> ex = allProfileArrayElement.get(key);
			if(ex != null && ex.size() <= count) {
				allProfileArrayElement.remove(key);
			}
		}
		PopArrayProfileSelection selection = new PopArrayProfileSelection(allProfileArrayElement, extensionArrayElements);
		return selection;
	}

	/**
	 * 
	 * @param parentArray - Parent element
	 * @param index - Index
	 * @param fromZero - Apply the index even when it is negative
	 */
	public Element getChildElement(Element parentArray, int index, boolean fromZero) {

		// Cloning keeps the schema's array untouched while the entry's path is rebound.
		Element tempParent = parentArray.clone();	
		//Note: this element is the full array structure, so its first child is the array entry
		Element childTemp = tempParent.getFirstChildElement();
		// A negative index is skipped unless fromZero is true, in which case it reaches
		// alterPathForArrays as given, for example -1.
		if(index >= 0 || fromZero) {
			childTemp.alterPathForArrays(childTemp, index);
		}
		
		return childTemp;
	}

	public Element constructArrayPath(Element rootArrayElement, Element subArrayElement, String newPath, int rootArrayIndex, int subArrayIndex) {
		Schema schema = this.profileStore.getSchema();
		// Starts from schema templates, clones of the target leaf, the outer array's entry
		// template and the inner array.
		Element coreElement = schema.getElement(newPath).clone();
		Element rootChild = schema.getElement(rootArrayElement.getPathKey()).getFirstChildElement().clone();
		Element subChild = schema.getElement(subArrayElement.getPathKey()).clone();
		// The windows assume the outer entry path is followed by a one-digit index. With outer
		// entry "A.B" (length 3) and newPath "A.B[2].C[1].D", rootPath is "A.B[2]" giving 2 and
		// subPath is ".C[1].D" giving 1. A shorter path keeps the index arguments as passed.
		if(newPath.length() > (rootChild.getPathKey().length()+3)) {
			//AddressDetails.Address[id].BuildingNumber
			String rootPath = newPath.substring(0, rootChild.getPathKey().length()+3);
			String subPath = newPath.substring((rootChild.getPathKey().length()+3), newPath.length());
			if(rootPath != null && rootPath.endsWith("]")) {
				rootArrayIndex = extractIndex(rootPath);
			} else {
				rootArrayIndex = 0;
			}
			
			if(subPath != null) {
				int subIndex = extractIndex(subPath);
				if(subIndex == -1) {
					subArrayIndex = 0;
				} else {
					subArrayIndex = extractIndex(subPath);
				}
			}
		} 
		
		// Binds the outer entry to the outer index and the inner entry to the inner index, then
		// finds the target leaf inside the inner entry by its unindexed path.
		rootChild.alterPathForArrays(rootChild, rootArrayIndex);
		
		String rootClonePath = rootChild.getPathKey();
		Element subArrayChildPath = subChild.getFirstChildElement();
		subArrayChildPath.alterPathForArrays(subArrayChildPath, subArrayIndex);
		Element leafElement = Element.findLeafElement(subArrayChildPath, coreElement.getFormattedPathKey());
		if(leafElement != null) {
			String leafPath = leafElement.getPathKey();
			String leafParentPath = leafElement.getParentPathKey();
			// Rebuilds the leaf path as the indexed outer prefix plus whatever follows the
			// unindexed outer path. A leaf "A.B.C[1].D" under outer "A.B[2]" becomes
			// "A.B[2].C[1].D", and the parent path is rebuilt the same way.
			String finalPath = rootClonePath + leafPath.substring(rootChild.getFormattedPathKey().length(), leafPath.length());
			String finalParentPath = rootClonePath + leafParentPath.substring(rootChild.getFormattedPathKey().length(), leafParentPath.length());
			leafElement.setParentPathKey(finalParentPath);
			leafElement.setPath(finalPath);
		}
		return leafElement;
	}

	public Element getObjectWithIndex(ArrayList<Element> parentArray, Element coreElement, String extensionKey) {
		if(parentArray.size() <= 0) {
			return null;
		}
		// With the nearest-first order of isFieldArrayInArrayElement, element 1 is the outer array
		// and goes in as the root, while element 0 (the inner one) goes in as the sub array.
		Element arrayFull = parentArray.get(0).clone();
		Element arraySub = parentArray.get(1).clone();
		return constructArrayPath(arraySub, arrayFull, extensionKey, 0, 0);
	}
	
	/**
	 * Registers the profile path for a key that lies in an array within an array
	 */
	private String multipleArraysInNamespace(ArrayList<Element> parentArray, Element coreElement, String extensionKey, Map<String, String> data, LinkedHashMap<String, PopArrayValues> fieldValues) {
		// arrayFull is the inner array and arraySub the outer one, in the nearest-first order of
		// isFieldArrayInArrayElement.
		Element arrayFull = parentArray.get(0).clone();
		Element arraySub = parentArray.get(1).clone();
		int extIndex = 0;
		Element firstChild = arraySub.getFirstChildElement();
		String firstChildPath = firstChild.getFormattedPathKey();
		// Reads the outer index from the key prefix that covers the outer entry path plus a
		// one-digit bracket; a shorter key keeps index 0.
		if(extensionKey.length() > (firstChildPath.length()+3)) {
			String pInd = extensionKey.substring(0,firstChildPath.length()+3);
			if(pInd != null && pInd.endsWith("]")) {
				extIndex = extractIndex(pInd);
			} else {
				extIndex = 0;
			}
		}
		// Binds the outer entry to that index so its primary key path carries the same index as
		// the key.
		Element temp = getChildElement(arraySub, extIndex, false);
		Element primaryKey = Element.findPrimaryKeyPath(temp);
		String primaryKeyPath;
		if(extIndex == -1)  {
			primaryKeyPath = primaryKey.getFormattedPathKey();
		} else {
			primaryKeyPath = replaceIndex(primaryKey.getPathKey(), extIndex);
		}
		ArrayList<Element> profData = this.readAllArrayElementsForNameSpace(arraySub.getFirstChildElement());
		// The extension's own value for the outer primary key, looked up by exact path in the form
		// data.
		String primaryKeyValueInExtension = getPrimaryKeyValue(data, primaryKeyPath);	
		if(primaryKeyValueInExtension != null && profData != null) {
			// Looks for a stored outer entry with the same primary key value, compared ignoring
			// case.
			for(Element e: profData) {
				Element profPrimary = Element.findPrimaryKeyPath(e.clone());
				String profPrimaryKey = profPrimary.getPathKey();
				String pkey = null;
				if(profPrimaryKey != null) {
					pkey = profileStore.getData(profPrimaryKey);
					
				}
				if(pkey != null && pkey.equalsIgnoreCase(primaryKeyValueInExtension)) {
					if(fieldValues != null ) {
						Element child = arrayFull.getFirstChildElement();
						child.alterPathForArrays(child, 0);
						Element elePath = Element.findLeafElement(child, coreElement.getFormattedPathKey());
						if(elePath != null) {
							// A match reuses that stored outer entry: the inner array grows but
							// the outer one does not, and the parent index is the matched entry's
							// index.
							PopArrayValues popMetaData = new PopArrayValues(extensionKey, elePath.getPathKey(), null, arrayFull,arraySub);
							popMetaData.setIncrementArrayCount(false);
							popMetaData.setIncrementChildArray(true);
							popMetaData.containsMultipleArrays(true);
							int array1Index;
							if(profPrimaryKey != null) {
								array1Index = extractIndex(profPrimaryKey);
							} else {
								array1Index = 0;
							}
							popMetaData.setArrayInArrayParentIndex(array1Index);
							popMetaData.setHasParentIndex(true);
							// The first registration under a key wins; a later one for the same
							// key is ignored.
							if(fieldValues != null && !fieldValues.containsKey(extensionKey)) {
								fieldValues.put(extensionKey, popMetaData);
								return null;
							}		
						}
					}
				}
			}
		}
		
		// Reached when no stored entry matched: the registration asks for both the outer and the
		// inner array to grow, with the inner leaf addressed at index 0.
		if(coreElement != null) {
			Element child = arrayFull.getFirstChildElement();
			child.alterPathForArrays(child, 0);
			Element elePath = Element.findLeafElement(child, coreElement.getFormattedPathKey());
			if(elePath != null) {
				PopArrayValues popMetaData = new PopArrayValues(extensionKey, elePath.getPathKey(), null, arrayFull,arraySub);
				popMetaData.setIncrementArrayCount(true);
				popMetaData.setIncrementChildArray(true);
				popMetaData.containsMultipleArrays(true);
				Element firstSub = arraySub.getFirstChildElement();
				String subPath = firstSub.getFormattedPathKey();
				// Same prefix window as above; when the key is too short, no parent index is set
				// on the registration.
				if(extensionKey.length() > (subPath.length()+3)) {
					String parentIndex = extensionKey.substring(0,subPath.length()+3);
					int array1Index;
					if(parentIndex != null && parentIndex.endsWith("]")) {
						array1Index = extractIndex(parentIndex);
					} else {
						array1Index = 0;
					}
					
					popMetaData.setArrayInArrayParentIndex(array1Index);
				}
				
				if(fieldValues != null && !fieldValues.containsKey(extensionKey)) {
					fieldValues.put(extensionKey, popMetaData);
				}
			}
		}
		// Results go only into fieldValues, never through the return value.
		return null;
	}

	/**
	 * Finds the stored array entry whose primary key value matches the one in the form data,
	 * registers a PopArrayValues for the field, and returns the stored leaf path and value. Blank
	 * input values, or no array child, give null.
	 */
	public String[] getDataFromProfile(Element parentElement, String extensionKey, String value, Element coreElement, Map<String, String> data, LinkedHashMap<String, PopArrayValues> fieldValues) {
		String primaryKeyPath;
		String primaryKeyValueInProfile;

		if(parentElement != null && parentElement.getFirstChildElement() != null) {
			int extIndex;
			// Stored entries are read before the blank check, so the ".All" list may be built in
			// memory even when null is returned.
			ArrayList<Element> profData = this.readAllArrayElementsForNameSpace(parentElement.getFirstChildElement());
			if(value == null || value.trim().equals("")) {
				return null;
			}
			primaryKeyPath = null;
			primaryKeyValueInProfile = null;

			extIndex = extractIndex(extensionKey);
			Element childTemp = getChildElement(parentElement, extIndex, false);
			Element primaryKey = Element.findPrimaryKeyPath(childTemp);
			boolean isArrayInArray = false;
			// An entry without a primary key can only be handled as an array inside an array, and
			// even then this method returns null with results only in fieldValues.
			if(primaryKey == null) {
				Schema schema = this.profileStore.getSchema();
				ArrayList<Element> allArrays = this.isFieldArrayInArrayElement(schema, extensionKey);
				if(allArrays.size() > 1) {
					multipleArraysInNamespace(allArrays, coreElement, extensionKey, data, fieldValues);
				}
				if(!isArrayInArray) {
					return null;
				}
			}
			
			if(primaryKey != null) {
				// Without an index the unindexed path is used; otherwise every bracket is set to
				// the key's index: "A.B[0].Id" with extIndex 2 becomes "A.B[2].Id".
				if(extIndex == -1)  {
					primaryKeyPath = primaryKey.getFormattedPathKey();
				} else {
					primaryKeyPath = replaceIndex(primaryKey.getPathKey(), extIndex);
				}
				
			}
			if(primaryKeyPath != null) {
				primaryKeyValueInProfile = getPrimaryKeyValue(data, primaryKeyPath);	
			}
			if(primaryKeyValueInProfile != null && profData != null) {
				// For each stored entry, binds its primary key to the leaf's first index and
				// compares the stored value with the form value, ignoring case.
				for(Element e: profData) {

					Element profPrimary = Element.findPrimaryKeyPath(e);
					Element leafElement = Element.findLeafElement(e,coreElement.getFormattedPathKey());
					
					if(leafElement != null) {
						int profIndex = extractIndex(leafElement.getPathKey());
						String profPrimaryKey = replaceIndex(profPrimary.getPathKey(), profIndex);
						String pkey = profileStore.getData(profPrimaryKey);
						String pData = profileStore.getData(leafElement.getPathKey());
						
						if(pkey != null && primaryKeyValueInProfile != null && pkey.equalsIgnoreCase(primaryKeyValueInProfile)) {
							PopArrayValues popMetaData = new PopArrayValues(extensionKey, leafElement.getPathKey(), value, childTemp, parentElement);
							if(fieldValues != null) {
								int in = extractIndex(extensionKey);
								// An unindexed key is registered under the leaf path with all
								// indexes set to 0, so later lookups by indexed path find it.
								if(in == -1)
									extensionKey = replaceIndex(leafElement.getPathKey(),0);
								if(fieldValues != null && !fieldValues.containsKey(extensionKey)) {
									fieldValues.put(extensionKey, popMetaData);
								}

							}
							// Returns on the first match, so an entry earlier in ".All" order wins
							// over duplicates.
							return new String[] {leafElement.getPathKey(),pData};
						}
					}
				}
			}
			// With no match, a new entry is planned: the registration points at the leaf path with
			// every index 0 and asks for the array count to grow, and null is returned.
			if(childTemp != null) {
				Element copyOfParent = parentElement.clone();
				Element child = copyOfParent.getFirstChildElement();
				child.alterPathForArrays(child, 0);
				Element elePath = Element.findLeafElement(child, coreElement.getFormattedPathKey());
				if(elePath != null) {
					String storePath = replaceIndex(elePath.getPathKey(), 0);
					PopArrayValues pop = new PopArrayValues(extensionKey, storePath, value, childTemp,parentElement);
					pop.setIncrementArrayCount(true);
					if(fieldValues != null) {
						int in = extractIndex(extensionKey);
						if(in == -1) {
							extensionKey = storePath;
						}

						if(fieldValues != null && !fieldValues.containsKey(extensionKey)) {
							fieldValues.put(extensionKey, pop);
						}
					}
				}
			} 
		}
		return null;
	}

	/**
	 * Obtains the primary key value from the form data
	 * @param data Form data
	 * @param primaryKeyPath primary key whose value has to be obtained
	 * @return The value of the primary key
	 */
	public String getPrimaryKeyValue(Map<String, String> data, String primaryKeyPath) {
		String value = null;
		for (Iterator<Map.Entry<String, String>> ti = data.entrySet().iterator(); ti.hasNext();) {
			Map.Entry<String, String> formData = ti.next();
			if(primaryKeyPath != null && primaryKeyPath.equals(formData.getKey())) {
				value = formData.getValue();
				break;
			}
		}
		return value;
	}
	
	/**
	 * Matches on each element's profile path, not on the map key, and returns the first match's
	 * value in iteration order.
	 */
	public String getPrimaryKeyValueElement(Map<String, Element> data, String primaryKeyPath) {
		String value = null;
		for (Iterator<Map.Entry<String, Element>> ti = data.entrySet().iterator(); ti.hasNext();) {
			Map.Entry<String, Element> formData = ti.next();
			Element element = formData.getValue();
			String profilePath = element.getProfilePath();
			if(primaryKeyPath != null && primaryKeyPath.equals(profilePath)) {
				value = formData.getValue().getElementValue();
				break;
			}
		}
		return value;
	}

	/**
	 * This method is used to take fields that are non recursive
	 * i.e. call_back type elements and add to an expandable element.
	 * @param schema  This is used to reference the schema for element information
	 * @param data This is the field data that is to be processed.
	 */
	public void transferFieldsToExpandable(Schema schema, Map<String, Element> data, boolean remapKey) {
		ArrayList<String> nonRecursiveFieldNames = new ArrayList<String>();
		Map<String,ArrayList<Element>> nonRecursiveSubfields = new LinkedHashMap<String,ArrayList<Element>>();
		Map<String, Element> tempAlteredArrayElements =  new HashMap<String, Element>();
		
		// First pass groups the fields whose parent is of non-recursive type by parent path;
		// entries are removed only after iteration, because removing from the map inside this loop
		// would throw ConcurrentModificationException.
		for (Iterator<Entry<String, Element>> i = data.entrySet().iterator(); i.hasNext();){
			Entry<String, Element> entry = i.next();
			Element element = entry.getValue();
			if(element.isParentNonRecursiveType(schema))
			{
				nonRecursiveFieldNames.add(entry.getKey());
				String parentPathN = element.getParentPathKey();
				int index = extractIndex(entry.getKey());
				// For an indexed key with remapping on, the leaf is rebound inside its array at
				// that index, so the group key carries the index too, for example "X.Y[1].Z"
				// rather than the schema's parent path.
				if(index >= 0 && remapKey) {
					// Requires the key to lie under an array; the clone keeps the schema's array
					// unchanged.
					Element tempEle = isFieldArrayElement(schema, entry.getKey()).clone();
					Element child = tempEle.getFirstChildElement();
					child.alterPathForArrays(child, index);
					Element leaf = Element.findLeafElement(child, element.getFormattedPathKey());
					Element leafParent = Element.findLeafElement(child, getFormattedPathKey(element.getParentPathKey()));
					parentPathN = leaf.getParentPathKey();
					// Keeps the indexed parent so the second pass builds the group from it instead
					// of the unindexed schema element.
					tempAlteredArrayElements.put(parentPathN, leafParent);
					leaf.setElementValue(element.getElementValue());
					element = leaf.clone();
				}
				ArrayList<Element> subfieldsForNonRecursiveKey = nonRecursiveSubfields.get(parentPathN);
				if(subfieldsForNonRecursiveKey == null)
				{
					subfieldsForNonRecursiveKey = new ArrayList<Element>();
					nonRecursiveSubfields.put(parentPathN, subfieldsForNonRecursiveKey);
				}
				subfieldsForNonRecursiveKey.add(element);
			}
		}
		
		for (Iterator<String> i = nonRecursiveFieldNames.iterator(); i.hasNext();){
			data.remove(i.next());
		}
		// Each group becomes one element holding the grouped leaves as children, stored under the
		// group key; an existing entry with that key is replaced.
		for (Iterator<Entry<String, ArrayList<Element>>> i = nonRecursiveSubfields.entrySet().iterator(); i.hasNext();){
			Entry<String, ArrayList<Element>> entry = i.next();
			Element nonRecursiveElement;
			if(tempAlteredArrayElements != null && tempAlteredArrayElements.get(entry.getKey()) != null) {
				nonRecursiveElement = tempAlteredArrayElements.get(entry.getKey()).clone();
			} else {
				nonRecursiveElement = schema.getElement(entry.getKey()).clone();
			}
			
			nonRecursiveElement.setChildElements(entry.getValue());
			
			data.put(entry.getKey(), nonRecursiveElement);
		}		
	}

	/**
	 * Binds the array's entry template to the index in the current element's profile path, or in
	 * its path key when there is none. It then returns that entry's primary key with its stored
	 * value filled in. A null parent, a parent without children, or an entry without a primary key
	 * give null.
	 */
	public Element findPrimaryKeyNamespace(Element currentElement, Element parentElement) {
		Element primaryKey = null;
		Element child =  null;
		int index = 0;
		
		if(parentElement != null) {
		
			//Can be of the form AddressDetails.Address[0]. or AddressDetails.Address
			String profNameSpace = currentElement.getProfilePath();
			
			if(profNameSpace == null) {
				profNameSpace = currentElement.getPathKey();
			}
			
			//Get Index
			index = extractIndex(profNameSpace);
			child =  parentElement.clone();
			
			//Find primary Key, if present, form namespace from here 
			if(child != null && child.getFirstChildElement() != null) {
				
				Element childTemp = child.getFirstChildElement();
				child = childTemp.clone();
				child.alterPathForArrays(child, index);
				
				primaryKey = Element.findPrimaryKeyPath(child);
				
				if(primaryKey != null) {
					String primaryKeyValue = profileStore.getData(primaryKey.getPathKey());
					primaryKey.setElementValue(primaryKeyValue);
				}
			}
		}
		return primaryKey;
	}
	
	public LinkedHashMap<String, PopArrayGroupedElements> mapFormDataToProfile(Schema schema, LinkedHashMap<String, Element> outofdateFields, List<FormField> allFormFields, Context context) {
		LinkedHashMap<String, String> allFields = new LinkedHashMap<String, String>();
		LinkedHashMap<String, PopArrayGroupedElements> groupedPrimaryKey = new LinkedHashMap<String, PopArrayGroupedElements>();
		// Current form values keyed by path, used to read the form's primary key value.
		for(FormField field: allFormFields) {
			allFields.put(field.pathNameSpace, field.getFieldValue(context));
		}
		
		// Groups each outdated field by where its stored value should come from. Fields in an
		// array with an immutable key join the group of the stored entry whose primary key matches
		// the form. Every other field joins the "Details" group with its stored value.
		for(Entry<String, Element> outofdateField: outofdateFields.entrySet()) {
			Element parent = isFieldArrayElement(schema, getFormattedPathKey(outofdateField.getKey()));
			if(parent != null && parent.isArrayElement() && !parent.isMutableKey()) {
				String primaryKeyPath = null;
				Element t = outofdateField.getValue();
				String formValue = null;
				if(t != null) {
					formValue = t.getElementValue();
				}

				if(formValue != null && !formValue.equals("")) {
					ArrayList<Element> profData = this.readAllArrayElementsForNameSpace(parent.getFirstChildElement());
					int extIndex = extractIndex(outofdateField.getKey());
					// fromZero is true, so an unindexed key passes -1 to alterPathForArrays.
					Element childTemp = getChildElement(parent, extIndex,true);
					Element primaryKey = Element.findPrimaryKeyPath(childTemp);

					// Only an indexed key sets the primary key path; without one,
					// getPrimaryKeyValue gets null and the field is not grouped at all.
					if(extIndex != -1 && primaryKey != null)
						primaryKeyPath = primaryKey.getPathKey();
					if(primaryKey != null) {
						String primaryKeyValueInForm = getPrimaryKeyValue(allFields, primaryKeyPath);	

						if(primaryKeyValueInForm != null && profData != null) {
							for(Element e: profData) {
								Element profPrimary = Element.findPrimaryKeyPath(e);
								// Each stored entry's leaf value is loaded before comparison, so
								// grouped leaves carry profile values, renamed to the form key.
								Element leafElement = Element.findLeafElement(e,getFormattedPathKey(outofdateField.getKey()));

								if(leafElement != null) {
									int profIndex = extractIndex(leafElement.getPathKey());
									String profPrimaryKey = replaceIndex(profPrimary.getPathKey(), profIndex);
									String value = profileStore.getData(leafElement.getPathKey());
									leafElement.setElementValue(value);
									String pkey = profileStore.getData(profPrimaryKey);
									if(pkey != null && primaryKeyValueInForm != null && pkey.equalsIgnoreCase(primaryKeyValueInForm)) {
										// Groups are keyed by the primary key value, so fields of
										// the same entry collect in one group.
										PopArrayGroupedElements cat = groupedPrimaryKey.get(primaryKeyValueInForm);
										if(cat == null) {
											cat = new PopArrayGroupedElements(primaryKeyPath, primaryKeyValueInForm);
										}
										leafElement.setPath(outofdateField.getKey());
										cat.getGroupedElements().add(leafElement);
										groupedPrimaryKey.put(primaryKeyValueInForm, cat);
									}
								}
							}
						}
					}
				}
			} else {
				// Looks up the raw key in the schema; for a mutable-key element the key is also
				// kept as its profile path.
				Element tempEle = schema.getElement(outofdateField.getKey());
				if(tempEle.isMutableKey()) {
					tempEle.setProfilePath(outofdateField.getKey());
				}
				String value = profileStore.getData(outofdateField.getKey());
				tempEle.setElementValue(value);
				PopArrayGroupedElements allUncat = groupedPrimaryKey.get(KEY_UNCATEGORIZED);
				if(allUncat == null) {
					allUncat = new PopArrayGroupedElements(KEY_UNCATEGORIZED, null);
				}
				allUncat.getGroupedElements().add(tempEle);
				groupedPrimaryKey.put(KEY_UNCATEGORIZED, allUncat);
			}
		}
		return groupedPrimaryKey;		
	}

	/**
	 * Rebuilds one parent element per group: the parent of the group's primary key, bound to the
	 * primary key's index, with every leaf filled from the group's values through assignElement.
	 * Results are keyed by the bound parent path.
	 */
	public LinkedHashMap<String, Element> contractElements(LinkedHashMap<String, PopArrayGroupedElements> groupedElements, Schema schema) {
		LinkedHashMap<String, Element> updateElements = new LinkedHashMap<String, Element>();
		for(Entry<String, PopArrayGroupedElements> groupedEle: groupedElements.entrySet()) {
			PopArrayGroupedElements allElements = groupedEle.getValue();
			String key = allElements.getPrimaryKey();
			Element primaryKey = schema.getElement(key).clone();
			String parentKey = primaryKey.getParentPathKey();
			Element parent = schema.getElement(parentKey).clone();
			int index = extractIndex(key);
			ArrayList<Element> allData = allElements.getGroupedElements();
			primaryKey.setElementValue(allElements.getPrimaryKeyValue());
			// Adds the primary key to the group's own list, so its value is filled into the tree
			// like any other leaf.
			allData.add(primaryKey);
			parent.alterPathForArrays(parent, index);
			if(parent != null && parent.hasChildElements()) {
				for(Element child: parent.getChildElements()) {
					assignElement(child, parent, allData);
				}
			}
			updateElements.put(parent.getPathKey(), parent);
		}
		return updateElements;
	}
	
	/**
	 * Folds form fields of the same array entry into one grouped element per entry, and passes
	 * other fields through under their form key. The first field of an entry creates a clone of
	 * the array whose primary key holds the stored value. Each field then copies its path, value
	 * and profile path onto the matching leaf.
	 */
	public LinkedHashMap<String, Element> contractElementsWithProfileData(LinkedHashMap<String, Element> fieldsMap, Schema schema) {
		LinkedHashMap<String, Element> allElements = new LinkedHashMap<String,Element>();
		for (Map.Entry<String, Element> entry : fieldsMap.entrySet()) {
			String formKey = entry.getKey();
			Element formElement = entry.getValue();
			String profileKey = formElement.getProfilePath();
			Element parentElement = isFieldArrayElement(schema, formElement.getPathKey());
			if(parentElement != null && parentElement.isArrayElement()) {
				parentElement = parentElement.clone();
				int idx = extractIndex(formElement.getPathKey());
				int profIdx = extractIndex(profileKey);
				Element child = parentElement.getFirstChildElement();
				child.alterPathForArrays(child, idx);
				Element stored = allElements.get(child.getPathKey());
				Element childElement;
				if(stored == null) {
					stored = parentElement;
					Element primaryKey = Element.findPrimaryKeyPath(parentElement);
					String tempPrimaryKey = primaryKey.getPathKey();
					// The primary key is read at the profile index, which can differ from the form
					// index: form "A.B[0].C" with profile "A.B[2].C" reads the key under [2].
					String profilePrimaryKey = replaceIndex(tempPrimaryKey, profIdx);
					String value = profileStore.getData(profilePrimaryKey);
					primaryKey.setElementValue(value);
					primaryKey.setProfilePath(profilePrimaryKey);
					parentElement.setIsGroupedElement(true);
					allElements.put(child.getPathKey(), parentElement);
				} 
				// Later fields of the same entry find the stored clone and fill another leaf in
				// it.
				childElement = Element.findLeafElement(stored, formElement.getFormattedPathKey());
				if(childElement != null) {
					childElement.setPath(formKey);
					childElement.setElementValue(formElement.getElementValue());
					childElement.setProfilePath(formElement.getProfilePath());
				}
			} else {
				allElements.put(formKey, formElement);
			}
		}
		return allElements;
	}

	/**
	 * Leaves take the value of the last entry in allData whose unindexed path matches, since later
	 * matches overwrite earlier ones.
	 */
	private void assignElement(Element child, Element parent, ArrayList<Element> allData) {
		if(child.hasChildElements()) {
			for(Element gc: child.getChildElements()) {
				assignElement(gc, child, allData);
			}
		} else {
			for(Element e: allData) {
				if(e.getFormattedPathKey().equals(child.getFormattedPathKey())) {
					child.setElementValue(e.getElementValue());
				}
			}
		}
		
	}

	/**
	 * Returns true at the first child that yields true. A child that is neither an array nor a
	 * field array yields true outright; an array leaf yields true only when its stored value is
	 * non-blank. A null element gives false.
	 */
	public boolean isArrayEmpty(BaseProfileStore profile, Element parent) {
		boolean flag = true;
		if(parent == null)
		{
			return false;
		}else{
			if(parent.isArrayElement() || parent.isFieldArray()){
				if(parent.hasChildElements()){
					List<Element> list = parent.getChildElements();
					for (int i = 0; i < list.size(); i++) {
						Element e = list.get(i);
						flag = isArrayEmpty(profile, e);
						if(flag){
							break;
						}
					}
				}else{
					String data = profile.getData(parent.getPathKey());
					flag = (data!=null && !data.trim().equals(""));
				}
			}
		}
		return flag;
	}
	
	/**
	 * True when any leaf under the element has a non-blank stored value, stopping at the first
	 * one; a null element gives false.
	 */
	public boolean hasData(BaseProfileStore profile, Element parent) {
		boolean flag = true;
		if(parent == null){
			flag = false;
		}else if(parent.hasChildElements()){
			List<Element> list = parent.getChildElements();
			for (int i = 0; i < list.size(); i++) {
				Element e = list.get(i);
				flag = hasData(profile, e);
				if(flag){
					break;
				}
			}
		}else{
			String data = profile.getData(parent.getPathKey());
			flag = (data!=null && !data.trim().equals(""));
		}
		return flag;
	}

	public void getRelevantData(BaseProfileStore profile, Element recursiveElement,
			HashSet<Element> relevantData, List<String> formFields, Schema schema, String formNamespace) {
		// Collects leaves with a missing or blank stored value, if the form lists them and they
		// may be shown incomplete, or if they are of non-recursive type.
		if(recursiveElement != null){
			// A blank non-recursive leaf may be swapped for its schema element, which can have
			// children, so the walk then descends into it.
			Element element = restoreChildElements(profile, recursiveElement, schema);
			if(element == null){
				return;
			}
			if(element.hasChildElements()){
				List<Element> list = element.getChildElements();
				for (int i = 0; i < list.size(); i++) {
					Element e = list.get(i);
					getRelevantData(profile, e, relevantData, formFields, schema, formNamespace);
				}
			}else{
				String data = profile.getData(element.getPathKey());
				boolean flag = (data!=null && !data.trim().equals(""));
				String recursivePath = element.getPathKey();
				if(recursivePath != null)
				{
					String formattedPathKey = getFormattedPathKey(recursivePath);
					if(formattedPathKey != null){
						if(element.isAddress()){
							try{
								// Address fields are matched by the form's namespace plus their
								// suffix: parent "AddressDetails.Home" and path
								// "AddressDetails.Home.Street" give formNamespace + ".Street". If
								// the parent path is longer, the unindexed path is kept.
								String subPath = recursivePath.substring(element.getParentPathKey().length(),element.getPathKey().length());
								formattedPathKey = formNamespace + subPath;
							}catch(java.lang.StringIndexOutOfBoundsException ex){
								Log.w(PopArrayManager.class.getSimpleName(), ex.getMessage() + " Could not find this fields path");
							}
						}

						boolean formContainsFields = (formFields.contains(formattedPathKey) && element.shouldShowIncompleteField());
						if(!flag && formContainsFields) {
							relevantData.add(element);
						}
						else if(!flag && element.isNonRecursiveType())
						{	
							relevantData.add(element);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Only a leaf of non-recursive type whose stored value is whitespace-only is replaced by the
	 * schema's element for its path; that may be null, which makes getRelevantData stop for it.
	 */
	private Element restoreChildElements(BaseProfileStore profile, Element recursiveElement, Schema schema){
		Element retVal = recursiveElement;
		if(!recursiveElement.hasChildElements() && recursiveElement.isNonRecursiveType()){
			if((profile.getData(recursiveElement.getPathKey()) != null)){
				//Case to check for junk data with many spaces
				if(profile.getData(recursiveElement.getPathKey()).trim().equals("")){
					retVal = schema.getElement(recursiveElement.getPathKey());
				}
			}
		}

		return retVal;
	}

	/**
	 * The first argument is the target and the second is walked as the source of profile paths and
	 * values.
	 */
	public void setFormDataWithProfileValues(Element outdatedParent, Element outOfDateField) {
		iterateThroughElements(outdatedParent, outOfDateField);
	}
	
	/**
	 * Copies the profile value and path of every leaf under selectedElement onto the leaf with the
	 * same unindexed path in outdatedField.
	 */
	private void iterateThroughElements(Element outdatedField, Element selectedElement) {
		List<Element> list = selectedElement.getChildElements();
		Element outdatedchild = null;
		if(list != null && list.size() > 0) {
			for(int i = 0; i < list.size(); i++) {
				outdatedchild = list.get(i);
				iterateThroughElements(outdatedField, outdatedchild);
			}
		} else {
			Element leaf = Element.findLeafElement(outdatedField, selectedElement.getFormattedPathKey());
			if(leaf != null) {
				String profileData = profileStore.getData(selectedElement.getPathKey());
				leaf.setProfilePath(selectedElement.getPathKey());
				leaf.setElementValue(profileData);
			}
		}
	
	}

	public List<Element> getNonArrayAddressElements(Element parentElement) {
		List<Element> retVal = null;
		// Only roots whose path starts with "AddressDetails" are handled; any other root gives
		// null.
		if(parentElement != null && parentElement.getPathKey().startsWith("AddressDetails"))
		{
			retVal = new ArrayList<Element>();
			for(Element child: parentElement.getChildElements()) {
				if(child != null && !child.isArrayElement()) {
					Element address = child.clone();
					removeHiddenElements(address);
					retVal.add(address);
				}
			}
		}

		return retVal;
	}
	
	private void removeHiddenElements(Element element) {
		if(element != null) {
			List<Element> childElements = element.getChildElements();
			// Stepping back after a removal keeps the element that moved into the freed slot from
			// being skipped; only direct children are checked.
			for(int i = 0; i < childElements.size(); i++) {
				Element child = childElements.get(i);
				if(child.isHiddenInCategory()) {
					childElements.remove(child);
					i--;
				}
			}
		}
		
	}

	/**
	 * Returns the first child that is both an array and an address, or null.
	 */
	public Element getExtraAddressElement(Element parentElement) {
		Element retVal = null;
		if(parentElement != null && parentElement.isAddress()) {
			
			for(Element child: parentElement.getChildElements()) {
				if(child != null && child.isArrayElement()) {
					if(child.isAddress()) {
						retVal = child;
						break;
					}
					
				}
			}
		}
		return retVal;
	}
	
	/**
	 * Lists the non-array address branches first, then every stored entry of the address array in
	 * ".All" order.
	 */
	public List<Element> getAddressElements(Element addressRoot) {
		List<Element> addressList = this.getNonArrayAddressElements(addressRoot);
		Element extraAddressElement = this.getExtraAddressElement(addressRoot);
		if(extraAddressElement != null) {
			Element firstChildElement = extraAddressElement.getFirstChildElement();
			if(firstChildElement != null) {
				List<Element> elements = this.readAllArrayElementsForNameSpace(firstChildElement);
				addressList.addAll(elements);
			}
			
		}
		
		return addressList;
	}
	
}
