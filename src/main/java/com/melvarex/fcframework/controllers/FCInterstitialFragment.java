/*
 * Shows a frameless full-screen dialog with an interstitial image. Tapping the background opens a
 * redirection URL, and the dialog closes on the close button or when a countdown ends. The params
 * from newInstance sit in a plain field, so they would be lost when the fragment is recreated. A
 * retained child InterstitialDataHolder therefore takes ownership of them on first view creation
 * and also owns the countdown. While shown, the activity orientation follows the ad's setting; on
 * dismiss it goes back to the full sensor.
 */
package com.melvarex.fcframework.controllers;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melvarex.fcframework.R;
import com.melvarex.utils.Utils;
import com.melvarex.fcframework.model.AdOrientation;
import com.melvarex.fcframework.model.FCInterstitialListener;
import com.melvarex.fcframework.model.FCInterstitialParams;
import com.melvarex.fcframework.views.InterstitialView;

public class FCInterstitialFragment extends AppCompatDialogFragment {

    private InterstitialView interstitialView;
    private FCInterstitialParams fcInterstitialParams;
    /**
     * Created or found again in onCreate, so it is set before onViewCreated reads it.
     */
    private InterstitialDataHolder holder;

    /**
     * Instantiate a dialog fragment with the given params
     *
     * @param fcInterstitialParams the params to be used in the FCInterstitialFragment to load the correct data:
     *                             Only the portraitImage or the landscapePath needs to be set, the right
     *                             image will be chosen according to the orientation
     * @return the interstitial fragment instance
     */
    public static FCInterstitialFragment newInstance(FCInterstitialParams fcInterstitialParams) {
        FCInterstitialFragment fragment = new FCInterstitialFragment();
        // Stored in a field, not in the arguments bundle, so a recreated instance has null here
        // and must rely on the holder.
        fragment.fcInterstitialParams = fcInterstitialParams;
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(AppCompatDialogFragment.STYLE_NO_FRAME, R.style.FullScreenDialogTheme);
        startDialogDataHolder();
    }

