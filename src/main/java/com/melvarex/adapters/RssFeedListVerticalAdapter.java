/*
 * Feeds a vertical RecyclerView from a list of per-item view adapters, optionally followed by one
 * loading row. getItemViewType picks the row kind. The position just past the list is the loader,
 * audio items get their own type, and all other items take the cell type that RssCellStyleHelper
 * resolves. onCreateViewHolder inflates one layout per type, and onBindViewHolder casts the item
 * view and its adapter to match. The list is stored, not copied, so changes made to it by the
 * owner show up on the next bind.
 */
package com.melvarex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.helpers.RssCellStyleHelper;
import com.melvarex.model.RssFeedItem;
import com.melvarex.vanlife.R;
import com.melvarex.views.rss.RssAudioItemView;
import com.melvarex.views.rss.RssFeedItemViewAdapter;
import com.melvarex.views.rss.RssLargeItemView;
import com.melvarex.views.rss.RssSmallItemView;
import com.melvarex.views.rss.RssWebItemViewAdapter;

import java.util.List;

public class RssFeedListVerticalAdapter extends RecyclerView.Adapter<RssFeedListVerticalAdapter.RssItemViewHolder> {

    /**
     * A plain holder that adds nothing; binding works on itemView directly.
     */
    static class RssItemViewHolder extends RecyclerView.ViewHolder {

        RssItemViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    /**
     * Public so callers can recognise the loader row, for example when sizing grid spans; it only
     * exists while progressViewShown is true.
     */
    public static final int VIEW_TYPE_LOADER = 4;
    private static final int VIEW_TYPE_AUDIO = 3;
    private final List<RssFeedItemViewAdapter> rssFeedItemViewAdapters;
    private final View.OnClickListener commentsClickListener;
    /**
     * Must be set before any non-audio item is asked for its view type, because getItemViewType
     * calls into it directly.
     */
    private RssCellStyleHelper rssCellStyleHelper;
    /**
     * Adds one extra row to getItemCount. Setting it only changes the field, so the RecyclerView
     * sees the row appear or vanish only after a notify call.
     */
    private boolean progressViewShown;


    public RssFeedListVerticalAdapter(final List<RssFeedItemViewAdapter> rssFeedItemViewAdapters,
                                      final View.OnClickListener commentsClickListener) {
        this.rssFeedItemViewAdapters = rssFeedItemViewAdapters;
        this.commentsClickListener = commentsClickListener;
    }

    public void setRssCellStyleHelper(final RssCellStyleHelper rssCellStyleHelper) {
        this.rssCellStyleHelper = rssCellStyleHelper;
    }

    public boolean isProgressViewShown() {
        return progressViewShown;
    }

    public void setProgressViewShown(final boolean progressViewShown) {
        this.progressViewShown = progressViewShown;
    }

    @Override
    public int getItemViewType(final int position) {
        // The loader sits one past the last item: with 10 items, position 10 is the loader.
        if (position == rssFeedItemViewAdapters.size()) {
            return VIEW_TYPE_LOADER;
        }
        if (rssFeedItemViewAdapters.get(position).feedItemType == RssFeedItem.FeedItemType.AUDIO) {
            return VIEW_TYPE_AUDIO;
        }
        // Types 1 and 2 are the ones onCreateViewHolder and onBindViewHolder tell apart: 2 means a
        // small cell and 1 a large cell.
        return rssCellStyleHelper.resolveCellTypeForPosition(position);
    }

    @NonNull
    @Override
    public RssFeedListVerticalAdapter.RssItemViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, int viewType) {
        final Context context = parent.getContext();
        final LayoutInflater inflater = LayoutInflater.from(context);
        View view;
        if (viewType == VIEW_TYPE_LOADER) {
            view = inflater.inflate(R.layout.item_loading, parent, false);
        } else if (viewType == VIEW_TYPE_AUDIO) {
            view = inflater.inflate(R.layout.rss_feed_audio_layout, parent, false);
        } else if (viewType == 2) {
            // small cell style
            view = inflater.inflate(R.layout.rss_feed_small_item_layout, parent, false);
        } else {
            // Every type that is not the loader, audio or 2 (for example 1) gets the large layout.
            view = inflater.inflate(R.layout.rss_feed_large_item_layout, parent, false);
        }
        return new RssItemViewHolder(view);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onBindViewHolder(@NonNull final RssFeedListVerticalAdapter.RssItemViewHolder holder,
                                 int position) {
        // The loader row matches none of these branches, so it is shown exactly as inflated.
        if (getItemViewType(position) == VIEW_TYPE_AUDIO) {
            ((RssAudioItemView) holder.itemView).fillViewWithData(
                    (RssAudioItemView.RssAudioItemViewAdapter) rssFeedItemViewAdapters.get(position));
            // Stores the bound position on the view under view_tag_key; a recycled view gets the
            // new position on each bind.
            holder.itemView.setTag(R.string.view_tag_key, position);
        } else if (getItemViewType(position) == 2) {
            ((RssSmallItemView) holder.itemView).fillViewWithData((RssWebItemViewAdapter) rssFeedItemViewAdapters.get(position));
        } else if (getItemViewType(position) == 1) {
            // large cell style, with a comments button
            final RssLargeItemView itemView = (RssLargeItemView) holder.itemView;
            // The button is given its row position together with the shared listener, so one
            // listener serves every row.
            itemView.setUpCommentsButton(position, commentsClickListener);
            itemView.fillViewWithData((RssWebItemViewAdapter) rssFeedItemViewAdapters.get(position));
        }
    }

    @Override
    public int getItemCount() {
        // Example: 10 items with progress shown gives 11 rows, and 10 rows without it.
        return rssFeedItemViewAdapters.size() + (progressViewShown ? 1 : 0);
    }

}
