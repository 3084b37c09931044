package com.quatalor.core;

import net.nordedex.schema.Element;

/**
 * What a screen does when an address has been filled for it, or is to be entered by hand.
 */
public interface FillrBaseUIEventListener {

    void refreshView();

    void onManualEntry(Element element);
}
