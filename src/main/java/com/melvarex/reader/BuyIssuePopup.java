/*
 * Shows a purchase popup over the reader: a button labelled with the issue price, laid over a
 * blurred snapshot of the reader screen. newInstance stores the price in the fragment arguments,
 * and onViewCreated reads it back, wires the button and adds the blur. onCreateDialog strips the
 * title and the dimming from the window. A caller registers a BuyIssuePopupCallback, which is held
 * only weakly. Tapping the button reports the click and then dismisses, so onDismiss follows and
 * reports the dismissal as well.
 */
package com.melvarex.reader;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melvarex.vanlife.R;
import com.melvarex.views.widget.FastBlur;

import java.lang.ref.WeakReference;

public class BuyIssuePopup extends AppCompatDialogFragment {

    private static final String PRICE_TEXT = "price";
    private LinearLayoutCompat buyIssuePopupView;
    /**
     * Starts as an empty reference so the get() checks below work even when no callback was ever
     * set. Being weak, it does not keep the callback's owner alive.
     */
    private WeakReference<BuyIssuePopupCallback> buyIssuePopupCallbackWeakReference = new WeakReference<>(null);

    /**
     * Reports the click before dismissing. Dismissal leads to onDismiss, so one tap fires
     * onBuyIssueButtonClicked and then onDialogDismissed, in that order.
     */
    private final View.OnClickListener onClickListener = view -> {
        if (buyIssuePopupCallbackWeakReference.get() != null) {
            buyIssuePopupCallbackWeakReference.get().onBuyIssueButtonClicked();
        }
        this.dismiss();
    };

    public static BuyIssuePopup newInstance(String price) {

        BuyIssuePopup fragment = new BuyIssuePopup();
        Bundle args = new Bundle();
        // Arguments are restored when the fragment is recreated, so the price is still there when
        // onViewCreated reads it.
        args.putString(PRICE_TEXT, price);
        fragment.setArguments(args);
        return (fragment);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast needs the root of buy_issue_popup_layout to be a LinearLayoutCompat.
        buyIssuePopupView = (LinearLayoutCompat) inflater.inflate(R.layout.buy_issue_popup_layout, container);
        return buyIssuePopupView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Falls back to an empty string if the key is missing, so the button label is then
        // formatted with no price in it.
        final String text = requireArguments().getString(PRICE_TEXT, "");
        final TextView buyIssueButton = buyIssuePopupView.findViewById(R.id.buy_issue_button);
        buyIssueButton.setOnClickListener(onClickListener);
        buyIssueButton.setText(getString(R.string.purchase, text));
        addBlurredBackground();
    }

    private void addBlurredBackground() {
        // Blurs whatever the activity's reader root view shows at this moment. It adds the result
        // to the activity's content as a full-size, centre-cropped image, which stands in for the
        // dimming cleared in onCreateDialog.
        final View rootView = requireActivity().findViewById(R.id.reader_root_view);
        final Bitmap blurredBitmap = FastBlur.blur(rootView);
        final AppCompatImageView blurredBackground = new AppCompatImageView(requireContext());
        blurredBackground.setScaleType(ImageView.ScaleType.CENTER_CROP);
        blurredBackground.setImageDrawable(new BitmapDrawable(getResources(), blurredBitmap));
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        requireActivity().addContentView(blurredBackground, params);
    }

    public void setBuyIssuePopupCallback(BuyIssuePopupCallback buyIssuePopupCallback) {
        buyIssuePopupCallbackWeakReference = new WeakReference<>(buyIssuePopupCallback);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature is requested here, before the fragment gives the dialog its content
        // view, because the window requires that order.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().setWindowAnimations(R.style.DialogAnimationFade);
        return dialog;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(this, tag);
            transaction.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Cancels the dialog as well, and then tells the callback, but only if it is still
        // reachable.
        dialog.cancel();
        if (buyIssuePopupCallbackWeakReference.get() != null) {
            buyIssuePopupCallbackWeakReference.get().onDialogDismissed();
        }
    }

    public interface BuyIssuePopupCallback {
        void onBuyIssueButtonClicked();

        void onDialogDismissed();
    }
}
