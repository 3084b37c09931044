/*
 * Base for adapters that edit profile fields. It holds the activity, the field currently being
 * edited and a listener for edit start and finish, plus a shared TextWatcher that flags invalid
 * email text. Subclasses must set currentEditingTextView and mActivity before text changes reach
 * the watcher, and tag each field with its HelperElement.
 */
package com.quatalor.browsersdk.adapters;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.quatalor.core.R;
import com.quatalor.core.validator.ValidationRule;
import com.quatalor.profile.adapter.HelperElement;

public abstract class FillrBaseAdapter {

    protected EditText currentEditingTextView = null;

    protected Activity mActivity = null;

    protected OnTextChangeListener textChangeListener = null;

    public void setTextChangeListener(OnTextChangeListener textChangeListener) {
        this.textChangeListener = textChangeListener;
    }

    private boolean shouldValidateEmailText(HelperElement currentHelperElement) {
        return (currentHelperElement.getElement() != null && currentHelperElement.getElement().isEmail());

    }

    protected TextWatcher textValidation = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        // Only fields tagged with a HelperElement whose element is an email are checked, and only
        // once the text is longer than two characters. So "ab" is not checked, while an invalid
        // "abc" gets the invalid-address error.
        public void afterTextChanged(Editable editingText) {
            if (currentEditingTextView != null && currentEditingTextView.getTag() instanceof HelperElement) {
                HelperElement currentHelperElement = (HelperElement) currentEditingTextView.getTag();
                if (shouldValidateEmailText(currentHelperElement)) {
                    String currentText = editingText.toString();
                    if (currentText != null && currentText.length() > 2 && !ValidationRule.isEmailValid(currentText)) {
                        currentEditingTextView.setError(mActivity.getString(R.string.invalid_email_address));
                    }
                }
            }
        }
    };

    public interface OnTextChangeListener {
        public void onUserEditingStarted();
        public void onUserEditingFinished();
    }
}
