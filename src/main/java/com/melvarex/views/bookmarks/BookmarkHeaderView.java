/*
 * Lays out a bookmark-list header row with a cover thumbnail on the left, a right-aligned title,
 * and a thin separator line filling the space between them. onFinishInflate looks up the three
 * children by id, and fillViewWithData, onMeasure and onLayout all use those fields, so inflation
 * must finish first. fillViewWithData sets the title and posts an image load of the thumbnail
 * file. onMeasure fixes the row height and sizes each child, and onLayout positions them from
 * those measured sizes.
 */
package com.melvarex.views.bookmarks;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.Utils;
import com.melvarex.vanlife.R;

import java.io.File;

/**
 * Children are found by id rather than created in code, so the inflated layout must contain
 * cover_image_view, header_title_text_view and separator_line_view. Otherwise the fields stay null
 * and the later setText or measure calls throw.
 */
public class BookmarkHeaderView extends ViewGroup {

    // Resources
    private ImageView coverImageView;
    private TextView headerTitleTextView;
    private View separatorView;

    // Constructors
    public BookmarkHeaderView(Context context) {
        super(context);
    }

    public BookmarkHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BookmarkHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        /// ------------------------------------------------------------------------------
        /// Init View
        /// ------------------------------------------------------------------------------

        coverImageView = findViewById(R.id.cover_image_view);
        headerTitleTextView = findViewById(R.id.header_title_text_view);
        separatorView = findViewById(R.id.separator_line_view);
    }

    /**
     * Only label and thumbFilePath are read from the shared row data class. The Glide request is
     * posted, so it runs later on the UI thread; that is also when the file bytes are read. Memory
     * and disk caching are both off, so every bind decodes afresh, and the placeholder shows until
     * the image arrives.
     */
    public void fillViewWithData(BookmarkItemView.BookmarkItemViewAdapter adapter) {
        // Fill header title
        headerTitleTextView.setText(adapter.label);

        // Fill cover thumb
        post(() -> Glide.with(getContext().getApplicationContext())
                .load(GenericFileUtils.readEncryptedBytesFromFile(new File(adapter.thumbFilePath)))
                .apply(RequestOptions.skipMemoryCacheOf(true))
                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                .apply(new RequestOptions().placeholder(R.drawable.cover_placeholder))
                .into(coverImageView));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // View Params
        int viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        // The height is always 100dp whatever heightMeasureSpec says, and only the width comes
        // from the parent. Example at density 3, 1080px wide: height 300, cover 186x255.
        int viewHeight = Utils.convertDpToPx(getContext(), 100);

        // Measure cover image view
        int coverImageViewWidth = Utils.convertDpToPx(getContext(), 62);
        int coverImageViewHeight = viewHeight * 85 / 100;

        coverImageView.measure(MeasureSpec.makeMeasureSpec(coverImageViewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(coverImageViewHeight, MeasureSpec.EXACTLY));

        // Measure header title
        int headerTitleTextViewWidth = viewWidth * 6 / 10;
        // Under UNSPECIFIED the 0 is ignored and the title takes its natural height. AT_MOST caps
        // the width at 60% (648px in the example) but lets short text be narrower.
        int headerTitleTextViewHeight = 0;

        headerTitleTextView.measure(MeasureSpec.makeMeasureSpec(headerTitleTextViewWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(headerTitleTextViewHeight, MeasureSpec.UNSPECIFIED));

        // Measure separator
        int separatorViewWidth = viewWidth - (
                coverImageView.getMeasuredWidth() +
                        headerTitleTextView.getMeasuredWidth() +
                        Utils.convertDpToPx(getContext(), 10) +
                        viewWidth * 1 / 20);

        // The separator gets whatever width the cover, title, 10dp of gaps and the two W/40 outer
        // margins (W/20) leave over. onLayout relies on this to leave exactly 5dp on each side.
        // With a 400px title: 1080 - (186+400+30+54) = 410.
        int separatorViewHeight = Utils.convertDpToPx(getContext(), 1);

        separatorView.measure(MeasureSpec.makeMeasureSpec(separatorViewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(separatorViewHeight, MeasureSpec.EXACTLY));

        setMeasuredDimension(MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // View Params
        int viewWidth = r - l;
        int viewHeight = b - t;

        // Layout cover image view
        int coverImageViewLeft = viewWidth * 1 / 40;
        // The cover is inset W/40 from the left (27px) and centred vertically: (300-255)/2 = 22.
        int coverImageViewTop = (viewHeight - coverImageView.getMeasuredHeight()) / 2;
        int coverImageViewRight = coverImageViewLeft + coverImageView.getMeasuredWidth();
        int coverImageViewBottom = coverImageViewTop + coverImageView.getMeasuredHeight();

        coverImageView.layout(coverImageViewLeft, coverImageViewTop, coverImageViewRight, coverImageViewBottom);

        // Layout header text view
        int headerTitleTextViewRight = viewWidth * 39 / 40;
        // The title's right edge is W*39/40, mirroring the cover's left margin: right 1053, left
        // 1053-400 = 653.
        int headerTitleTextViewLeft = headerTitleTextViewRight - headerTitleTextView.getMeasuredWidth();
        int headerTitleTextViewTop = (viewHeight - headerTitleTextView.getMeasuredHeight()) / 2;
        int headerTitleTextViewBottom = headerTitleTextViewTop + headerTitleTextView.getMeasuredHeight();

        headerTitleTextView.layout(headerTitleTextViewLeft, headerTitleTextViewTop, headerTitleTextViewRight, headerTitleTextViewBottom);

        // Layout separator
        int separatorViewLeft = coverImageView.getRight() + Utils.convertDpToPx(getContext(), 5);
        // The separator starts 5dp past the cover's right edge (27+186+15 = 228) and spans 410px
        // to 638, leaving the other 5dp before the title at 653. It reads
        // coverImageView.getRight(), so the cover must be laid out first.
        int separatorViewTop = (viewHeight - separatorView.getMeasuredHeight()) / 2;
        int separatorViewRight = separatorViewLeft + separatorView.getMeasuredWidth();
        int separatorViewBottom = separatorViewTop + separatorView.getMeasuredHeight();

        separatorView.layout(separatorViewLeft, separatorViewTop, separatorViewRight, separatorViewBottom);
    }

    /**
     * Holder for header rows. It inherits getBookmarkHeaderView, whose cast succeeds only because
     * this holder's itemView is a BookmarkHeaderView.
     */
    public static class BookmarkHeaderHolder extends BookmarkItemView.BookmarkItemViewHolder {
        public BookmarkHeaderHolder(View itemView) {
            super(itemView);
        }
    }
}
