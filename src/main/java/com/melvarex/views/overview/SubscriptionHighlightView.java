/*
 * Shows a promotional banner: three overlapping cover images toward the left and a centred
 * description with an action button on the right, all over a full-size background view. onMeasure
 * derives every size from the golden ratio, and onLayout places children from those measured
 * sizes. fillViewWithData loads the covers through Glide at each cover's measured size. A press on
 * the action button reports this view's tagged section key to a weakly held callback.
 */
package com.melvarex.views.overview;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.TimestampGlideSignature;
import com.melvarex.vanlife.R;

import java.lang.ref.WeakReference;

public class SubscriptionHighlightView extends ViewGroup
{
  /**
   * Receives the section key read from this view's tag when the action button is pressed.
   */
  public interface SubscriptionHighlightViewCallback
  {
    void onButtonPressed(String sectionKey);
  }

  /**
   * Held weakly, so the view does not keep its callback alive; the caller must keep its own strong
   * reference, or presses are dropped once the callback is collected.
   */
  private WeakReference<SubscriptionHighlightViewCallback> subscriptionHighlightViewCallbackWeakReference;

  /**
   * Data for the three covers. Fields ending in _n feed coverImageViewn, and each cover has a
   * primary URL, a spare URL handed to the request listener, and a timestamp that keys Glide's
   * cache.
   */
  public static class SubscriptionHighlightViewAdapter
  {
    public String coverUrl_1;
    public String coverSpareUrl_1;
    public long coverTimestamp_1;
    public String coverUrl_2;
    public String coverSpareUrl_2;
    public long coverTimestamp_2;
    public String coverUrl_3;
    public String coverSpareUrl_3;
    public long coverTimestamp_3;
  }

  private View backgroundView;
  private ImageView coverImageView1;
  private ImageView coverImageView2;
  private ImageView coverImageView3;
  private TextView descriptionTextView;
  private TextView offerTextView;
  private TextView actionButtonTextView;


  public SubscriptionHighlightView(Context context)
  {
    super(context);

    initView();
  }

  public SubscriptionHighlightView(Context context,
                                   AttributeSet attrs)
  {
    super(context,
          attrs);

    initView();
  }

  public SubscriptionHighlightView(Context context,
                                   AttributeSet attrs,
                                   int defStyleAttr)
  {
    super(context,
          attrs,
          defStyleAttr);

    initView();
  }

  /**
   * Inflates the layout directly into this view and keeps the children that onMeasure and onLayout
   * size and place by hand.
   */
  private void initView()
  {
    LayoutInflater.from(getContext()).inflate(R.layout.subscription_highlight_layout,
                                              this,
                                              true);

    backgroundView = findViewById(R.id.background_view);

    coverImageView1 = findViewById(R.id.cover_image_view_1);
    coverImageView2 = findViewById(R.id.cover_image_view_2);
    coverImageView3 = findViewById(R.id.cover_image_view_3);

    descriptionTextView = findViewById(R.id.description_text_view);
    offerTextView = findViewById(R.id.offer_text_view);
    actionButtonTextView = findViewById(R.id.action_button);
    actionButtonTextView.setOnClickListener(onClickListener);

    // Starts as a reference to null rather than as null itself, so the click listener can call
    // get() without checking the reference.
    subscriptionHighlightViewCallbackWeakReference = new WeakReference<>(null);
  }

  public void setSubscriptionHighlightViewCallback(SubscriptionHighlightViewCallback subscriptionHighlightViewCallback)
  {
    subscriptionHighlightViewCallbackWeakReference = new WeakReference<>(subscriptionHighlightViewCallback);
  }

  public void fillViewWithData(final SubscriptionHighlightViewAdapter subscriptionHighlightViewAdapter)
  {
    // Deferred with post so that loadImageCoverAtUrl reads each image view's measured size when
    // the queued task runs, rather than at call time, when a measure pass may not have happened
    // and the size may still be zero.
    post(new Runnable()
    {
      @Override
      public void run()
      {
        loadImageCoverAtUrl(coverImageView1,
                            subscriptionHighlightViewAdapter.coverUrl_1,
                            subscriptionHighlightViewAdapter.coverSpareUrl_1,
                            subscriptionHighlightViewAdapter.coverTimestamp_1);

        loadImageCoverAtUrl(coverImageView2,
                            subscriptionHighlightViewAdapter.coverUrl_2,
                            subscriptionHighlightViewAdapter.coverSpareUrl_2,
                            subscriptionHighlightViewAdapter.coverTimestamp_2);

        loadImageCoverAtUrl(coverImageView3,
                            subscriptionHighlightViewAdapter.coverUrl_3,
                            subscriptionHighlightViewAdapter.coverSpareUrl_3,
                            subscriptionHighlightViewAdapter.coverTimestamp_3);
      }
    });
  }

