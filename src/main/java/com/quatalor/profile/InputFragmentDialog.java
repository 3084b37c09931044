package com.quatalor.profile;

/**
 * The profile screens' picker: the same dialog as the autofill screens', answering the target
 * fragment with "element.value", "element.key" and "element".
 */
public class InputFragmentDialog extends com.quatalor.browsersdk.dialog.InputFragmentDialog {
}
