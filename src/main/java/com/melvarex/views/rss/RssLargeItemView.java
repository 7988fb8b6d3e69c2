/*
 * Binds one RSS item into a large card and positions every child by hand: a centered thumbnail, a
 * ticker row with tag and subscriber, then title, optional author and author description, then
 * description, and a bottom row with time on the left and comments on the right. fillViewWithData
 * copies the item's fields into the children and sets each optional child VISIBLE or GONE.
 * onMeasure and onLayout then read those visibilities, so both must agree on which gaps each
 * visible child brings. Children are looked up once in onFinishInflate, so binding and
 * setUpCommentsButton work only after inflation. Thumbnail loading and the enlarged comments touch
 * area are posted so they run after binding returns.
 */
package com.melvarex.views.rss;

import android.content.Context;
import android.graphics.Rect;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.Utils;
import com.melvarex.vanlife.R;
import com.google.android.material.card.MaterialCardView;

/**
 * Child sizes and positions come only from this class's onMeasure and onLayout, not from XML
 * layout params; most widths and insets are fractions of the card width, so they scale with it.
 */
public class RssLargeItemView extends MaterialCardView {

    /**
     * Sized to 95% of the card width with a golden-ratio height, and hidden when the item has no
     * image URL.
     */
    private ImageView thumbImageView;
    /**
     * Shown only when the item's isLockVisible flag is set; it shares the ticker row with the tag
     * and sits to its right.
     */
    private TextView subscriberTextView;
    private TextView tagTextView;
    private TextView titleTextView;
    private TextView authorTextView;
    private TextView authorDescriptionTextView;
    private TextView descriptionTextView;
    private TextView timeTextView;
    /**
     * Right-aligned on the time row; it gets an enlarged touch area, a parent-intercept guard and
     * an optional click listener.
     */
    private TextView commentsTextView;

    public RssLargeItemView(Context context) {
        super(context);
    }

    public RssLargeItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RssLargeItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Every child field is null until this runs, so nothing may bind or measure before inflation
     * finishes.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        thumbImageView = findViewById (R.id.thumb_image_view);

        subscriberTextView = findViewById (R.id.subscriber_text_view);

        tagTextView = findViewById (R.id.tag_text_view);

        titleTextView = findViewById (R.id.title_text_view);

        authorTextView = findViewById (R.id.author_text_view);

        authorDescriptionTextView = findViewById (R.id.author_description_text_view);

        descriptionTextView = findViewById (R.id.description_text_view);

        timeTextView = findViewById (R.id.time_text_view);

        commentsTextView = findViewById (R.id.comments_text_view);
        // The listener field is already set here because field initializers run during
        // construction, before inflation completes.
        commentsTextView.setOnTouchListener(onTouchListener);

