/*
 * Feeds a RecyclerView one RailwayItemView per entry in a list of RailwayItemViewAdapter data
 * objects. Each row is created from reader_railway_item_layout and filled with its entry on bind.
 */
package com.melvarex.reader;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.vanlife.R;

import java.util.List;

public class RailwayAdapter extends RecyclerView.Adapter<RailwayItemView.RailwayItemViewHolder> {

    private final List<RailwayItemView.RailwayItemViewAdapter> railwayItemViewAdapterList;

    /**
     * Stores the given list itself rather than a copy. The item count and binding both read it
     * directly.
     */
    public RailwayAdapter(final List<RailwayItemView.RailwayItemViewAdapter> railwayItemViewAdapterList) {
        this.railwayItemViewAdapterList = railwayItemViewAdapterList;
    }

    @NonNull
    @Override
    public RailwayItemView.RailwayItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final RailwayItemView railwayItemView = (RailwayItemView) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.reader_railway_item_layout, parent, false);
        // Each item's minimum height is the parent's measured height, so items fill the list's
        // height.
        railwayItemView.setMinimumHeight(parent.getMeasuredHeight());
        return new RailwayItemView.RailwayItemViewHolder(railwayItemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RailwayItemView.RailwayItemViewHolder holder, int position) {
        // The position indexes straight into the list, so list order is display order.
        holder.getRailwayItemView().fillViewWithData(railwayItemViewAdapterList.get(position));
    }

    @Override
    public int getItemCount() {
        return railwayItemViewAdapterList.size();
    }
}
