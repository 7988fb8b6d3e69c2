/*
 * A hand-laid-out header for an issue: the cover image with a layer view on top, an animated
 * background, the title, the date, an optional availability line, a row of up to three small
 * buttons, and up to three wide action buttons. Data arrives as a plain field holder passed to
 * bindAdapterToView, which defers the work with post so the cover request reads the cover's
 * measured width at run time. onMeasure adds up the heights of the stacked children into one
 * height, and onLayout places them top to bottom in the same order and with the same gaps. Taps on
 * the cover and the buttons go through one shared listener to a weakly held callback.
 */
package com.melvarex.views.cover;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.TimestampGlideSignature;
import com.melvarex.utils.Utils;
import com.melvarex.vanlife.R;
import com.melvarex.views.widget.AnimatedBackgroundView;

import java.lang.ref.WeakReference;

public class IssueDetailsHeaderView extends ViewGroup {

    /**
     * Read once per bind by bindAdapterToViewInternal. The extract, table of contents, enrichment
     * and main action fields can only switch their views on; their starting visibility comes from
     * the inflated layout. The subscription and sign-in flags set their views both ways on every
     * bind.
     */
    public static class HeaderViewAdapter {
        public String coverUrl;
        public String coverSpareUrl;
        /**
         * Used in the signature of both the cover request and the thumbnail request, which Glide
         * makes part of the cache key, and also passed to the background view.
         */
        public long coverTimestamp;
        /**
         * Loaded as the Glide thumbnail, which shows until the full cover at coverUrl arrives. It
         * uses the same size override and signature as the cover.
         */
        public String placeHolderUrl;
        public String title;
        public String date;
        public boolean enrichmentAvailable;
        public boolean reflowAvailable;
        public boolean extractAvailable;
        public boolean tableOfContentsAvailable;
        public String mainAction;
        public boolean signInAvailable;
        public boolean subscriptionAvailable;
        public String accessibilityDescription;
        /**
         * Optional. When it is null, the cover layer view keeps whatever it already showed.
         */
        public CoverLayerView.CoverLayerViewAdapter coverLayerViewAdapter;
    }

    /**
     * Each method matches one clickable child. The shared onClickListener picks the method from
     * the tapped view's id.
     */
    public interface HeaderViewCallback {
        void onCoverPressed();
        void onExtractButtonPressed();
        void onSubscribeButtonPressed();
        void onShareButtonPressed();
        void onSignInButtonPressed();
        void onTableOfContentsButtonPressed();
        void onMainActionButtonPressed();
    }

    /**
     * The view does not keep the callback alive. The caller must hold its own strong reference, or
     * taps are silently dropped.
     */
    private WeakReference<HeaderViewCallback> headerViewCallbackWeakReference;

    private ImageView coverImageView;
    private CoverLayerView coverLayerView;
    private TextView issueTitleTextView;
    private TextView issueDateTextView;
    private TextView enrichedTextView;
    private AnimatedBackgroundView animatedBackgroundView;
    private View extractButton;
    private View tableOfContentsButton;
    private View shareButton;
    private TextView subscribeTextView;
    private TextView signInTextView;
    private TextView mainActionTextView;

    public IssueDetailsHeaderView(Context context) {
        super(context);
    }

