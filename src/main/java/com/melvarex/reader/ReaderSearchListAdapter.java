/*
 * Feeds a RecyclerView with search result rows: each row is inflated as a
 * ReaderSearchListItemView, wrapped in a holder, then filled from the list entry at the position
 * being bound.
 */
package com.melvarex.reader;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.vanlife.R;

import java.util.List;

/**
 * The RecyclerView.Adapter used by the RecyclerView in charge of displaying the {@link ReaderSearchListItemView}s.
 */
public class ReaderSearchListAdapter extends RecyclerView.Adapter<ReaderSearchListItemView.ReaderSearchListItemViewHolder>
{
    /**
     * The list of the ReaderSearchListItemViewAdapters to display.
     */
    private final List<ReaderSearchListItemView.ReaderSearchListItemViewAdapter>
            readerSearchListItemViewAdaptersList;

    /**
     * The setting constructor.
     *
     * @param newSearchItemResultList: the list of the ReaderSearchListItemViewAdapters to display.
     */
    public ReaderSearchListAdapter(List<ReaderSearchListItemView.ReaderSearchListItemViewAdapter> newSearchItemResultList)
    {
        // Keeps the caller's list reference rather than a copy, so the caller's later edits to
        // that list are what the count and bind steps read.
        this.readerSearchListItemViewAdaptersList = newSearchItemResultList;
    }

    @Override
    public int getItemCount()
    {
        return this.readerSearchListItemViewAdaptersList.size();
    }

    @Override
    public ReaderSearchListItemView.ReaderSearchListItemViewHolder onCreateViewHolder(ViewGroup parent,
                                                                                      int viewType)
    {
        // The cast requires the layout's root to be a ReaderSearchListItemView; attachToRoot is
        // false because RecyclerView adds the row itself.
        ReaderSearchListItemView searchResultItemView =
                (ReaderSearchListItemView) LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.reader_search_item_layout, parent, false);
        // Makes each row at least as wide as the RecyclerView's last measured width; before the
        // parent is measured this is zero, so no minimum applies.
        searchResultItemView.setMinimumWidth(parent.getMeasuredWidth());
        return new ReaderSearchListItemView.ReaderSearchListItemViewHolder(searchResultItemView);
    }

    @Override
    public void onBindViewHolder(ReaderSearchListItemView.ReaderSearchListItemViewHolder holder, int position)
    {
        // The position indexes the same list whose size getItemCount reports, so it stays in
        // range.
        holder.getReaderSearchListItemView()
                .fillViewWithData(this.readerSearchListItemViewAdaptersList.get(position));
    }
}
