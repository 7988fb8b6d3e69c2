/*
 * RecyclerView that lists a mixed list of item objects vertically through a
 * StoreSubscriptionRecyclerAdapter created at inflation around a list this view owns.
 * fillViewWithData clears and refills that same list object, passes both callbacks on to the
 * adapter and asks it to redraw everything.
 */
package com.melvarex.views.subscription;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.adapters.StoreSubscriptionRecyclerAdapter;

import java.util.ArrayList;
import java.util.List;

public class StoreSubscriptionView extends RecyclerView {

    private StoreMoreOffersView.StoreMoreOffersViewCallback storeMoreOffersViewCallback;
    private StoreSubscriptionRecyclerAdapter storeSubscriptionRecyclerAdapter;
    private List<Object> adapterList;

    public StoreSubscriptionView(Context context) {
        super(context);
    }

    public StoreSubscriptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StoreSubscriptionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The list object handed to the adapter here is the one later cleared and refilled, so the
        // field must not be reassigned.
        setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        adapterList = new ArrayList<>();
        storeSubscriptionRecyclerAdapter = new StoreSubscriptionRecyclerAdapter(adapterList);
        setAdapter(storeSubscriptionRecyclerAdapter);
    }

    /**
     * Only stored here; it reaches the adapter on the next fillViewWithData call, so set it before
     * filling.
     */
    public void setStoreMoreOffersViewCallback(StoreMoreOffersView.StoreMoreOffersViewCallback storeMoreOffersViewCallback) {
        this.storeMoreOffersViewCallback = storeMoreOffersViewCallback;
    }

    /**
     * A full notifyDataSetChanged follows every refill, so all rows rebind even when few items
     * changed.
     */
    public void fillViewWithData(List<Object> adpaterList, ActionButtonCallback callback) {
        if (!this.adapterList.isEmpty())
            this.adapterList.clear();

        storeSubscriptionRecyclerAdapter.setActionButtonCallback(callback);
        storeSubscriptionRecyclerAdapter.setStoreMoreOffersViewCallback(storeMoreOffersViewCallback);
        adapterList.addAll(adpaterList);
        storeSubscriptionRecyclerAdapter.notifyDataSetChanged();
    }
}
