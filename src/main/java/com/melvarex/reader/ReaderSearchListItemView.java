/*
 * Renders one search result row: a page thumbnail, the one-based page number and the excerpt with
 * its highlighted match. The fragment builds ReaderSearchListItemViewAdapter objects, and
 * fillViewWithData binds one of them to a row. The view holder wraps a row for a RecyclerView.
 */
package com.melvarex.reader;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.vanlife.R;

import java.io.File;

public class ReaderSearchListItemView extends RelativeLayout {
    private ImageView pageThumbImageView;
    private TextView pageNumberTextView;
    private TextView contextTextView;

    public ReaderSearchListItemView(Context context) {
        super(context);
    }

    public ReaderSearchListItemView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ReaderSearchListItemView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        pageThumbImageView = findViewById(R.id.page_image_view);
        pageNumberTextView = findViewById(R.id.page_number_text_view);
        contextTextView = findViewById(R.id.context_text_view);
    }

    public void fillViewWithData(@NonNull ReaderSearchListItemViewAdapter adapter) {
        // Page numbers are stored zero-based, so page 2 is shown as 3.
        pageNumberTextView.setText(getContext().getString(R.string.page_number, adapter.pageNumber + 1));
        contextTextView.setText(adapter.context);
        // Posted to the view's message queue; thumbnail bytes from readEncryptedBytesFromFile go
        // to Glide with memory and disk caching both off, and the placeholder shows until the
        // image loads.
        post(() -> Glide.with(getContext().getApplicationContext()).load(GenericFileUtils.readEncryptedBytesFromFile(new File(adapter.thumbFilePath)))
                .apply(RequestOptions.skipMemoryCacheOf(true)).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE)).
                        apply(new RequestOptions().placeholder(R.drawable.cover_placeholder)).into(pageThumbImageView));
    }

    public static class ReaderSearchListItemViewHolder extends RecyclerView.ViewHolder {

        public ReaderSearchListItemViewHolder(@NonNull ReaderSearchListItemView itemView) {
            super(itemView);
        }

        public ReaderSearchListItemView getReaderSearchListItemView() {
            return (ReaderSearchListItemView) itemView;
        }
    }

    /**
     * Plain data for one row, filled in by the search list fragment.
     */
    public static class ReaderSearchListItemViewAdapter {
        public int pageNumber;
        public String thumbFilePath;
        public SpannableStringBuilder context;

        @Override
        public boolean equals(@Nullable Object obj) {
            // Equality compares only the excerpt text, so rows with the same excerpt on different
            // pages count as equal.
            return getClass() == obj.getClass() && TextUtils.equals(((ReaderSearchListItemViewAdapter) obj).context, context);
        }
    }

}
