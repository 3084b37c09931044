// Stand-in for MaterialEditText: an EditText whose floating label is shown as its hint, with the colour setters called.
package com.rengwuxian.materialedittext;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class MaterialEditText extends EditText {

    private CharSequence mFloatingLabelText;
    private boolean mFloatingLabelAlwaysShown;

    public MaterialEditText(Context context) {
        super(context);
    }

    public MaterialEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFloatingLabelAlwaysShown(boolean alwaysShown) {
        mFloatingLabelAlwaysShown = alwaysShown;
        showLabel();
    }

    public void setFloatingLabelText(CharSequence text) {
        mFloatingLabelText = text;
        showLabel();
    }

    private void showLabel() {
        if (mFloatingLabelAlwaysShown && mFloatingLabelText != null) {
            setHint(mFloatingLabelText);
        }
    }

    public void setMetTextColor(int color) {
        setTextColor(color);
    }

    public void setMetHintTextColor(int color) {
        setHintTextColor(color);
    }

    public void setFloatingLabelTextColor(int color) {
    }

    public void setBaseColor(int color) {
    }

    public void setPrimaryColor(int color) {
    }

    public void setUnderlineColor(int color) {
    }
}