    public IssueDetailsHeaderView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public IssueDetailsHeaderView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    /**
     * Every child must exist in the inflated layout under these ids, because measure, layout and
     * binding dereference all of them without null checks. onClickListener is a field initializer,
     * so it is already set when this runs.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        animatedBackgroundView = findViewById(R.id.animated_background_view);
        coverImageView = findViewById(R.id.cover_image_view);
        coverImageView.setOnClickListener(onClickListener);

        coverLayerView = findViewById(R.id.cover_layer_view);
        coverLayerView.setCoverSize(CoverSize.LARGE);

        issueTitleTextView = findViewById(R.id.issue_title_text_view);
        issueDateTextView = findViewById(R.id.issue_date_text_view);
        enrichedTextView = findViewById(R.id.enriched_text_view);
        extractButton = findViewById(R.id.extract_button);
        extractButton.setOnClickListener(onClickListener);
        tableOfContentsButton = findViewById(R.id.contents_button);
        tableOfContentsButton.setOnClickListener(onClickListener);
        shareButton = findViewById(R.id.share_button);
        shareButton.setOnClickListener(onClickListener);
        mainActionTextView = findViewById(R.id.main_action_button);
        mainActionTextView.setOnClickListener(onClickListener);
        subscribeTextView = findViewById(R.id.subscribe_button);
        subscribeTextView.setOnClickListener(onClickListener);
        signInTextView = findViewById(R.id.sign_in_button);
        signInTextView.setOnClickListener(onClickListener);

        // A reference to null, rather than a null field, lets the click listener call get() and
        // return early before any callback is set.
        headerViewCallbackWeakReference = new WeakReference<>(null);
    }

    public CoverLayerView getCoverLayerView() {
        return coverLayerView;
    }

    /**
     * Replaces the previous callback. Passing null turns off every tap handler.
     */
    public void setHeaderViewCallback(HeaderViewCallback headerViewCallback) {
        headerViewCallbackWeakReference = new WeakReference<>(headerViewCallback);
    }

    /**
     * Only changes the text. The main action button stays hidden unless a bind with a non-empty
     * mainAction made it visible.
     */
    public void setMainActionText(String text) {
        mainActionTextView.setText(text);
    }

    /**
     * Returns before any view changes. The adapter's fields are read when the posted runnable
     * runs, so field changes made before then still show up.
     */
    public void bindAdapterToView(final HeaderViewAdapter adapter) {
        post(new Runnable() {
            @Override
            public void run() {
                bindAdapterToViewInternal(adapter);
            }
        });
    }

    private void bindAdapterToViewInternal(final HeaderViewAdapter headerViewAdapter) {
        // Given to both the cover listener and the thumbnail listener as their success action, so
        // the outline switches to the view's bounds after whichever image loads first.
        final Runnable transitionCompleteAction = new Runnable() {

            @Override
            public void run() {
                coverImageView.setOutlineProvider(ViewOutlineProvider.BOUNDS);
            }
        };

        // Cover aspect of 1 : 1.65; for example, a measured width of 400 px gives 660. If the
        // cover has not been measured yet, both values are 0.
        int desiredHeight = (int) ((double) coverImageView.getMeasuredWidth() * 1.65);
        // Using the application context ties the request to the application's lifecycle in Glide,
        // not to the hosting screen. The fade_in animation applies when the image is set into the
        // cover.
        Glide.with(getContext().getApplicationContext())
                .load(headerViewAdapter.coverUrl)
                .listener(new ImageRequestListener(getContext())
                        .withImageView(coverImageView)
                        .withImageSpareUrl(headerViewAdapter.coverSpareUrl)
                        .withImageTimestamp(headerViewAdapter.coverTimestamp)
                        .withOnSuccessAction(transitionCompleteAction))
                .apply(new RequestOptions()
                        .placeholder(R.drawable.cover_placeholder)
                        .override(coverImageView.getMeasuredWidth(), desiredHeight)
                        .signature(new TimestampGlideSignature(headerViewAdapter.coverTimestamp)))
                .thumbnail(Glide.with(getContext().getApplicationContext())
                        .load(headerViewAdapter.placeHolderUrl)
                        .listener(new ImageRequestListener(getContext()).withOnSuccessAction(transitionCompleteAction))
                        .apply(new RequestOptions()
                                .override(coverImageView.getMeasuredWidth(), desiredHeight)
                                .signature(new TimestampGlideSignature(headerViewAdapter.coverTimestamp))))
                .transition(GenericTransitionOptions.with(R.anim.fade_in))
                .into(coverImageView);

        if (headerViewAdapter.coverLayerViewAdapter != null) {
            coverLayerView.fillViewWithData(headerViewAdapter.coverLayerViewAdapter);
        }

        // The background gets the same cover URL and timestamp as the main request.
        animatedBackgroundView.displayBackgroundImageWithUrl(headerViewAdapter.coverUrl, headerViewAdapter.coverTimestamp, false);
        issueTitleTextView.setText(headerViewAdapter.title);
        issueDateTextView.setText(headerViewAdapter.date);
        // With both flags set, the two labels are joined through the enrichment_pattern format.
        // With one flag set, only its label is used. With neither set, the text stays empty and
        // the line keeps its layout visibility.
        String enrichedText = "";
        if (headerViewAdapter.enrichmentAvailable && headerViewAdapter.reflowAvailable) {
            enrichedText = getContext().getString(R.string.enrichment_pattern,
                    getContext().getString(R.string.enriched_edition),
                    getContext().getString(R.string.reflow_available));
        } else if (headerViewAdapter.enrichmentAvailable) {
            enrichedText = getContext().getString(R.string.enriched_edition);
        } else if (headerViewAdapter.reflowAvailable) {
            enrichedText = getContext().getString(R.string.reflow_available);
        }

        // A non-empty text only ever shows the line; this method never hides it again.
        if (!Utils.isEmptyString(enrichedText)) {
            enrichedTextView.setVisibility(VISIBLE);
            enrichedTextView.setText(enrichedText);
        }

        if (headerViewAdapter.extractAvailable) {
            extractButton.setVisibility(VISIBLE);
        }

        if (headerViewAdapter.tableOfContentsAvailable) {
            tableOfContentsButton.setVisibility(VISIBLE);
        }

        if (!Utils.isEmptyString(headerViewAdapter.mainAction)) {
            mainActionTextView.setVisibility(VISIBLE);
            mainActionTextView.setText(headerViewAdapter.mainAction);
        }

        // Unlike the views above, these two are set to VISIBLE or GONE on every bind.
        subscribeTextView.setVisibility(headerViewAdapter.subscriptionAvailable ? VISIBLE : GONE);
        signInTextView.setVisibility(headerViewAdapter.signInAvailable ? VISIBLE : GONE);

        // Describes the whole header for accessibility services, not any single child.
        setContentDescription(headerViewAdapter.accessibilityDescription);
    }

