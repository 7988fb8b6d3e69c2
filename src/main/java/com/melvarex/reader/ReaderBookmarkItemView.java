/*
 * Displays one bookmark row: after inflation it finds its child views, then fillViewWithData shows
 * a label, a one-based page number and a thumbnail from a plain data holder. The delete button
 * stores its row position as a tag. The list view reads that tag to know which row was tapped. The
 * nested holder wraps the row for RecyclerView, and the nested data class is what the list adapter
 * binds.
 */
package com.melvarex.reader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.vanlife.R;

import java.io.File;

public class ReaderBookmarkItemView extends RelativeLayout {

    private ImageView pageThumbImageView;
    private TextView bookmarkTitleTextView;
    private TextView pageNumberTextView;
    private ImageView deleteBookmarkButton;


    public ReaderBookmarkItemView(Context context) {
        super(context);
    }

    public ReaderBookmarkItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReaderBookmarkItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Children exist only once inflation finishes, so every other method depends on this
        // having run first; before that these fields are null.
        pageThumbImageView = (ImageView)findViewById(R.id.bookmark_page_image_view);
        bookmarkTitleTextView =  (TextView)findViewById(R.id.bookmark_title_text_view);
        pageNumberTextView = (TextView)findViewById(R.id.page_number_text_view);
        deleteBookmarkButton = (ImageView)findViewById(R.id.delete_bookmark_image_view);
        // The touch listener is separate from the click listener set later, so both run on the
        // same button.
        deleteBookmarkButton.setOnTouchListener(onTouchListener);
    }

    public void fillViewWithData(ReaderBookmarkItemViewAdapter adapter){
        bookmarkTitleTextView.setText(adapter.label);
        // pageNumber is zero-based, so index 0 is shown through the format string as page 1.
        pageNumberTextView.setText(getContext().getString(R.string.page_number, adapter.pageNumber + 1));

        // Loading is posted so it runs on the view's message queue rather than inside binding. The
        // thumbnail file is read into bytes by GenericFileUtils.readEncryptedBytesFromFile, and
        // both Glide caches are disabled, so each bind reloads the image. The placeholder shows
        // until then.
        post(() -> Glide.with(getContext().getApplicationContext())
                .load(GenericFileUtils.readEncryptedBytesFromFile(new File(adapter.thumbFilePath)))
                .apply(RequestOptions.skipMemoryCacheOf(true))
                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                .apply(new RequestOptions().placeholder(R.drawable.cover_placeholder))
                .into(pageThumbImageView));
    }

    public void setDeleteButtonTag(int tag) {
        // The position is stored under the view_tag_key id and read back by the delete click
        // listener in ReaderBookmarksView; it is rewritten on every bind because rows are
        // recycled.
        deleteBookmarkButton.setTag(R.string.view_tag_key, tag);
    }

    public void setDeleteBookmarkOnClickListener(View.OnClickListener onClickListener){
        deleteBookmarkButton.setOnClickListener(onClickListener);
    }

    /**
     * The holder only narrows itemView back to the row type.
     */
    public static class ReaderBookmarkItemViewHolder extends RecyclerView.ViewHolder {

        public ReaderBookmarkItemViewHolder(ReaderBookmarkItemView itemView) {
            super(itemView);
        }

        public ReaderBookmarkItemView getReaderBookmarkItemView() {
            return (ReaderBookmarkItemView) itemView;
        }
    }

    /**
     * Plain data carried from the fragment to a row; pageNumber is the stored zero-based index and
     * thumbFilePath a file read on bind.
     */
    public static class ReaderBookmarkItemViewAdapter {

        public String label;
        public int pageNumber;
        public String thumbFilePath;
    }

    // Keeps the parent from intercepting touches that start on the delete button
    private final View.OnTouchListener onTouchListener = (v, event) -> {

        // Returning false leaves the event unconsumed, so the button's click still fires.
        v.getParent().requestDisallowInterceptTouchEvent(true);
        return false;
    };

}
