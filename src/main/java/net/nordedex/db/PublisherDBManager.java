package net.nordedex.db;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.bugsnag.android.Bugsnag;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import net.nordedex.db.model.FormField;
import net.nordedex.db.model.FormPop;
import net.nordedex.db.model.PublisherForm;
import net.nordedex.helper.matching.POPMatchingManager;
import net.nordedex.helper.matching.POPMatchingProviderFields;
import net.nordedex.schema.Element;
import net.nordedex.schema.ElementType;
import net.nordedex.schema.Schema;
import net.nordedex.schema.arrays.PopArrayManager;
import net.nordedex.schema.arrays.PopArrayValues;

public class PublisherDBManager {

	private static final String TAG = PublisherDBManager.class.getSimpleName();

	public static final String FORM_ID = "e9eeb9285af3d24a010e0454bc50a9ac8f6ea244c43c8a77af1137425ad1a335";

	private class FieldCheckingTask extends AsyncTask<Void, Void, Void> {

		public Context context;
		public Collection<Element> elements;
		public Schema schema;

		private PopArrayManager arrayManager;
		
		public FieldCheckingTask(ProfileStore profileStore) {
			arrayManager = new PopArrayManager(profileStore);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			checkPublisherDataInBackground(context, schema, elements, arrayManager);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Tells local listeners the outdated state may have changed, once the background check
			// has finished.
			Intent messageIntent = new Intent("pop-history-changed");
			LocalBroadcastManager.getInstance(context).sendBroadcast(messageIntent);
		}
		
	}
	
	/**
	 * Sets the profile keys to the elements if any exist, this is to allow us
	 * to update the database with any exported fields, i.e. Address[0].HouseNo
	 * might have an array path that differs from this, so point the element to
	 * the correct array for comparison with the publisher DB entry.
	 */
	public static void setProfileValuesToElements(Map<String, Element> elements, LinkedHashMap<String, PopArrayValues> profileExValues) {
		// A null map leaves every element's profile path unchanged.
		if (profileExValues != null) {
			
			for (Map.Entry<String, Element> entry : elements.entrySet()) {
				
				if (profileExValues.containsKey(entry.getKey())) {
					
					Element ele = entry.getValue();
					PopArrayValues profDetails = profileExValues.get(entry.getKey());
					// Points the element at the profile export path so later lookups compare
					// against the correct array entry.
					ele.setProfilePath(profDetails.getProfileKey());
				}
			}
			
		}
	}

	/**
	 * Checks matching publisher data with pop field values then updates the
	 * matching records if the data is outdated
	 * 
	 * @param context
	 * @param schema
	 * @param elements
	 * @param profileStore
	 */

