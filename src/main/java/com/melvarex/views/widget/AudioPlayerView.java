/*
 * Draws an audio player bar: a seek slider across the top edge, a background panel beneath it, and
 * a row of pace, rewind, play, forward and close controls with time and duration labels. User
 * actions go out through one AudioPlayerViewCallback held by weak reference, and the owner pushes
 * state back in through the setters. Until a callback is set, or once its referent has been
 * collected, clicks and user slider moves are ignored. onMeasure fixes each child's size, and
 * onLayout positions the side controls relative to the play button, which must therefore be laid
 * out first.
 */
package com.melvarex.views.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import com.melvarex.utils.Utils;
import com.melvarex.vanlife.R;
import com.google.android.material.slider.LabelFormatter;
import com.google.android.material.slider.Slider;

import java.lang.ref.WeakReference;

public class AudioPlayerView extends ViewGroup {
    /**
     * Duration in milliseconds of both the fade-in and the fade-out.
     */
    private static final int ANIMATION_DURATION = 300;

    private Slider slider;

    /**
     * Panel behind the controls; its top and measured height drive every control's vertical
     * position.
     */
    private View backgroundView;
    private TextView timeTextView;
    private TextView paceTextView;
    private ImageView rewindImageView;
    private ImageView playImageView;
    private ProgressBar progressBar;
    private ImageView forwardImageView;
    private ImageView closeImageView;
    private TextView durationTextView;

    private AccelerateDecelerateInterpolator accelerateDecelerateInterpolator;

    /**
     * Weak, so this view holds no strong reference to the callback's owner. initView fills it with
     * an empty reference, so the field is never null when get() is called.
     */
    private WeakReference<AudioPlayerViewCallback> audioPlayerViewCallbackWeakReference;

    /**
     * One method per control; onSliderValueChanged receives the slider value rounded to the
     * nearest int.
     */
    public interface AudioPlayerViewCallback {
        void onPaceButtonClicked();

        void onRewindButtonClicked();

        void onPlayButtonClicked();

        void onForwardButtonClicked();

        void onCloseButtonClicked();

        void onSliderValueChanged(int value);
    }

    public AudioPlayerView(Context context) {
        super(context);
        initView();
    }

