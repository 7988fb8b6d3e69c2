/*
 * Shows a white card with a title, a line filling the rest of the title row, and a list of link
 * rows, each an icon loaded through Glide plus a title. fillViewWithData builds one row per
 * adapter entry and tags it with its index. onMeasure and onLayout then size and place the title,
 * line and list by hand using dp offsets. A tap on a row reports the card's tagged section key and
 * the row's index to a weakly held callback.
 */
package com.melvarex.views.overview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.Utils;
import com.melvarex.vanlife.R;
import com.google.android.material.card.MaterialCardView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class WebLinksView extends MaterialCardView
{
  private TextView titleTextView;
  private View separatorView;
  private LinearLayoutCompat linksLayout;

  public interface WebLinksViewCallback
  {
    void onLinkClicked(String sectionKey,
                       int linkIndex);
  }

  /**
   * Weak, so the card does not keep the callback alive; the caller must hold it elsewhere, or taps
   * are dropped once it is collected.
   */
  private WeakReference<WebLinksViewCallback> webLinksViewCallbackWeakReference;

  /**
   * Links are kept in insertion order as (icon, title) pairs, and a link's position in the list is
   * the index later reported on click. The outer view reads the private list directly, which Java
   * allows for a nested class.
   */
  public static class WebLinksViewAdapter
  {
    public String title;
    private final List<Pair<String, String>> iconsList = new ArrayList<>();

    public void addWebLink(String icon,
                           String title)
    {
      iconsList.add(new Pair<String, String>(icon, title));
    }
  }

  public WebLinksView(Context context)
  {
    super(context);

    initView();
  }

  public WebLinksView(Context context,
                      AttributeSet attrs)
  {
    super(context,
          attrs);

    initView();
  }

  public WebLinksView(Context context,
                      AttributeSet attrs,
                      int defStyleAttr)
  {
    super(context,
          attrs,
          defStyleAttr);

    initView();
  }

  private void initView()
  {
    LayoutInflater.from(getContext()).inflate(R.layout.overview_weblinks_layout,
                                              this,
                                              true);

    titleTextView = findViewById(R.id.title_text_view);
    separatorView = findViewById(R.id.separator_line_view);
    linksLayout = findViewById(R.id.shortcuts_layout);

    setCardBackgroundColor(Color.WHITE);
    setCardElevation(Utils.convertDpToPx(getContext(), 1));

    // A reference to null rather than null itself, so the click listener can call get() directly.
    webLinksViewCallbackWeakReference = new WeakReference<>(null);
  }

  public void fillViewWithData(final WebLinksViewAdapter webLinksViewAdapter)
  {
    titleTextView.setText(webLinksViewAdapter.title);

    // Rows are appended after whatever linksLayout already holds; nothing is removed first.
    for (int i = 0; i < webLinksViewAdapter.iconsList.size(); i++)
    {
      // Inflated against linksLayout for its layout params but not attached, so the row can be
      // filled in before addView.
      final View linkView = LayoutInflater.from(getContext()).inflate(R.layout.overview_weblink_item,
                                                                       linksLayout,
                                                                       false);
      linkView.setOnClickListener(onClickListener);

      final Pair<String, String> linkEntry = webLinksViewAdapter.iconsList.get(i);

      // The icon load is posted so it reads the icon view's measured size when the task runs,
      // after this method has added the row, rather than before any measure pass, when that size
      // may be zero.
      post(new Runnable()
      {
        @Override
        public void run()
        {
          final ImageView iconImageView = linkView.findViewById(R.id.icon_image_view);
          Glide.with(getContext().getApplicationContext()).load(linkEntry.first)
                  .listener(new ImageRequestListener(getContext()))
                  .apply(new RequestOptions().placeholder(R.drawable.ic_icon_placeholder).override(iconImageView.getMeasuredWidth(),
                                                                                                   iconImageView.getMeasuredHeight()))
                  .into(iconImageView);
        }
      });

      TextView linkTitleTextView = linkView.findViewById(R.id.link_title_text_view);
      linkTitleTextView.setText(linkEntry.second);

      // The Integer index is read back in onClick through toString and parseInt.
      linkView.setTag(i);

      linksLayout.addView(linkView);
    }
  }

  public void setWebLinksViewCallback(WebLinksViewCallback webLinksViewCallback)
  {
    webLinksViewCallbackWeakReference = new WeakReference<>(webLinksViewCallback);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec,
                           int heightMeasureSpec)
  {
    // The card takes 97 percent of the offered width, for example 1047 of 1080.
    int width = MeasureSpec.getSize(widthMeasureSpec) * 97 / 100;

    titleTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

    // Sized so the line fills the title row: a 10 dp margin, the title, a 10 dp gap and this width
    // end 15 dp short of the card's width.
    int separatorWidth = width - titleTextView.getMeasuredWidth() - Utils.convertDpToPx(getContext(), 35);

    separatorView.measure(MeasureSpec.makeMeasureSpec(separatorWidth, MeasureSpec.EXACTLY),
                                           MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 1),
                                                                       MeasureSpec.EXACTLY));

    // The list gets the full card width and whatever height its rows need.
    linksLayout.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

    // The 30 dp covers the 10 dp above the title and the 20 dp between the title and the list set
    // in onLayout, so the list ends exactly at the card's bottom.
    int height = titleTextView.getMeasuredHeight() +
            linksLayout.getMeasuredHeight() +
            Utils.convertDpToPx(getContext(), 30);

    setMeasuredDimension(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                         MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
  }

  @Override
  protected void onLayout(boolean changed,
                          int l,
                          int t,
                          int r,
                          int b)
  {
    int l1 = Utils.convertDpToPx(getContext(), 10);
    int t1 = Utils.convertDpToPx(getContext(), 10);
    int r1 = l1 + titleTextView.getMeasuredWidth();
    int b1 = t1 + titleTextView.getMeasuredHeight();
    titleTextView.layout(l1, t1, r1, b1);

    int l2 = titleTextView.getRight() + Utils.convertDpToPx(getContext(), 10);
    // The line's top edge sits at the title's vertical centre.
    int t2 = titleTextView.getTop() + titleTextView.getMeasuredHeight() / 2;
    int r2 = l2 + separatorView.getMeasuredWidth();
    int b2 = t2 + separatorView.getMeasuredHeight();
    separatorView.layout(l2, t2, r2, b2);

    int l3 = Utils.convertDpToPx(getContext(), 10);
    int t3 = titleTextView.getBottom() + Utils.convertDpToPx(getContext(), 20);
    int r3 = l3 + linksLayout.getMeasuredWidth();
    int b3 = t3 + linksLayout.getMeasuredHeight();
    linksLayout.layout(l3, t3, r3, b3);
  }

  private final View.OnClickListener onClickListener = new View.OnClickListener()
  {
    @Override
    public void onClick(View view)
    {
      if (webLinksViewCallbackWeakReference.get() != null)
      {
        // The section key comes from the card's tag under R.string.view_tag_key and must be set
        // before any tap, since toString on a missing tag throws. The index comes from the tapped
        // row's own tag.
        String sectionKey = getTag(R.string.view_tag_key).toString();
        webLinksViewCallbackWeakReference.get().onLinkClicked(sectionKey, Integer.parseInt(view.getTag().toString()));
      }
    }
  };
}