  /**
   * Requests the image at the view's measured size with a placeholder and a fade-in. The timestamp
   * signature becomes part of Glide's cache key, so a new timestamp for the same URL skips the
   * cached copy. The spare URL and timestamp also go to the listener.
   */
  private void loadImageCoverAtUrl(ImageView imageView,
                                   String coverUrl,
                                   String coverSpareUrl,
                                   long timestamp)
  {
    Glide.with(getContext().getApplicationContext()).load(coverUrl)
            .listener(new ImageRequestListener(getContext()).withImageView(imageView).withImageSpareUrl(coverSpareUrl).withImageTimestamp(timestamp))
            .apply(new RequestOptions().placeholder(R.drawable.cover_placeholder).override(imageView.getMeasuredWidth(),
                                                                                           imageView.getMeasuredHeight()).signature(new TimestampGlideSignature(timestamp)))
            .transition(GenericTransitionOptions.with(R.anim.fade_in))
            .into(imageView);
  }

  public void setDescription(String description)
  {
    descriptionTextView.setText(description);
  }

  public void setOffer(String offer)
  {
    offerTextView.setText(offer);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec,
                           int heightMeasureSpec)
  {
    int width = MeasureSpec.getSize(widthMeasureSpec);

    // Height is width divided by the golden ratio, halved on tablets and halved again in
    // landscape. A 1080-pixel-wide phone in portrait gets 1080 / 1.618 = 667, and a tablet in
    // landscape gets 667 / 2 / 2 = 166.
    int goldenWidth = (int)(width / 1.6180339887);

    if (getResources().getBoolean(R.bool.deviceIsATablet))
    {
      goldenWidth /= 2;
    }

    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
    {
      goldenWidth /= 2;
    }

    int goldenHeight = goldenWidth;

    // The background spans the full width and the golden height. The covers below take their
    // heights from its measured height, so it must be measured first.
    backgroundView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                           MeasureSpec.makeMeasureSpec(goldenHeight, MeasureSpec.EXACTLY));

