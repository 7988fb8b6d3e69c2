/*
 * Shows one search result as a cover thumbnail with its title centered below it. The view sizes
 * itself from its minimum width and height, not from the parent's measure spec. fillViewWithData
 * sets the title at once but posts the image load, so that Glide can size the request from the
 * thumbnail's measured size. A bare RecyclerView ViewHolder is also declared for these items.
 */
package com.melvarex.views.search;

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
import com.melvarex.vanlife.R;

public class SearchDetailsItemView extends ViewGroup {

    private ImageView coverThumbImageView;
    private TextView titleTextView;

    public static class SearchDetailsItemViewAdapter {
        public String coverUrl, title;
    }

    public SearchDetailsItemView(Context context) {
        super(context);
    }

    public SearchDetailsItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchDetailsItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        coverThumbImageView = (ImageView) findViewById(R.id.cover_image_view);
        titleTextView = (TextView) findViewById(R.id.title_text_view);
    }

    /**
     * The title is set immediately, while the image request waits for the posted runnable, by
     * which time the thumbnail has been measured.
     */
    public void fillViewWithData(SearchDetailsItemViewAdapter adapter) {
        this.post(() -> {
            Glide.with(getContext().getApplicationContext())
                    .load(adapter.coverUrl)
                    .listener(new ImageRequestListener(getContext()).withImageView(coverThumbImageView))
                    .apply(new RequestOptions()
                            .placeholder(R.drawable.cover_placeholder)
                            .override(coverThumbImageView.getMeasuredWidth(), coverThumbImageView.getMeasuredHeight()))
                    .into(coverThumbImageView);
        });

        titleTextView.setText(adapter.title);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // These come from the view's minimum width and height, such as minWidth and minHeight in
        // XML. With no minimum set they are 0, and the thumbnail is measured at zero size.
        int width = getMinimumWidth();
        int height = getMinimumHeight();

        // The thumbnail fills the full minimum size exactly.
        coverThumbImageView.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

        titleTextView.measure(
                MeasureSpec.makeMeasureSpec(coverThumbImageView.getMeasuredWidth(), MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // Grows the height to fit the thumbnail plus 1.5 times the title's height: half of it is
        // the gap and the rest is the text. Example: a minimum of 300 x 400 with a 40 px title
        // gives max(400, 400 + 60) = 460.
        height = Math.max(height, coverThumbImageView.getMeasuredHeight() + titleTextView.getMeasuredHeight() * 3 / 2);

        setMeasuredDimension(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int windowWidth = r - l;
        int childBottom = 0;

        int left, top, right, bottom;
        left = (windowWidth - coverThumbImageView.getMeasuredWidth()) / 2;
        top = childBottom;
        right = left + coverThumbImageView.getMeasuredWidth();
        bottom = top + coverThumbImageView.getMeasuredHeight();
        coverThumbImageView.layout(left, top, right, bottom);

        left = (windowWidth - titleTextView.getMeasuredWidth()) / 2;
        // Places the title half its height below the thumbnail, which is the gap that onMeasure
        // reserved.
        top = coverThumbImageView.getBottom() + titleTextView.getMeasuredHeight() / 2;
        right = left + titleTextView.getMeasuredWidth();
        bottom = top + titleTextView.getMeasuredHeight();
        titleTextView.layout(left, top, right, bottom);
    }

    /**
     * Adds nothing beyond RecyclerView.ViewHolder and only wraps the item view.
     */
    public static class SearchDetailItemViewHolder extends RecyclerView.ViewHolder {

        public SearchDetailItemViewHolder(View itemView) {
            super(itemView);
        }
    }


}
