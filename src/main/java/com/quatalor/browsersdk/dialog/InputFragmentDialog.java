/*
 * Builds one of three pickers from the "element", "elementtype" and "elementvalue" arguments. LIST
 * types get a single-choice list, MONTHYEAR gets two number pickers, and any other type or no type
 * gets a DatePicker. The stored value preselects the picker. The choice is formatted as text and
 * passed by deliver straight to the target fragment's onActivityResult with RESULT_OK.
 */
package com.quatalor.browsersdk.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import net.nordedex.helper.CalendarConverter;
import net.nordedex.schema.Element;
import net.nordedex.schema.ElementType;

import java.util.Calendar;
import java.util.List;

/**
 * The picker for a value not typed in place: a date, a month and year, or an item of a list. The
 * value chosen goes to the target fragment's onActivityResult as "element.value", with the
 * element's path as "element.key" and the element as "element".
 */
public class InputFragmentDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Element element = (Element) getArguments().getSerializable("element");
        ElementType type = (ElementType) getArguments().getSerializable("elementtype");
        String value = getArguments().getString("elementvalue");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(element.getDisplayName());

        // A null type never takes the list branch; it falls through to the date picker below.
        if (type != null && type.type == ElementType.Type.LIST) {
            final List<String> items = type.getListItems();
            // indexOf gives -1 when the value is null or not among the items, which leaves nothing
            // checked. A tap delivers the item and closes the dialog at once, so the list needs no
            // OK button.
            builder.setSingleChoiceItems(items.toArray(new String[items.size()]), items.indexOf(value),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deliver(element, items.get(which));
                            dialog.dismiss();
                        }
                    });
            return builder.create();
        }

        // Every type except MONTHYEAR, and a null type, is handled as a full date.
        final boolean date = type == null || type.type != ElementType.Type.MONTHYEAR;
        // A null or empty value starts the picker at the current time; otherwise the stored text
        // is parsed by CalendarConverter in the date or month-year form chosen above.
        Calendar current = value != null && value.length() > 0
                ? (date ? CalendarConverter.from(value) : CalendarConverter.fromMonthYear(value)) : Calendar.getInstance();
        final View picker;
        if (date) {
            DatePicker datePicker = new DatePicker(getActivity());
            // No change listener is set, because the value is only read when OK is pressed.
            datePicker.init(current.get(Calendar.YEAR), current.get(Calendar.MONTH), current.get(Calendar.DAY_OF_MONTH), null);
            picker = datePicker;
        } else {
            LinearLayout monthYear = new LinearLayout(getActivity());
            // Calendar months are 0-based, so index 2 is shown as 3. The month picker is child 0
            // and the year picker child 1, which is the order the OK handler reads back.
            monthYear.addView(numberPicker(1, 12, current.get(Calendar.MONTH) + 1));
            monthYear.addView(numberPicker(1900, 2100, current.get(Calendar.YEAR)));
            picker = monthYear;
        }
        // Only the positive button delivers a value; cancelling leaves the target fragment without
        // a result.
        builder.setView(picker).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (date) {
                    DatePicker datePicker = (DatePicker) picker;
                    // getMonth is 0-based, so index 2 is written as "03". With %04d and %02d
                    // padding the text has the yyyy-MM-dd form.
                    deliver(element, String.format("%04d-%02d-%02d", datePicker.getYear(), datePicker.getMonth() + 1,
                            datePicker.getDayOfMonth()));
                } else {
                    LinearLayout monthYear = (LinearLayout) picker;
                    // The year (child 1) is written before the month (child 0), so a year picker
                    // at 1999 and a month picker at 7 give "1999-07".
                    deliver(element, String.format("%04d-%02d", ((NumberPicker) monthYear.getChildAt(1)).getValue(),
                            ((NumberPicker) monthYear.getChildAt(0)).getValue()));
                }
            }
        }).setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }

    /**
     * The bounds are set before setValue, because setValue is held within the current min and max.
     */
    private NumberPicker numberPicker(int min, int max, int value) {
        NumberPicker picker = new NumberPicker(getActivity());
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setValue(value);
        return picker;
    }

    /**
     * When there is no target fragment, the choice goes nowhere. The request code passed on is the
     * one given with setTargetFragment, which lets the target tell this result apart from others.
     */
    private void deliver(Element element, String value) {
        if (getTargetFragment() != null) {
            Intent data = new Intent();
            data.putExtra("element.value", value);
            data.putExtra("element.key", element.getPathKey());
            data.putExtra("element", element);
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
        }
    }
}
