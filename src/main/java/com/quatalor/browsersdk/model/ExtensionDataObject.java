/*
 * Serializable holder for one value sent to or from a form, tagged with a namespace, an optional
 * group key and flags for profile storage and array creation.
 */
package com.quatalor.browsersdk.model;

import java.io.Serializable;

import net.nordedex.schema.Element;

public class ExtensionDataObject implements Serializable {
    private String mNamespace = null;
    private String mValue = null;
    private String groupKey = null;
    /**
     * Defaults to true, so objects built with the three-argument constructor are stored in the
     * profile.
     */
    private boolean storeInProfile = true;
    private boolean mCreateArrayObject = false;
    private Element element = null;

    /**
     * Keeps the schema element and leaves both flags at their defaults.
     */
    public ExtensionDataObject(String formName, String value, Element element) {
        mNamespace = formName;
        mValue = value;
        this.element = element;
    }

    /**
     * Sets both flags but leaves element null. getElement then returns null for such objects.
     */
    public ExtensionDataObject(String formName, String value, boolean storeInProfile, boolean createArrayObject) {
        mNamespace = formName;
        mValue = value;
        this.storeInProfile = storeInProfile;
        mCreateArrayObject = createArrayObject;
    }

    public String getNamespace() {
        return mNamespace;
    }

    public void setNamespace(String namespace) {
        this.mNamespace = namespace;
    }

    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        this.mValue = value;
    }

    public boolean isStoreInProfile() {
        return storeInProfile;
    }

    public void setStoreInProfile(boolean storeInProfile) {
        this.storeInProfile = storeInProfile;
    }

    public boolean isCreateArrayObject() {
        return mCreateArrayObject;
    }

    public void setCreateArrayObject(boolean createArrayObject) {
        this.mCreateArrayObject = createArrayObject;
    }

    public Element getElement() {
        return element;
    }

    public String getGroupKey() {
        return groupKey;
    }

    public void setGroupKey(String groupKey) {
        this.groupKey = groupKey;
    }

}