    private void startDialogDataHolder() {
        // The holder is looked up by tag first, so a retained holder from before recreation is
        // reused and a second one is never added.
        holder = (InterstitialDataHolder) getChildFragmentManager().findFragmentByTag(InterstitialDataHolder.INTERSTITIAL_DATA_HOLDER_TAG);
        if (holder == null) {
            holder = new InterstitialDataHolder();
            getChildFragmentManager().beginTransaction().add(holder, InterstitialDataHolder.INTERSTITIAL_DATA_HOLDER_TAG).commitAllowingStateLoss();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        interstitialView = (InterstitialView) inflater.inflate(R.layout.interstitial_layout, container);
        // Close and background taps from the view both go through interstitialViewCallback below.
        interstitialView.setInterstitialViewCallback(interstitialViewCallback);
        return interstitialView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A null savedInstanceState means first creation. The params move into the holder and the
        // field is cleared, so the holder is their one owner. On recreation the holder keeps what
        // it already has.
        if (savedInstanceState == null) {
            holder.fcInterstitialParams = fcInterstitialParams;
            fcInterstitialParams = null;
        }
        // With no params anywhere there is nothing to show, and every holder getter would
        // dereference null.
        if (holder.fcInterstitialParams == null) {
            dismissAllowingStateLoss();
            return;
        }
        InterstitialView.InterstitialViewAdapter adapter = new InterstitialView.InterstitialViewAdapter();
        // Each orientation falls back to the other path when its own is empty. For example,
        // portrait "" and landscape "a.png" give "a.png" for both.
        adapter.portraitFilePath = Utils.isEmptyString(holder.getPortraitImagePath()) ? holder.getLandscapeImagePath() : holder.getPortraitImagePath();
        adapter.landscapeFilePath = Utils.isEmptyString(holder.getLandscapeImagePath()) ? holder.getPortraitImagePath() : holder.getLandscapeImagePath();
        interstitialView.fillViewWithData(adapter);
        configureOrientation();
        // The flag stops a rotation from restarting a running timer. A duration of 0 or less means
        // the dialog never closes on its own.
        if (holder.getDurationInSeconds() > 0 && !holder.countDownStarted) {
            holder.startCountDown();
        }
    }

    private void configureOrientation() {
        // Any value other than the two locked cases leaves the current requested orientation
        // unchanged.
        switch (holder.getAdOrientation()) {
            case PORTRAIT_ONLY:
                requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                break;
            case LANDSCAPE_ONLY:
                requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                break;
            default:
                break;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationSlide;
        return dialog;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The slide animation is replaced with -1 while paused; onResume puts it back 500 ms
        // later.
        requireDialog().getWindow().setWindowAnimations(-1);
    }

    @Override
    public void onResume() {
        super.onResume();
        // requireView throws when there is no view, so this returns early first.
        if (getView() == null) {
            return;
        }
        requireView().postDelayed(
                () -> {
                    // The dialog may be gone by the time the 500 ms delay runs.
                    if (getDialog() != null) {
                        requireDialog().getWindow().setWindowAnimations(R.style.DialogAnimationSlide);
                    }
                }, 500);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Adds the fragment through a transaction committed with state loss allowed. An
        // IllegalStateException is printed rather than thrown to the caller.
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (java.lang.IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        dialogInterface.cancel();
        // Resets the lock whichever orientation configureOrientation chose, including when it
        // chose none.
        requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
    }

    /**
     * A field, so the holder's countdown can call the same close path through the parent fragment.
     */
    private final InterstitialView.InterstitialViewCallback interstitialViewCallback = new InterstitialView.InterstitialViewCallback() {
        @Override
        public void onCloseButtonClicked() {
            dismissAllowingStateLoss();
        }

        @Override
        public void onBackgroundClicked() {
            // The URL opens first, then the optional listener is notified, and only then is the
            // dialog dismissed.
            Utils.openWebPageInBrowser(requireContext(), holder.getRedirectionURL());
            if (holder.getFcInterstitialListener() != null) {
                holder.getFcInterstitialListener().onAdClicked();
            }
            dismissAllowingStateLoss();
        }
    };

    /**
     * Data holder used to keep the data alive in case of orientation change
     */
    public static class InterstitialDataHolder extends Fragment {
        private static final String INTERSTITIAL_DATA_HOLDER_TAG = "interstitial_data_holder_fragment";
        /**
         * Stays null until the parent's first onViewCreated copies the params in. The getters
         * below assume it is set.
         */
        private FCInterstitialParams fcInterstitialParams;
        private CountDownTimer countDownTimer;
        /**
         * True from start until onFinish, and survives rotation along with this retained instance.
         */
        private boolean countDownStarted;

        private AdOrientation getAdOrientation() {
            return fcInterstitialParams.getAdOrientation();
        }

        public int getDurationInSeconds() {
            return fcInterstitialParams.getDurationInSeconds();
        }

        private String getPortraitImagePath() {
            return fcInterstitialParams.getPortraitImagePath();
        }

        private String getLandscapeImagePath() {
            return fcInterstitialParams.getLandscapeImagePath();
        }

        private String getRedirectionURL() {
            return fcInterstitialParams.getRedirectionURL();
        }

        private FCInterstitialListener getFcInterstitialListener() {
            return fcInterstitialParams.getFcInterstitialListener();
        }

        private void startCountDown() {
            // Seconds are widened to long before multiplying, so large durations do not overflow
            // int. For example, 5 s becomes 5000 ms with 1000 ms ticks, and onTick does nothing.
            countDownTimer = new CountDownTimer(((long) fcInterstitialParams.getDurationInSeconds()) * 1000, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    ((FCInterstitialFragment) requireParentFragment()).interstitialViewCallback.onCloseButtonClicked();
                    countDownStarted = false;
                }
            };
            countDownTimer.start();
            countDownStarted = true;
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Keeping this instance across configuration changes is what preserves the params and
            // the running timer through rotation.
            setRetainInstance(true);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // The timer is null if no countdown was ever started, for example when the duration
            // was 0.
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
        }
    }
}
