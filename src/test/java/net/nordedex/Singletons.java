package net.nordedex;

import java.lang.reflect.Field;

/**
 * Robolectric gives each test a new application, while the app's singletons live as long as the
 * JVM; each test starts them afresh so they hold that test's application.
 */
public final class Singletons {

    private Singletons() {
    }

    public static void reset() throws Exception {
        for (String name : new String[] {"net.nordedex.ProfileStore_.instance_", "net.nordedex.PopEncryptorV2_.instance_",
                "net.nordedex.schema.Schema_.instance_", "com.quatalor.sync.controller.DropboxSync.instance",
                "com.quatalor.browsersdk.model.TempProfileStore.instance"}) {
            // Each entry is a class name and a static field name, split at the last dot.
            int dot = name.lastIndexOf('.');
            Field field = Class.forName(name.substring(0, dot)).getDeclaredField(name.substring(dot + 1));
            field.setAccessible(true);
            // Cleared so the next lookup builds a new instance for the current test's application.
            field.set(null, null);
        }
        // The database helper is shared as well.
        Class<?> helpers = Class.forName("com.j256.ormlite.android.apptools.OpenHelperManager");
        for (String name : new String[] {"helper", "instanceCount"}) {
            Field field = helpers.getDeclaredField(name);
            field.setAccessible(true);
            // instanceCount goes back to zero together with the cleared helper.
            field.set(null, "helper".equals(name) ? null : (Object) Integer.valueOf(0));
        }
    }
}
