package com.melvarex.helpers;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.melvarex.vanlife.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.lang.ref.WeakReference;

/**
 * Dialog implementation for the app.
 */
public class MaterialDialog extends ContextWrapper {
    private final String title;
    private final String message;
    private final int positiveButtonTitleResId;
    private final Runnable positiveAction;
    private final int negativeButtonTitleResId;
    private final Runnable negativeAction;
    /**
     * Starts with a null referent, so a cancel before a callback is set is ignored.
     */
    private WeakReference<MaterialDialogCallback> materialDialogCallbackWeakReference;

    /**
     * Only cancelling, for example with back or an outside touch, reaches the callback. Button
     * clicks call dismiss, which does not fire the cancel listener.
     */
    private final DialogInterface.OnCancelListener onCancelListener = dialogInterface -> {
        if (materialDialogCallbackWeakReference.get() != null)
            materialDialogCallbackWeakReference.get().onDialogCancelledCallback();
    };

    /**
     * Class constructor.
     *
     * @param materialDialogBuilder : {@link MaterialDialogBuilder}. Not <b>null</b>.
     */
    private MaterialDialog(MaterialDialogBuilder materialDialogBuilder) {
        // Builder values are copied here, so later builder changes do not affect this dialog.
        super(materialDialogBuilder.context);
        title = materialDialogBuilder.title;
        message = materialDialogBuilder.message;
        positiveButtonTitleResId = materialDialogBuilder.positiveButtonTitleResId;
        positiveAction = materialDialogBuilder.positiveAction;
        negativeButtonTitleResId = materialDialogBuilder.negativeButtonTitleResId;
        negativeAction = materialDialogBuilder.negativeAction;
        materialDialogCallbackWeakReference = new WeakReference<>(null);
    }

    /**
     * Set callback for object.
     *
     * @param materialDialogCallback : {@link MaterialDialogCallback}. To use as a weak reference.
     * Not <b>null</b>.
     */
    public void setMaterialDialogCallback(MaterialDialogCallback materialDialogCallback) {
        materialDialogCallbackWeakReference = new WeakReference<>(materialDialogCallback);
    }

    /**
     * Show MaterialDialog to the user with the built configuration.
     */
    public void showDialog() {
        // Built from the builder's context, not this wrapper, with the app dialog theme.
        MaterialAlertDialogBuilder materialAlertDialogBuilder = new MaterialAlertDialogBuilder(getBaseContext(),
                R.style.InfoDialogTheme)
                .setTitle(title)
                .setMessage(message)
                .setIcon(R.mipmap.ic_launcher)
                .setPositiveButton(getString(positiveButtonTitleResId), (dialog, which) -> {
                    // The action is optional; the dialog is dismissed either way.
                    if (positiveAction != null)
                        positiveAction.run();
                    dialog.dismiss();
                });
        // A resource id of 0 means no negative button. The positive button is always added, so its
        // title id must be set before showing.
        if (negativeButtonTitleResId != 0) {
            materialAlertDialogBuilder.setNegativeButton(getString(negativeButtonTitleResId), (dialog, which) -> {
                if (negativeAction != null)
                    negativeAction.run();
                dialog.dismiss();
            });
        }
        AlertDialog alertDialog = materialAlertDialogBuilder.create();
        // Set on the created dialog so cancelling reaches the weakly held callback.
        alertDialog.setOnCancelListener(onCancelListener);
        alertDialog.show();
    }

    /**
     * Class that simplifies the process of building {@link MaterialDialog} instances.
     */
    public static class MaterialDialogBuilder {
        private final Context context;
        private String title;
        private String message;
        /**
         * Left at 0 unless a setPositiveButton overload is called.
         */
        private int positiveButtonTitleResId;
        private Runnable positiveAction;
        private int negativeButtonTitleResId;
        private Runnable negativeAction;

        /**
         * Class constructor.
         *
         * @param context: {@link Context}. Not <b>null</b>.
         */
        public MaterialDialogBuilder(Context context) {
            this.context = context;
        }

        /**
         * Set dialog title.
         *
         * @param title : {@link String}. Not <b>null</b>.
         *
         * @return {@link MaterialDialogBuilder}. To chain methods.
         */
        @SuppressWarnings("UnusedReturnValue")
        public MaterialDialogBuilder withTitle(String title) {
            this.title = title;
            return  this;
        }

        /**
         * Set dialog message.
         *
         * @param message : {@link String}. Not <b>null</b>.
         *
         * @return {@link MaterialDialogBuilder}. To chain methods.
         */
        @SuppressWarnings("UnusedReturnValue")
        public MaterialDialogBuilder withMessage(String message) {
            this.message = message;
            return  this;
        }

        /**
         * Set positive button title and action.
         *
         * @param positiveButtonTitleResId : int
         * @param positiveAction : {@link Runnable}. Not <b>null</b>.
         *
         * @return {@link MaterialDialogBuilder}. To chain methods.
         */
        @SuppressWarnings("UnusedReturnValue")
        public MaterialDialogBuilder setPositiveButton(int positiveButtonTitleResId,
                                                       Runnable positiveAction) {
            this.positiveButtonTitleResId = positiveButtonTitleResId;
            this.positiveAction = positiveAction;
            return this;
        }

        /**
         * Set positive button title.
         *
         * @param positiveButtonTitleResId : int
         *
         * @return {@link MaterialDialogBuilder}. To chain methods.
         */
        @SuppressWarnings("UnusedReturnValue")
        public MaterialDialogBuilder setPositiveButton(int positiveButtonTitleResId) {
            // Does not clear an action set earlier by the two-argument overload.
            this.positiveButtonTitleResId = positiveButtonTitleResId;
            return this;
        }

        /**
         * Set negative button title and action.
         *
         * @param negativeButtonTitleResId : int
         * @param negativeAction : {@link Runnable}. Not <b>null</b>.
         *
         * @return {@link MaterialDialogBuilder}. To chain methods.
         */
        @SuppressWarnings("UnusedReturnValue")
        public MaterialDialogBuilder setNegativeButton(int negativeButtonTitleResId,
                                                       Runnable negativeAction) {
            this.negativeButtonTitleResId = negativeButtonTitleResId;
            this.negativeAction = negativeAction;
            return this;
        }

        /**
         * Set negative button title.
         *
         * @param negativeButtonTitleResId : int
         *
         * @return {@link MaterialDialogBuilder}. To chain methods.
         */
        @SuppressWarnings("UnusedReturnValue")
        public MaterialDialogBuilder setNegativeButton(int negativeButtonTitleResId) {
            // Does not clear an action set earlier by the two-argument overload.
            this.negativeButtonTitleResId = negativeButtonTitleResId;
            return this;
        }

        /**
         * Build the configured {@link MaterialDialog} instance.
         *
         * @return  {@link MaterialDialog}.
         */
        public MaterialDialog build() {
            return new MaterialDialog(this);
        }
    }

    /**
     * Callback to notify that actions have been executed and need to notify the caller.
     */
    public interface MaterialDialogCallback {
        /**
         * To be called as a response to dialogCancelled event.
         */
        void onDialogCancelledCallback();
    }

}
