/*
 * Lays out an about screen as one centred column: app icon, a thin separator, an optional
 * description, a developed-by line and a label icon, stacked top to bottom. onFinishInflate finds
 * the children by id, so the setters and the measure and layout passes only work after inflation.
 * onMeasure sizes the images from the view's width using golden-ratio fractions, shrinks them
 * further in landscape, and stores the column's total height in contentHeight. onLayout then reads
 * that height to place the column. The two image setters load URLs with Glide into the images at
 * their measured size.
 */
package com.melvarex.views.plus;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.Utils;
import com.melvarex.vanlife.R;

public class AboutView extends ViewGroup {

  private ImageView appIconImageView;
  private View separatorView;
  private TextView developedByTextView;
  private TextView descriptionTextView;
  private ImageView labelIconImageView;
  /**
   * Total height of the stacked children plus fixed spacing. onMeasure writes it and onLayout
   * reads it to work out the top margin, so a measure pass must run first.
   */
  private int contentHeight;

  public AboutView(Context context) {
    super(context);
  }

  public AboutView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public AboutView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    appIconImageView = findViewById(R.id.app_icon_image_view);
    separatorView = findViewById(R.id.separator_line_view);
    descriptionTextView = findViewById(R.id.description_text_view);
    developedByTextView = findViewById(R.id.developed_by_text_view);
    labelIconImageView = findViewById(R.id.label_icon_image_view);
  }

  public void setLogoUrl(String logoUrl) {
    // The request is posted, so it runs in a later message on the view's queue. The override size
    // is read from the icon's measured width and height at that time, not when the setter is
    // called.
    post(() ->
            Glide.with(getContext().getApplicationContext())
                    .load(logoUrl)
                    .listener(new ImageRequestListener(getContext()))
                    .apply(
                            new RequestOptions()
                                    .override(
                                            appIconImageView.getMeasuredWidth(),appIconImageView.getMeasuredHeight()))
                    .into(appIconImageView));
  }

  public void setEditorText(String editorText) {
    // Visibility matters here because onMeasure and onLayout only count the description and place
    // the developed-by line under it when it is VISIBLE.
    descriptionTextView.setVisibility(VISIBLE);
    descriptionTextView.setText(editorText);
  }

  public void hideDevelopedByTextView() {
    developedByTextView.setVisibility(GONE);
  }

  public void setLabelIconUrl(String labelIconUrl) {
    // Same deferred loading as setLogoUrl, sized to the label icon's measured size when the posted
    // request runs.
    post(() -> Glide.with(getContext().getApplicationContext())
            .load(labelIconUrl)
            .apply(
                    new RequestOptions()
                            .override(
                                    labelIconImageView.getMeasuredWidth(),labelIconImageView.getMeasuredHeight())
            )
            .listener(new ImageRequestListener(getContext()))
            .into(labelIconImageView));
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Our width and height.
    int width = MeasureSpec.getSize(widthMeasureSpec);
    int height = MeasureSpec.getSize(heightMeasureSpec);

    // Phi = 1.6180339887.
    double phi = 1.6180339887;
    // Portrait logo width is the view width divided by phi, e.g. 1080 px gives (int) 667.47 = 667.
    int appLogoImageViewWidth = (int) (width / phi);

    Configuration configuration = getResources().getConfiguration();
    // In landscape the width is divided again by phi squared (about 2.618), so 667 becomes 254.
    if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
      appLogoImageViewWidth =
              (int) (appLogoImageViewWidth / Math.pow(phi, 2));
    }

    // === Measure the views. ===
    // 1. App logo.
    appIconImageView.measure(
            MeasureSpec.makeMeasureSpec(appLogoImageViewWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

    // 2. Separator line.
    int separatorLineViewWidth = (int) (appLogoImageViewWidth / phi);
    // The separator is the logo width divided by phi again (667 gives 412) and exactly 1 dp tall.
    separatorView.measure(
            MeasureSpec.makeMeasureSpec(separatorLineViewWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(
                    Utils.convertDpToPx(getContext(), 1), MeasureSpec.EXACTLY));

    // 3. Description text view, if not hidden
    if (descriptionTextView.getVisibility() == VISIBLE) {
      // The description may take up to 90% of the width (972 of 1080 px) and any height. When it
      // is not visible it is skipped here and left out of contentHeight.
      descriptionTextView.measure(
              MeasureSpec.makeMeasureSpec(
                      width * 9 / 10,
                      MeasureSpec.AT_MOST),
              MeasureSpec.makeMeasureSpec(
                      0,
                      MeasureSpec.UNSPECIFIED));
    }
    // 4. Developed by text view.
    developedByTextView.measure(
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

    // 5. Label icon image view.
    double invertedPhi = 0.381966011231047; // 1 - 0.618033988
    // About 0.382 of the width, so 1080 px gives 412. Landscape divides this by phi squared,
    // giving 157.
    int labelIconImageViewWidth = (int) (width * invertedPhi);

    configuration = getResources().getConfiguration();
    if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
      labelIconImageViewWidth =
              (int) (labelIconImageViewWidth / Math.pow(phi, 2));
    }
    labelIconImageView.measure(
            MeasureSpec.makeMeasureSpec(
                    labelIconImageViewWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

    // 6. Adjust the view's height to avoid overlapping.
    contentHeight = appIconImageView.getMeasuredHeight() +
            separatorView.getMeasuredHeight() +
            developedByTextView.getMeasuredHeight() * 2 +
            labelIconImageView.getMeasuredHeight() +
            Utils.convertDpToPx(getContext(), 40); // space between elements.

    // The developed-by height is counted twice above because onLayout leaves a gap of that height
    // before the label icon. 40 dp is reserved for spacing. A visible description adds its height
    // plus 20 dp.
    if (descriptionTextView.getVisibility() == VISIBLE) {
      contentHeight += descriptionTextView.getMeasuredHeight()
              + Utils.convertDpToPx(getContext(), 20);
    }

    // The view grows past the offered height when the content needs more, e.g. content 1000 in 800
    // gives 1000. It never shrinks below the offered size.
    height = (contentHeight > height) ? contentHeight : height;

    setMeasuredDimension(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    int width = right - left;
    int height = bottom - top;

    int topMargin = 0;
    // Leftover space is split so about 38% sits above the column and the rest below. For example,
    // height 1920 with content 1000 gives a top margin of (int)(920 * 0.382) = 351.
    if (height > contentHeight) {
      double invertedPhi = 0.381966011231047; // 1 - 0.618033988
      topMargin = (int) ((height - contentHeight) * invertedPhi);
    }

    // === Layout all the views. ===
    // 1. App logo image view.
    left = (width - appIconImageView.getMeasuredWidth()) / 2;
    right = left + appIconImageView.getMeasuredWidth();
    // The logo starts at the top margin, and each later child is placed from the bottom of the one
    // above via getBottom(). The children must therefore be laid out in this order.
    top = topMargin;
    bottom = top + appIconImageView.getMeasuredHeight();
    appIconImageView.layout(left, top, right, bottom);

    // 2. Separation line view.
    left = (width - separatorView.getMeasuredWidth()) / 2;
    top = appIconImageView.getBottom() + Utils.convertDpToPx(getContext(), 20);
    right = left + separatorView.getMeasuredWidth();
    bottom = top + separatorView.getMeasuredHeight();
    separatorView.layout(left, top, right, bottom);

    // 3. Description text view.
    left = (width - descriptionTextView.getMeasuredWidth()) / 2;
    top = separatorView.getBottom() + Utils.convertDpToPx(getContext(), 20);
    right = left + descriptionTextView.getMeasuredWidth();
    bottom = top + descriptionTextView.getMeasuredHeight();
    descriptionTextView.layout(left, top, right, bottom);

    // 4. Developed by text view.
    left = (width - developedByTextView.getMeasuredWidth()) / 2;
    // With a visible description, the developed-by line sits directly under it with no gap.
    // Otherwise it takes the description's slot, 20 dp below the separator.
    if (descriptionTextView.getVisibility() == VISIBLE) {
      top = descriptionTextView.getBottom();
    } else {
      top = separatorView.getBottom() + Utils.convertDpToPx(getContext(), 20);
    }
    right = left + developedByTextView.getMeasuredWidth();
    bottom = top + developedByTextView.getMeasuredHeight();
    developedByTextView.layout(left, top, right, bottom);

    // 5. Label icon image view.
    left = (width - labelIconImageView.getMeasuredWidth()) / 2;
    // The label icon is placed one developed-by height below that line, which is why onMeasure
    // counts that height twice.
    top = developedByTextView.getBottom() + developedByTextView.getMeasuredHeight();
    right = left + labelIconImageView.getMeasuredWidth();
    bottom = top + labelIconImageView.getMeasuredHeight();
    labelIconImageView.layout(left, top, right, bottom);
  }
}