        //no card elevation on tablets
        if (getResources().getBoolean(R.bool.deviceIsATablet))
            setCardElevation(0);
    }

    /**
     * Both branches of every optional child set its visibility, so filling the same card with a
     * second item clears anything left from the first; the resulting visibilities drive the next
     * measure and layout pass.
     */
    public void fillViewWithData (RssWebItemViewAdapter type) {

        if (Utils.isEmptyString(type.imageUrl)) {
            thumbImageView.setVisibility(GONE);
        }
        else {
            thumbImageView.setVisibility(View.VISIBLE);
            // Posted so the override reads the thumbnail's measured size, which is 0 before the
            // first measure pass. Loading with the application context ties the request to the
            // application rather than to an activity.
            post(() -> {
                Glide.with(getContext().getApplicationContext())
                        .load(type.imageUrl)
                        .listener(new ImageRequestListener(getContext()))
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .apply(new RequestOptions()
                                .placeholder(R.drawable.rectangle_placeholder)
                                .override(thumbImageView.getMeasuredWidth(), thumbImageView.getMeasuredHeight()))
                        .into(thumbImageView);
            });
        }

        bindDataToTextView(type.tag, tagTextView);

        if (type.isLockVisible) {
            subscriberTextView.setVisibility(View.VISIBLE);
        } else {
            subscriberTextView.setVisibility(View.GONE);
        }

        // Title and time get no emptiness check and are never hidden here, unlike the optional
        // fields.
        titleTextView.setText(type.title);

        descriptionTextView.setText(Utils.textFromHtml(type.description));

        timeTextView.setText(type.time);

        bindDataToTextView(type.author, authorTextView);

        bindDataToTextView(type.authorDescription, authorDescriptionTextView);

        if (Utils.isEmptyString(type.comments)) {
            commentsTextView.setVisibility(View.GONE);
        }
        else {
            commentsTextView.setVisibility(View.VISIBLE);
            // Posted so getHitRect sees the laid-out position. The rect is in the parent's
            // coordinates and grows by 10dp on each side; at density 2 a 60 x 20 px view becomes
            // 100 x 60 px.
            post(() -> {
                //expand commentsTextView touch area
                Rect rect = new Rect ();
                commentsTextView.getHitRect(rect);
                int offset = Utils.convertDpToPx(getContext(), 10);
                rect.top -= offset;
                rect.left -= offset;
                rect.bottom += offset;
                rect.right += offset;
                // A view holds only one TouchDelegate, so each bind replaces the one set for the
                // previous item.
                setTouchDelegate(new TouchDelegate(rect, commentsTextView));
            });
            // Clickable comments are underlined over their full length; otherwise plain text is
            // set, replacing any span left from an earlier item.
            if (type.areCommentsClickable) {
                //Change comment textview style
                SpannableString mySpannableString = new SpannableString(type.comments);
                UnderlineSpan underlineSpan = new UnderlineSpan();
                mySpannableString.setSpan(underlineSpan, 0, mySpannableString.length(), 0);
                commentsTextView.setText(mySpannableString);
            }
            else {
                commentsTextView.setText(type.comments);
            }
        }

        // Gives accessibility services one description for the whole card.
        setContentDescription(type.accessibilityDescription);
    }

    /**
     * Hides the view when Utils.isEmptyString reports the value empty, leaving its old text in
     * place but unseen; otherwise shows it with the new text.
     */
    private void bindDataToTextView(String value, TextView view) {
        if (Utils.isEmptyString(value)) {
            view.setVisibility(GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            view.setText(value);
        }
    }

    /**
     * Stores the position under view_tag_key so the listener can read it back from the clicked
     * view with getTag; each call replaces the earlier tag and listener.
     */
    public void setUpCommentsButton(int currentPosition, View.OnClickListener commentsOnClickListener) {
        commentsTextView.setTag(R.string.view_tag_key, currentPosition);
        commentsTextView.setOnClickListener(commentsOnClickListener);
    }

    /**
     * Measures each visible child against fractions of the given width and sums their heights with
     * fixed dp gaps. The parent's height spec is ignored, so the card is as tall as its content.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //Available width
        int parentWidth = MeasureSpec.getSize (widthMeasureSpec);

        //Let thumbImageView occupy 95% of view width & 1.6180339887 ratio
        if (thumbImageView.getVisibility() == View.VISIBLE) {
            // Example: a width of 1000 px gives a 950 px thumbnail that is (int)(950 /
            // 1.6180339887) = 587 px tall.
            int thumbWidth = parentWidth * 95 / 100;
            thumbImageView.measure(
                    MeasureSpec.makeMeasureSpec(thumbWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec((int) (thumbWidth / 1.6180339887), MeasureSpec.EXACTLY)
            );
        }

        measureTextViewIfVisible(tagTextView);

        measureTextViewIfVisible(subscriberTextView);

        // AT_MOST lets the title wrap within 95% of the width, and the UNSPECIFIED height lets it
        // take as many lines as it needs.
        titleTextView.measure(
                MeasureSpec.makeMeasureSpec(parentWidth * 95 / 100, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        );

        measureTextViewIfVisible(authorTextView);

        measureTextViewIfVisible(authorDescriptionTextView);

        descriptionTextView.measure(
                MeasureSpec.makeMeasureSpec(parentWidth * 95 / 100, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        );

        // Time is measured at its natural size with no width limit.
        timeTextView.measure(
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        );

        measureTextViewIfVisible(commentsTextView);

        int childHeight = 0;

        // measuredHeight = thumbImageView + 15dp + tickers + 15dp + title + author + 10dp
        //                  + author description + 5dp + description + 10dp + time + 45dp

        int subscriberAndTagHeight = Math.max (subscriberTextView.getMeasuredHeight(), tagTextView.getMeasuredHeight());
        // Each optional block adds its height plus the gap onLayout puts above it, and only when
        // visible: author 10dp, author description 5dp and only under a visible author, tickers
        // 15dp, description 10dp.
        int authorHeight = 0;
        if (authorTextView.getVisibility() == View.VISIBLE)
            authorHeight = authorTextView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 10);
        int authorWithDescriptionHeight = authorHeight;
        if (authorTextView.getVisibility() == View.VISIBLE && authorDescriptionTextView.getVisibility() == View.VISIBLE)
            authorWithDescriptionHeight = authorHeight + authorDescriptionTextView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 5);
        // The thumbnail counts with the 15dp gap below it.
        int thumbImageViewHeight = 0;
        if (thumbImageView.getVisibility() == View.VISIBLE)
            thumbImageViewHeight = thumbImageView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 15);
        int subscriberAndTagViewHeight = 0;
        if (isOneTickerVisible())
            subscriberAndTagViewHeight = subscriberAndTagHeight + Utils.convertDpToPx(getContext(), 15);
        int descriptionHeight = 0;
        if (descriptionTextView.getVisibility() == View.VISIBLE)
            descriptionHeight = descriptionTextView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 10);

        // The 45dp covers gaps onLayout places that no term above counts: 15dp above the first
        // row, 15dp between description and time, and 15dp left below the time row. At density 1,
        // thumbnail 587, tickers 20, title 50, no author, description 80 and time 16 give 602 + 35
        // + 50 + 90 + 16 + 45 = 838 px.
        childHeight += thumbImageViewHeight
                + subscriberAndTagViewHeight
                + titleTextView.getMeasuredHeight()
                + authorWithDescriptionHeight
                + descriptionHeight
                + timeTextView.getMeasuredHeight()
                + Utils.convertDpToPx(getContext(), 45);

        setMeasuredDimension(
                MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY)
        );
    }

    /**
     * Gone children are not measured; visible ones get their natural, unconstrained size.
     */
    private void measureTextViewIfVisible(TextView view) {
        if (view.getVisibility() == View.VISIBLE) {
            view.measure(
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
            );
        }
    }


    /**
     * True when either ticker is shown; measure and layout both use it to decide whether the
     * ticker row and its 15dp gap exist.
     */
    private boolean isOneTickerVisible() {
        return subscriberTextView.getVisibility() == View.VISIBLE || tagTextView.getVisibility() == View.VISIBLE;
    }

    /**
     * Places children top to bottom with the gaps onMeasure counted, using measured sizes; later
     * children read earlier ones' getBottom and getRight, so the order of these blocks matters.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;

        //Let thumbImageView horizontal center
        if (thumbImageView.getVisibility() == View.VISIBLE) {
            // Centering 950 px in 1000 px puts the left edge at 25 px, the same 2.5% inset
            // childLeft gives the text below.
            int thumbImageLeftPosition = (width - thumbImageView.getMeasuredWidth()) / 2;
            int thumbImageTopPosition = Utils.convertDpToPx(getContext(), 15);
            int thumbImageRightPosition = thumbImageLeftPosition + thumbImageView.getMeasuredWidth();
            int thumbImageBottomPosition = thumbImageTopPosition + thumbImageView.getMeasuredHeight();
            thumbImageView.layout(
                    thumbImageLeftPosition,
                    thumbImageTopPosition,
                    thumbImageRightPosition,
                    thumbImageBottomPosition
            );
        }

        //Align to parent left
        int childLeft = width * 5 / 200;

        //Align below thumbImageView
        int childTop = (thumbImageView.getVisibility() == View.VISIBLE ? thumbImageView.getBottom() : 0) + Utils.convertDpToPx(getContext(), 15);

        if (tagTextView.getVisibility() == View.VISIBLE) {
            int tagLeft = childLeft;
            int tagTop = childTop;
            int tagRight = tagLeft + tagTextView.getMeasuredWidth();
            int tagBottom = tagTop + tagTextView.getMeasuredHeight();
            tagTextView.layout(tagLeft, tagTop, tagRight, tagBottom);
        }


        if (subscriberTextView.getVisibility() == View.VISIBLE) {
            int subLeft = childLeft;
            // Placed 15dp right of the tag when both show, which is why the tag is laid out first.
            if (tagTextView.getVisibility() == View.VISIBLE)
                subLeft = tagTextView.getRight() + Utils.convertDpToPx(getContext(), 15);
            int subTop = childTop;
            int subRight = subLeft + subscriberTextView.getMeasuredWidth();
            int subBottom = subTop + subscriberTextView.getMeasuredHeight();
            subscriberTextView.layout(subLeft, subTop, subRight, subBottom);
        }

        //titleTextView top align below subscriberTextView.bottom & tagTextView.bottom
        int titleTop = childTop;
        //titleTextView alwaysVisible
        if (isOneTickerVisible())
            titleTop = Math.max(subscriberTextView.getVisibility() == View.VISIBLE ? subscriberTextView.getBottom() : 0, tagTextView.getVisibility() == View.VISIBLE ? tagTextView.getBottom() : 0) + Utils.convertDpToPx(getContext(), 15);
        // With no tickers the title starts at childTop, 15dp below the thumbnail or the card top.
        titleTextView.layout(
                childLeft,
                titleTop,
                childLeft + titleTextView.getMeasuredWidth(),
                titleTop + titleTextView.getMeasuredHeight()
        );

        //authorTextView top align below titleTextView.bottom
        int authorTop = 0;
        int authorBottom = 0;
        if (authorTextView.getVisibility() == View.VISIBLE) {
            // Author sits 10dp under the title.
            authorTop = titleTextView.getBottom() + Utils.convertDpToPx(getContext(), 10);
            authorBottom = authorTop + authorTextView.getMeasuredHeight();
            authorTextView.layout(
                    childLeft,
                    authorTop,
                    childLeft + authorTextView.getMeasuredWidth(),
                    authorBottom
            );
        }
        //authorDescriptionTextView align below
        int authorDescriptionBottom = 0;
        // The author description is placed only under a visible author; authorTop and authorBottom
        // are reused, so authorBottom ends at the description's bottom.
        if (authorTextView.getVisibility() == View.VISIBLE && authorDescriptionTextView.getVisibility() == View.VISIBLE) {
            authorTop = authorTextView.getBottom() + Utils.convertDpToPx(getContext(), 5);
            authorBottom = authorTop + authorDescriptionTextView.getMeasuredHeight();
            authorDescriptionTextView.layout(
                    childLeft,
                    authorTop,
                    childLeft + authorDescriptionTextView.getMeasuredWidth(),
                    authorBottom
            );
            authorDescriptionBottom = authorDescriptionTextView.getBottom();
        }

        //descriptionTextView top align below authorTextView.bottom with magin bottom 10dp
        int descriptionTop = Utils.convertDpToPx(getContext(), 10) + Math.max(Math.max(authorBottom, authorDescriptionBottom), titleTextView.getBottom());
        // The max picks the lowest bottom among title, author and author description; with the
        // author hidden both author values stay 0, so the title's bottom wins.
        descriptionTextView.layout(
                childLeft,
                descriptionTop,
                childLeft + descriptionTextView.getMeasuredWidth(),
                descriptionTop + descriptionTextView.getMeasuredHeight()
        );

        //timeTextView top align below descriptionTextView with margin 15
        int timeTop = descriptionTextView.getBottom() + Utils.convertDpToPx(getContext(), 15);
        int timeRight = childLeft + timeTextView.getMeasuredWidth();
        int timeBottom = timeTop + timeTextView.getMeasuredHeight();
        timeTextView.layout(
                childLeft,
                timeTop,
                timeRight,
                timeBottom
        );

        // Comments are right-aligned with the same 2.5% inset as the left edge and share the time
        // row's top; width 1000 and 120 px of text give left 855 and right 975.
        int commentsRight = width - childLeft;
        int commentsLeft = commentsRight - commentsTextView.getMeasuredWidth();
        int commentsTop = timeTextView.getTop();
        int commentsBottom = commentsTop + commentsTextView.getMeasuredHeight();
        commentsTextView.layout(
                commentsLeft,
                commentsTop,
                commentsRight,
                commentsBottom
        );
    }

    /*
    Keeps the parent from intercepting touch events that start on the comments view.
     */
    private final OnTouchListener onTouchListener = (v, event) -> {
        // Returning false leaves the event unconsumed, so the view's own click handling still
        // runs.
        v.getParent().requestDisallowInterceptTouchEvent(true);
        return false;
    };
}
