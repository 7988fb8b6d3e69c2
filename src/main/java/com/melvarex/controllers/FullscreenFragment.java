/*
 * Hosts one child fragment in a full-screen dialog with a title and a back action that dismisses
 * it. The caller creates it with newInstance, passing an animation style or NO_ANIMATION, and
 * should call setChildFragment before the dialog is created. onCreateDialog commits that child
 * into the content area. The window animation is applied at creation, cleared on pause and
 * restored 500 ms after resume. Only the title is written to saved state.
 */
package com.melvarex.controllers;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.AnimRes;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.melvarex.vanlife.R;
import com.melvarex.views.plus.FullscreenFragmentLayout;
import com.melvarex.views.widget.BackPressedCallback;

public class FullscreenFragment extends AppCompatDialogFragment {
    /**
     * Sentinel meaning no window animation style should be applied.
     */
    public static final int NO_ANIMATION = -1;

    /**
     * The back action dismisses with state loss allowed, so it does not throw after the host saved
     * state.
     */
    private final BackPressedCallback backPressedCallback = this::dismissAllowingStateLoss;
    private Fragment childFragment;
    private String fragmentTitle;
    private int styleId;

    public static FullscreenFragment newInstance(@AnimRes int animationStyle) {
        FullscreenFragment fragment = new FullscreenFragment();
        fragment.styleId = animationStyle;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.FullScreenDialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On recreation the title comes from saved state; otherwise it is the value given to
        // setChildFragment.
        if(savedInstanceState != null) {
            fragmentTitle = savedInstanceState.getString("fragmentTitle");
        }
        FullscreenFragmentLayout layout = (FullscreenFragmentLayout) inflater.inflate(R.layout.full_screen_fragment_layout, container, false);
        layout.setBackPressedCallback(backPressedCallback);
        layout.setTitle(fragmentTitle);
        return layout;
    }


    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("fragmentTitle", fragmentTitle);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clear the window animation while in a "pause" state
        requireDialog().getWindow().setWindowAnimations(NO_ANIMATION);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without a view there is nothing to post the delayed restore on.
        if(getView() == null) {
            return;
        }
        // Restore the window animation after a short delay once resumed
        requireView().postDelayed(() -> {
            // The dialog is checked again because it may be gone by the time the delay ends.
            if(getDialog() != null && styleId != NO_ANIMATION) {
                requireDialog().getWindow().setWindowAnimations(styleId);
            }
        }, 500);
    }

    /**
     * Only stores references. The child is added in onCreateDialog, so calls made after that do
     * not change the content.
     */
    public void setChildFragment(Fragment fragment, String fragmentTitle) {
        childFragment = fragment;
        this.fragmentTitle = fragmentTitle;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // commit is asynchronous, so the replace runs after this method returns. Adding to the
        // back stack lets a back press within the child manager pop it.
        if (childFragment != null) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.replace(R.id.content_layout, childFragment);
            transaction.addToBackStack(null);
            transaction.commit();
        }

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature is requested before any content is set on the window, as
        // requestFeature requires.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        if(styleId != NO_ANIMATION) {
            // Sets the initial animation through the window attributes. onResume later reapplies
            // it with setWindowAnimations.
            dialog.getWindow().getAttributes().windowAnimations = styleId;
        }
        return dialog;
    }
}