    // The description may take at most half the width and any height, and the button keeps its
    // natural size; onLayout centres both from these sizes.
    descriptionTextView.measure(MeasureSpec.makeMeasureSpec(width / 2, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    actionButtonTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

    // Cover 1 is half the width by the background height over the golden ratio; for 1080 wide that
    // is 540 by 667 / 1.618 = 412.
    coverImageView1.measure(MeasureSpec.makeMeasureSpec(width / 2, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int)(backgroundView.getMeasuredHeight() / 1.6180339887), MeasureSpec.EXACTLY));

    // Covers 2 and 3 each take 90 percent of the previous cover's width (540, 486, 437) but the
    // full background height, so each must be measured after the one before it.
    coverImageView2.measure(MeasureSpec.makeMeasureSpec((coverImageView1.getMeasuredWidth() * 90 / 100), MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(backgroundView.getMeasuredHeight(), MeasureSpec.EXACTLY));

    coverImageView3.measure(MeasureSpec.makeMeasureSpec((coverImageView2.getMeasuredWidth() * 90 / 100), MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(backgroundView.getMeasuredHeight(), MeasureSpec.EXACTLY));

    setMeasuredDimension(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                         MeasureSpec.makeMeasureSpec(goldenHeight, MeasureSpec.EXACTLY));
  }

  @Override
  protected void onLayout(boolean changed,
                          int l,
                          int t,
                          int r,
                          int b)
  {
    int width = r - l;
    int height = b - t;

    backgroundView.layout(0, 0, width, height);

    // Grouping a couple of images around the golden ratio position.
    int r1 = (int)(width * 0.381966011231047);
    // The first cover's right edge sits at 0.382 of the width (412 of 1080). With a 540-wide cover
    // its left edge is 412 − 540 = −128, past the view's left side. It is centred vertically,
    // running from 127 to 539 in a height of 667.
    int l1 = r1 - coverImageView1.getMeasuredWidth();
    int t1 = (height - coverImageView1.getMeasuredHeight()) / 2;
    int b1 = t1 + coverImageView1.getMeasuredHeight();
    coverImageView1.layout(l1, t1, r1, b1);

    // Each later cover shifts left by offsetFraction/20 of its own width: 12/20 on tablets or in
    // landscape, 5/20 on phones in portrait.
    int offsetFraction = 12;
    if (!getResources().getBoolean(R.bool.deviceIsATablet) && !(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE))
    {
      offsetFraction = 5;
    }

    // Edges come from the previous cover's laid-out bounds, so cover 1 must be laid out before
    // cover 2 and cover 2 before cover 3. Phone portrait example: r2 = 412 − 486 × 5 / 20 = 291
    // and b2 = 539 − 667 / 10 = 473, so the 667-high cover starts at 473 − 667 = −194, above the
    // top.
    int r2 = coverImageView1.getRight() - coverImageView2.getMeasuredWidth() * offsetFraction / 20;
    int l2 = r2 - coverImageView2.getMeasuredWidth();
    int b2 = coverImageView1.getBottom() - coverImageView2.getMeasuredHeight() * 1 / 10;
    int t2 = b2 - coverImageView2.getMeasuredHeight();
    coverImageView2.layout(l2, t2, r2, b2);

    // Same step from cover 2: r3 = 291 − 437 × 5 / 20 = 182 and b3 = 473 − 66 = 407.
    int r3 = coverImageView2.getRight() - coverImageView3.getMeasuredWidth() * offsetFraction / 20;
    int l3 = r3 - coverImageView3.getMeasuredWidth();
    int b3 = coverImageView2.getBottom() - coverImageView3.getMeasuredHeight() * 1 / 10;
    int t3 = b3 - coverImageView3.getMeasuredHeight();
    coverImageView3.layout(l3, t3, r3, b3);

    // The text block owns the right-hand share of width / 1.618, which is 667 of 1080, starting at
    // x = 413.
    int widthForDescriptionAndButton = (int)(width / 1.6180339887);
    // We want to center the description text and the action button together.
    int totalHeightForDescriptionAndButton = descriptionTextView.getMeasuredHeight() + actionButtonTextView.getMeasuredHeight() * 3 / 2;

    int l4 = width - widthForDescriptionAndButton;
    // Centres the description horizontally inside that right-hand share.
    l4 += (widthForDescriptionAndButton - descriptionTextView.getMeasuredWidth()) / 2;
    // Example: a 100-pixel description and an 80-pixel button give a total of 220. The description
    // spans 223 to 323 and the button 363 to 443, leaving 223 and 224 pixels above and below in a
    // height of 667.
    int t4 = (height - totalHeightForDescriptionAndButton) / 2;
    int r4 = l4 + descriptionTextView.getMeasuredWidth();
    int b4 = t4 + descriptionTextView.getMeasuredHeight();
    descriptionTextView.layout(l4, t4, r4, b4);

    // The button is centred in the same share on its own width, independently of the description's
    // width.
    int l5 = width - widthForDescriptionAndButton + (widthForDescriptionAndButton - actionButtonTextView.getMeasuredWidth()) / 2;
    int t5 = descriptionTextView.getBottom() + actionButtonTextView.getMeasuredHeight() / 2;
    int r5 = l5 + actionButtonTextView.getMeasuredWidth();
    int b5 = t5 + actionButtonTextView.getMeasuredHeight();
    actionButtonTextView.layout(l5, t5, r5, b5);
  }

  private final View.OnClickListener onClickListener = new View.OnClickListener()
  {
    @Override
    public void onClick(View view)
    {
      // Presses are ignored when no callback was set or the callback has been collected.
      if (subscriptionHighlightViewCallbackWeakReference.get() == null)
      {
        return;
      }

      // The key comes from this view's own tag under R.string.view_tag_key, not from the button's
      // tag. It must be set before any press, since toString on a missing tag throws.
      String sectionKey = getTag(R.string.view_tag_key).toString();
      subscriptionHighlightViewCallbackWeakReference.get().onButtonPressed(sectionKey);
    }
  };
}
