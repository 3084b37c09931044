/*
 * Builds a list of FillrAddressComponent objects from a JSON array, mapping each element in array
 * order with a shared Gson instance. A null array leaves the list empty rather than null, so
 * getComponentList never returns null. It returns the live list, so callers' changes show up here.
 */
package com.quatalor.core.model;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class FillrAddressComponentList {

    protected static Gson gson = new Gson();
    private List<FillrAddressComponent> mComponentList = new ArrayList<>();

    public FillrAddressComponentList(JsonArray list) throws JSONException {
        if (list != null) {
            int length = list.size();
            for (int i = 0; i < length; i++) {
                JsonElement componentObj = list.get(i);
                FillrAddressComponent fillrAddressComponent = gson.fromJson(componentObj, FillrAddressComponent.class);
                mComponentList.add(fillrAddressComponent);
            }
        }
    }

    public List<FillrAddressComponent> getComponentList() {
        return mComponentList;
    }

}