	public static void checkPublisherDataAgainstProfileElements(final Context context, final Schema schema,
			final Collection<Element> elements, final ProfileStore profileStore) {
		PublisherDBManager pbm = new PublisherDBManager();
		FieldCheckingTask checkingTask = pbm.new FieldCheckingTask(profileStore);
		checkingTask.context = context;
		checkingTask.schema = schema;
		checkingTask.elements = elements;
		// API 11 and later runs on the thread pool executor, so the check runs in parallel with
		// other AsyncTasks rather than serially.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			checkingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			checkingTask.execute();
		}
	}

	/**
	 * Compares the profile data with the matching publisher fields, updates
	 * their out of date state and then the outdated count of every publisher
	 * that was touched.
	 * 
	 * @param context
	 * @param schema
	 * @param elements
	 * @param arrayManager
	 */

	public static void checkPublisherDataInBackground(final Context context, final Schema schema,
			final Collection<Element> elements, final PopArrayManager arrayManager) {
		try {
			FormPopHelper formPopHelper = OpenHelperManager.getHelper(context, FormPopHelper.class);

			Dao<PublisherForm, Integer> dao = formPopHelper.getDao(PublisherForm.class);
			// Runs the whole comparison in one ORMLite batch, so field and count updates are
			// committed together.
			dao.callBatchTasks(new Callable<Void>() {
				public Void call() throws Exception {
					List<Integer> publisherIds = new ArrayList<Integer>();
					String fieldProfileValue = null;

					POPMatchingManager popFieldMatchingManager = new POPMatchingManager();
					popFieldMatchingManager.setProvider(new POPMatchingProviderFields(context));

					FormPopHelper formPopHelper = OpenHelperManager.getHelper(context, FormPopHelper.class);

					// Each element is compared with every publisher field stored under the same
					// namespace.
					for (Element elem : elements) {
						String fieldNameSpace = elem.getFormattedPathKey();
						fieldProfileValue = elem.getElementValue();
						
						// A null element value falls back to the stored profile value for the raw
						// path key.
						if (fieldProfileValue == null) { 
							// no element value..
							ProfileStore profileStore = ProfileStore_.getInstance_(context);
							fieldProfileValue = profileStore.getData(elem.getPathKey());
						}
						
						String profilePath = null;
						
						if (elem.getProfilePath() != null) {
							// profile export value
							profilePath = elem.getProfilePath();
						} else {
							// element path key for matching
							profilePath = elem.getPathKey();
						}

						Element parentArray = arrayManager.isFieldArrayElement(schema, elem.getPathKey());
						ElementType elementType = schema.getElementType(elem);

						// Skips images, immutable primary-key elements themselves, and elements
						// outside any array. A null parentArray is rejected here before it is
						// dereferenced below.
						if (isFieldNotValid(elem, elementType, parentArray)) {
							continue;
						}

						try {
							List<FormField> list = getMatchingFormFields(formPopHelper, fieldNameSpace, profilePath,
									parentArray);
							FormField primaryKeyInForm = null;
							HashMap<String, FormField> primaryKeyCache = new HashMap<String, FormField>();
							for (FormField matchedPublisherField : list) {
								String fieldValue = null;
								
								// if array and immutable key and is a parent array element
								if (parentArray.isArrayElement() && !parentArray.isMutableKey()) {

									Element profilePrimaryKey = arrayManager.findPrimaryKeyNamespace(elem, parentArray);

									if (profilePrimaryKey == null) {
										continue;
									}

									String formPrimaryKeyPath = findFormPrimaryKey(matchedPublisherField, profilePrimaryKey);

									// The cache key joins the profile key path, the form key path
									// and the publisher id, so a lookup is done once per array
									// slot per publisher in this element's pass.
									String key = profilePrimaryKey.getFormattedPathKey() + formPrimaryKeyPath
											+ matchedPublisherField.publisherId;
									primaryKeyInForm = primaryKeyCache.get(key);

									if (primaryKeyInForm == null) {
										// there is no primary key
										primaryKeyInForm = getPrimaryKeyInForm(formPopHelper, primaryKeyCache,
												matchedPublisherField, profilePrimaryKey, formPrimaryKeyPath, key,
												primaryKeyInForm, context);
									}

									// Publisher fields with no stored key equal to the profile's
									// key value are left unchanged.
									if (primaryKeyInForm == null) {
										Log.e(TAG, "Could find primary key for " + elem.getPathKey());
										continue;
									}

									// Because the primary key may have
									// changed/updated, we need to check the
									// field value using the primary key in the
									// field's path namespace (otherwise we end
									// up comparing fields that
									// do not exist or are the incorrect
									// field)

									fieldValue = getFieldValueForMatchingField(formPopHelper, fieldNameSpace,
											matchedPublisherField, fieldValue, primaryKeyInForm, context);

								} else {
									fieldValue = matchedPublisherField.getFieldValue(context);
								}

								updateFieldIfOutdated(publisherIds, popFieldMatchingManager, formPopHelper, elem,
										fieldProfileValue, matchedPublisherField, fieldValue);

							}

						} catch (SQLException e) {
							Bugsnag.notify(e);
							// A query failure ends the whole batch early. Publishers touched so
							// far do not get their counts recalculated.
							return null;
						}
					}
					// Counts are recalculated once per touched publisher, after all field flags
					// have been written.
					updatePublisherFormsWithIds(publisherIds, formPopHelper);

					return null;
				}

			});
		} catch (Exception e) {
			Bugsnag.notify(e);
		}

	}

	private static String findFormPrimaryKey(FormField matchedPublisherField, Element profilePrimaryKey) {
		/*
		 * Determines which primary key namespace is need to query the form
		 * according to the index found in the field's namespace, i.e. the
		 * position of the primary key field in it's array
		 */

		String formPrimaryKeyPath = null;

		if (profilePrimaryKey != null) {

			String primaryKeyNamespace = profilePrimaryKey.getPathKey();
			// The index in the publisher field's path picks the slot of the primary key. With no
			// index, the key's formatted path without an index is used.
			int index = PopArrayManager.extractIndex(matchedPublisherField.pathNameSpace);

			if (index != -1) {
				formPrimaryKeyPath = PopArrayManager.replaceIndex(primaryKeyNamespace, index);
			} else {
				formPrimaryKeyPath = PopArrayManager.getFormattedPathKey(primaryKeyNamespace);
			}
		}
		return formPrimaryKeyPath;
	}

	private static boolean isFieldNotValid(Element elem, ElementType elementType, Element parentArray) {
		// Returns true for fields to skip; parentArray is null when the element is not inside an
		// array.
		return elementType.type == ElementType.Type.IMAGE || (elem.isArrayElement() && elem.isPrimaryKey() && !elem.isMutableKey())
				|| parentArray == null;
	}

	private static boolean updatePublisherFormsWithIds(List<Integer> publisherIds, FormPopHelper formPopHelper) {
		for (Integer publisherId : publisherIds) {

			try {
				Dao<PublisherForm, Integer> dao = formPopHelper.getDao(PublisherForm.class);
				List<PublisherForm> list = dao.queryBuilder().where().eq("id", publisherId)
						.query();

				if (list.size() > 0) {
					/*
					 * Set the not out of date count so that we know which form
					 * does not have any outdated fields and does not require
					 * updating and therefore should allow the user to check the
					 * changes in the app.
					 */
					long count = formPopHelper.getDao(FormField.class).queryBuilder().where()
							.eq("publisherId", publisherId).and().eq("outOfDate", true)
							.countOf();

					PublisherForm form = list.get(0);
					form.noOfFieldsObsolete = (int) count;

					dao.update(form);
				}

			} catch (SQLException e) {
				Bugsnag.notify(e);
				// Stops at the first SQL error, leaving later publishers uncounted. The return
				// value tells the caller whether that happened.
				return true;
			}
		}

		return false;
	}

	private static void updateFieldIfOutdated(List<Integer> publisherIds, POPMatchingManager popFieldMatchingManager,
			FormPopHelper formPopHelper, Element elem, String fieldProfileValue, FormField matchedPublisherField,
			String fieldValue) throws SQLException {

		/*
		 * If pop fieldValue exists, check fieldValue matches
		 * formFiledValueFromThisPop, if so ignore else check profile and
		 * update database if needed
		 */

		Dao<FormField, Integer> formFieldDao = formPopHelper.getDao(FormField.class);

		// A missing stored value or an exact match counts as up to date. An empty profile value
		// never marks a field out of date.
		if (fieldValue != null) {

			if (fieldValue.equals(fieldProfileValue)) {
				matchedPublisherField.outOfDate = false;
			} else {
				// Out of date if the profile has a value that doesn't match
				matchedPublisherField.outOfDate = fieldProfileValue != null
						&& fieldProfileValue.length() > 0
						&& !popFieldMatchingManager.matchElement(matchedPublisherField.fieldNameSpace,
								fieldProfileValue, fieldValue, elem);
			}

		} else {
			matchedPublisherField.outOfDate = false;
		}

		formFieldDao.update(matchedPublisherField);

		boolean alreadyAdded = false;

		// Linear search keeps publisherIds free of duplicates; the list is only ever small per
		// batch.
		for (Integer publisherId : publisherIds) {
			if (publisherId.intValue() == matchedPublisherField.publisherId) {
				alreadyAdded = true;
				break;
			}
		}

		if (!alreadyAdded) {
			publisherIds.add(matchedPublisherField.publisherId);
		}
	}

	private static String getFieldValueForMatchingField(FormPopHelper formPopHelper, String fieldNameSpace,
			FormField matchedPublisherField, String fieldValue, FormField primaryKeyInForm, Context context)
			throws SQLException {

		Dao<FormField, Integer> formFieldDao = formPopHelper.getDao(FormField.class);

		String finalPath = getMatchedPathNameSpace(matchedPublisherField, primaryKeyInForm);
		List<FormField> field = formFieldDao.queryBuilder().where()
				.eq("fieldNameSpace", fieldNameSpace).and().eq("pathNameSpace", finalPath)
				.and().eq("publisherId", matchedPublisherField.publisherId).query();

		// When no field exists at the remapped path, the value passed in, null from the caller, is
		// returned.
		if (field != null && field.size() > 0) {
			fieldValue = field.get(0).getFieldValue(context);
		}

		return fieldValue;
	}

	private static String getMatchedPathNameSpace(FormField matchedPublisherField, FormField primaryKeyInForm) {
		/*
		 * If array add the index found in publisher namespace however use the
		 * primary key namespace as this may have been updated
		 */
		String pathNameSpace = primaryKeyInForm.pathNameSpace;
		String publisherFormNS = matchedPublisherField.pathNameSpace;
		String finalPath;

		// The index comes from the primary key's current path, while the rest of the path comes
		// from the publisher field.
		int index = PopArrayManager.extractIndex(pathNameSpace);

		if (index != -1) {
			finalPath = PopArrayManager.replaceIndex(publisherFormNS, index);
		} else {
			finalPath = publisherFormNS;
		}
		return finalPath;
	}

	private static FormField getPrimaryKeyInForm(FormPopHelper formPopHelper,
			HashMap<String, FormField> primaryKeyCache, FormField matchedPublisherField, Element profilePrimaryKey,
			String formPrimaryKeyPath, String key, FormField primaryKeyInForm, Context context) throws SQLException {

		Dao<FormField, Integer> formFieldDao = formPopHelper.getDao(FormField.class);

		List<FormField> allPrimaryKeys = formFieldDao.queryBuilder().where()
				.eq("fieldNameSpace", profilePrimaryKey.getFormattedPathKey()).and()
				.eq("pathNameSpace", formPrimaryKeyPath).and()
				.eq("publisherId", matchedPublisherField.publisherId).query();

		// we need to find the matching primary key from the publisher
		// records and the current stored pop

		
		for (FormField primaryKeys : allPrimaryKeys) {
			String formPrimaryKey = primaryKeys.getFieldValue(context);
			
			// The profile key value is compared exactly with each stored key. A null profile value
			// never matches, and only matches are cached.
			if (profilePrimaryKey.getElementValue() != null && profilePrimaryKey.getElementValue().equals(formPrimaryKey)) {
				primaryKeyInForm = primaryKeys;
				primaryKeyCache.put(key, primaryKeyInForm);
				break;
			}

		}
		return primaryKeyInForm;
	}

	private static List<FormField> getMatchingFormFields(FormPopHelper formPopHelper, String fieldNameSpace,
			String profilePath, Element parentArray) throws SQLException {

		Dao<FormField, Integer> formFieldDao = formPopHelper.getDao(FormField.class);

		List<FormField> list;
		
		/**
		 * If mutable key, create the Profile path for match the matching field
		 * for this element
		 */
		if (parentArray != null && parentArray.isArrayElement() && parentArray.isMutableKey()) {
			// Mutable-key arrays are matched by profile namespace, because their indices are
			// renumbered when objects are removed.
			list = formFieldDao.queryBuilder().where().eq("profileNameSpace", profilePath).query();
		} else {
			list = formFieldDao.queryBuilder().where().eq("fieldNameSpace", fieldNameSpace).query();
		}
		return list;
	}

	/**
	 * @param formHelper
	 */
	public static int totalNumberOfPublisherFormsOutOfDate(FormPopHelper formHelper) {

		int i = 0;
		try {
			i = (int) formHelper.getDao(PublisherForm.class).queryBuilder().where()
					.gt("noOfFieldsObsolete", 0).and().eq("alertDisabled", false)
					.and().eq("hidden", false).countOf();
		} catch (SQLException e) {
			Bugsnag.notify(e);
		}

		return i;
	}

	/**
	 * Fetches the total number of pop history for a given publisher form
	 * 
	 * @param context
	 * @param form
	 * @return
	 */
	public static int totalNumberOfPopHistoryForPublisherForm(Context context, PublisherForm form) {

		FormPopHelper formPopHelper = OpenHelperManager.getHelper(context,
				FormPopHelper.class);
		
		int count = 0;

		try {
			
			// Only the form with id FORM_ID is further split by domain; other forms are counted by
			// form id alone.
			if (form.formId.equals(FORM_ID) && form.domain != null) {
				count = (int) formPopHelper
						.getDao(FormPop.class)
						.queryBuilder()
						.where()
						.eq("form_id",
								form.formId)
						.and()
						.eq("domain",
								form.domain).countOf();
			} else {
				count = (int) formPopHelper
						.getDao(FormPop.class)
						.queryBuilder()
						.where()
						.eq("form_id",
								form.formId).countOf();		
			}

		} catch (SQLException e) {
			Bugsnag.notify(e);
		}
		
		return count;
	}

	/**
	 * @param context
	 */
	public static List<PublisherForm> allOutOfDatePublishers(Context context) {

		FormPopHelper formPopHelper = OpenHelperManager.getHelper(context, FormPopHelper.class);
		List<PublisherForm> list = null;
		try {
			list = formPopHelper.getDao(PublisherForm.class).queryBuilder()
					.orderBy("lastUpdatedDate", false).where()
					.gt("noOfFieldsObsolete", 0).and()
					.eq("alertDisabled", false).and().eq("hidden", false).query();
		} catch (SQLException e) {
			Bugsnag.notify(e);
		}

		// Returns null when the query fails.
		return list;
	}

	public static List<PublisherForm> allPublishers(Context context) {
		FormPopHelper formPopHelper = OpenHelperManager.getHelper(context, FormPopHelper.class);
		List<PublisherForm> list = null;
		try {
			list = formPopHelper.getDao(PublisherForm.class).queryBuilder()
					.orderBy("lastUpdatedDate", false).query();
		} catch (SQLException e) {
			Bugsnag.notify(e);
		}

		return list;
	}

	public static List<FormField> allPublisherFields(Context context) {
		FormPopHelper formPopHelper = OpenHelperManager.getHelper(context, FormPopHelper.class);
		List<FormField> list = null;
		try {
			list = formPopHelper.getDao(FormField.class).queryBuilder().query();
		} catch (SQLException e) {
			Bugsnag.notify(e);
		}

		return list;
	}

	/**
	 * @param context
	 * @param publisherId
	 * @return
	 */
	public static List<FormField> allOutOfDateFieldsForForm(Context context, int publisherId) {
		FormPopHelper formPopHelper = OpenHelperManager.getHelper(context, FormPopHelper.class);

		List<FormField> list = null;
		try {
			list = formPopHelper.getDao(FormField.class).queryBuilder().where()
					.eq("publisherId", publisherId).and().eq("outOfDate", true).query();
		} catch (SQLException e) {
			Bugsnag.notify(e);
		}
		return list;
	}

	/**
	 * @param publisherId
	 */
	public static List<FormField> getPublisherUpdateFields(Context mContext, int publisherId) {

		List<FormField> list = null;
		FormPopHelper pdbh = OpenHelperManager.getHelper(mContext, FormPopHelper.class);

		try {
			// ORMLite joins these clauses in order, so the outOfDate-or-trackNew pair is ANDed
			// with the publisherId as a whole.
			list = pdbh.getDao(FormField.class).queryBuilder().where()
					.eq("outOfDate", true).or()
					.eq("trackNew", true).and()
					.eq("publisherId", publisherId)
					.query();
		} catch (SQLException e) {
			Bugsnag.notify(e);
		}

		return list;
	}

	/**
	 * Returns all the FormFields for the supplied publisher ID
	 * 
	 * @param mContext
	 * @param publisherId
	 * @return
	 */
	public static List<FormField> getPublisherFields(Context mContext, int publisherId) {

		List<FormField> list = null;
		FormPopHelper pdbh = OpenHelperManager.getHelper(mContext, FormPopHelper.class);

		try {
			list = pdbh.getDao(FormField.class).queryBuilder().where()
					.eq("publisherId", publisherId).query();
		} catch (SQLException e) {
			Bugsnag.notify(e);
		}

		return list;
	}

	/**
	 * @param formId
	 * @return
	 */
	public static PublisherForm loadPublisherForm(Context context, String formId, String domain) {
		PublisherForm form = null;
		FormPopHelper helper = OpenHelperManager.getHelper(context, FormPopHelper.class);
		if (formId == null) {
			return null;
		}

		try {
			List<PublisherForm> list = null;
			// Records for FORM_ID are also keyed by domain. With a null domain the first record
			// for that form id is returned.
			if ((formId != null && formId.equals(FORM_ID)) && domain != null) {
				list = helper.getDao(PublisherForm.class).queryBuilder()
						.where().eq("formId", formId)
						.and().eq("domain", domain)
						.query();
			} else {
			  list = helper.getDao(PublisherForm.class).queryBuilder()
					.where().eq("formId", formId).query();
						
			}
			
			if (list != null && list.size() > 0) {
				form = list.get(0);
			} 
		} catch (SQLException e) {
			Bugsnag.notify(e);
		}
		return form;
	}

	private static List<FormField> loadFormFieldsForPublisherId(Context context, int id) {
		List<FormField> list = null;
		FormPopHelper helper = OpenHelperManager.getHelper(context, FormPopHelper.class);

		try {
			list = helper.getDao(FormField.class).queryBuilder().where()
					.eq("publisherId", id).query();
		} catch (SQLException e) {
			Bugsnag.notify(e);
		}
		return list;
	}

	private static void removeOutdatedReferenceFromPublisher(Context context, Map<String, Element> fields,
			int publisherId, Schema schema, ProfileStore profileStore, PopArrayManager manager) {
		/**
		 * For recently deleted arrays make sure and update the publisher with
		 * the array reference.
		 */

		for (Map.Entry<String, Element> entry : fields.entrySet()) {

			Element temp = entry.getValue();

			if (temp != null && temp.isArrayElement()) {
				removeArrayReferenceFromPublisher(context, temp.getFirstChildElement().getPathKey(), publisherId);
			} else if (temp != null) { // check for parent array
				String path = temp.getPathKey();

				Element parent = manager.isFieldArrayElement(schema, path);

				if (parent != null && parent.isArrayElement()) {

					// check if the parent contigious has an item in our
					// profile
					Element firstChild = parent.getFirstChildElement();

					if (firstChild != null) {
						int index = PopArrayManager.extractIndex(path);

						temp = firstChild.clone();
						temp.alterPathForArrays(temp, index);

						removeArrayReferenceFromPublisher(context, temp.getPathKey(), publisherId);
					}

				}
			}

		}
	}

	/**
	 * @param schema
	 * @param filledForm
	 * @param formFields
	 */
	public static void savePublisherForm(final Context context, final Schema schema,
			final ProfileStore profileStore, final FormPop filledForm, final Map<String, Element> formFields) {
		try {

			final FormPopHelper formPopHelper = OpenHelperManager.getHelper(context, FormPopHelper.class);
			Dao<PublisherForm, Integer> dao = formPopHelper.getDao(PublisherForm.class);

			// All reads and writes for one submitted form run as a single ORMLite batch on the
			// PublisherForm DAO.
			dao.callBatchTasks(new Callable<Void>() {
				public Void call() throws Exception {
					PopArrayManager manager = new PopArrayManager(profileStore);
					final POPMatchingManager popFieldMatchingManager = new POPMatchingManager();
					popFieldMatchingManager.setProvider(new POPMatchingProviderFields(context));

					PublisherForm form = getPublisherForm(filledForm, context, formPopHelper);

					// Nothing is saved when the pop has no form id or the publisher form could not
					// be created.
					if (form != null) {
						deletePrimaryKeyFields(manager, form, formFields, schema, formPopHelper, context);
						Element element;

						for (Map.Entry<String, Element> entry : formFields.entrySet()) {
							boolean isFieldExisting = false;

							element = schema.getElement(entry.getKey());

							// skip elements missing from the schema and images
							if (isUnhandledField(element, schema)) {
								continue;
							}

							String profileValue = null;
							String profileKey = null;
							
							Element arr = manager.isFieldArrayElement(schema, entry.getKey());
							
							if(isPrimaryKeyElement(arr)) {
								// Lookup query via array manager
								String[] keyPair = manager.getDataFromProfile(arr, entry.getKey(), entry.getValue().getElementValue(), element, Element.convertElementsToValues(formFields), null);
								
								// The profile lookup is used only when it returns exactly a key
								// and a value. Otherwise both stay null and the field is neither
								// out of date nor keyed.
								if (keyPair != null && keyPair.length == 2) {
									profileKey = keyPair[0];
									profileValue = keyPair[1];
								}
								
							} else if (arr != null && arr.isMutableKey() && entry.getValue() != null && entry.getValue().getProfilePath() != null) {
								// get profile value from path
								profileValue = profileStore.getData(entry.getValue().getProfilePath());
							} else {
								profileValue = profileStore.getData(entry.getKey());
								profileKey = entry.getKey();
							}
							
							// An explicit profile path on the submitted element overrides whatever
							// key the branches above chose.
							if (entry.getValue() != null && entry.getValue().getProfilePath() != null) {
								// if a profile path exists use it as the profile namespace
								profileKey = entry.getValue().getProfilePath();
							}
							
							boolean isFieldOutOfDate = false;

							// Marked out of date only when the profile holds a non-empty value
							// that differs from the submitted one. The matching manager below then
							// gets a chance to treat the two as equivalent.
							if (profileValue != null && profileValue.length() > 0 && !profileValue.equals(entry.getValue().getElementValue())) {
								// profile available
								isFieldOutOfDate = true;
							}

							if (isFieldOutOfDate && profileValue != null && profileValue.length() > 0
									&& entry.getValue().getElementValue() != null) {
								// Profile value not same as field value - now
								// check to see if it's different
								String namespace = entry.getKey();
								Element formElement = entry.getValue();
								String formNameSpace = PopArrayManager.getFormattedPathKey(namespace);
								String formValue = formElement.getElementValue();
								isFieldOutOfDate = !popFieldMatchingManager.matchElement(formNameSpace, profileValue,
										formValue, formElement);
							}

							String namespaceInPublisherDB = entry.getKey();
							// Reloaded for every entry, so a field created earlier in this loop is
							// seen by later entries.
							List<FormField> publisherCopyOfFields = loadFormFieldsForPublisherId(context, form.id);
							for (FormField formField : publisherCopyOfFields) {
								// arr is the root element for fields outside any array, so it is
								// null only for keys the schema lacks, which were skipped above.
								if (arr == null) {
									continue;
								}
								// A field matches on its full path namespace, or, for
								// immutable-key arrays, on its formatted field namespace.
								// Mutable-key arrays match on profile namespace instead, since
								// their indices can shift when objects are removed.
								boolean condition1 = (!arr.isMutableKey() && formField.fieldNameSpace != null && namespaceInPublisherDB.equals(formField.fieldNameSpace)) || (formField.pathNameSpace != null && namespaceInPublisherDB.equals(formField.pathNameSpace));
								boolean condition2 = (arr.isMutableKey() && formField.profileNameSpace != null && profileKey != null && profileKey.equals(formField.profileNameSpace));
								if (condition1 || condition2) {
									isFieldExisting = true;

									formField.setFieldValue(context, entry.getValue().getElementValue());
									formField.profileNameSpace = profileKey;
									formField.outOfDate = isFieldOutOfDate;
									formField.trackNew = false; // we can now track existing new fields since they're now existing
									try {
										formPopHelper.getDao(FormField.class).update(formField);
									} catch (SQLException e) {
										e.printStackTrace();
										Bugsnag.notify(e);
									}

									break;
								}
							}

							// create new field
							if (!isFieldExisting) {
								createNewFormField(form, entry, profileKey, isFieldOutOfDate, context, formPopHelper);
							}

						}
						// update the no outdated fields
						updatePublisherOutdatedFieldCount(form, formPopHelper);						
						
						// update and removed arrays fields that have been deleted recently 
						removeOutdatedReferenceFromPublisher(context, formFields, form.id, schema, profileStore, manager);	


					}

					return null;
				}

			});
		} catch (Exception e) {
			e.printStackTrace();
			Bugsnag.notify(e);
		}

	}

	/**
	 * Remove any fields that have changed primary key references within
	 * publichser record, e.g. a list of three people. The form
	 * pop saves the namespace with the index i.e. Person[0] however when the
	 * button is pressed this index could be inccorect and should actually be
	 * Person[2..3] depending upon how they were ordered at the time. I.e. if
	 * the third person was removed, the user might return to the arrays screen and
	 * still see the first two people whcih will map to their correct
	 * indexes. This however does not match with the form fields mapping to the
	 * correct indexes, i.e. the FormField namespace will not be correct, hense
	 * we find the Primary Keys within form data and check to see whether they
	 * have changed location within the array, if so we delete them since this is
	 * where we store the creation/update date.
	 * 
	 * @param manager
	 * @param form
	 * @param fields
	 * @param schema
	 * @param formPopHelper
	 * @param context
	 */
	private static void deletePrimaryKeyFields(PopArrayManager manager, PublisherForm form,
			Map<String, Element> fields, Schema schema, FormPopHelper formPopHelper, Context context) {

		// Works on clones of the submitted elements, so the lookups below can change element state
		// without touching the caller's map.
		LinkedHashMap<String, Element> copyOfFormFields = getCopyOfFormFields(fields);

		ArrayList<String> namespacetodelete = new ArrayList<String>();
		ArrayList<String> profilenamespacetodelete = new ArrayList<String>();
		getFieldsThatDontMatchPK(manager, form, copyOfFormFields, namespacetodelete, profilenamespacetodelete, schema,
				formPopHelper, context);
		// Deletion runs before the save loop in savePublisherForm, so fields whose key moved are
		// recreated from the current submission rather than updated at their old index.
		deleteFormFields(form.id, namespacetodelete, formPopHelper);
		deleteFormFieldsProfileNameSpace(form.id, profilenamespacetodelete, formPopHelper);

	}

	private static void getFieldsThatDontMatchPK(PopArrayManager manager, PublisherForm form,
			LinkedHashMap<String, Element> copyOfFormFields, ArrayList<String> namespacetodelete,
			ArrayList<String> profilenamespacetodelete, Schema schema, FormPopHelper formPopHelper, Context context) {
		boolean isPrimaryKeyChanged;
		HashMap<String, FormField> dbPrimaryKeyCache = new HashMap<>();


		HashMap<String, String> tempFormValues = new HashMap<String, String>();


		for (Map.Entry<String, Element> entry : copyOfFormFields.entrySet()) {

			isPrimaryKeyChanged = false;
			String formNameSpace = entry.getKey();
			Element schemaElement = schema.getElement(formNameSpace);
			ElementType elementType = schema.getElementType(schemaElement);
			if (elementType.type == ElementType.Type.IMAGE) {
				continue;
			}

			Element parentArray = manager.isFieldArrayElement(schema,
					PopArrayManager.getFormattedPathKey(entry.getKey()));

			if (isPrimaryKeyElement(parentArray)) {

				Element primaryKeyElement = getPrimaryKeyElement(manager, entry, parentArray);

				if (primaryKeyElement == null) {
					continue;
				}

				String pkValueInPoppedData = manager.getPrimaryKeyValueElement(copyOfFormFields,
						primaryKeyElement.getPathKey());
				
				FormField formPrimaryKey;
				try {

					// The cache key joins the formatted path, the raw path and the form id, so
					// equal paths in two forms never share an entry.
					String primaryKeyCacheKey = primaryKeyElement.getFormattedPathKey() + primaryKeyElement.getPathKey() + form.id;
					
					formPrimaryKey = dbPrimaryKeyCache.get(primaryKeyCacheKey);
					
					if (formPrimaryKey == null) {
						formPrimaryKey = getFormPrimaryKey(form, primaryKeyElement, formPopHelper);
					}
					
					if (formPrimaryKey != null) {
						String dbFormPrimaryKeyValue;
						
						// Caches decoded key values by path namespace, so a key shared by several
						// fields in the same array is read and decoded only once per save.
						if (!tempFormValues.containsKey(formPrimaryKey.pathNameSpace)) {
							dbFormPrimaryKeyValue = formPrimaryKey.getFieldValue(context);
							tempFormValues.put(formPrimaryKey.pathNameSpace, dbFormPrimaryKeyValue);
						} else {
							dbFormPrimaryKeyValue = tempFormValues.get(formPrimaryKey.pathNameSpace); 
						}
						
						// The flag is set when the stored and popped key values differ, and only
						// then is the stored namespace queued for deletion. A null value on either
						// side keeps the field.
						if (dbFormPrimaryKeyValue != null && pkValueInPoppedData != null
								&& !dbFormPrimaryKeyValue.equals(pkValueInPoppedData)) {
							isPrimaryKeyChanged = true;
						} else {
							isPrimaryKeyChanged = false;
						}
						
						if (isPrimaryKeyChanged) {
							namespacetodelete.add(formPrimaryKey.pathNameSpace);
						}
					}

				} catch (SQLException e) {
					e.printStackTrace();
					Bugsnag.notify(e);
				}

			}

			// only remove mutable keys
			if (parentArray != null && !isPrimaryKeyChanged && parentArray.isArrayElement() && parentArray.isMutableKey()) {
				profilenamespacetodelete.add(formNameSpace);
			}
		}
	}

	@Nullable
	private static PublisherForm getPublisherForm(final FormPop filledForm, final Context context,
			final FormPopHelper formPopHelper) {
		PublisherForm form;
		try {
			if (filledForm.form_id == null) {
				return null;
			}

			PublisherForm storedForm = loadPublisherForm(context, filledForm.form_id, filledForm.domain);
			form = createPublisherForm(storedForm, filledForm, formPopHelper);
		} catch (SQLException e) {
			Bugsnag.notify(e);
			return null;
		}
		return form;
	}

	@NonNull
	private static LinkedHashMap<String, Element> getCopyOfFormFields(Map<String, Element> fields) {
		LinkedHashMap<String, Element> copyOfFormFields = new LinkedHashMap<>();
		
		for (Map.Entry<String, Element> entry : fields.entrySet()) {
			copyOfFormFields.put(entry.getKey(), entry.getValue().clone());
		}
		return copyOfFormFields;
	}

	private static boolean isPrimaryKeyElement(Element arrayParent) {
		return arrayParent != null && arrayParent.isArrayElement() && !arrayParent.isMutableKey();
	}

	private static Element getPrimaryKeyElement(PopArrayManager manager, Map.Entry<String, Element> entry, Element parent) {
		
		Element value = entry.getValue();
		
		// The index is taken from the element's profile path, or from the form key when the
		// element has none, as a password has not, and selects which array child supplies the
		// primary key path.
		int extIndex = PopArrayManager.extractIndex(value.getProfilePath() != null ? value.getProfilePath() : entry.getKey());
		
		Element childTemp = manager.getChildElement(parent, extIndex, true);
		
		return Element.findPrimaryKeyPath(childTemp);
	}

	private static FormField getFormPrimaryKey(PublisherForm form, Element primaryKeyElement,
			FormPopHelper formPopHelper) throws SQLException {
		FormField formPrimaryKey;
		// A missing form key is matched as an empty pathNameSpace.
		String formKey = primaryKeyElement.getFormKey() != null ? primaryKeyElement.getFormKey() : "";

		formPrimaryKey = null;

		List<FormField> formFields = formPopHelper
				.getDao(FormField.class)
				.queryBuilder()
				.where()
				.eq("fieldNameSpace",
						primaryKeyElement.getFormattedPathKey()).and()
				.eq("pathNameSpace", formKey).and()
				.eq("publisherId", form.id).query();
		
		if (formFields != null && formFields.size() > 0) {
			formPrimaryKey = formFields.get(0);
		}

		return formPrimaryKey;
	}

	/**
	 * Returns true when the element is missing or is an image, i.e. a field
	 * that can't be handled; false otherwise.
	 */
	private static boolean isUnhandledField(Element element, Schema schema) {
		boolean valid = true;

		if (element != null) {
			ElementType et = schema.getElementType(element);
			if (et.type != ElementType.Type.IMAGE) {
				valid = false;
			}
		}
		return valid;
	}

	private static void updatePublisherOutdatedFieldCount(PublisherForm form, FormPopHelper formPopHelper) {
		// update the no outdated fields
		try {
			// The count is the number of outOfDate rows for this form. trackNew fields are not
			// included.
			List<FormField> formFields = formPopHelper
					.getDao(FormField.class).queryBuilder().where()
					.eq("outOfDate", true).and()
					.eq("publisherId", form.id).query();
			form.noOfFieldsObsolete = formFields.size();
			formPopHelper.getDao(PublisherForm.class).update(form);
		} catch (SQLException e) {
			e.printStackTrace();
			Bugsnag.notify(e);
		}

	}

	private static void createNewFormField(PublisherForm form, Map.Entry<String, Element> entry, String profileKey,
			boolean isFieldOutOfDate, Context context, FormPopHelper formPopHelper) {
		FormField newField = new FormField();
		// fieldNameSpace keeps the index-free form of the key, while pathNameSpace keeps the
		// indexed key as submitted.
		newField.fieldNameSpace = PopArrayManager.getFormattedPathKey(entry.getKey());
		newField.pathNameSpace = entry.getKey();
		newField.profileNameSpace = profileKey;
		newField.setFieldValue(context, entry.getValue().getElementValue());
		newField.outOfDate = isFieldOutOfDate;
		newField.trackNew = false;
		newField.publisherId = form.id;

		try {

			formPopHelper.getDao(FormField.class).create(newField);

		} catch (SQLException e) {
			e.printStackTrace();
			Bugsnag.notify(e);
		}

	}

	private static void deleteFormFieldsProfileNameSpace(int id, ArrayList<String> profilenamespacetodelete,
			FormPopHelper formPopHelper) {
		for (String profileNamespace : profilenamespacetodelete) {
			try {
				DeleteBuilder<FormField, ?> deleteBuilder = formPopHelper.getDao(FormField.class).deleteBuilder();
				deleteBuilder.where().eq("profileNameSpace", profileNamespace).and()
						.eq("publisherId", id);
				deleteBuilder.delete();
			} catch (SQLException e) {
				e.printStackTrace();
				Bugsnag.notify(e);
			}
		}

	}

	private static void deleteFormFields(int id, ArrayList<String> namespacetodelete, FormPopHelper formPopHelper) {
		for (String pathNamespace : namespacetodelete) {
			try {
				DeleteBuilder<FormField, ?> deleteBuilder = formPopHelper.getDao(FormField.class).deleteBuilder();
				deleteBuilder.where().eq("pathNameSpace", pathNamespace).and()
						.eq("publisherId", id);
				deleteBuilder.delete();
			} catch (SQLException e) {
				e.printStackTrace();
				Bugsnag.notify(e);
			}
		}

	}

	@NonNull
	private static PublisherForm createPublisherForm(PublisherForm form, FormPop filledForm,
			FormPopHelper formPopHelper) throws SQLException {
		// Creates the row first so the form has a database id that new FormFields can reference as
		// publisherId.
		if (form == null) {
			form = new PublisherForm();
			form.formId = filledForm.form_id;
			form.domain = filledForm.domain;
			form.noOfFieldsObsolete = 0;
			form.alertDisabled = false;
			form.hidden = false;

			formPopHelper.getDao(PublisherForm.class).create(form);
		}

		if (filledForm.publisher_name != null) {
			form.publisherName = filledForm.publisher_name;
		}

		if (filledForm.form_name != null) {
			form.formName = filledForm.form_name;
		} else {
			// Falls back to the publisher name, which may itself be null.
			form.formName = filledForm.publisher_name;
		}

		// A blank or whitespace-only token never replaces a stored one.
		if (filledForm.token != null && !filledForm.token.trim().equals("")) {
			form.token = filledForm.token;
		}

		form.lastUpdatedDate = Calendar.getInstance().getTime();

		formPopHelper.getDao(PublisherForm.class).update(form);

		return form;
	}

	public static void setAlertForForm(Context context, PublisherForm form, boolean isDisabled) {

		FormPopHelper formPopHelper = OpenHelperManager.getHelper(context, FormPopHelper.class);

		form.alertDisabled = isDisabled;
		// Changing the alert setting always unhides the form.
		form.hidden = false;

		try {
			formPopHelper.getDao(PublisherForm.class).update(form);
		} catch (SQLException e) {
			Bugsnag.notify(e);
		}
	}

	/**
	 * @param context
	 * @param form
	 * @param date
	 */
	public static void hideFormUntilDate(Context context, PublisherForm form, Date date) {
		FormPopHelper formPopHelper = OpenHelperManager.getHelper(context, FormPopHelper.class);

		form.hidden = true;
		form.hideUntilDate = date;

		try {
			formPopHelper.getDao(PublisherForm.class).update(form);
		} catch (SQLException e) {
			Bugsnag.notify(e);
		}
	}

	/**
	 * @param context
	 */
	public static void checkAndUpdatePublisherFormsHiddenState(Context context) {
		FormPopHelper formPopHelper = OpenHelperManager.getHelper(context, FormPopHelper.class);

		try {

			// Unhides forms whose hide date has passed. Forms with a null hideUntilDate never
			// match lt and stay hidden.
			List<PublisherForm> list = formPopHelper.getDao(PublisherForm.class).queryBuilder().where()
					.eq("hidden", true).and()
					.lt("hideUntilDate", Calendar.getInstance().getTime()).query();

			for (PublisherForm form : list) {
				form.hidden = false;
				formPopHelper.getDao(PublisherForm.class).update(form);
			}

		} catch (SQLException e) {
			Bugsnag.notify(e);
		}
	}

	/**
	 * 
	 * @param context
	 * @param pop
	 * @return
	 */
	public static PublisherForm publisherFormForPopHistory(Context context, FormPop pop) {
		PublisherForm form = loadPublisherForm(context, pop.form_id, pop.domain);
		return form;
	}

	public static void removeObjectFromMutableKeyArray(Context context, String arrayObjectNamespace,
			ProfileStore profileStore, Element element) {

		PopArrayManager arrayManager = new PopArrayManager(profileStore);
		// The array's elements are read before the delete below, so the size used as the shift
		// bound is the count that includes the removed object.
		ArrayList<Element> allEles = arrayManager.readAllArrayElementsForNameSpace(element.getFirstChildElement());
		FormPopHelper formPopHelper = OpenHelperManager.getHelper(context, FormPopHelper.class);

		try {
			// Deletes every field whose profile namespace starts with the removed object's
			// namespace, across all publishers, before the following objects are shifted down into
			// its index.
			DeleteBuilder<FormField, ?> deleteBuilder = formPopHelper.getDao(FormField.class).deleteBuilder();
			deleteBuilder.where().like("profileNameSpace", arrayObjectNamespace + "%");
			deleteBuilder.delete();
		} catch (SQLException e) {
			Bugsnag.notify(e);
		}

		int arrayIndex = PopArrayManager.extractIndex(arrayObjectNamespace);

		// When the namespace has no index, extractIndex returns -1 and nothing is shifted.
		if (arrayIndex >= 0) {

			int sizeOfAllElements = allEles.size();

			// Indices after the removed object move down by one, so the namespace at index i is
			// rewritten to i - 1; e.g. removing index 1 from three objects moves 2 to 1 and 3 to
			// 2. The loop runs up to and including the size read before the delete.
			for (int i = arrayIndex + 1; i <= sizeOfAllElements; i++) {

				String nextObjectNamespace = PopArrayManager.replaceIndex(arrayObjectNamespace, i);

				try {
					List<FormField> list = formPopHelper.getDao(FormField.class).queryBuilder().where()
							.like("profileNameSpace", nextObjectNamespace + "%").query();
					for (FormField form : list) {
						String moveToNamespace = PopArrayManager.replaceIndex(form.profileNameSpace, i - 1);
						form.profileNameSpace = moveToNamespace;
						formPopHelper.getDao(FormField.class).update(form);
					}

				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * @param context
	 * @param objectNamespace
	 * @param publisherId
	 * @return
	 */
	public static boolean containsNewArrays(Context context, String objectNamespace, int publisherId) {

		boolean found = false;
		// Array reference fields are stored with "New" appended to the object namespace.
		String newNamespace = objectNamespace + "New";

		FormPopHelper formPopHelper = OpenHelperManager.getHelper(context, FormPopHelper.class);

		try {
			if (formPopHelper.getDao(FormField.class).queryBuilder().where()
					.eq("publisherId", publisherId).and()
					.eq("fieldNameSpace", newNamespace).countOf() > 0) {
				found = true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return found;

	}

	/**
	 * @param context
	 * @param arrayManager
	 * @param schema
	 * @param objectNamespace
	 * @param currentCount
	 */
	public static void removeOutOfDateReference(Context context, PopArrayManager arrayManager, Schema schema,
			String objectNamespace, int currentCount) {

		FormPopHelper formPopHelper = OpenHelperManager.getHelper(context, FormPopHelper.class);

		String key = Element.removeIndex(objectNamespace, true);
		Element temp = schema.getElement(key);

		if (temp != null) {
			String newObject = temp.getFormattedPathKey();

			// publisher id -> field namespace of the references to remove
			HashMap<Integer, String> values = new HashMap<Integer, String>();

			try {

				for (FormField tempField : formPopHelper
						.getDao(FormField.class)
						.queryBuilder()
						.where()
						.like("fieldNameSpace",
								newObject + "%" + ".New").query()) {

					try {
						// check if current count
						// if current count equals profile value then see if we
						// have
						// any outofdate or trackNewFields else check others
						// declared as new

						String value = tempField.getFieldValue(context);
						// A reference is cleared only when its stored value equals the current
						// array count as a string; e.g. currentCount 3 matches the value "3".
						if (value != null && value.equals(String.valueOf(currentCount))) {

							int publisherId = tempField.publisherId;
							// ORMLite combines the where clauses in order, so the publisherId test
							// is joined to the pathNameSpace clause by the and.
							List<FormField> publishers = formPopHelper
									.getDao(FormField.class)
									.queryBuilder()
									.where()
									.like("profileNameSpace",
											newObject + "%")
									.or()
									.like("pathNameSpace",
											newObject + "%").and()
									.eq("publisherId", publisherId)
									.query();

						 	// now check if any items are out of date if not
							// then mark field for removal
							if (publishers != null && publishers.size() > 0) {

								boolean containsOutDated = false;

								for (FormField formField : publishers) {
									
									if (formField.outOfDate) {
										containsOutDated = true;
									}
								}

								// References are removed only for publishers that have no
								// out-of-date field under this array. Their trackNew flags are
								// cleared at the same time.
								if (!containsOutDated) {
									values.put(publisherId, tempField.fieldNameSpace);

									Dao<FormField, Integer> dao = formPopHelper
											.getDao(FormField.class);

									for (FormField formField : publishers) {
										formField.trackNew = false;
										dao.update(formField);
									}
								}
							}
						}
					} catch (Exception ex) {
						Bugsnag.notify(ex);
					}
				}

				// remove fields that don't have out of date fields
				for (Map.Entry<Integer, String> pubs : values.entrySet()) {
					removeArrayReferenceFromPublisher(context, pubs.getValue(), pubs.getKey());

					// update publisher
					long count = formPopHelper.getDao(FormField.class).queryBuilder().where()
							.eq("outOfDate", true).or().eq("trackNew", true).and()
							.eq("publisherId", pubs.getKey()).countOf();
						
					updatePublisherOutdatedCount(context, pubs.getKey(), count);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * @param context
	 * @param publisherId
	 * @param count
	 */
	public static void updatePublisherOutdatedCount(Context context, int publisherId, long count) {
		FormPopHelper formPopHelper = OpenHelperManager.getHelper(context, FormPopHelper.class);
		
		try {

			List<PublisherForm> list = formPopHelper.getDao(PublisherForm.class).queryBuilder().where()
					.eq("id", publisherId).query();

			for (PublisherForm form : list) {
				form.noOfFieldsObsolete = (int) count;
				formPopHelper.getDao(PublisherForm.class).update(form);
			}

		} catch (SQLException e) {
			Bugsnag.notify(e);
		}

	}


	public static void removeArrayReferenceFromPublisher(Context context, String namespace, int publisherId) {

		FormPopHelper formPopHelper = OpenHelperManager.getHelper(context, FormPopHelper.class);
		
		String newNamespace = namespace;
		// Reference fields are stored under the namespace with "New" appended. A namespace that
		// already ends in "New" is used unchanged.
		if (namespace != null && !namespace.endsWith("New")) {
			newNamespace+="New";
		}

		try {
			DeleteBuilder<FormField, ?> deleteBuilder = formPopHelper.getDao(FormField.class).deleteBuilder();
			deleteBuilder.where().eq("fieldNameSpace", newNamespace).and()
					.eq("publisherId", publisherId);
			deleteBuilder.delete();
		} catch (SQLException e) {
			// Errors are reported but not rethrown, so callers carry on after a failed delete.
			e.printStackTrace();
			Bugsnag.notify(e);
		}

	}

}
