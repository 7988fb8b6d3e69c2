/*
 * Shows a dialog that asks the user to confirm moving the app's files, then starts the transfer
 * and shows a progress snackbar. Once the transfer is done, the caller must call
 * handleContentTransferCompletion on the same instance. That call removes the progress snackbar
 * and shows a completion snackbar.
 */
package com.melvarex.helpers;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.melvarex.vanlife.R;
import com.melvarex.views.widget.ProgressSnackBarHelper;
import com.google.android.material.snackbar.Snackbar;

public class StorageOptionHelper extends ContextWrapper {

    /**
     * A single helper is kept for this object's lifetime, so the progress snackbar shown at the
     * start is the one checked and dismissed at completion.
     */
    private final ProgressSnackBarHelper progressSnackBarHelper;

    public StorageOptionHelper(Context baseContext) {
        super(baseContext);
        progressSnackBarHelper = new ProgressSnackBarHelper(baseContext);
    }

    /**
     * transferMessage is a string resource id, resolved through getString. The transfer starts
     * only from the positive button.
     */
    public void showContentTransferDialog(int transferMessage, View rootView) {

        new MaterialDialog.MaterialDialogBuilder(getBaseContext())
                .withTitle(getString(R.string.transfer_dialog_title))
                .withMessage(getString(transferMessage))
                .setPositiveButton(R.string.move, () -> {
                    WorkerFragment.getWorkerFragment().transferAppFiles();
                    showTransferInProgressMessage(rootView);
                })
                .setNegativeButton(R.string.cancel)
                .build().showDialog();
    }

    public void showTransferInProgressMessage(View rootView) {
        progressSnackBarHelper.showProgressSnackOnViewWithMessage(rootView, getString(R.string.transfer_in_progress));
    }

    public void handleContentTransferCompletion(View rootView) {
        // The progress snackbar is dismissed only if it is currently shown, for example when
        // completion arrives after it has already gone away.
        if (progressSnackBarHelper.isSnackBarShown()) {
            progressSnackBarHelper.dismissProgressSnackBar();
        }
        showTransferCompleteMessage(rootView);
    }

    private void showTransferCompleteMessage(View rootView) {
        Snackbar snackbar = Snackbar.make(rootView, getString(R.string.transer_complete), Snackbar.LENGTH_LONG);
        snackbar.setActionTextColor(ContextCompat.getColor(getBaseContext(), R.color.colorPrimary));
        // The OK action dismisses this same snackbar before its long duration runs out.
        snackbar.setAction(R.string.ok, view1 -> {
            snackbar.dismiss();
        });
        snackbar.show();
    }

}
