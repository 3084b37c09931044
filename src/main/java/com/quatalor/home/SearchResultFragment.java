/*
 * Runs a case-insensitive text search over the profile schema and shows the matching elements in
 * an expandable list. onCreate reads the search text from the "data" argument and creates the
 * profile store, schema and array manager. onCreateView builds the list and adapter and then calls
 * searchElements. searchElements walks every root element, collects matches into searchResults
 * keyed by path key, and processSearch hands them to the adapter. Expanding a group collapses all
 * the others, and clicking an array-element group passes it to the array manager and reruns the
 * whole search.
 */
package com.quatalor.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.quatalor.core.BaseFragment;
import com.quatalor.core.R;
import com.quatalor.home.adapter.FSearchResultAdapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import net.nordedex.schema.Element;
import net.nordedex.schema.ElementType;
import net.nordedex.schema.Schema;
import net.nordedex.schema.Schema_;
import net.nordedex.schema.arrays.PopArrayManager;

public class SearchResultFragment extends BaseFragment {

	public static final String TAG = "search_result_tag";
	/**
	 * Matches keyed by element path key. Insertion order is the order the groups appear, and a
	 * repeated key keeps its first position.
	 */
	private final LinkedHashMap<String, Element> searchResults = new LinkedHashMap<String, Element>();
	private ExpandableListView mListView = null;
	private String mSearchtext = null;
	private PopArrayManager arrayManager = null;
	private ProfileStore profileStore = null;
	private Schema schema = null;
	private FSearchResultAdapter resultAdapter = null;

	/**
	 * Keeps at most one group open: expanding a group collapses every other one, hides that
	 * group's label and lets its child views take focus.
	 */
	ExpandableListView.OnGroupExpandListener onGroupExpandListener = new ExpandableListView.OnGroupExpandListener() {
		@Override
		public void onGroupExpand(int groupPosition) {

			for (int i = 0; i < resultAdapter.getGroupCount(); i++) {
				if (groupPosition != i) {
					mListView.collapseGroup(i);
				}
			}
			resultAdapter.hideGroupLabel(groupPosition);
			mListView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

		}
	};

	/**
	 * Undoes what the expand listener did: child views stop taking focus and the label comes back,
	 * with notifyDataSetChanged so the label shows at once.
	 */
	ExpandableListView.OnGroupCollapseListener onGroupCollapseListener = new ExpandableListView.OnGroupCollapseListener() {
		@Override
		public void onGroupCollapse(int groupPosition) {
			mListView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
			resultAdapter.showGroupLabel(groupPosition);
			resultAdapter.notifyDataSetChanged();
		}
	};

	public static SearchResultFragment newInstance(Bundle args) {

		SearchResultFragment fragment = new SearchResultFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Bundle arg = getArguments();
		if (arg != null) {
			mSearchtext = arg.getString("data");
		}

		// These must be set before onCreateView, since searchElements and the match checks use
		// schema, profileStore and arrayManager.
		profileStore = ProfileStore_.getInstance_(getActivity());
		schema = Schema_.getInstance_(getActivity());
		arrayManager = new PopArrayManager(profileStore);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View mainContainer = inflater.inflate(R.layout.f_fragment_searchresult, container, false);

		View emptyView = mainContainer.findViewById(android.R.id.empty);
		mListView = (ExpandableListView) mainContainer.findViewById(R.id.f_listview);
		// The adapter starts from whatever searchResults holds now; the real data arrives through
		// processSearch at the end of searchElements.
		List<Element> values = new ArrayList<Element>(searchResults.values());
		resultAdapter = new FSearchResultAdapter(getActivity(), values, this, mListView);
		mListView.setAdapter(resultAdapter);
		mListView.setOnGroupExpandListener(onGroupExpandListener);
		mListView.setOnGroupCollapseListener(onGroupCollapseListener);
		mListView.setEmptyView(emptyView);
		// Runs only after mListView and resultAdapter exist, because processSearch writes into
		// both.
		searchElements(mSearchtext);
		return mainContainer;
	}

	@Override
	public void onBackStackChanged() {

	}

	private void processSearch() {

		if (searchResults != null && searchResults.size() > 0) {
			getString(R.string.search_result, mSearchtext);
		} else {
			getString(R.string.no_search_result, mSearchtext);
		}

		// Each search replaces the adapter's data and sets the adapter again, which also attaches
		// the group click listener that handles array groups.
		if (searchResults != null) {
			ArrayList<Element> convertValues = new ArrayList<Element>(searchResults.values());
			resultAdapter.setAllData(convertValues);

			mListView.setAdapter(resultAdapter);
			mListView.setOnGroupClickListener(onGroupClickListener);

		}
	}

	/**
	 * Returns the last stored array entry of the root's first child, or null when there is no
	 * first child or the manager returns no list.
	 */
	private Element getLastAddedElement(Element rootElement) {

		// get the first child of the root namespace and return the last array
		// element stored for it
		Element firstChild = rootElement.getFirstChildElement();
		Element lastAddedElement = null;
		if (firstChild != null) {
			ArrayList<Element> arrayElements = arrayManager.readAllArrayElementsForNameSpace(firstChild);
			if (arrayElements != null) {
				lastAddedElement = arrayElements.get(arrayElements.size() - 1);
				return lastAddedElement;
			}

		}
		return lastAddedElement;
	}

	private void addArrayCount(Element rootElement) {

		if (arrayManager != null) {
			arrayManager.addNamespaceToProfile(rootElement, true);
		}
	}

