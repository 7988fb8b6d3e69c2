/*
 * Gives RecyclerView items equal gaps of one spacing value, both between items and at the edges,
 * for horizontal lists, vertical lists and grids. The display mode is set by the constructor or
 * worked out from the first layout manager seen, and then stays cached. In grid mode, full-width
 * items are recorded as section headers. Later items take their column from their position after
 * the nearest preceding header, so each section restarts at column 0.
 */
package com.melvarex.views.widget;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.vanlife.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EqualSpacingItemDecoration extends RecyclerView.ItemDecoration {
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;
    public static final int GRID = 2;

    private final int spacing;
    private int displayMode;
    /**
     * Sorted positions of full-span grid items; entries are added but never removed.
     */
    private final List<Integer> headerIndexList;
    /**
     * When true, grid sections get two thirds of the spacing above their first row and one third
     * below each row.
     */
    private boolean verticalSpaceShrunk;

    public EqualSpacingItemDecoration(int spacing) {
        this(spacing, -1);
    }

    public EqualSpacingItemDecoration(int spacing, int displayMode) {
        this.spacing = spacing;
        this.displayMode = displayMode;
        headerIndexList = new ArrayList<>();
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        final int position = parent.getChildViewHolder(view).getBindingAdapterPosition();
        final int itemCount = state.getItemCount();
        setSpacingForDirection(outRect, parent.getLayoutManager(), position, itemCount);
    }

    public void setVerticalSpaceShrunk(boolean verticalSpaceShrunk) {
        this.verticalSpaceShrunk = verticalSpaceShrunk;
    }

    private void setSpacingForDirection(Rect outRect, RecyclerView.LayoutManager layoutManager, int position, int itemCount) {
        // Resolve display mode automatically
        if (displayMode == -1) {
            // Cached, so a later change of layout manager keeps the first resolved mode.
            displayMode = resolveDisplayMode(layoutManager);
        }
        switch (displayMode) {
            case HORIZONTAL:
                // Each item adds spacing on its leading side and only the last adds it on its
                // trailing side, so every gap and both ends equal spacing.
                outRect.left = spacing;
                outRect.right = position == itemCount - 1 ? spacing : 0;
                outRect.top = 0;
                outRect.bottom = 0;
                break;
            case VERTICAL:
                outRect.left = spacing;
                outRect.right = spacing;
                outRect.top = spacing;
                outRect.bottom = position == itemCount - 1 ? spacing : 0;
                break;
            case GRID:
                if (layoutManager instanceof GridLayoutManager) {
                    GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
                    // An item counts as a header only when it fills every span of a grid with more
                    // than one column.
                    boolean isFullSpan = gridLayoutManager.getSpanCount() > 1 && gridLayoutManager.getSpanSizeLookup().getSpanSize(position) == gridLayoutManager.getSpanCount();
                    if (isFullSpan) {
                        // A position showing the loading view, or one beyond the item count, is
                        // not recorded; full-span items get no offsets set here.
                        boolean newFullSpanIsNotComing = (gridLayoutManager.findViewByPosition(position) != null && gridLayoutManager.findViewByPosition(position).getId() == R.id.loading_view) || position >= gridLayoutManager.getItemCount();
                        if (!newFullSpanIsNotComing && !headerIndexList.contains(position)) {
                            headerIndexList.add(position);
                            // Kept sorted so resolveRelativePosition can stop at the first larger
                            // header.
                            Collections.sort(headerIndexList);
                        }
                    } else {
                        int relativePosition = resolveRelativePosition(position);
                        // Spacing is split across columns so that each gap sums to spacing.
                        // Spacing 30 over 3 spans gives left/right offsets of 30/10, 20/20 and
                        // 10/30, so the inner gaps are 10 + 20 = 30 and the edges 30.
                        int columnIndex = relativePosition % gridLayoutManager.getSpanCount();
                        // spacing - column * ((1f / spanCount) * spacing)
                        outRect.left = spacing - columnIndex * spacing / gridLayoutManager.getSpanCount();
                        // (column + 1) * ((1f / spanCount) * spacing)
                        outRect.right = (columnIndex + 1) * spacing / gridLayoutManager.getSpanCount();
                        // Only the first row of a section gets a top offset; later rows rely on
                        // the bottom offset of the row above. With spacing 30 and shrinking on,
                        // the first top is 20 and each bottom 10.
                        if (relativePosition < gridLayoutManager.getSpanCount()) {
                            outRect.top = verticalSpaceShrunk ? spacing * 2 / 3 : spacing;
                        }
                        outRect.bottom = verticalSpaceShrunk ? spacing / 3 : spacing;
                    }
                }
                break;
        }
    }

    // Position relative to the last full-span header at or before it
    private int resolveRelativePosition(int position) {
        int relativePosition = position;
        int previousIndex = -1;
        for (int headerIndex : headerIndexList) {
            if (position < headerIndex) break;
            previousIndex = headerIndex;
        }
        // With headers [0, 7], position 9 gives 9 - 8 = 1 and position 5 gives 4. A position
        // before every header keeps previousIndex at -1 and stays unchanged, as it does when there
        // are no headers.
        if (!headerIndexList.isEmpty()) {
            relativePosition = position - (previousIndex + 1);
        }
        return relativePosition;
    }

    private int resolveDisplayMode(RecyclerView.LayoutManager layoutManager) {
        if (layoutManager instanceof GridLayoutManager) {
            return GRID;
        } else if (layoutManager.canScrollHorizontally()) {
            return HORIZONTAL;
        } else {
            return VERTICAL;
        }
    }
}
