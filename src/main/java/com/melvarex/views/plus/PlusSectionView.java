/*
 * Shows a menu as a vertical RecyclerView and reports taps on its rows by index to a callback held
 * through a weak reference. onFinishInflate wires up the list, its adapter and the touch listener.
 * fillViewWithData and setPlusSectionViewCallback must therefore be called after inflation: before
 * it the list is null, and a callback set earlier is replaced by an empty reference.
 */
package com.melvarex.views.plus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.adapters.PlusMenuRecyclerAdapter;
import com.melvarex.utils.RecyclerItemClickListener;
import com.melvarex.vanlife.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PlusSectionView extends CoordinatorLayout {

  private PlusMenuRecyclerAdapter plusMenuRecyclerAdapter;
  /**
   * Backing list handed to the adapter at inflation. It is refilled in place rather than replaced.
   */
  private List<PlusOptionView.PlusOptionViewAdapter> plusOptionViewAdapterList;
  private WeakReference<PlusSectionViewCallback> plusSectionViewCallbackWeakReference;

  public PlusSectionView(Context context) {
    super(context);
  }

  public PlusSectionView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public PlusSectionView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public void setPlusSectionViewCallback(PlusSectionViewCallback plusSectionViewCallback) {
    plusSectionViewCallbackWeakReference = new WeakReference<>(plusSectionViewCallback);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    RecyclerView recyclerView = findViewById(R.id.recycler_view);
    recyclerView.addOnItemTouchListener(
            new RecyclerItemClickListener(
                    getContext(),
                    onRecycledItemClickListener));
    LinearLayoutManager linearLayoutManager =
            new LinearLayoutManager(
                    getContext(),
                    LinearLayoutManager.VERTICAL,
                    false);
    recyclerView.setLayoutManager(linearLayoutManager);

    plusOptionViewAdapterList = new ArrayList<>();
    plusMenuRecyclerAdapter = new PlusMenuRecyclerAdapter(plusOptionViewAdapterList);
    recyclerView.setAdapter(plusMenuRecyclerAdapter);
    plusSectionViewCallbackWeakReference = new WeakReference<>(null);
  }

  public void fillViewWithData(List<PlusOptionView.PlusOptionViewAdapter> plusOptionViewAdapterList) {
    // Clearing and then adding all replaces the rows with the given ones. An empty list leaves the
    // menu empty, and a null list makes addAll throw. notifyDataSetChanged then redraws every row.
    if (!this.plusOptionViewAdapterList.isEmpty()) {
      this.plusOptionViewAdapterList.clear();
    }
    this.plusOptionViewAdapterList.addAll(plusOptionViewAdapterList);
    plusMenuRecyclerAdapter.notifyDataSetChanged();
  }

  private final RecyclerItemClickListener.OnRecycledItemClickListener onRecycledItemClickListener =
          new RecyclerItemClickListener.OnRecycledItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
              // A tap is dropped when no callback is set or the callback has been
              // garbage-collected. Long presses are ignored.
              if (plusSectionViewCallbackWeakReference.get() != null) {
                plusSectionViewCallbackWeakReference.get().onMenuItemClickedAtIndex(position);
              }
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
          };

  public interface PlusSectionViewCallback {
    void onMenuItemClickedAtIndex(int index);
  }
}