    /**
     * The parent's height spec is never read: the cover's height limit and the top margin both
     * come from the minimum height. The total is the sum of the reserved heights of the stacked
     * children, and it must stay in step with the gaps onLayout uses.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        // With a minimum height of 1000 px, the cover may be up to 1000 px tall and 100 px is
        // reserved above it. A minimum height of 0 leaves the cover at most 0 px tall.
        int parentHeight = getMinimumHeight();
        int allocatedHeight = 0;

        int marginTop = parentHeight / 10;
        allocatedHeight += marginTop;

        int imageHeight;
        int imageWidth;

        // With a width of 1080 px, landscape gives a cover width of 412 px and portrait gives 667
        // px.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            imageWidth = (int) (parentWidth * 0.381966011231047);
        } else {
            imageWidth = (int) (parentWidth / 1.6180339887);
        }

        imageHeight = parentHeight;

        // Width is forced; height may be anything up to the minimum height, and that height then
        // drives the layer and the background.
        coverImageView.measure(MeasureSpec.makeMeasureSpec(imageWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(imageHeight, MeasureSpec.AT_MOST));

        allocatedHeight += coverImageView.getMeasuredHeight();

        // The layer matches the cover's measured size exactly, so onLayout can give both views the
        // same bounds.
        if (coverLayerView.getVisibility() == VISIBLE) {
            coverLayerView.measure(
                    MeasureSpec.makeMeasureSpec(coverImageView.getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(coverImageView.getMeasuredHeight(), MeasureSpec.EXACTLY));
        }

        // The background spans the full width and is at most as tall as the cover, or 9/10 of that
        // in landscape. For example, a 900 px cover allows up to 810 px.
        int maxBackgroundHeight = coverImageView.getMeasuredHeight();
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            maxBackgroundHeight = coverImageView.getMeasuredHeight() * 9 / 10;
        }

        animatedBackgroundView.measure(
                MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(maxBackgroundHeight, MeasureSpec.AT_MOST));

        // The title may wrap within 90 % of the width, for example 972 px of 1080.
        int widthLimit = parentWidth * 9 / 10;

        issueTitleTextView.measure(
                MeasureSpec.makeMeasureSpec(widthLimit, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // Reserves the title's height plus the half-height gap that onLayout puts above it. The
        // date below uses the same rule.
        allocatedHeight += issueTitleTextView.getMeasuredHeight() * 3 / 2;

        issueDateTextView.measure(
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        allocatedHeight += issueDateTextView.getMeasuredHeight() * 3 / 2;

        if (enrichedTextView.getVisibility() == VISIBLE) {
            enrichedTextView.measure(
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

            // Counted twice because onLayout leaves a gap equal to the line's own height above it.
            allocatedHeight += enrichedTextView.getMeasuredHeight() * 2;
        }

        // The row buttons take their natural size. onLayout centres each one on its column.
        if (extractButton.getVisibility() == VISIBLE) {
            extractButton.measure(
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }

        if (tableOfContentsButton.getVisibility() == VISIBLE) {
            tableOfContentsButton.measure(
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }

        if (shareButton.getVisibility() == VISIBLE) {
            shareButton.measure(
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }

        // The row is counted by the share button's height plus the 20 dp gap that onLayout puts
        // above the row.
        allocatedHeight += shareButton.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 20);

        // All wide buttons start at the cover's width. Sign-in is measured first and may widen the
        // limit, and main action and subscribe then use the widened value. For example, a 667 px
        // cover with sign-in text 700 px wide makes all three 700 px.
        int buttonElementsWidthLimit = coverImageView.getMeasuredWidth();
        int buttonHeight = Utils.convertDpToPx(getContext(), 40);
        int defaultSpacingHeight = Utils.convertDpToPx(getContext(), 15);

        // Tablets get 43 dp buttons and 25 dp gaps, instead of 40 dp and 15 dp. onLayout repeats
        // the same gap choice.
        if (getResources().getBoolean(R.bool.deviceIsATablet)) {
            buttonHeight = Utils.convertDpToPx(getContext(), 43);
            defaultSpacingHeight = Utils.convertDpToPx(getContext(), 25);
        }

        if (signInTextView.getVisibility() == VISIBLE) {
            signInTextView.measure(
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

            buttonElementsWidthLimit = Math.max(buttonElementsWidthLimit, signInTextView.getMeasuredWidth());


            // The first pass only reads the text's natural width. This second pass fixes the final
            // size.
            signInTextView.measure(
                    MeasureSpec.makeMeasureSpec(buttonElementsWidthLimit, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(buttonHeight, MeasureSpec.EXACTLY));

            allocatedHeight += signInTextView.getMeasuredHeight() + defaultSpacingHeight;

        }

        if (mainActionTextView.getVisibility() == VISIBLE) {
            mainActionTextView.measure(
                    MeasureSpec.makeMeasureSpec(buttonElementsWidthLimit, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(buttonHeight, MeasureSpec.EXACTLY));

            // The extra 5 dp matches the larger gap that onLayout puts above the main action
            // button.
            allocatedHeight += mainActionTextView.getMeasuredHeight() + defaultSpacingHeight + Utils.convertDpToPx(getContext(), 5);
        }

        if (subscribeTextView.getVisibility() == VISIBLE) {
            subscribeTextView.measure(
                    MeasureSpec.makeMeasureSpec(buttonElementsWidthLimit, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(buttonHeight, MeasureSpec.EXACTLY));

            allocatedHeight += subscribeTextView.getMeasuredHeight() + defaultSpacingHeight;
        }

        // A fixed 30 dp below the last button is the only space reserved under the stack.
        allocatedHeight += Utils.convertDpToPx(getContext(), 30);
        setMeasuredDimension(MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(allocatedHeight, MeasureSpec.EXACTLY));
    }

    /**
     * Reads only the measured sizes from onMeasure and the positions of views already placed in
     * this pass, so the placement order below matters.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int parentWidth = r - l;
        int parentHeight = b - t;

        animatedBackgroundView.layout(0, 0, animatedBackgroundView.getMeasuredWidth(), animatedBackgroundView.getMeasuredHeight());

        // The cover is centred. Its top is 1/10 of this view's height, or 1/20 in landscape; a
        // 2000 px view gives 200 px or 100 px.
        int left = (parentWidth - coverImageView.getMeasuredWidth()) / 2;
        int top = parentHeight / 10;

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            top = (int) (parentHeight / 20);
        }

        int right = left + coverImageView.getMeasuredWidth();
        int bottom = top + coverImageView.getMeasuredHeight();
        coverImageView.layout(left, top, right, bottom);

        if (coverLayerView.getVisibility() == VISIBLE) {
            coverLayerView.layout(left, top, right, bottom);
        }
        
        // Centred, with half its own height as the gap below the cover.
        left = (parentWidth - issueTitleTextView.getMeasuredWidth()) / 2;
        top = coverImageView.getBottom() + (issueTitleTextView.getMeasuredHeight() / 2);
        right = left + issueTitleTextView.getMeasuredWidth();
        bottom = top + issueTitleTextView.getMeasuredHeight();
        issueTitleTextView.layout(left, top, right, bottom);

        left = (parentWidth - issueDateTextView.getMeasuredWidth()) / 2;
        top = issueTitleTextView.getBottom() + (issueDateTextView.getMeasuredHeight() / 2);
        right = left + issueDateTextView.getMeasuredWidth();
        bottom = top + issueDateTextView.getMeasuredHeight();
        issueDateTextView.layout(left, top, right, bottom);

        // Tracks the lowest child placed so far, so each following block starts below it.
        int elementsBottom = issueDateTextView.getBottom();

        if (enrichedTextView.getVisibility() == VISIBLE) {
            left = (parentWidth - enrichedTextView.getMeasuredWidth()) / 2;
            top = elementsBottom + enrichedTextView.getMeasuredHeight();
            right = left + enrichedTextView.getMeasuredWidth();
            bottom = top + enrichedTextView.getMeasuredHeight();
            enrichedTextView.layout(left, top, right, bottom);
        }

        // A hidden enriched line keeps its old bounds, which are zero if it was never laid out, so
        // taking the maximum then keeps the date's bottom.
        elementsBottom = Math.max(elementsBottom, enrichedTextView.getBottom());

        // Starts at 1, so n visible buttons divide the width into n + 1 equal steps. With all
        // three visible and a width of 1080 px, the centres fall at 270, 540 and 810 px.
        int elementsOnRow = 1;
        if (extractButton.getVisibility() == VISIBLE) {
            elementsOnRow++;
        }
        if (tableOfContentsButton.getVisibility() == VISIBLE) {
            elementsOnRow++;
        }
        if (shareButton.getVisibility() == VISIBLE) {
            elementsOnRow++;
        }

        if (extractButton.getVisibility() == VISIBLE) {
            // The first button is centred one step in from the left edge.
            left = (parentWidth) / elementsOnRow - (extractButton.getMeasuredWidth() / 2);
            top = elementsBottom + Utils.convertDpToPx(getContext(), 20);
            right = left + extractButton.getMeasuredWidth();
            bottom = top + extractButton.getMeasuredHeight();
            extractButton.layout(left, top, right, bottom);
        }

        if (tableOfContentsButton.getVisibility() == VISIBLE) {
            // Centred one step to the right of the extract button's centre, taken from its current
            // bounds.
            left = extractButton.getLeft() + (extractButton.getMeasuredWidth() / 2) +
                    (parentWidth) / elementsOnRow - (tableOfContentsButton.getMeasuredWidth() / 2);
            top = elementsBottom + Utils.convertDpToPx(getContext(), 20);
            right = left + tableOfContentsButton.getMeasuredWidth();
            bottom = top + tableOfContentsButton.getMeasuredHeight();
            tableOfContentsButton.layout(left, top, right, bottom);
        }

        if (shareButton.getVisibility() == VISIBLE) {

            // Whichever of the other two centres lies further right sets the base, and share goes
            // one step past it.
            int addMeasuredOffset = Math.max(
                    extractButton.getRight() - (extractButton.getMeasuredWidth() / 2),
                    tableOfContentsButton.getRight() - (tableOfContentsButton.getMeasuredWidth() / 2)
            );

            left = addMeasuredOffset +
                    (parentWidth) / elementsOnRow - (shareButton.getMeasuredWidth() / 2);
            top = elementsBottom + Utils.convertDpToPx(getContext(), 20);
            right = left + shareButton.getMeasuredWidth();
            bottom = top + shareButton.getMeasuredHeight();
            shareButton.layout(left, top, right, bottom);
        }

        // The wide buttons start below the share button's bottom, matching onMeasure, which counts
        // only the share height for the row.
        elementsBottom = shareButton.getBottom();

        int defaultSpacingHeight = Utils.convertDpToPx(getContext(), 15);
        if (getResources().getBoolean(R.bool.deviceIsATablet)) {
            defaultSpacingHeight = Utils.convertDpToPx(getContext(), 25);
        }

        // The wide buttons stack as main action, then subscribe, then sign-in, each centred and
        // separated by the same gap that onMeasure reserved.
        if (mainActionTextView.getVisibility() == VISIBLE) {
            left = (parentWidth - mainActionTextView.getMeasuredWidth()) / 2;
            top = elementsBottom + defaultSpacingHeight + Utils.convertDpToPx(getContext(), 5);
            right = left + mainActionTextView.getMeasuredWidth();
            bottom = top + mainActionTextView.getMeasuredHeight();
            mainActionTextView.layout(left, top, right, bottom);

            elementsBottom = mainActionTextView.getBottom();
        }

        if (subscribeTextView.getVisibility() == VISIBLE) {
            left = (parentWidth - subscribeTextView.getMeasuredWidth()) / 2;
            top = elementsBottom + defaultSpacingHeight;
            right = left + subscribeTextView.getMeasuredWidth();
            bottom = top + subscribeTextView.getMeasuredHeight();
            subscribeTextView.layout(left, top, right, bottom);

            elementsBottom = subscribeTextView.getBottom();
        }

        if (signInTextView.getVisibility() == VISIBLE) {
            left = (parentWidth - signInTextView.getMeasuredWidth()) / 2;
            top = elementsBottom + defaultSpacingHeight;
            right = left + signInTextView.getMeasuredWidth();
            bottom = top + signInTextView.getMeasuredHeight();
            signInTextView.layout(left, top, right, bottom);
        }
    }

    /**
     * Returns early when no callback is held, so taps before setHeaderViewCallback, or after the
     * callback is collected, do nothing. Ids that match none of the branches are ignored.
     */
    private final OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {

            if (headerViewCallbackWeakReference.get() == null) {
                return;
            }

            if (view.getId() == R.id.cover_image_view) {
                headerViewCallbackWeakReference.get().onCoverPressed();
            } else if (view.getId() == R.id.extract_button) {
                headerViewCallbackWeakReference.get().onExtractButtonPressed();
            } else if (view.getId() == R.id.contents_button) {
                headerViewCallbackWeakReference.get().onTableOfContentsButtonPressed();
            } else if (view.getId() == R.id.share_button) {
                headerViewCallbackWeakReference.get().onShareButtonPressed();
            } else if (view.getId() == R.id.main_action_button) {
                headerViewCallbackWeakReference.get().onMainActionButtonPressed();
            } else if (view.getId() == R.id.subscribe_button) {
                headerViewCallbackWeakReference.get().onSubscribeButtonPressed();
            } else if (view.getId() == R.id.sign_in_button) {
                headerViewCallbackWeakReference.get().onSignInButtonPressed();
            }
        }
    };
}
