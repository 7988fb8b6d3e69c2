/*
 * Shows feed items in a horizontal row with one layout for all of them, hiding audio entries and
 * filling the rest as web items. Each row's minimum height is the list's measured height at
 * creation.
 */
package com.melvarex.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.vanlife.R;
import com.melvarex.views.overview.RssFeedItemView;
import com.melvarex.views.rss.RssAudioItemView;
import com.melvarex.views.rss.RssFeedItemViewAdapter;
import com.melvarex.views.rss.RssWebItemViewAdapter;

import java.util.List;

public class RssFeedListHorizontalAdapter extends RecyclerView.Adapter<RssFeedItemView.RssFeedItemViewHolder> {
    private final List<RssFeedItemViewAdapter> rssFeedItemsViewAdapters;

    public RssFeedListHorizontalAdapter(@NonNull List<RssFeedItemViewAdapter> rssFeedItemsViewAdapters) {
        this.rssFeedItemsViewAdapters = rssFeedItemsViewAdapters;
    }

    @NonNull
    @Override
    public RssFeedItemView.RssFeedItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RssFeedItemView rssFeedItemView = (RssFeedItemView) LayoutInflater.from(parent.getContext()).inflate(R.layout.overview_rss_feed_item_layout, parent, false);
        // An unmeasured parent gives a minimum height of 0.
        rssFeedItemView.setMinimumHeight(parent.getMeasuredHeight());

        return new RssFeedItemView.RssFeedItemViewHolder(rssFeedItemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RssFeedItemView.RssFeedItemViewHolder holder, int position) {
        // Audio entries keep their slot but are drawn invisible, leaving a blank gap the size of a
        // row, and are not filled with data.
        if (this.rssFeedItemsViewAdapters.get(position) instanceof RssAudioItemView.RssAudioItemViewAdapter) {
            holder.itemView.setVisibility(View.INVISIBLE);
            return;
        }

        // Visibility is reset here because a recycled holder may come from an audio slot that was
        // made invisible.
        holder.itemView.setVisibility(View.VISIBLE);
        RssFeedItemView rssFeedItemView = holder.getRssFeedItemView();
        // Every non-audio entry is cast to RssWebItemViewAdapter, so the list may hold only these
        // two kinds.
        rssFeedItemView.fillViewWithData((RssWebItemViewAdapter) this.rssFeedItemsViewAdapters.get(position));
    }

    @Override
    public int getItemCount() {
        return this.rssFeedItemsViewAdapters.size();
    }
}