	/**
	 * Rebuilds the results from scratch: it clears the old matches, reloads the schema, then
	 * searches each root. Roots whose path key begins with the address-details string are matched
	 * child by child as whole units, so an address is listed once if any field inside it matches.
	 * Every other root is walked by iterateThroughElements. The method ends by pushing the results
	 * to the list.
	 */
	public void searchElements(String searchText) {

		searchResults.clear();

		schema.loadSchema(getActivity());

		List<?> rootElements = schema.getRootElements();
		for (int i = 0; i < rootElements.size(); i++) {

			if (rootElements.get(i) instanceof Element) {
				Element baseElement = (Element) rootElements.get(i);
				if (rootElements.get(i) != null && baseElement.getPathKey().startsWith(getString(R.string.schema_address_details))) {

					List<Element> addressDetails = baseElement.getChildElements();
					// Lowercased once here, because the match helpers compare against lowercased
					// paths and values and expect the text to be lowercased already.
					String lowerSearchText = searchText != null ? searchText.toLowerCase() : null;
					for (Element subAdd : addressDetails) {

						if (isArrayChildrenMatched(subAdd, lowerSearchText)) {
							addToSearchResults(subAdd);
						}

					}
				} else {
					iterateThroughElements(null, baseElement, searchText.toLowerCase());
				}
			}
		}

		processSearch();
	}

	/**
	 * True as soon as one leaf field under the element matches by visible path or by stored value
	 * containing the text, at any depth.
	 */
	private boolean isArrayChildrenMatched(Element element, String searchText) {

		boolean matched = true;
		List<Element> nodeList = element.getChildElements();
		for (int i = 0; i < nodeList.size(); i++) {
			Element currentNode = nodeList.get(i);
			// Branch nodes recurse, and the first match anywhere below ends the whole check with
			// true.
			if (currentNode != null && currentNode.hasChildElements()) {
				if (isArrayChildrenMatched(currentNode, searchText)) {
					return matched;
				}
			} else {
				// Leaves without a display name are skipped and never match.
				if (currentNode == null || currentNode.getDisplayName() == null) {
					continue;
				}

				String data = profileStore.getData(currentNode.getPathKey());
				if (currentNode.getUserVisiblePath().toLowerCase().contains(searchText) || (data != null && data.toLowerCase().contains(searchText))) {

					return matched;

				}
			}
		}

		matched = false;

		return matched;
	}

	/**
	 * Walks one element. An array element with stored entries is checked as a whole, and then each
	 * stored entry is walked in turn; with no entries stored it is only checked as a whole. A
	 * field array is checked as a whole. Any other element is checked itself when it qualifies by
	 * type; a match there adds it and stops. Otherwise its children are walked, branches
	 * recursively and leaves by path or stored value.
	 */
	private void iterateThroughElements(Element parent, Element element, String searchText) {

		if ((element != null && element.isArrayElement())) {

			int count = arrayManager.getArrayElementCount(element.getFirstChildElement());
			if (count == 0) {

				if (isArrayChildrenMatched(element, searchText)) {
					addToSearchResults(element);
				}

			} else {
				if (isArrayChildrenMatched(element, searchText)) {
					addToSearchResults(element);
				}
				ArrayList<Element> listArray = arrayManager.readAllArrayElementsForNameSpace(element.getFirstChildElement());
				for (Element sub : listArray) {

					iterateThroughElements(parent, sub, searchText);
				}

			}

		} else if (element != null && element.isFieldArray()) {
			if (isArrayChildrenMatched(element, searchText)) {
				addToSearchResults(element);
			}
		} else if (element != null) {

			List<Element> nodeList = element.getChildElements();

			ElementType elementType = schema.getElementType(element);

			// Example: a leaf with a schema type qualifies, while a branch qualifies only when
			// isNonRecursiveType is true, so such an element can be listed itself instead of its
			// fields.
			if (elementType != null && ((!element.isNonRecursiveType() && !element.hasChildElements()) || element.isNonRecursiveType())) {
				if (element.getDisplayName() != null) {

					String data = profileStore.getData(element.getPathKey());
					if (element.getUserVisiblePath().toLowerCase().contains(searchText)) {
						addToSearchResults(element);
						// Returning here keeps the element's children out of the results, since
						// the element already stands for them.
						return;
					} else if (data != null && data.toLowerCase().contains(searchText)) {
						addToSearchResults(element);
						return;
					}
				}
			}

			for (int i = 0; i < nodeList.size(); i++) {
				Element currentNode = nodeList.get(i);
				if (currentNode != null && currentNode.hasChildElements()) {
					iterateThroughElements(element, currentNode, searchText);
				} else {
					if (currentNode == null || currentNode.getDisplayName() == null) {
						continue;
					}

					String data = profileStore.getData(currentNode.getPathKey());
					if (currentNode.getUserVisiblePath().toLowerCase().contains(searchText)) {
						addToSearchResults(currentNode);
					} else if (data != null && data.toLowerCase().contains(searchText)) {
						addToSearchResults(currentNode);
					}

				}
			}

		}

	}

	private void addToSearchResults(Element currentNode) {

		// Keyed by path key, so an element reached twice, for example once as an array entry and
		// once through its parent, is listed only once.
		searchResults.put(currentNode.getPathKey(), currentNode);
	}

	/**
	 * Array-element groups consume the click by returning true, so they never expand. The group is
	 * passed to addArrayCount and the search reruns so the list reflects the change. Other groups
	 * return false and expand or collapse as usual.
	 */
	private ExpandableListView.OnGroupClickListener onGroupClickListener = new ExpandableListView.OnGroupClickListener() {

		@Override
		public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

			Element groupElement = (Element) resultAdapter.getGroup(groupPosition);
			if (groupElement != null && groupElement.isArrayElement()) {
				addArrayCount(groupElement);

				// for refreshing the view
				searchElements(mSearchtext);
				return true;
			}
			return false;
		}

	};
}
