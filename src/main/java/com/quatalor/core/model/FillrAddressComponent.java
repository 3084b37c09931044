package com.quatalor.core.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * One part of an address as the places service gives it, e.g. the street number or the postcode.
 */
public class FillrAddressComponent {

    @SerializedName("long_name")
    private String longName;

    @SerializedName("types")
    private List<String> types;

    public String getLongName() {
        return longName;
    }

    public List<String> getTypes() {
        // Never null. An absent "types" gives a new empty list, so changes made to that list are
        // not kept.
        return types != null ? types : new ArrayList<String>();
    }
}
