/*
 * Lists store subscription rows of four kinds from one untyped list: owned subscriptions,
 * subscriptions available to buy, a more-offers entry and a conditions text. getItemViewType
 * classifies each entry by its runtime class, and anything unrecognised counts as conditions text,
 * which onBindViewHolder then casts to String. Both callbacks reach views only when holders are
 * created, so holders made before a setter call keep the earlier value, which is null at first.
 * All four kinds share StoreSubscriptionItemViewHolder.
 */
package com.melvarex.adapters;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.vanlife.R;
import com.melvarex.views.subscription.ActionButtonCallback;
import com.melvarex.views.subscription.StoreMoreOffersView;
import com.melvarex.views.subscription.StoreSubscriptionAvailableItemView;
import com.melvarex.views.subscription.StoreSubscriptionOwnedItemView;
import com.melvarex.views.subscription.SubConditionsView;

import java.util.List;

public class StoreSubscriptionRecyclerAdapter extends RecyclerView.Adapter<StoreSubscriptionAvailableItemView.StoreSubscriptionItemViewHolder> {

    private static final int TYPE_OWNED = 0;
    private static final int TYPE_NOT_OWNED = 1;
    private static final int TYPE_SEE_MORE_OFFERS = 2;
    private static final int TYPE_SUB_CONDITIONS = 3;

    /**
     * Handed to owned and available rows in onCreateViewHolder, not in onBindViewHolder.
     */
    private ActionButtonCallback actionButtonCallback;
    /**
     * Handed only to the more-offers row, at creation.
     */
    private StoreMoreOffersView.StoreMoreOffersViewCallback storeMoreOffersViewCallback;
    private final List<Object> adapterList;

    public StoreSubscriptionRecyclerAdapter(List<Object> adapterList) {
        this.adapterList = adapterList;
    }

    public void setActionButtonCallback(ActionButtonCallback actionButtonCallback) {
        this.actionButtonCallback = actionButtonCallback;
    }

    public void setStoreMoreOffersViewCallback(StoreMoreOffersView.StoreMoreOffersViewCallback storeMoreOffersViewCallback) {
        this.storeMoreOffersViewCallback = storeMoreOffersViewCallback;
    }

    @Override
    public int getItemViewType(int position) {
        // The checks run in this order and the first match wins.
        if (adapterList.get(position) instanceof StoreSubscriptionOwnedItemView.StoreSubscriptionOwnedItemViewAdapter) {
            return TYPE_OWNED;
        } else if (adapterList.get(position) instanceof StoreSubscriptionAvailableItemView.StoreSubscriptionItemViewAdapter) {
            return TYPE_NOT_OWNED;
        } else if (adapterList.get(position) instanceof StoreMoreOffersView.StoreMoreOffersViewAdapter) {
            return TYPE_SEE_MORE_OFFERS;
        } else {
            // This is the fallback for every other entry, including null, since instanceof is
            // false for null; onBindViewHolder casts such an entry to String.
            return TYPE_SUB_CONDITIONS;
        }
    }

    @Override
    public StoreSubscriptionAvailableItemView.StoreSubscriptionItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_OWNED) {
            StoreSubscriptionOwnedItemView itemView = (StoreSubscriptionOwnedItemView) layoutInflater.inflate(R.layout.store_subscription_owned_item_layout, parent, false);
            // The callback is passed once here; rebinding a recycled view does not refresh it.
            itemView.setActionButtonCallback(actionButtonCallback);
            return new StoreSubscriptionAvailableItemView.StoreSubscriptionItemViewHolder(itemView);
        } else if (viewType == TYPE_NOT_OWNED) {
            StoreSubscriptionAvailableItemView itemView = (StoreSubscriptionAvailableItemView) layoutInflater.inflate(R.layout.store_subscription_available_item_layout, parent, false);
            itemView.setActionButtonCallback(actionButtonCallback);
            return new StoreSubscriptionAvailableItemView.StoreSubscriptionItemViewHolder(itemView);
        } else if (viewType == TYPE_SEE_MORE_OFFERS) {
            StoreMoreOffersView itemView = (StoreMoreOffersView) layoutInflater.inflate(R.layout.store_more_offers_layout, parent, false);
            itemView.setStoreMoreOffersViewCallback(storeMoreOffersViewCallback);
            return new StoreSubscriptionAvailableItemView.StoreSubscriptionItemViewHolder(itemView);
        } else {
            // The conditions view gets no callback; only its text is set later, in
            // onBindViewHolder.
            SubConditionsView itemView = (SubConditionsView) layoutInflater.inflate(R.layout.sub_conditions_layout, parent, false);
            return new StoreSubscriptionAvailableItemView.StoreSubscriptionItemViewHolder(itemView);
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onBindViewHolder(StoreSubscriptionAvailableItemView.StoreSubscriptionItemViewHolder holder, int position) {
        // The more-offers type has no bind branch, so that row shows only its layout and the
        // callback it got at creation.
        if (getItemViewType(position) == TYPE_OWNED) {
            ((StoreSubscriptionOwnedItemView) holder.itemView)
                    .fillViewWithData((StoreSubscriptionOwnedItemView.StoreSubscriptionOwnedItemViewAdapter) adapterList.get(position));
        } else if (getItemViewType(position) == TYPE_NOT_OWNED) {
            ((StoreSubscriptionAvailableItemView) holder.itemView)
                    .bindAdapterToView((StoreSubscriptionAvailableItemView.StoreSubscriptionItemViewAdapter) adapterList.get(position));
        } else if (getItemViewType(position) == TYPE_SUB_CONDITIONS) {
            ((SubConditionsView) holder.itemView)
                    .setContentText((String) adapterList.get(position));
        }
    }

    @Override
    public int getItemCount() {
        // Every entry in the list is one row; no header or loader rows are added.
        return adapterList.size();
    }

}
