/*
 * Shows a non-cancellable Material alert dialog with a title, message, launcher icon and a single
 * positive button that runs a caller-supplied action. Text and the button label go into the
 * fragment arguments so they survive re-creation. The runnable cannot go into a Bundle, so it is
 * handed on the first `onCreateDialog` to a retained child fragment, `DialogDataHolder`. When the
 * dialog is rebuilt, the runnable is read back from that holder. `show` commits without a state
 * check, so the dialog can be posted even after the host has saved its state.
 */
package com.melvarex.helpers;

import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melvarex.vanlife.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class PersistentDialog extends AppCompatDialogFragment {
    private static final String ARG_TITLE = "ARG_TITLE";
    private static final String ARG_MESSAGE = "ARG_MESSAGE";
    private static final String ARG_POSITIVE_BUTTON_RES_ID = "ARG_POSITIVE_BUTTON_RES_ID";

    /**
     * Looked up or created in `onCreate` before `onCreateDialog` reads it. Because it is retained,
     * it outlives this fragment's own instance fields across re-creation.
     */
    private DialogDataHolder dialogDataHolder;
    /**
     * Only holds the action between `newInstance` and the first `onCreateDialog`, which moves it
     * into the holder and clears it here.
     */
    private Runnable positiveAction;

    /**
     * The string resource id becomes the button label through `getString`. It must point at a real
     * string, or building the dialog will throw.
     */
    public static PersistentDialog newInstance(String title, String message, int positiveResId, Runnable positiveAction) {
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putInt(ARG_POSITIVE_BUTTON_RES_ID, positiveResId);

        PersistentDialog cls = new PersistentDialog();
        cls.setArguments(args);
        cls.positiveAction = positiveAction;
        return cls;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startDialogDataHolder();
    }

    private void startDialogDataHolder() {
        // A restored child manager may already hold the retained holder under this tag, so reuse
        // it rather than adding a second one that would have a null action.
        dialogDataHolder = (DialogDataHolder) getChildFragmentManager().findFragmentByTag(DialogDataHolder.DIALOG_DATA_HOLDER_TAG);
        if (dialogDataHolder == null) {
            dialogDataHolder = new DialogDataHolder();
            getChildFragmentManager().beginTransaction().add(dialogDataHolder, DialogDataHolder.DIALOG_DATA_HOLDER_TAG).commitAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // A null saved state means first creation, so the action from `newInstance` is moved over.
        // On a rebuild the new instance's field is null and must not overwrite the holder's copy.
        if (savedInstanceState == null) {
            dialogDataHolder.positiveAction = positiveAction;
            positiveAction = null;
        }
        Bundle args = requireArguments();
        AlertDialog dialog = new MaterialAlertDialogBuilder(requireContext(), R.style.InfoDialogTheme)
                .setTitle(args.getString(ARG_TITLE))
                .setMessage(args.getString(ARG_MESSAGE))
                .setIcon(R.mipmap.ic_launcher)
                .setCancelable(false)
                .setPositiveButton(getString(args.getInt(ARG_POSITIVE_BUTTON_RES_ID)), (dialog1, which) -> {
                    // Reads through the holder so the action still fires after the dialog was
                    // re-created. A null action only dismisses the dialog.
                    if (dialogDataHolder.positiveAction != null) {
                        dialogDataHolder.positiveAction.run();
                    }
                    dialog1.dismiss();
                })
                .create();
        // Together with `setCancelable(false)`, tapping outside does nothing, so the positive
        // button is the only way out.
        dialog.setCanceledOnTouchOutside(false);
        // Returning true for the back key consumes both its down and up events, so back never
        // dismisses the dialog. Other keys return false and pass through.
        dialog.setOnKeyListener((dialog1, key, event) -> key == KeyEvent.KEYCODE_BACK);
        return dialog;
    }

    @Override
    public void show(@NonNull FragmentManager manager, String tag) {
        // Does the same add as the default `show` but with `commitAllowingStateLoss`. An
        // `IllegalStateException` from the transaction is reported to analytics instead of
        // crashing the caller.
        try {
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(this, tag);
            transaction.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            AnalyticsManager analyticsManager = AnalyticsManager.getAnalyticsManagerInstance();
            analyticsManager.reportException(e);
        }
    }


    public static class DialogDataHolder extends Fragment {
        public static final String DIALOG_DATA_HOLDER_TAG = "dialog_data_holder_fragment";

        private Runnable positiveAction;

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Retaining this fragment keeps the same instance, and its `positiveAction`, when the
            // parent dialog fragment is destroyed and rebuilt on a configuration change.
            setRetainInstance(true);
        }
    }
}
