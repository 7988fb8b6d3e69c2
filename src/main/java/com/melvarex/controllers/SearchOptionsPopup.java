/*
 * Shows a dialog where the user picks search options and hands the chosen int array back to a
 * caller. newInstance stores the starting options in the fragment arguments. onCreateView inflates
 * the layout, finds the popup view and wires an inner callback to it, and onViewCreated then
 * pushes the stored options into that view. Confirming forwards the options to the registered
 * callback if it is still reachable, and both confirm and cancel dismiss the dialog.
 */
package com.melvarex.controllers;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melvarex.vanlife.R;
import com.melvarex.views.search.SearchOptionsPopupView;

import java.lang.ref.WeakReference;

public class SearchOptionsPopup extends AppCompatDialogFragment {

    public interface SearchOptionsPopupCallback {
        void onSearchOptionsSelected(int[] options);
    }

    private static final String SEARCH_OPTIONS = "search_options";

    private SearchOptionsPopupView searchOptionsPopupView;
    /**
     * Held weakly so the popup does not keep the caller alive. If no callback was set, or its
     * referent has been collected, confirming only dismisses.
     */
    private WeakReference<SearchOptionsPopupCallback> searchOptionsPopupCallbackWeakReference;
    private final SearchOptionsPopupView.SearchOptionsPopupViewCallback searchOptionsPopupViewCallback = new SearchOptionsPopupView.SearchOptionsPopupViewCallback() {
        @Override
        public void onConfirmButtonClicked(int[] options) {
            if (searchOptionsPopupCallbackWeakReference != null && searchOptionsPopupCallbackWeakReference.get() != null) {
                searchOptionsPopupCallbackWeakReference.get().onSearchOptionsSelected(options);
            }
            dismiss();
        }

        @Override
        public void onCancelButtonClicked() {
            dismiss();
        }
    };

    public static SearchOptionsPopup newInstance(int[] searchOptions) {
        SearchOptionsPopup searchOptionsPopup = new SearchOptionsPopup();
        Bundle args = new Bundle();
        // Kept in the arguments rather than a field so the options survive the framework
        // recreating the fragment.
        args.putIntArray(SEARCH_OPTIONS, searchOptions);
        searchOptionsPopup.setArguments(args);

        return searchOptionsPopup;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View searchOptionsPopupLayout = inflater.inflate(R.layout.search_options_popup_layout, container);
        searchOptionsPopupView = searchOptionsPopupLayout.findViewById(R.id.popup_view);
        searchOptionsPopupView.setSearchOptionsPopupViewCallback(searchOptionsPopupViewCallback);
        return searchOptionsPopupLayout;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs after onCreateView, so searchOptionsPopupView is already assigned. requireArguments
        // throws if the fragment was built without newInstance.
        int[] searchOptions = requireArguments().getIntArray(SEARCH_OPTIONS);
        searchOptionsPopupView.setSearchOptions(searchOptions);
    }

    public void setSearchOptionsPopupCallback(SearchOptionsPopupCallback callback) {
        searchOptionsPopupCallbackWeakReference = new WeakReference<>(callback);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The no-title feature has to be requested before any content is set on the window, which
        // is why it is done on the freshly created dialog.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // commitAllowingStateLoss lets the popup be added even after the activity has saved its
        // state. An IllegalStateException from the transaction is printed and the popup is simply
        // not shown.
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }
}
