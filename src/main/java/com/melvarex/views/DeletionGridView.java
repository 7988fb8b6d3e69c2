package com.melvarex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.adapters.IssuesVerticalRecyclerAdapter;
import com.melvarex.utils.RecyclerItemClickListener;
import com.melvarex.utils.Utils;
import com.melvarex.vanlife.R;
import com.melvarex.views.cover.IssueCoverView;
import com.melvarex.views.widget.EqualSpacingItemDecoration;
import com.melvarex.views.widget.ToolbarWidget;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Grid of issue covers. A tap on a cover opens it, unless the deletion mode is activated from the toolbar:
 * then taps select or deselect the covers, and the toolbar deletes the selected ones.
 */
public class DeletionGridView extends RecyclerView implements ToolbarWidget.ToolbarWidgetDelegate {

    private final List<IssueCoverView.IssueCoverViewAdapter> issueCoverViewAdaptersList = new ArrayList<>();
    private final List<Integer> selectedIndexList = new ArrayList<>();
    private IssuesVerticalRecyclerAdapter issuesVerticalRecyclerAdapter;
    private WeakReference<DeletionGridViewCallback> deletionGridViewCallbackWeakReference;
    private ToolbarWidget toolbarWidget;
    private boolean isDeletionModeActivated;

    public DeletionGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        setLayoutManager(new GridLayoutManager(getContext(), getResources().getInteger(R.integer.number_of_columns_for_issues)));
        issuesVerticalRecyclerAdapter = new IssuesVerticalRecyclerAdapter(issueCoverViewAdaptersList);
        setAdapter(issuesVerticalRecyclerAdapter);
        EqualSpacingItemDecoration equalSpacingItemDecoration = new EqualSpacingItemDecoration(Utils.computeSpacingForIssueGridView(getContext()), EqualSpacingItemDecoration.GRID);
        equalSpacingItemDecoration.setVerticalSpaceShrunk(true);
        addItemDecoration(equalSpacingItemDecoration);
        addOnItemTouchListener(new RecyclerItemClickListener(getContext(), onRecycledItemClickListener));
        deletionGridViewCallbackWeakReference = new WeakReference<>(null);
    }

    /*----------------------------------------------------------------------------------------------
                                         PUBLIC METHODS
    ----------------------------------------------------------------------------------------------*/

    public void fillViewWithData(List<IssueCoverView.IssueCoverViewAdapter> issueCoverViewAdapters) {
        issueCoverViewAdaptersList.clear();
        issueCoverViewAdaptersList.addAll(issueCoverViewAdapters);
        selectedIndexList.clear();
        isDeletionModeActivated = isDeletionModeActivated && !issueCoverViewAdaptersList.isEmpty();
        refreshToolbar();
        refreshCovers();
    }

    public void setToolbarWidget(ToolbarWidget toolbarWidget) {
        this.toolbarWidget = toolbarWidget;
        toolbarWidget.setToolbarWidgetDelegate(this);
    }

    public void seDeletionGridViewCallback(DeletionGridViewCallback deletionGridViewCallback) {
        deletionGridViewCallbackWeakReference = new WeakReference<>(deletionGridViewCallback);
    }

    public IssueCoverView getCoverViewAtIndex(int index) {
        return (IssueCoverView) getLayoutManager().findViewByPosition(index);
    }

    public boolean isDeletionModeActivated() {
        return isDeletionModeActivated;
    }

    public int[] getSelectedIndexArray() {
        int[] selectedIndexArray = new int[selectedIndexList.size()];
        for (int i = 0; i < selectedIndexList.size(); i++) {
            selectedIndexArray[i] = selectedIndexList.get(i);
        }
        return selectedIndexArray;
    }

    /**
     * Activates the deletion mode with the given covers selected
     */
    public void setSelectedIndexList(int[] selectedIndexes) {
        isDeletionModeActivated = true;
        selectedIndexList.clear();
        for (int index : selectedIndexes) {
            if (index < issueCoverViewAdaptersList.size()) {
                selectedIndexList.add(index);
            }
        }
        refreshToolbar();
        refreshCovers();
    }

    /**
     * Leaves the deletion mode
     */
    public void resetView() {
        isDeletionModeActivated = false;
        selectedIndexList.clear();
        refreshToolbar();
        refreshCovers();
    }

    /*----------------------------------------------------------------------------------------------
                                   TOOLBAR WIDGET DELEGATE
    ----------------------------------------------------------------------------------------------*/

    @Override
    public void onDeleteAllButtonClicked() {
        if (deletionGridViewCallbackWeakReference.get() != null) {
            deletionGridViewCallbackWeakReference.get().onDeleteButtonClicked(new ArrayList<>(selectedIndexList));
        }
    }

    @Override
    public void onDeselectAllButtonClicked() {
        selectedIndexList.clear();
        toolbarWidget.setDeleteMenuTitle(0);
        refreshCovers();
    }

    @Override
    public void onSelectAllButtonClicked() {
        selectedIndexList.clear();
        for (int i = 0; i < issueCoverViewAdaptersList.size(); i++) {
            selectedIndexList.add(i);
        }
        toolbarWidget.setDeleteMenuTitle(selectedIndexList.size());
        refreshCovers();
    }

    @Override
    public void onDeleteMenuVisible(boolean value) {
        isDeletionModeActivated = value;
        selectedIndexList.clear();
        refreshCovers();
    }

    /*----------------------------------------------------------------------------------------------
                                        PRIVATE METHODS
    ----------------------------------------------------------------------------------------------*/

    private void refreshToolbar() {
        if (toolbarWidget == null) {
            return;
        }
        toolbarWidget.setDeleteButtonVisible(!issueCoverViewAdaptersList.isEmpty());
        if (isDeletionModeActivated) {
            toolbarWidget.showDeletionMenu(selectedIndexList.size());
        } else {
            toolbarWidget.hideDeletionMenu();
            toolbarWidget.showDeletionMenuButton();
        }
    }

    /**
     * Shows the check of every cover while in deletion mode, checked if the cover is selected
     */
    private void refreshCovers() {
        for (int i = 0; i < issueCoverViewAdaptersList.size(); i++) {
            issueCoverViewAdaptersList.get(i).coverLayerViewAdapter.checkVisible = isDeletionModeActivated;
            issueCoverViewAdaptersList.get(i).coverLayerViewAdapter.isChecked = selectedIndexList.contains(i);
        }
        issuesVerticalRecyclerAdapter.notifyDataSetChanged();
    }

    private final RecyclerItemClickListener.OnRecycledItemClickListener onRecycledItemClickListener = new RecyclerItemClickListener.OnRecycledItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            if (!isDeletionModeActivated) {
                if (deletionGridViewCallbackWeakReference.get() != null) {
                    deletionGridViewCallbackWeakReference.get().onCoverClickedAtIndex(position);
                }
                return;
            }

            if (!selectedIndexList.remove(Integer.valueOf(position))) {
                selectedIndexList.add(position);
            }
            toolbarWidget.setDeleteMenuTitle(selectedIndexList.size());
            issueCoverViewAdaptersList.get(position).coverLayerViewAdapter.isChecked = selectedIndexList.contains(position);
            issuesVerticalRecyclerAdapter.notifyItemChanged(position);
        }

        @Override
        public void onItemLongClick(View view, int position) {
        }
    };

    public interface DeletionGridViewCallback {
        void onDeleteButtonClicked(List<Integer> selectedIndexList);

        void onCoverClickedAtIndex(Integer index);
    }
}
