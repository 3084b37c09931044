/*
 * Inflates the toolbar layout into this LinearLayout and fills its icon and label from the browser
 * properties given to the constructor; the host then shows or hides the whole bar through
 * showToolbar.
 */
package com.quatalor.browsersdk;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quatalor.browsersdk.model.FillrBrowserProperties;

/**
 * The autofill toolbar a browser shows above the keyboard: the autofill icon and text.
 */
public class FillrToolbarView extends LinearLayout {

    public FillrToolbarView(Context context, FillrBrowserProperties properties) {
        super(context);
        // With attachToRoot true this view becomes the layout's parent, so the findViewById calls
        // below search the inflated children.
        LayoutInflater.from(context).inflate(R.layout.com_quatalor_autofill_toolbar, this, true);
        ((ImageView) findViewById(com.quatalor.core.R.id.com_quatalor_toolbar_icon))
                .setImageResource(properties.getToolbarDrawable());
        ((TextView) findViewById(com.quatalor.core.R.id.com_quatalor_toolbar_text)).setText(properties.getToolbarName());
    }

    public void showToolbar(boolean show) {
        // GONE, not INVISIBLE, so the hidden toolbar takes no space.
        setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
