/*
 * Fills a menu list in which every entry uses the same option row, bound from the entry at the
 * same index of the list passed to the constructor.
 */
package com.melvarex.adapters;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.vanlife.R;
import com.melvarex.views.plus.PlusOptionView;

import java.util.List;

public class PlusMenuRecyclerAdapter extends RecyclerView.Adapter<PlusOptionView.PlusOptionViewHolder> {
    /**
     * Held as passed. Its size is the item count and its entries are read at bind time, so changes
     * show only after the RecyclerView is notified.
     */
    private final List<PlusOptionView.PlusOptionViewAdapter> plusOptionViewAdaptersList;

    public PlusMenuRecyclerAdapter(@NonNull List<PlusOptionView.PlusOptionViewAdapter> plusOptionViewAdaptersList) {
        this.plusOptionViewAdaptersList = plusOptionViewAdaptersList;
    }

    @NonNull
    @Override
    public PlusOptionView.PlusOptionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Only one view type exists, so viewType is ignored.
        PlusOptionView plusOptionView = (PlusOptionView) LayoutInflater.from(parent.getContext()).inflate(R.layout.plus_option_item_layout, parent, false);
        return new PlusOptionView.PlusOptionViewHolder(plusOptionView);
    }

    @Override
    public void onBindViewHolder(@NonNull PlusOptionView.PlusOptionViewHolder holder, int position) {
        PlusOptionView plusOptionView = holder.getPlusOptionView();
        plusOptionView.fillViewWithData(this.plusOptionViewAdaptersList.get(position));
    }

    @Override
    public int getItemCount() {
        return this.plusOptionViewAdaptersList.size();
    }
}
