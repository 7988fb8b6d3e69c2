/*
 * Shows a search detail list in which position 0 is always a header and every later position is a
 * page tile, both taken from one untyped list. getItemViewType decides purely by position.
 * onCreateViewHolder sizes views from the parent's measured size, and onBindViewHolder casts the
 * list entry to the header or page adapter. The first entry must therefore be a
 * SearchDetailsHeaderViewAdapter and the rest SearchDetailsItemViewAdapter, or the casts throw
 * ClassCastException.
 */
package com.melvarex.adapters;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.vanlife.R;
import com.melvarex.views.search.SearchDetailsHeaderView;
import com.melvarex.views.search.SearchDetailsItemView;

import java.util.List;

public class SearchDetailsAdapter extends RecyclerView.Adapter<SearchDetailsItemView.SearchDetailItemViewHolder> {

    public static final int VIEW_TYPE_HEADER = 0;
    public static final int VIEW_TYPE_PAGE = 1;
    private final List<Object> adapterList;
    private final SearchDetailsHeaderView.SearchDetailHeaderViewCallback searchDetailHeaderViewCallback;

    public SearchDetailsAdapter(List<Object> adapterList,
                                SearchDetailsHeaderView.SearchDetailHeaderViewCallback searchDetailHeaderViewCallback) {
        this.adapterList = adapterList;
        this.searchDetailHeaderViewCallback = searchDetailHeaderViewCallback;
    }

    @Override
    public int getItemCount() {
        return adapterList.size();
    }

    @NonNull
    @Override
    public SearchDetailsItemView.SearchDetailItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                                                               int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        if (viewType == VIEW_TYPE_HEADER) {
            SearchDetailsHeaderView searchHeaderView = (SearchDetailsHeaderView) layoutInflater.inflate(R.layout.search_details_header_layout, parent, false);
            // The header is made at least as tall as the parent measured at creation time, so it
            // fills the visible area; an unmeasured parent gives 0.
            searchHeaderView.setMinimumHeight(parent.getMeasuredHeight());
            return new SearchDetailsItemView.SearchDetailItemViewHolder(searchHeaderView);
        } else {
            SearchDetailsItemView searchItemView = (SearchDetailsItemView) layoutInflater.inflate(R.layout.search_details_item_layout, parent, false);
            // The first division is integer division. With a width of 1080 and 3 columns: 1080 / 3
            // = 360, then 360 * 76.4 / 100 = 275.04, which is cast to 275. The golden-ratio height
            // below is then 275 * 1.618... = 444.96, which is cast to 444.
            int minimumWidth = (int) (parent.getMeasuredWidth() / parent.getContext().getResources().getInteger(R.integer.number_of_columns_for_issues) * 76.4 / 100);
            searchItemView.setMinimumWidth(minimumWidth);
            // height follows the golden ratio
            searchItemView.setMinimumHeight((int) (minimumWidth * 1.6180339887));
            return new SearchDetailsItemView.SearchDetailItemViewHolder(searchItemView);
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onBindViewHolder(@NonNull SearchDetailsItemView.SearchDetailItemViewHolder holder,
                                 int position) {
        if (getItemViewType(position) == VIEW_TYPE_HEADER) {
            SearchDetailsHeaderView headerView = (SearchDetailsHeaderView) holder.itemView;
            // The callback is set on every bind, so a recycled header always carries the current
            // callback.
            headerView.setSearchDetailHeaderViewCallback(searchDetailHeaderViewCallback);
            headerView.bindAdapterToView(
                    (SearchDetailsHeaderView.SearchDetailsHeaderViewAdapter) adapterList.get(position));
        } else if (getItemViewType(position) == VIEW_TYPE_PAGE) {
            ((SearchDetailsItemView) holder.itemView).fillViewWithData(
                    (SearchDetailsItemView.SearchDetailsItemViewAdapter) adapterList.get(position));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Only the position counts; the class of the list entry is not checked here.
        if (position == 0) {
            return VIEW_TYPE_HEADER;
        } else {
            return VIEW_TYPE_PAGE;
        }
    }

}
