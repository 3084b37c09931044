/*
 * Gives the process one shared Schema. The first getInstance_ call builds it on the application
 * context and loads the schema at once, so every later caller, ProfileStore_ included, gets the
 * loaded schema.
 */
package net.nordedex.schema;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class Schema_
    extends Schema
{

    private static Schema_ instance_;
    private Context context_;

    private Schema_(Context context) {
        context_ = context;
    }

    public static Schema_ getInstance_(Context context) {
        if (instance_ == null) {
            // The view-change notifier is set aside while the schema is built and loaded, then
            // restored.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new Schema_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        // Callers use the schema straight away, so it is loaded when first made.
        loadSchema(context_);
    }

}
