package com.quatalor.profile.adapter;

import net.nordedex.schema.Element;

/**
 * The tag of a field's view: which element it shows, as a group or as a child, and where.
 */
public class HelperElement {

    private final boolean groupField;
    private final Element element;
    private final int groupPos;
    private final int childPos;

    /**
     * Every field is final, so a tag describes one element and position for its whole life.
     */
    public HelperElement(boolean groupField, Element element, int groupPos, int childPos) {
        this.groupField = groupField;
        this.element = element;
        this.groupPos = groupPos;
        this.childPos = childPos;
    }

    public Element getElement() {
        return element;
    }

    public boolean isGroupField() {
        return groupField;
    }

    public int getGroupPos() {
        return groupPos;
    }

    public int getChildPos() {
        return childPos;
    }
}
