/*
 * Offers two ways to fill the address element passed in the arguments. The positive button reads
 * the device's last known location and passes its coordinates to AddressUtility.getAddressDetails.
 * The negative button calls AddressUtility.onManualEntry. Each click builds a fresh AddressUtility
 * tied to this dialog, to the element and, when it implements FillrBaseUIEventListener, to the
 * target fragment.
 */
package com.quatalor.browsersdk.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.Toast;

import com.quatalor.browsersdk.model.TempProfileStore;
import com.quatalor.core.FillrBaseUIEventListener;
import com.quatalor.core.R;
import com.quatalor.profile.AddressUtility;

import net.nordedex.schema.Element;

/**
 * Fills an address: from the device's location, through the places service, or by hand.
 */
public class AddressSelectionDialog extends DialogFragment {

    private static final String ARG_ADDRESS = "address";

    /**
     * The element is stored in the arguments bundle as a Serializable, so it is kept when the
     * fragment is recreated; addressUtility reads it back on each click.
     */
    public static AddressSelectionDialog newInstance(Element address) {
        AddressSelectionDialog dialog = new AddressSelectionDialog();
        Bundle args = new Bundle();
        args.putSerializable(ARG_ADDRESS, address);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The positive button gets no listener here; onStart attaches one to the button itself
        // instead.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.address_selection_title)
                .setPositiveButton(R.string.address_use_location, null)
                .setNegativeButton(R.string.address_enter_manually, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        addressUtility().onManualEntry();
                    }
                })
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The dialog stays open while the address is looked up; AddressUtility closes it.
        final AlertDialog dialog = (AlertDialog) getDialog();
        // getButton is called in onStart, after super.onStart has shown the dialog, because the
        // buttons are only available once the dialog is shown.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                Location location = lastKnownLocation();
                if (location == null) {
                    // With no fix the dialog stays open and only a toast is shown, so the user can
                    // still choose manual entry.
                    Toast.makeText(getActivity(), R.string.address_no_location, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The coordinates are sent as one "lat,lng" string, e.g. latitude -33.86 and
                // longitude 151.2 become "-33.86,151.2".
                addressUtility().getAddressDetails(location.getLatitude() + "," + location.getLongitude());
            }
        });
    }

    /**
     * Makes a new AddressUtility on every call, so nothing carries over between clicks; no
     * listener is set when the target fragment is missing or does not implement
     * FillrBaseUIEventListener.
     */
    private AddressUtility addressUtility() {
        AddressUtility addressUtility = new AddressUtility(getActivity(), TempProfileStore.getInstance(getActivity()));
        addressUtility.setDialog(this);
        addressUtility.setAddressElement((Element) getArguments().getSerializable(ARG_ADDRESS));
        if (getTargetFragment() instanceof FillrBaseUIEventListener) {
            addressUtility.setFillrBaseUIEventListener((FillrBaseUIEventListener) getTargetFragment());
        }
        return addressUtility;
    }

    /**
     * Returns the first non-null fix among the enabled providers, in the order LocationManager
     * lists them, without comparing age or accuracy. It returns null when no provider has a fix or
     * when the location permission is missing, which getLastKnownLocation reports as a
     * SecurityException.
     */
    private Location lastKnownLocation() {
        LocationManager manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        try {
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null) {
                    return location;
                }
            }
        } catch (SecurityException e) {
            return null;
        }
        return null;
    }
}
