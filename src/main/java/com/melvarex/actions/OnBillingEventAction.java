/*
 * Turns billing events into on-screen feedback on a given view. It shows a progress snackbar while
 * a transaction is verified or purchases are restored, and a restore dialog for purchase failure
 * code 7. Other outcomes get a long snackbar with an OK action. handleBillingEvent and
 * showRestoreDialog store the view that later messages are posted to, so one of them must run
 * before any message is shown. One ProgressSnackBarHelper lives as long as the object, so a
 * progress snackbar shown by one call can be dismissed by a later event.
 */
package com.melvarex.actions;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import com.melvarex.events.BillingEvent;
import com.melvarex.helpers.MaterialDialog;
import com.melvarex.helpers.WorkerFragment;
import com.melvarex.vanlife.R;
import com.melvarex.views.widget.ProgressSnackBarHelper;
import com.google.android.material.snackbar.Snackbar;

public class OnBillingEventAction extends ContextWrapper {
    /**
     * Set by showRestoreDialog and handleBillingEvent and read by showMessageWithText; it is null
     * until one of them has run.
     */
    private View parentView;
    private final ProgressSnackBarHelper progressSnackBarHelper;

    public OnBillingEventAction(Context context) {
        super(context);
        progressSnackBarHelper = new ProgressSnackBarHelper(context);
    }

    public void showRestoreDialog(int restoreMessageRes, View parentView) {
        this.parentView = parentView;

        new MaterialDialog.MaterialDialogBuilder(getBaseContext())
                .withTitle(getString(R.string.restore_dialog_title))
                .withMessage(getString(restoreMessageRes))
                .setPositiveButton(R.string.restore, () -> {
                    WorkerFragment.getWorkerFragment().restorePurchasesHistory();
                    showRestorationInProgressMessage(parentView);
                })
                .setNegativeButton(R.string.cancel)
                .build()
                .showDialog();
    }

    public void showRestorationInProgressMessage(View parentView) {
        progressSnackBarHelper.showProgressSnackOnViewWithMessage(parentView, getString(R.string.restore_in_progress));
    }

    public void handleBillingEvent(BillingEvent billingEvent, View parentView) {
        this.parentView = parentView;

        if (billingEvent.getEventType() == BillingEvent.Type.PURCHASE_FAILED) {
            // Only codes 7, 11 and 1 produce feedback; any other purchase failure code is ignored
            // and leaves a progress snackbar in place.
            if(billingEvent.getErrorCode() == 7){
                showRestoreDialog(R.string.already_owned_message, parentView);
            }else if (billingEvent.getErrorCode() == 11) {
                dismissProgressMessageIfAny();
                showMessageWithText(R.string.error_no_network);
            }else if(billingEvent.getErrorCode() == 1) {
                dismissProgressMessageIfAny();
                showMessageWithText(R.string.error_contact_support);
            }
        }else if (billingEvent.getEventType() == BillingEvent.Type.VERIFICATION_STARTED) {
            progressSnackBarHelper.showProgressSnackOnViewWithMessage(parentView, getString(R.string.terminating_transaction));
        } else {
            // Any other type, restore results included, goes here; types other than
            // RESTORE_SUCCESS and RESTORE_FAILED only dismiss the progress snackbar.
            handleBillingRestoreEvent(billingEvent);
        }
    }

    private void handleBillingRestoreEvent(BillingEvent billingEvent) {
        if (getBaseContext() == null) {
            return;
        }

        if (progressSnackBarHelper.isSnackBarShown()) {
            progressSnackBarHelper.dismissProgressSnackBar();
        }

        if (billingEvent.getEventType() == BillingEvent.Type.RESTORE_SUCCESS) {
            // A success that restored zero in-app items and zero subscriptions gets its own
            // message: counts 0 and 0 give restore_success_no_purchase, while 0 and 1 give
            // restore_success.
            if (billingEvent.getRestoredInAppCount() == 0 && billingEvent.getRestoredSubsCount() == 0) {
                showMessageWithText(R.string.restore_success_no_purchase);
            } else {
                showMessageWithText(R.string.restore_success);
            }
        } else if (billingEvent.getEventType() == BillingEvent.Type.RESTORE_FAILED) {
            if(billingEvent.getErrorCode() == 11){
                showMessageWithText(R.string.error_no_network);
            } else {
                showMessageWithText(R.string.error_contact_support);
            }
        }
    }

    private void showMessageWithText(@StringRes int messageRes) {
        // Posting to the view runs the snackbar on the UI thread, so this can be called from
        // another thread.
        parentView.post(() -> {
            final Snackbar messageDialog = Snackbar.make(parentView, getString(messageRes), Snackbar.LENGTH_LONG);
            messageDialog.setActionTextColor(ContextCompat.getColor(getBaseContext(), R.color.colorPrimary));
            messageDialog.setAction(R.string.ok, v -> messageDialog.dismiss());
            messageDialog.show();
    });
    }

    public void dismissProgressMessageIfAny() {
        if (progressSnackBarHelper.isSnackBarShown()) {
            progressSnackBarHelper.dismissProgressSnackBar();
        }
    }
}
