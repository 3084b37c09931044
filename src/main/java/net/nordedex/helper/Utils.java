package net.nordedex.helper;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.DisplayMetrics;

import com.quatalor.core.model.ModelBase;

import java.io.File;

/**
 * General utility/helper functions
 */
public class Utils {

    /**
     * Take a query string and extract parameters and values into a Bundle
     *
     * @param query of the form param1=value1&param2=value2
     * @return bundle of key, value pairs
     */
    public static Bundle getBundle(String query) {
        // Every parameter must contain '='. "a" or an empty query throws
        // ArrayIndexOutOfBoundsException. Only the text between the first and second '=' is kept,
        // so "a=b=c" stores a -> "b". Values are not URL-decoded, and a later duplicate key
        // overwrites an earlier one.
        String[] params = query.split("&");
        Bundle b = new Bundle();
        for (String s : params) {
            String key = s.split("=")[0];
            String value = s.split("=")[1];
            b.putString(key, value);
        }
        return b;
    }

    /**
     * Add model data to a bundle
     * @param data bundle
     * @param baseModels to add to bundle
     */
    public static void addModelDataToBundle(final Bundle data, final ModelBase... baseModels) {
        if (data != null) {
            // Stored under the fixed key "data", which unwrapModelData reads back.
            data.putParcelableArray("data", baseModels);
        }
    }

    /**
     * Pull out model data from a bundle that was added with addModelDataToBundle
     * @param dataBndl bundle
     * @return model data
     */
    public static ModelBase[] unwrapModelData(final Bundle dataBndl) {
        ModelBase[] data = null;
        if (dataBndl != null && dataBndl.containsKey("data")) {
            Parcelable[] dataSet = dataBndl.getParcelableArray("data");
            // Returns null, never an empty array, when the key is absent or the array is empty.
            if (dataSet != null && dataSet.length > 0) {
                data = new ModelBase[dataSet.length];
                for (int i = 0; i < dataSet.length; i++) {
                    // The cast throws ClassCastException if something other than a ModelBase was
                    // stored under "data".
                    data[i] = (ModelBase) dataSet[i];
                }
            }
        }

        return data;
    }

    /**
     * Delete an image
     * @param context of app
     * @param elementKey of image to delete
     */
    public static void deleteImage(final Context context, final String elementKey) {
        ContextWrapper ctx = new ContextWrapper(context);
        String path = ctx.getFilesDir().getPath();
        // The path is the element key plus ".jpg" inside the app files dir, which must match what
        // getFileName(key, false) produced when the image was saved.
        String finalFilename = path + "/" + getFileName(elementKey, false);
        File finalFile = new File(finalFilename);
        if (finalFile.exists()) {
            finalFile.delete();
        }
    }

    private static String getFileName(final String key, final boolean tmp) {
        String file = key;
        if (tmp) {
            file += ".tmp";
        }
        return file + ".jpg";
    }

    public static float convertPixelsToDp(final float px, final Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // 160 dpi is the baseline density. Example: 200 px at densityDpi 320 gives 200 / 2.0 = 100
        // dp.
        return px / (metrics.densityDpi / 160F);
    }

    /**
     * A positive value masks that many leading characters. Zero masks everything, and a negative
     * value masks all but the last |value|. Example: "123456789" with -4 gives "XXXXX6789", and
     * with 3 gives "XXX456789".
     */
    public static String maskValuesIfNecessary(final String profileValue, final int maskingValue) {
        String output; // final output string
        if (profileValue == null || profileValue.equals("") || profileValue.length() <= 0) {
            // bail - no characters to work with
            output = profileValue;
        } else {
            // positive value: mask the first maskingValue characters
            int loopStartCount = 0;
            int loopEndCount = maskingValue;
            if (maskingValue < 0) {
                // negative value: leave that many trailing characters unmasked
                loopStartCount = 0;
                // If |maskingValue| is greater than the length, the end index is negative and
                // nothing is masked.
                loopEndCount = profileValue.length() - Math.abs(maskingValue);
            } else if (maskingValue == 0) {
                // mask all the characters
                loopStartCount = 0;
                loopEndCount = profileValue.length();
            }

            char[] chars = profileValue.toCharArray();

            for (int i = loopStartCount; i < loopEndCount; i++) {
                // This clamps positive counts longer than the string, so 20 on "abc" gives "XXX".
                if (i < chars.length) {
                    chars[i] = 'X';
                }
            }

            output = new String(chars);
        }

        return output;
    }

}
