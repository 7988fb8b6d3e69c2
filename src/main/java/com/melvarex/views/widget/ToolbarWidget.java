/*
 * Toolbar with two modes: a normal mode showing the stored title on a white background, and a
 * deletion mode with a back arrow, a dark background and a "delete all (n)" item. Menu items enter
 * deletion mode or forward delete-all, select-all and deselect-all to a weakly held delegate; the
 * navigation button leaves deletion mode. setToolbarTitle and setDeleteButtonVisible only store
 * values, so they must be called before setUpInitialMenu or showDeletionMenuButton to take effect.
 */
package com.melvarex.views.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.melvarex.vanlife.R;
import com.google.android.material.appbar.MaterialToolbar;

import java.lang.ref.WeakReference;

public class ToolbarWidget extends MaterialToolbar {

    /**
     * onDeleteMenuVisible reports entering (true) and leaving (false) deletion mode, but only for
     * changes made by the toolbar's own buttons.
     */
    public interface ToolbarWidgetDelegate {
        void onDeleteAllButtonClicked();

        void onDeselectAllButtonClicked();

        void onSelectAllButtonClicked();

        void onDeleteMenuVisible(boolean value);

    }

    /**
     * Never null: initView sets an empty reference, and get() returns null until a delegate is
     * set.
     */
    private WeakReference<ToolbarWidgetDelegate> toolbarWidgetDelegateWeakReference;
        /*----------------------------------------------------------------------------------------------
                                             INITIALIZATION
        ----------------------------------------------------------------------------------------------*/

    private String toolbarTitle;
    /* is a simple toolbar who has a rounded button on the left which allows to display a delete
     menu to let you delete several issues at the same time */
    private boolean isDeleteButtonVisible;

    public ToolbarWidget(Context context) {
        super(context);
        initView();
    }

    public ToolbarWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ToolbarWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        toolbarWidgetDelegateWeakReference = new WeakReference<ToolbarWidgetDelegate>(null);
    }

    /*----------------------------------------------------------------------------------------------
                                         PUBLIC METHODS
    ----------------------------------------------------------------------------------------------*/

    public void setUpInitialMenu() {
        // Clears every item and wires both listeners; the delete button is not added here but by
        // showDeletionMenuButton.
        getMenu().clear();
        setTitle(toolbarTitle);
        setOnMenuItemClickListener(onMenuItemClickListener);
        setNavigationOnClickListener(onClickListener);
        setNavigationIcon(null);
        setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.white));
    }

    public void setToolbarTitle(String toolbarTitle) {
        this.toolbarTitle = toolbarTitle;
    }

    public void setDeleteButtonVisible(boolean deleteButtonVisible) {
        isDeleteButtonVisible = deleteButtonVisible;
    }

    /**
     * Adds the delete menu only when setDeleteButtonVisible(true) was called; otherwise the menu
     * is left empty.
     */
    public void showDeletionMenuButton() {
        getMenu().clear();

        if (isDeleteButtonVisible) {
            inflateMenu(R.menu.toolbar_delete_menu);
        }
    }

    /**
     * Restores the normal look without re-adding the delete menu and without notifying the
     * delegate.
     */
    public void hideDeletionMenu() {
        getMenu().clear();
        setTitle(toolbarTitle);
        setNavigationIcon(null);
        setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.white));
    }

    /**
     * Does nothing when the current menu has no delete-all item, as in normal mode.
     */
    public void setDeleteMenuTitle(int count) {
        // Change the menu title delete all <number>
        MenuItem menuItem = getMenu().findItem(R.id.action_delete_all);
        if (menuItem != null) {
            menuItem.setTitle(getResources().getString(R.string.menu_delete_all, count));
        }
    }

    /**
     * Replaces any earlier delegate; passing null disables every menu action.
     */
    public void setToolbarWidgetDelegate(ToolbarWidgetDelegate toolbarWidgetDelegate) {
        this.toolbarWidgetDelegateWeakReference = new WeakReference<ToolbarWidgetDelegate>(toolbarWidgetDelegate);
    }

    /*----------------------------------------------------------------------------------------------
                                            PRIVATE METHODS
    ----------------------------------------------------------------------------------------------*/

    private final Toolbar.OnMenuItemClickListener onMenuItemClickListener = item -> {
        // Without a delegate every item is ignored, including the one that opens deletion mode.
        if (toolbarWidgetDelegateWeakReference.get() == null) {
            return false;
        }

        int itemID = item.getItemId();
        if (itemID == R.id.action_delete) {
            showDeletionMenu();
            return true;
        } else if (itemID == R.id.action_delete_all) {
            toolbarWidgetDelegateWeakReference.get().onDeleteAllButtonClicked();
            return true;
        } else if (itemID == R.id.action_select_all) {
            toolbarWidgetDelegateWeakReference.get().onSelectAllButtonClicked();
            return true;
        }else if (itemID == R.id.action_deselect_all) {
            toolbarWidgetDelegateWeakReference.get().onDeselectAllButtonClicked();
            return true;
        }

        return false;
    };

    /**
     * Only used as the back arrow in deletion mode, since the normal mode sets no navigation icon.
     */
    private final View.OnClickListener onClickListener = v -> {
        // Restores normal mode with the delete menu in place, then tells the delegate deletion
        // mode has ended.
        if (isDeleteButtonVisible) {
            getMenu().clear();
            setNavigationIcon(null);
            setTitle(toolbarTitle);
            inflateMenu(R.menu.toolbar_delete_menu);
            setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.white));

            if (toolbarWidgetDelegateWeakReference.get() != null) {
                toolbarWidgetDelegateWeakReference.get().onDeleteMenuVisible(false);
            }
        }
    };

    /**
     * Opens deletion mode with a count of 0 and notifies the delegate, unlike the public overload
     * below.
     */
    private void showDeletionMenu() {
        configureDeletionMenu(0);

        if (toolbarWidgetDelegateWeakReference.get() != null) {
            toolbarWidgetDelegateWeakReference.get().onDeleteMenuVisible(true);
        }
    }

    /**
     * Updates the deletion look with a new count but does not notify the delegate.
     */
    public void showDeletionMenu(int numberOfSelectedIssues) {
        configureDeletionMenu(numberOfSelectedIssues);
    }

    /**
     * Clears the title and swaps the menu for the activated deletion menu; the delete-all item's
     * title is then formatted with the count, e.g. 3 fills the number placeholder of
     * R.string.menu_delete_all.
     */
    private void configureDeletionMenu(int numberOfSelectedIssues){
        setTitle(null);
        getMenu().clear();
        inflateMenu(R.menu.toolbar_delete_activated_menu);
        setNavigationIcon(R.drawable.ic_arrow_back_white);
        setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.background_dark));
        MenuItem menuItem = getMenu().findItem(R.id.action_delete_all);
        menuItem.setTitle(getResources().getString(R.string.menu_delete_all, numberOfSelectedIssues));
    }
}
