/*
 * Shows an indefinite snackbar whose default content is replaced by a custom layout showing one
 * message, and lets callers check or dismiss it. Only the most recently shown snackbar is kept, so
 * isSnackBarShown and dismissProgressSnackBar act on that one.
 */
package com.melvarex.views.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.melvarex.vanlife.R;
import com.google.android.material.snackbar.Snackbar;

public class ProgressSnackBarHelper extends ContextWrapper {
    /*----------------------------------------------------------------------------------------------
                                         MEMBERS
    ----------------------------------------------------------------------------------------------*/
    private Snackbar snackbar;

    public ProgressSnackBarHelper(Context base) {
        super(base);
    }

    /**
     * Silently does nothing when the wrapped context is not an Activity, since the content root
     * cannot be found otherwise.
     */
    public void showProgressSnackWithMessage(String message){
        if(!(getBaseContext() instanceof Activity))
            return;

        View rootView = ((Activity) getBaseContext()).findViewById(android.R.id.content);
        showProgressSnackOnViewWithMessage(rootView, message);
    }

    public void showProgressSnackOnViewWithMessage(View viewToSnack, String message){
        // Indefinite, so the snackbar stays until dismissProgressSnackBar is called.
        int duration = Snackbar.LENGTH_INDEFINITE;
        snackbar = Snackbar.make(viewToSnack, "", duration);

        // Customize the view
        // Remove all views from Snackbar
        Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout) snackbar.getView();
        // Clearing the layout drops the default text and action views, so only the inflated
        // progress layout remains.
        snackbarLayout.removeAllViews();
        View customView = LayoutInflater.from(getBaseContext()).inflate(R.layout.progress_snack_bar_layout, snackbarLayout);
        TextView textView = customView.findViewById(R.id.snackBar_text_view);
        textView.setText(message);

        // Each call creates a new snackbar and overwrites the field, so an earlier one can no
        // longer be dismissed through this helper.
        snackbar.show();

    }

    /**
     * False before any snackbar has been shown.
     */
    public boolean isSnackBarShown(){
        if(snackbar == null)
            return false;

        return snackbar.isShown();
    }

    public void dismissProgressSnackBar(){
        if(snackbar == null)
            return;

        snackbar.dismiss();
    }
}