    public AudioPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public AudioPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.audio_player_layout, this, true);

        backgroundView = findViewById(R.id.background_view);
        slider = findViewById(R.id.slider);
        // Only changes made by the user are forwarded, so setProgress and resetPlayerView move the
        // slider without echoing back to the callback.
        slider.addOnChangeListener((slider, value, fromUser) -> {
            if (fromUser && audioPlayerViewCallbackWeakReference.get() != null) {
                audioPlayerViewCallbackWeakReference.get().onSliderValueChanged(Math.round(value));
            }
        });
        timeTextView = findViewById(R.id.time_text_view);
        paceTextView = findViewById(R.id.pace_text_view);
        // All five clickable controls share one listener that tells them apart by view id. The
        // field is already set here because field initializers run before the constructor body
        // calls initView.
        paceTextView.setOnClickListener(onClickListener);
        rewindImageView = findViewById(R.id.rewind_image_view);
        rewindImageView.setOnClickListener(onClickListener);
        playImageView = findViewById(R.id.play_image_view);
        playImageView.setOnClickListener(onClickListener);
        progressBar = findViewById(R.id.progress_bar);
        forwardImageView = findViewById(R.id.forward_image_view);
        forwardImageView.setOnClickListener(onClickListener);
        closeImageView = findViewById(R.id.close_image_view);
        closeImageView.setOnClickListener(onClickListener);
        durationTextView = findViewById(R.id.duration_text_view);

        accelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();
        // Created once and shared by the fade-in and fade-out animations.
        audioPlayerViewCallbackWeakReference = new WeakReference<>(null);
    }

    private final OnClickListener onClickListener = (view) -> {
        if (audioPlayerViewCallbackWeakReference.get() == null) {
            return;
        }
        if (view.getId() == R.id.pace_text_view) {
            audioPlayerViewCallbackWeakReference.get().onPaceButtonClicked();
        } else if (view.getId() == R.id.rewind_image_view) {
            audioPlayerViewCallbackWeakReference.get().onRewindButtonClicked();
        } else if (view.getId() == R.id.play_image_view) {
            audioPlayerViewCallbackWeakReference.get().onPlayButtonClicked();
        } else if (view.getId() == R.id.forward_image_view) {
            audioPlayerViewCallbackWeakReference.get().onForwardButtonClicked();
        } else if (view.getId() == R.id.close_image_view) {
            audioPlayerViewCallbackWeakReference.get().onCloseButtonClicked();
        }
    };


    /**
     * Replaces the previous reference; passing null makes later events be ignored.
     */
    public void setAudioPlayerViewCallback(AudioPlayerViewCallback audioPlayerViewCallback) {
        this.audioPlayerViewCallbackWeakReference = new WeakReference<>(audioPlayerViewCallback);
    }

    public void setTime(String time) {
        timeTextView.setText(time);
    }

    public void setPaceNormal(){
        // Pace labels are fixed strings, and the view does not track which pace is active.
        paceTextView.setText(R.string.audio_pace_normal);
    }

    public void setPaceMedium(){
        paceTextView.setText(R.string.audio_pace_medium);
    }

    public void setPaceFast(){
        paceTextView.setText(R.string.audio_pace_fast);
    }

    /**
     * The value must lie within the range set by setDurationTimestamp.
     */
    public void setProgress(int progress) {
        slider.setValue(progress);
    }

    public void setPlaying() {
        playImageView.setImageDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.ic_pause));
    }

    public void setPaused() {
        playImageView.setImageDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.ic_play));
    }

    /**
     * While loading, the progress bar replaces the play button in the same centered spot.
     */
    public void setProgressVisible(boolean progressVisible) {
        if (progressVisible) {
            progressBar.setVisibility(VISIBLE);
            playImageView.setVisibility(GONE);

        } else {
            progressBar.setVisibility(GONE);
            playImageView.setVisibility(VISIBLE);
        }
    }

    public void setSliderEnabled(boolean enabled) {
        slider.setEnabled(enabled);
    }

    public void setDurationText(String text) {
        durationTextView.setText(text);
    }

    /**
     * The range runs from 0 to duration, so slider values and the rounded ints sent to
     * onSliderValueChanged are in the same unit as duration.
     */
    public void setDurationTimestamp(float duration) {
        slider.setValueFrom(0);
        slider.setValueTo(duration);
    }

    public void setSliderLabelFormatter(LabelFormatter labelFormatter) {
        slider.setLabelFormatter(labelFormatter);
    }

    /**
     * Leaves the slider range, its enabled state and the progress bar visibility as they were.
     */
    public void resetPlayerView() {
        setTime(getContext().getString(R.string.empty_time));
        setDurationText(getContext().getString(R.string.empty_time));
        slider.setValue(0);
        paceTextView.setText(R.string.audio_pace_normal);
        setPaused();
    }

    /**
     * The start action first sets alpha to 0 and makes the view visible, so the fade always begins
     * from fully transparent, even if the view was partly faded.
     */
    public void showViewAnimated() {
        animate()
                .setDuration(ANIMATION_DURATION)
                .alpha(1F)
                .setInterpolator(accelerateDecelerateInterpolator)
                .withStartAction(() -> {
                    setAlpha(0f);
                    setVisibility(VISIBLE);
                });
    }

    /**
     * Visibility becomes GONE only in the end action, after the fade to 0 has finished, so the
     * fade can be seen.
     */
    public void hideViewAnimated() {
        animate()
                .setDuration(ANIMATION_DURATION)
                .alpha(0F)
                .setInterpolator(accelerateDecelerateInterpolator)
                .withEndAction(() -> setVisibility(GONE));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // The slider gets exactly 85% of the width (1000 px gives 850) and its own natural height.
        slider.measure(
                MeasureSpec.makeMeasureSpec(width * 85 / 100, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        );

        // Paired with the panel top of sliderHeight / 2 - 2dp set in onLayout, this height makes
        // the panel end exactly at the bottom of the group. With height 300, slider 100 and 2dp =
        // 4 px, the height is 300 - 50 + 4 = 254, the top is 46 and the bottom is 300.
        int backgroundViewHeight = height - slider.getMeasuredHeight() / 2 + Utils.convertDpToPx(getContext(), 2);
        backgroundView.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(backgroundViewHeight, MeasureSpec.EXACTLY)
        );

        // Rewind, play and forward are 45dp squares and close is 35dp; text views and the progress
        // bar take their natural size.
        int buttonWidthHeight = Utils.convertDpToPx(getContext(), 45);
        timeTextView.measure(
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        );
        paceTextView.measure(
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        );
        rewindImageView.measure(
                MeasureSpec.makeMeasureSpec(buttonWidthHeight, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(buttonWidthHeight, MeasureSpec.EXACTLY)
        );
        playImageView.measure(
                MeasureSpec.makeMeasureSpec(buttonWidthHeight, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(buttonWidthHeight, MeasureSpec.EXACTLY)
        );
        progressBar.measure(
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        );
        forwardImageView.measure(
                MeasureSpec.makeMeasureSpec(buttonWidthHeight, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(buttonWidthHeight, MeasureSpec.EXACTLY)
        );
        closeImageView.measure(
                MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 35), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 35), MeasureSpec.EXACTLY)
        );
        durationTextView.measure(
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        );

        // The group always takes the full offered size, whatever the spec mode.
        setMeasuredDimension(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        );
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;

        // Centers the slider: with width 1000 and an 850 px slider, left is 75.
        int sliderLeft = (width - slider.getMeasuredWidth()) / 2;
        int sliderTop = 0;
        int sliderRight = sliderLeft + slider.getMeasuredWidth();
        int sliderBottom = sliderTop + slider.getMeasuredHeight();
        slider.layout(sliderLeft, sliderTop, sliderRight, sliderBottom);

        int backgroundViewLeft = 0;
        // The panel starts 2dp above the slider's vertical middle, so the lower half of the slider
        // overlaps the panel's top edge.
        int backgroundViewTop = slider.getMeasuredHeight() / 2 - Utils.convertDpToPx(getContext(), 2);
        int backgroundViewRight = backgroundViewLeft + backgroundView.getMeasuredWidth();
        int backgroundViewBottom = backgroundViewTop + backgroundView.getMeasuredHeight();
        backgroundView.layout(backgroundViewLeft, backgroundViewTop, backgroundViewRight, backgroundViewBottom);

        int spaceMargin = Utils.convertDpToPx(getContext(), 5);
        int timeTextViewLeft = spaceMargin;
        // The time label sits 5dp from the left and 10dp below the panel top; the duration label
        // mirrors it on the right.
        int timeTextViewTop = backgroundView.getTop() + Utils.convertDpToPx(getContext(), 10);
        int timeTextViewRight = timeTextViewLeft + timeTextView.getMeasuredWidth();
        int timeTextViewBottom = timeTextViewTop + timeTextView.getMeasuredHeight();
        timeTextView.layout(timeTextViewLeft, timeTextViewTop, timeTextViewRight, timeTextViewBottom);

        // Holds the panel height, not a center. Each control's top is panel top + (panel height -
        // control height) / 2, e.g. 46 + (254 - 90) / 2 = 128 for a 90 px button.
        int controllersCenterY = backgroundView.getMeasuredHeight();
        int playImageViewLeft = (width - playImageView.getMeasuredWidth()) / 2;
        int playImageViewTop = backgroundView.getTop() + (controllersCenterY - playImageView.getMeasuredHeight()) / 2;
        int playImageViewRight = playImageViewLeft + playImageView.getMeasuredWidth();
        int playImageViewBottom = playImageViewTop + playImageView.getMeasuredHeight();
        // Play is laid out even when GONE, since onMeasure measured it anyway, so rewind and
        // forward below can read its edges and keep their places.
        playImageView.layout(playImageViewLeft, playImageViewTop, playImageViewRight, playImageViewBottom);

        // The progress bar is placed only while visible, and then takes the same centered spot as
        // the play button.
        if (progressBar.getVisibility() == VISIBLE) {
            int progressBarLeft = (width - progressBar.getMeasuredWidth()) / 2;
            int progressBarTop = backgroundView.getTop() + (controllersCenterY - progressBar.getMeasuredHeight()) / 2;
            int progressBarRight = progressBarLeft + progressBar.getMeasuredWidth();
            int progressBarBottom = progressBarTop + progressBar.getMeasuredHeight();
            progressBar.layout(progressBarLeft, progressBarTop, progressBarRight, progressBarBottom);
        }

        // Rewind sits 15dp left of play, and pace sits 20dp left of rewind. Each reads the edge of
        // a view laid out just before it, so this order must stay.
        int rewindImageViewRight = playImageView.getLeft() - Utils.convertDpToPx(getContext(), 15);
        int rewindImageViewLeft = rewindImageViewRight - rewindImageView.getMeasuredWidth();
        int rewindImageViewTop = backgroundView.getTop() + (controllersCenterY - rewindImageView.getMeasuredHeight()) / 2;
        int rewindImageViewBottom = rewindImageViewTop + rewindImageView.getMeasuredHeight();
        rewindImageView.layout(rewindImageViewLeft, rewindImageViewTop, rewindImageViewRight, rewindImageViewBottom);

        int paceTextViewRight = rewindImageView.getLeft() - Utils.convertDpToPx(getContext(), 20);
        int paceTextViewLeft = paceTextViewRight - paceTextView.getMeasuredWidth();
        int paceTextViewTop = backgroundView.getTop() + (controllersCenterY - paceTextView.getMeasuredHeight()) / 2;
        int paceTextViewBottom = paceTextViewTop + paceTextView.getMeasuredHeight();
        paceTextView.layout(paceTextViewLeft, paceTextViewTop, paceTextViewRight, paceTextViewBottom);

        // Forward sits 15dp right of play, and close sits 20dp right of forward.
        int forwardImageViewLeft = playImageView.getRight() + Utils.convertDpToPx(getContext(), 15);
        int forwardImageViewTop = backgroundView.getTop() + (controllersCenterY - forwardImageView.getMeasuredHeight()) / 2;
        int forwardImageViewRight = forwardImageViewLeft + forwardImageView.getMeasuredWidth();
        int forwardImageViewBottom = forwardImageViewTop + forwardImageView.getMeasuredHeight();
        forwardImageView.layout(forwardImageViewLeft, forwardImageViewTop, forwardImageViewRight, forwardImageViewBottom);

        int closeImageViewLeft = forwardImageView.getRight() + Utils.convertDpToPx(getContext(), 20);
        int closeImageViewTop = backgroundView.getTop() + (controllersCenterY - closeImageView.getMeasuredHeight()) / 2;
        int closeImageViewRight = closeImageViewLeft + closeImageView.getMeasuredWidth();
        int closeImageViewBottom = closeImageViewTop + closeImageView.getMeasuredHeight();
        closeImageView.layout(closeImageViewLeft, closeImageViewTop, closeImageViewRight, closeImageViewBottom);

        int durationTextViewRight = width - Utils.convertDpToPx(getContext(), 5);
        int durationTextViewLeft = durationTextViewRight - durationTextView.getMeasuredWidth();
        int durationTextViewTop = backgroundView.getTop() + Utils.convertDpToPx(getContext(), 10);
        int durationTextViewBottom = durationTextViewTop + durationTextView.getMeasuredHeight();
        durationTextView.layout(durationTextViewLeft, durationTextViewTop, durationTextViewRight, durationTextViewBottom);
    }
}
