/*
 * Binds a list of bookmark data holders to inflated row views for a RecyclerView. The list is held
 * by reference, not copied: ReaderBookmarksView mutates it in place and sends the change
 * notifications. Each bind refreshes the row's position tag, its data and the shared delete
 * listener.
 */
package com.melvarex.reader;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.vanlife.R;

import java.util.List;

public class ReaderBookmarksAdapter extends
        RecyclerView.Adapter<ReaderBookmarkItemView.ReaderBookmarkItemViewHolder> {


    private final List<ReaderBookmarkItemView.ReaderBookmarkItemViewAdapter> readerBookmarkItemViewAdapterList;
    private final View.OnClickListener deleteBookmarkClickListener;

    public ReaderBookmarksAdapter(List<ReaderBookmarkItemView.ReaderBookmarkItemViewAdapter> adapter,
                                  View.OnClickListener clickListener) {

        // The same list instance is kept, so changes made by the owning view are seen here once it
        // notifies.
        this.readerBookmarkItemViewAdapterList = adapter;
        deleteBookmarkClickListener = clickListener;
    }

    @Override
    public ReaderBookmarkItemView.ReaderBookmarkItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ReaderBookmarkItemView readerBookmarkItemView = (ReaderBookmarkItemView)LayoutInflater.from(parent.getContext())
                .inflate(R.layout.reader_bookmark_item_layout, parent, false);

        // Forces each row to be at least as wide as the list's measured width, so short content
        // still spans the row.
        readerBookmarkItemView.setMinimumWidth(parent.getMeasuredWidth());

        return new ReaderBookmarkItemView.ReaderBookmarkItemViewHolder(readerBookmarkItemView);
    }

    @Override
    public void onBindViewHolder(ReaderBookmarkItemView.ReaderBookmarkItemViewHolder holder, int position) {
        // The tag must be reset on each bind because positions shift after inserts and removals;
        // the owning view's range-change notifications trigger these rebinds.
        holder.getReaderBookmarkItemView().setDeleteButtonTag(position);
        holder.getReaderBookmarkItemView().fillViewWithData(readerBookmarkItemViewAdapterList.get(position));
        holder.getReaderBookmarkItemView().setDeleteBookmarkOnClickListener(deleteBookmarkClickListener);
    }

    @Override
    public int getItemCount() {
        // Read live from the shared list, so the count follows in-place edits.
        return readerBookmarkItemViewAdapterList.size();
    }
}
