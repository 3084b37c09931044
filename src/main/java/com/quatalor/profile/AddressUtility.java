/*
 * Fills a chosen address element of the profile from a Google API lookup keyed by a coordinate
 * string. The caller sets the target address, the host listener and the dialog, then calls
 * getAddressDetails. The Retrofit callback maps each returned address component onto leaf elements
 * under that address, saves the store, refreshes the host and closes the dialog. A flag allows
 * only one lookup in flight at a time. A toast reports a failed request or a reply from which
 * nothing could be written.
 */
package com.quatalor.profile;

import android.content.Context;
import android.widget.Toast;

import com.quatalor.browsersdk.dialog.AddressSelectionDialog;
import com.quatalor.core.FillrBaseUIEventListener;
import com.quatalor.core.R;
import com.quatalor.core.apiclient.FillrConsumerAPIClient;
import com.quatalor.core.apiclient.FillrGoogleAPIService;
import com.quatalor.core.model.FillrAddressComponent;
import com.quatalor.core.model.FillrAddressComponentList;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.nordedex.BaseProfileStore;
import net.nordedex.schema.Element;
import net.nordedex.schema.ElementType;
import net.nordedex.schema.Schema_;

import org.json.JSONException;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AddressUtility {

    private BaseProfileStore profileStore;
    private Context mContext;
    private Element mSelectedAddress;
    private FillrBaseUIEventListener mHostingFrag;
    private AddressSelectionDialog dialog;

    private boolean hasStarted = false;

    public AddressUtility(Context context, BaseProfileStore profileStore) {
        this.profileStore = profileStore;
        mContext = context;
    }

    public void getAddressDetails(final String longitudeLatitude)
    {
        // A call made while a request is pending is silently dropped. The flag is cleared at the
        // start of both callbacks, so the next call can go out.
        if(!this.hasStarted){
            this.hasStarted = true;
            FillrGoogleAPIService googleAPIService = FillrConsumerAPIClient.createGoogleAPIService(FillrGoogleAPIService.class);
            googleAPIService.getAddressDetails(longitudeLatitude, new Callback<JsonElement>() {
                @Override
                public void success(JsonElement jsonElement, Response response) {
                    hasStarted = false;
                    boolean showMessage = false;
                    // A reply with no result object or no address_components leaves showMessage
                    // false, so the dialog closes with no toast and nothing is stored.
                    if(jsonElement != null && jsonElement.isJsonObject()){
                        try {
                            JsonObject jsonObject = jsonElement.getAsJsonObject();
                            if(jsonObject.has("result")){
                                JsonObject result = jsonObject.getAsJsonObject("result");
                                if(result != null && result.has("address_components")){
                                    JsonArray addressArray = result.getAsJsonArray("address_components");
                                    FillrAddressComponentList fillrAddressComponentList = new FillrAddressComponentList(addressArray);
                                    List<FillrAddressComponent> componentList = fillrAddressComponentList.getComponentList();
                                    Iterator<FillrAddressComponent> iter = componentList.iterator();
                                    boolean hasMapping = hasAddressMapping(iter);
                                    showMessage = !hasMapping;
                                    // The store is saved and the host refreshed even when no value
                                    // was written. The toast below then reports that case.
                                    profileStore.store();
                                    if(mHostingFrag != null){
                                        mHostingFrag.refreshView();
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            // A JSONException raised while reading the components is treated like
                            // an empty mapping and brings up the toast.
                            e.printStackTrace();
                            showMessage = true;
                        }
                    }
                    if(showMessage){
                        Toast.makeText(mContext, mContext.getString(R.string.address_error), Toast.LENGTH_SHORT).show();
                    }
                    if(dialog != null)
                        dialog.dismiss();

                }

                @Override
                public void failure(RetrofitError error) {
                    error.printStackTrace();
                    hasStarted = false;
                    // As when no component could be stored: the user is told, and the dialog
                    // closes.
                    Toast.makeText(mContext, mContext.getString(R.string.address_error), Toast.LENGTH_SHORT).show();
                    if(dialog != null)
                        dialog.dismiss();
                }
            });
        }
    }

    /**
     * Returns true when at least one value was written to the profile. For each component, only
     * the first type that maps to an existing leaf is written.
     */
    private boolean hasAddressMapping(Iterator<FillrAddressComponent> iter) {
        // Example: take a route component named George Street where the address has no StreetName
        // leaf but has a StreetType leaf. The code writes the street type matched at the end of
        // that name. This fallback does not break out of the type loop, so later types of the same
        // component are still tried. A fallback that matches no street type still stores an empty
        // string and counts as a mapping.
        HashMap<String, String> addressTypes = buildAddressTypeMappings();
        boolean hasMapping = false;
        while (iter.hasNext()) {
            FillrAddressComponent item = iter.next();
            String longName = item.getLongName();
            List<String> types = item.getTypes();
            Iterator<String> typeIter = types.iterator();
            while (typeIter.hasNext()) {
                String type = typeIter.next();
                if (addressTypes.containsKey(type)) {
                    String schemaMap = addressTypes.get(type);
                    Element leafElement = Element.findLeafElementWithSuffix(mSelectedAddress, schemaMap);
                    if (leafElement != null) {
                        profileStore.setData(leafElement.getPathKey(), longName);
                        hasMapping = true;
                        break;
                    } else {
                        if ("StreetName".equals(schemaMap)) {
                            // No street name field, so derive the street type from the route instead
                            Element streetType = Element.findLeafElementWithSuffix(mSelectedAddress, "StreetType");
                            if (streetType != null) {
                                String realType = getTypeFromStreetName(longName, streetType);
                                profileStore.setData(streetType.getPathKey(), realType);
                                hasMapping = true;
                            }
                        }

                    }
                }
            }
        }
        return hasMapping;
    }

    /**
     * Keys are component type names from the lookup reply, and values are suffixes matched against
     * leaf element keys. Seven types are mapped, and any other type in a component is ignored. The
     * map is built again on each call.
     */
    private HashMap<String, String> buildAddressTypeMappings() {
        HashMap<String, String> addressTypes = new HashMap<String, String>();
        addressTypes.put("subpremise", "UnitNumber");
        addressTypes.put("street_number", "StreetNumber");
        addressTypes.put("route", "StreetName");
        addressTypes.put("locality", "Suburb");
        addressTypes.put("administrative_area_level_1", "AdministrativeArea");
        addressTypes.put("country", "Country");
        addressTypes.put("postal_code", "PostalCode");
        return addressTypes;
    }

    /**
     * Drops the last space-separated word: George Street becomes George. A single word or null
     * comes back unchanged.
     */
    private String getStreetName(String longName) {
        if (longName != null) {
            String[] array = longName.split(" ");
            if (array.length > 1) {
                StringBuilder streetName = new StringBuilder();
                for (int i = 0; i < array.length - 1; i++) {
                    if (i == 0) {
                        streetName.append(array[i]);
                    } else {
                        streetName.append(" ").append(array[i]);
                    }
                }
                longName = streetName.toString();
            }
        }
        return longName;
    }

    /**
     * Returns the first item in the element type's list that the name ends with, so list order
     * decides when several match. It returns an empty string when none match or the name is null.
     * The comparison is case-sensitive.
     */
    private String getTypeFromStreetName(String longName, Element element) {
        String retValue = "";
        Schema_ schema = Schema_.getInstance_(mContext);
        ElementType streetElementType = schema.getElementType(element);
        List<String> streetTypeList = streetElementType.getListItems();
        Iterator<String> iter = streetTypeList.iterator();
        while (iter.hasNext()) {
            String streetType = iter.next();
            if (longName != null && longName.endsWith(streetType)) {
                retValue = streetType;
                break;
            }
        }

        return retValue;
    }

    public void setAddressElement(Element address) {
        mSelectedAddress = address;
    }

    public void setFillrBaseUIEventListener(FillrBaseUIEventListener frag) {
        mHostingFrag = frag;
    }

    public void setDialog(AddressSelectionDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Hands the selected address to the host, and that address is null if setAddressElement was
     * never called. Nothing happens when no host is set.
     */
    public void onManualEntry() {
        if(mHostingFrag != null){
            mHostingFrag.onManualEntry(mSelectedAddress);
        }
    }
}
