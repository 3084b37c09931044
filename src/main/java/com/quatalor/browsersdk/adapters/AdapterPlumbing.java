/*
 * Fills edit-text views from schema elements and builds short summaries of nested profile data.
 * setInputFieldProperties writes a value into a field, masking it or reformatting dates, and adds
 * a card-type icon for credit card type paths. It then styles the field through
 * setMaterialTextProperties or gives it a plain hint. travelThroughFirstArrayElement and
 * travelThroughElementHierarchy walk an element tree depth first, read each leaf's stored value
 * from the temporary profile store and append it to a shared list, which convertStringListToString
 * joins with spaces. All methods rely on the activity, schema and stores fetched once in the
 * constructor.
 */
package com.quatalor.browsersdk.adapters;

import android.app.Activity;
import android.widget.EditText;

import com.quatalor.browsersdk.model.TempProfileStore;
import com.quatalor.core.R;
import com.quatalor.core.utilities.FontUtility;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.List;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import net.nordedex.helper.CalendarConverter;
import net.nordedex.helper.ImageResourceLoader;
import net.nordedex.helper.Utils;
import net.nordedex.schema.Element;
import net.nordedex.schema.ElementType;
import net.nordedex.schema.Schema;
import net.nordedex.schema.Schema_;
import net.nordedex.schema.arrays.PopArrayManager;

public class AdapterPlumbing {
    private Activity mActivity = null;
    private Schema mSchema = null;
    private TempProfileStore mTempProfileStore = null;
    private PopArrayManager mArrayManager = null;
    private ProfileStore mProfileStore = null;

    /**
     * Gets the shared schema, temporary profile store and profile store for the activity, and
     * builds the array manager on that same profile store instance.
     */
    public AdapterPlumbing(Activity activity) {
        this.mActivity = activity;
        mSchema = Schema_.getInstance_(activity);
        mTempProfileStore = TempProfileStore.getInstance(this.mActivity);
        mProfileStore = ProfileStore_.getInstance_(this.mActivity);
        mArrayManager = new PopArrayManager(mProfileStore);
    }

    /**
     * Does nothing when either the view or the element is null. A masking value of -99 shows the
     * text unmasked; any other value masks non-null data. The later icon and label checks use
     * data, which holds the unmasked or date-reformatted value, not the masked text shown in the
     * view.
     */
    public void setInputFieldProperties(Element currentElement, EditText txtValue, String data) {
        if (txtValue != null && currentElement != null) {

            if (data != null && currentElement.getMaskingValue() != -99) {
                String maskedValue = Utils.maskValuesIfNecessary(data, currentElement.getMaskingValue());
                txtValue.setText(maskedValue);
            } else {
                // date and monthyear stored in UTC format. Need to convert them to Localabased format
                if(currentElement.isNonRecursiveType()) {
                    data = CalendarConverter.getLocaleFormattedDate(data, mSchema.getElementType(currentElement), mActivity);
                }
                txtValue.setText(data);
            }

            // Only paths containing both CreditCards.CreditCard and .Type get an icon, looked up
            // from the type text. A resource id of 0 means no icon is known, and the view's
            // drawables are left as they are.
            if (data != null && !data.isEmpty() && currentElement.getPathKey().contains("CreditCards.CreditCard") && currentElement.getPathKey().contains(".Type")) {

                int resourceForCreditCard = ImageResourceLoader.getTinyImageResourceIdForCreditCardType(data);
                if(resourceForCreditCard!= 0) {
                    txtValue.setCompoundDrawablesWithIntrinsicBounds(mActivity.getResources().getDrawable(resourceForCreditCard), null, null, null);
                }
            } else {
                // Clears any icon the same view may still carry from an earlier call, so non-card
                // fields show none.
                txtValue.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }


            // MaterialEditText fields get the full styling with a floating label; any other
            // EditText only gets the formatted hint.
            if (txtValue instanceof MaterialEditText) {
                setMaterialTextProperties(currentElement.getDisplayName(), data, (MaterialEditText) txtValue);
            } else {
                txtValue.setHint(mActivity.getString(R.string.text_hint, currentElement.getDisplayName()));
            }
        }
    }

