/*
 * Static helpers that build and at once show Android dialogs. Most build an AlertDialog through a
 * ContextThemeWrapper with the cust_dialog style, or fill_dialog for the fill prompt. Where a
 * cancel listener is optional, a null one is replaced by a listener that only dismisses. The
 * feedback, profile-import and sync helpers load a custom layout with no title bar and a
 * transparent window, and return the Dialog so the caller can close it later. The class keeps no
 * state, so each call creates a new dialog.
 */
package net.nordedex.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quatalor.core.R;
import com.quatalor.sync.helper.PinEntryDialogHelper;

import net.nordedex.preferences.AuthenticationStore;

public class DialogUtil {

    /**
     * Delegates with a null negative listener, so "no" only closes the dialog.
     */
    public static void showConfirmationDialog(Context context, String title, String body,
            DialogInterface.OnClickListener listener) {
        showConfirmationDialog(context, title, body, listener, null);
    }

    public static void showConfirmationDialog(Context context, String title, String body,
            DialogInterface.OnClickListener listenerPos, DialogInterface.OnClickListener listenerNeg) {
        // Wrapping the context applies the cust_dialog style to this dialog alone, leaving the
        // caller's Context unchanged.
        ContextThemeWrapper ctw = new ContextThemeWrapper(context, R.style.cust_dialog);
        AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
        builder.setTitle(title);

        builder.setPositiveButton(ctw.getString(R.string.dialog_btn_yes), listenerPos);

        // A null listenerNeg gets a default that only dismisses, so callers can pass null when
        // "no" needs no action.
        if (listenerNeg == null) {
            builder.setNegativeButton(ctw.getString(R.string.dialog_btn_no), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
        } else {
            builder.setNegativeButton(ctw.getString(R.string.dialog_btn_no), listenerNeg);
        }

        builder.setMessage(body);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Builds an EditText with horizontal margins of 16dp, for use with
     * showEditTextDialogConfirmation.
     */
    public static EditText getEditText(Context context) {
        EditText edittext = new EditText(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Converts 16dp to pixels with the display density, so it becomes 32 px at density 2.0,
        // then truncates to int.
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());
        layoutParams.setMargins(margin, 0, margin, 0);
        edittext.setLayoutParams(layoutParams);
        return edittext;
    }

    public static void showEditTextDialogConfirmation(Context context, String title, String message,
            DialogInterface.OnClickListener listenerOk, EditText edittext) {
        // Uses the caller's Context without a theme and offers only a positive button. listenerOk
        // has to read the text from the same EditText the caller passed in.
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(title);
        alert.setMessage(message);
        // The EditText becomes the dialog's content view, so a view that already has a parent
        // cannot be passed in.
        alert.setView(edittext);
        alert.setPositiveButton(context.getString(R.string.dialog_btn_yes), listenerOk);
        alert.show();
    }

    public static void showErrorGenericDialog(Context context, String title, String body, String okBtn) {
        ContextThemeWrapper ctw = new ContextThemeWrapper(context, R.style.cust_dialog);
        AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
        builder.setTitle(title);

        builder.setPositiveButton(okBtn, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.setMessage(body);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public static void showGenericDialog(Context context, String title, String body, String okBtn,
            DialogInterface.OnClickListener listener) {
        ContextThemeWrapper ctw = new ContextThemeWrapper(context, R.style.cust_dialog);
        AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
        builder.setTitle(title);

        // A null listener still closes the dialog on tap, because AlertDialog buttons dismiss
        // after their listener runs.
        builder.setPositiveButton(okBtn, listener);
        builder.setMessage(body);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public static void showGenericDialog(Context context, String title, String body, String okBtn, String cancelBtn,
            DialogInterface.OnClickListener listener) {
        // Passes null as the cancel listener, so the cancel button only closes the dialog.
        showGenericDialog(context, title, body, okBtn, cancelBtn, listener, null);
    }

    public static void showFillDialog(Activity context, String title, String body, String okBtn, String cancelBtn,
            DialogInterface.OnClickListener listenerOk, DialogInterface.OnClickListener listenerCancel,
            CompoundButton.OnCheckedChangeListener onEmptyFieldsNotif) {
        // Needs an Activity because the body layout is inflated with its LayoutInflater.
        ContextThemeWrapper ctw = new ContextThemeWrapper(context, R.style.fill_dialog);
        AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
        builder.setTitle(title);

        builder.setPositiveButton(okBtn, listenerOk);

        if (listenerCancel == null) {
            builder.setNegativeButton(cancelBtn, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
        } else {
            builder.setNegativeButton(cancelBtn, listenerCancel);
        }

        LayoutInflater inflater = context.getLayoutInflater();
        // Inflating with a null root ignores the layout root's own layout parameters. The layout
        // must contain f_dialog_fill_body and chk_reminder, or the lookups return null and the
        // next calls throw.
        View view = inflater.inflate(R.layout.f_dialog_fill_empty_fields, null);
        TextView txtBody = (TextView) view.findViewById(R.id.f_dialog_fill_body);
        CheckBox chkBox = (CheckBox) view.findViewById(R.id.chk_reminder);
        // Checkbox changes reach onEmptyFieldsNotif as they happen, whichever button later closes
        // the dialog.
        chkBox.setOnCheckedChangeListener(onEmptyFieldsNotif);
        txtBody.setText(body);

        builder.setView(view);
        Dialog dialog = builder.create();
        dialog.show();
    }

    public static Dialog showFeedbackDialog(Context context, View.OnClickListener listener) {
        final Dialog alertDialog = new Dialog(context);
        // This must run before setContentView, because Android refuses window features once
        // content is set.
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setContentView(R.layout.com_quatalor_feedback_dialog);
        View viewCreated = alertDialog.findViewById(R.id.main_container);

        Button btnSkip = (Button) viewCreated.findViewById(R.id.btn_feedback_skip);
        Button btnRateUs = (Button) viewCreated.findViewById(R.id.btn_feedback_rateus);
        Button btnShare = (Button) viewCreated.findViewById(R.id.btn_feedback_share);

        // One listener serves all three buttons, so it must tell them apart by view id. None of
        // the buttons dismisses the dialog by itself, which is why the Dialog is returned.
        btnSkip.setOnClickListener(listener);
        btnRateUs.setOnClickListener(listener);
        btnShare.setOnClickListener(listener);

        // The transparent background removes the default dialog frame, so only the layout's own
        // drawing shows.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        alertDialog.show();

        return alertDialog;
    }

    public static Dialog showImportProfileAuthDialog(Context context,
            PinEntryDialogHelper.PinEntryDialogListener onDismissListener) {
        // Uses the full Holo Light no-action-bar theme instead of the default dialog theme.
        final Dialog alertDialog = new Dialog(context, android.R.style.Theme_Holo_Light_NoActionBar);
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setContentView(R.layout.com_quatalor_sync_import_profile_auth);
        View viewCreated = alertDialog.findViewById(R.id.main_container);

        // The PIN entry behaviour is set up by PinEntryDialogHelper, which is given the container
        // view, the caller's listener and the dialog.
        new PinEntryDialogHelper(viewCreated, onDismissListener, alertDialog);

        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        alertDialog.show();

        return alertDialog;
    }

    /**
     * resId must name a layout that holds main_container with a btn_sync_ok view inside it;
     * otherwise a lookup returns null and the next call throws.
     */
    public static Dialog showSyncDialog(Context context, int resId) {
        final Dialog alertDialog = new Dialog(context);
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setContentView(resId);
        View viewCreated = alertDialog.findViewById(R.id.main_container);
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        View btnOk = viewCreated.findViewById(R.id.btn_sync_ok);

        // The OK button only dismisses; the returned Dialog lets the caller close it in other ways
        // too.
        btnOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
        return alertDialog;
    }

    public static void showGenericDialog(Context context, String title, String body, String okBtn, String cancelBtn,
            DialogInterface.OnClickListener listenerOk, DialogInterface.OnClickListener listenerCancel) {
        ContextThemeWrapper ctw = new ContextThemeWrapper(context, R.style.cust_dialog);
        AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
        builder.setTitle(title);

        builder.setPositiveButton(okBtn, listenerOk);

        // A null listenerCancel is replaced by a dismiss-only listener, the same default
        // showConfirmationDialog uses.
        if (listenerCancel == null) {
            builder.setNegativeButton(cancelBtn, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
        } else {
            builder.setNegativeButton(cancelBtn, listenerCancel);
        }

        builder.setMessage(body);
        Dialog dialog = builder.create();
        dialog.show();
    }

    public static void showGenericDialogNonCancellable(Context context, String title, String body, String okBtn,
            DialogInterface.OnClickListener listener) {
        ContextThemeWrapper ctw = new ContextThemeWrapper(context, R.style.cust_dialog);
        AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
        builder.setTitle(title);

        builder.setPositiveButton(okBtn, listener);
        builder.setMessage(body);
        // With cancelable false, the back key and taps outside do not close the dialog, so the
        // single button is the only way out.
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The title, body and button labels are fixed English strings, not resources. The negative
     * button carries the don't-show-again choice and has no dismiss-only default, so
     * listenerDontShowAgain is what receives that choice.
     */
    public static void showDialogBeforeShare(AuthenticationStore prefs, Context context,
            DialogInterface.OnClickListener listenerOk, DialogInterface.OnClickListener listenerDontShowAgain) {
        ContextThemeWrapper ctw = new ContextThemeWrapper(context, R.style.cust_dialog);
        AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
        String title = "Pop! Recipient";
        builder.setTitle(title);

        String okBtn = "Ok";
        String cancelBtn = "Don't show this again";

        String body = "This contact/number will be listed as the recipient of this Pop! in your History.";

        builder.setMessage(body);

        builder.setPositiveButton(okBtn, listenerOk);
        builder.setNegativeButton(cancelBtn, listenerDontShowAgain);
        builder.create().show();

    }

    public static void showListviewDialog(Context context, int resourceId, int optionsId,
            DialogInterface.OnClickListener listener) {
        ContextThemeWrapper ctw = new ContextThemeWrapper(context, R.style.cust_dialog);
        AlertDialog.Builder builder = new AlertDialog.Builder(ctw);

        // resourceId is a string resource for the title and optionsId an array resource for the
        // items. The listener receives the index of the tapped item.
        builder.setTitle(resourceId);
        builder.setItems(optionsId, listener);
        builder.create().show();

    }

    public static void showListviewDialog(Context context, String title, String[] options,
            DialogInterface.OnClickListener listener) {

        // With null options nothing is shown and the listener is never called. A null title
        // becomes an empty title.
        if (options != null) {
            ContextThemeWrapper ctw = new ContextThemeWrapper(context, R.style.cust_dialog);
            AlertDialog.Builder builder = new AlertDialog.Builder(ctw);

            title = title == null ? "" : title;
            builder.setTitle(title);
            builder.setItems(options, listener);
            builder.create().show();
        }
    }
}
