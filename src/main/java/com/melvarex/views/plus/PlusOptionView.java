/*
 * Draws one row of a menu list, either a section header or a selectable option. fillViewWithData
 * sets the children's visibilities for the row kind and fills them. onMeasure and onLayout then
 * branch on whether the header title is visible. Headers are three title heights tall with the
 * title near the left edge. Options are twice a 26 dp icon side tall, with an optional square icon
 * and a title, both vertically centred. The nested holder wraps the row for a RecyclerView, and
 * the nested data class carries one row's values.
 */
package com.melvarex.views.plus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.Utils;
import com.melvarex.vanlife.R;

public class PlusOptionView extends ViewGroup {

  private View separatorView;
  private TextView headerTitleTextView;
  private ImageView iconImageView;
  private TextView optionTitleTextView;

  public PlusOptionView(Context context) {
    super(context);
  }

  public PlusOptionView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public PlusOptionView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    initView();
  }

  private void initView() {
    separatorView = findViewById(R.id.separator_line_view);
    headerTitleTextView = findViewById(R.id.header_title_text_view);
    iconImageView = findViewById(R.id.icon_image_view);
    optionTitleTextView = findViewById(R.id.option_title_text_view);
  }

  public void fillViewWithData(PlusOptionViewAdapter plusOptionViewAdapter) {
    // Each branch sets visibilities explicitly, because a recycled row may arrive set up as the
    // other kind. An empty header title hides the title, and the row then measures and lays out as
    // an option row.
    if (plusOptionViewAdapter.isHeader) {
      // Handle header title.
      if (Utils.isEmptyString(plusOptionViewAdapter.headerTitle)) {
        headerTitleTextView.setVisibility(GONE);
      } else {
        headerTitleTextView.setVisibility(VISIBLE);
        // The title is upper-cased with the default locale before display.
        headerTitleTextView.setText(plusOptionViewAdapter.headerTitle.toUpperCase());
      }

      // Hide the other views.
      iconImageView.setVisibility(View.GONE);
      optionTitleTextView.setVisibility(View.GONE);
    } else {
      // Hide the header.
      separatorView.setVisibility(View.GONE);
      headerTitleTextView.setVisibility(GONE);

      // Show and fill the other views.
      optionTitleTextView.setVisibility(View.VISIBLE);
      optionTitleTextView.setText(plusOptionViewAdapter.optionTitle);
      if (Utils.isEmptyString(plusOptionViewAdapter.iconURL)) {
        iconImageView.setVisibility(GONE);
      } else {
        iconImageView.setVisibility(VISIBLE);
        // Loading is posted so the override size is the icon's measured size when the request
        // runs. The placeholder drawable shows until the image arrives.
        post(() -> Glide.with(getContext().getApplicationContext())
                .load(plusOptionViewAdapter.iconURL)
                .listener(new ImageRequestListener(getContext()))
                .apply(
                        new RequestOptions()
                                .placeholder(R.drawable.ic_icon_placeholder)
                                .override(
                                        iconImageView.getMeasuredWidth(),
                                        iconImageView.getMeasuredHeight()))
                .into(iconImageView));
      }
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Our width and height.
    int width = MeasureSpec.getSize(widthMeasureSpec);
    int height = MeasureSpec.getSize(heightMeasureSpec);

    if (headerTitleTextView.getVisibility() == VISIBLE) {
      separatorView.measure(
              MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), width), MeasureSpec.EXACTLY),
              MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 1), MeasureSpec.EXACTLY));
      headerTitleTextView.measure(
              MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
              MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
      // Header rows are three title heights tall regardless of the offered height, e.g. a 40 px
      // title gives a 120 px row.
      height = headerTitleTextView.getMeasuredHeight() * 3;
    } else {
      // Measure the option icon and title.
      int iconSideSize = Utils.convertDpToPx(getContext(), 26);
      if (iconImageView.getVisibility() == VISIBLE) {
        iconImageView.measure(
                MeasureSpec.makeMeasureSpec(iconSideSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(iconSideSize, MeasureSpec.EXACTLY));
      }
      optionTitleTextView.measure(
              MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
              MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
      height = iconSideSize * 2;
    }
    setMeasuredDimension(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    int height = bottom - top;

    // Layout the separator if it is visible.
    if (separatorView.getVisibility() == VISIBLE) {
      separatorView.layout(
              0,
              0,
              separatorView.getMeasuredWidth(),
              separatorView.getMeasuredHeight());
    }

    if (headerTitleTextView.getVisibility() == VISIBLE) {
      left = Utils.convertDpToPx(getContext(), 20);
      // The header title sits 20 dp from the left and is vertically centred: in a 120 px row, a 40
      // px title starts at (120 - 40) / 2 = 40.
      top = (height - headerTitleTextView.getMeasuredHeight()) / 2;
      right = left + headerTitleTextView.getMeasuredWidth();
      bottom = top + headerTitleTextView.getMeasuredHeight();
      headerTitleTextView.layout(left, top, right, bottom);
    } else {
      // Layout the icon image view and option text view.
      if (iconImageView.getVisibility() == VISIBLE) {
        left = Utils.convertDpToPx(getContext(), 15);
        top = (height - iconImageView.getMeasuredHeight()) / 2;
        right = left + iconImageView.getMeasuredWidth();
        bottom = top + iconImageView.getMeasuredHeight();
        iconImageView.layout(left, top, right, bottom);
      }
      // The title starts 15 dp after the icon's right edge, or 17 dp from the left when the icon
      // is hidden. The icon is laid out first so that getRight() is current here.
      left = iconImageView.getRight() + Utils.convertDpToPx(getContext(), 15);
      if (iconImageView.getVisibility() != VISIBLE) {
        left = Utils.convertDpToPx(getContext(), 17);
      }
      top = (height - optionTitleTextView.getMeasuredHeight()) / 2;
      right = left + optionTitleTextView.getMeasuredWidth();
      bottom = top + optionTitleTextView.getMeasuredHeight();
      optionTitleTextView.layout(left, top, right, bottom);
    }
  }

  /**
   * Holder whose item view is always a PlusOptionView, because the constructor only accepts one;
   * this lets getPlusOptionView cast without checking.
   */
  public static class PlusOptionViewHolder extends RecyclerView.ViewHolder {

    public PlusOptionViewHolder(PlusOptionView itemView) {
      super(itemView);
    }

    public PlusOptionView getPlusOptionView() {
      return (PlusOptionView) itemView;
    }
  }

  /**
   * Plain values for one row. isHeader picks which fields fillViewWithData reads: headerTitle for
   * headers, optionTitle and iconURL for options. An empty iconURL hides the icon.
   */
  public static class PlusOptionViewAdapter {
    public boolean isHeader;
    public String headerTitle;
    public String optionTitle;
    public String iconURL;
  }
}
