/*
 * Adapts a list of table-of-contents entries to a RecyclerView. Each holder wraps one inflated
 * item view, and binding hands the entry at that position to the view to fill itself. The
 * constructor keeps the caller's list reference rather than a copy.
 */
package com.melvarex.reader;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.vanlife.R;

import java.util.List;

public class ReaderTableOfContentsAdapter extends RecyclerView.Adapter<ReaderTableOfContentsItemView.ReaderTableOfContentsItemViewHolder> {

    private final List<ReaderTableOfContentsItemView.ReaderTableOfContentsItemViewAdapter> readerTableOfContentsItemViewAdapter;

    public ReaderTableOfContentsAdapter(@NonNull final List<ReaderTableOfContentsItemView.ReaderTableOfContentsItemViewAdapter> readerTableOfContentsItemViewAdapter) {
        this.readerTableOfContentsItemViewAdapter = readerTableOfContentsItemViewAdapter;
    }

    @NonNull
    @Override
    public ReaderTableOfContentsItemView.ReaderTableOfContentsItemViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        // The item layout's root must be a ReaderTableOfContentsItemView, or this cast throws
        // ClassCastException.
        final ReaderTableOfContentsItemView readerTableOfContentsItemView = (ReaderTableOfContentsItemView)
                LayoutInflater.from(parent.getContext()).inflate(R.layout.reader_table_of_contents_item_layout, parent, false);
        return new ReaderTableOfContentsItemView.ReaderTableOfContentsItemViewHolder(readerTableOfContentsItemView);
    }

    @Override
    public void onBindViewHolder(@NonNull final ReaderTableOfContentsItemView.ReaderTableOfContentsItemViewHolder holder, final int position) {
        holder.getReaderTableOfContentsItemView().fillViewWithData(readerTableOfContentsItemViewAdapter.get(position));
    }

    @Override
    public int getItemCount() {
        return readerTableOfContentsItemViewAdapter.size();
    }
}