    /**
     * The floating label is forced visible only when the value has non-whitespace text. Colours
     * come from app resources, and the font is applied last through FontUtility.
     */
    public void setMaterialTextProperties(String labelText, String value, MaterialEditText materialEditText) {
        if (value != null && value.trim().length() > 0) {
            materialEditText.setFloatingLabelAlwaysShown(true);
        }
        materialEditText.setTextColor(mActivity.getResources().getColor(R.color.com_quatalor_listview_profile_text));
        materialEditText.setMetTextColor(mActivity.getResources().getColor(R.color.com_quatalor_listview_profile_text));
        materialEditText.setHint(mActivity.getString(R.string.text_hint, labelText));
        materialEditText.setFloatingLabelText(labelText);
        materialEditText.setFloatingLabelTextColor(mActivity.getResources().getColor(R.color.com_quatalor_txt_color_secondary));
        materialEditText.setBaseColor(mActivity.getResources().getColor(R.color.com_quatalor_teal_text_color));
        materialEditText.setPrimaryColor(mActivity.getResources().getColor(R.color.com_quatalor_listview_profile_underline_active));
        materialEditText.setMetHintTextColor(mActivity.getResources().getColor(R.color.com_quatalor_listview_profile_hint));
        materialEditText.setUnderlineColor(mActivity.getResources().getColor(R.color.com_quatalor_listview_profile_underline_inactive));
        // setTextSize(float) takes scaled pixels, so this is 16sp.
        materialEditText.setTextSize(16);
        FontUtility.getInstance().setCustomFont(mActivity, FontUtility.FONT_TYPE.ROBOTO_REGULAR, false, materialEditText);

    }

    /**
     * Skips elements with no first child. Otherwise it asks the array manager for the first entry
     * of the array and collects values from that entry only, so later entries never reach the
     * summary.
     */
    protected void travelThroughFirstArrayElement(Element messageElement, List<String> fieldValues) {
        if (messageElement.getFirstChildElement() != null) {
            Element firstElementOfArray = mArrayManager.readFirstArrayElement(messageElement.getFirstChildElement());
            if (firstElementOfArray != null) {
                travelThroughElementHierarchy(firstElementOfArray, fieldValues);
            }
        }
    }

    /**
     * Depth-first walk that appends non-empty values to fieldValues, stopping at six. Children
     * that count as leaves are read from the temporary store; others are recursed into with the
     * same list. Because each level stops once the list holds six items, the whole walk ends
     * there.
     */
    protected void travelThroughElementHierarchy(Element messageElement, List<String> fieldValues) {
        int counter = 0;
        for (Element childElement : messageElement.getChildElements()) {
            ElementType elementType = mSchema.getElementType(childElement);
            if (shouldShowLeafView(childElement, elementType)) {
                String storedPath = childElement.getPathKey();
                // For a field array under an array element, the child's index is spliced into its
                // path: parent A.B, child A.B.C and counter 2 give A.B[2].C. The counter rises for
                // every child, leaf or not, so it is the child's position among its siblings.
                if (childElement.isFieldArray() && messageElement.isArrayElement()) {
                    String temp = childElement.getPathKey();
                    temp = temp.substring(messageElement.getPathKey().length());
                    storedPath = messageElement.getPathKey() + "[" + counter + "]" + temp;
                }
                String value = mTempProfileStore.getData(storedPath);

                // Whether to reformat a date depends on the parent being non-recursive, while the
                // child's own type picks the format. Masking is then applied to the reformatted
                // text.
                if(messageElement.isNonRecursiveType()) {
                    value = CalendarConverter.getLocaleFormattedDate(value, mSchema.getElementType(childElement), mActivity);
                }
                if (childElement.getMaskingValue() != -99) {
                    value = Utils.maskValuesIfNecessary(value, childElement.getMaskingValue());
                }

                if (value != null && value.length() > 0) {
                    fieldValues.add(value);
                }
            } else {
                travelThroughElementHierarchy(childElement, fieldValues);
            }
            if (fieldValues.size() >= 6) {
                break;
            }
            counter++;
        }

    }

    /**
     * Joins values with single spaces, so [a, b, c] gives "a b c". An empty list returns null
     * rather than an empty string.
     */
    protected String convertStringListToString(List<String> listOfValues) {
        String fieldValue = null;
        for (String element : listOfValues) {
            if (fieldValue == null) {
                fieldValue = element;
            } else {
                fieldValue += " " + element;
            }
        }
        return fieldValue;
    }

    /**
     * Date, month-year and image elements count as leaves even if they have children, so each is
     * read as one value instead of being walked into.
     */
    protected boolean shouldShowLeafView(Element currElement, ElementType elementType) {
        return (elementType.type.equals(ElementType.Type.DATE) || elementType.type.equals(ElementType.Type.MONTHYEAR)
                || elementType.type.equals(ElementType.Type.IMAGE) || !currElement.hasChildElements());
    }

}
