/*
 * Shows the Plus section as one flat list built from the categories held by GenericMagDataHolder,
 * and sends taps on menu items either to a restore-purchases dialog or to UIActionManager.
 * onViewCreated flattens the categories into adapters: one header row for each category with a
 * non-empty title, then one row for each of its menu items. The tap callback maps a list position
 * back to a menu item by replaying that same flattening, so the two loops must stay in step. The
 * fragment listens on the default EventBus from onCreate to onDestroy and passes billing events to
 * OnBillingEventAction, which onViewCreated creates.
 */
package com.melvarex.controllers;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.melvarex.actions.OnBillingEventAction;
import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.events.BillingEvent;
import com.melvarex.helpers.WorkerFragment;
import com.melvarex.model.PlusSectionCategory;
import com.melvarex.utils.Utils;
import com.melvarex.vanlife.GenericMagDataHolder;
import com.melvarex.vanlife.R;
import com.melvarex.views.plus.PlusOptionView;
import com.melvarex.views.plus.PlusSectionView;
import com.google.android.material.appbar.AppBarLayout;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PlusSectionFragment extends Fragment {

    private PlusSectionView plusSectionView;
    private WorkerFragment workerFragment;
    private OnBillingEventAction onBillingEventAction;
    /**
     * Kept so that getSelectedMenuItemFromListAtIndex walks the same list that was used to build
     * the adapter rows.
     */
    private List<PlusSectionCategory> plusSectionCategoryList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        // Queried later to learn whether a purchase restoration is running.
        workerFragment = WorkerFragment.getWorkerFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        plusSectionView = (PlusSectionView) inflater.inflate(R.layout.plus_section_layout, container, false);
        // On tablets, or on phones in portrait, clearing the scroll flags keeps the toolbar fixed,
        // so only phones in landscape keep the layout's scroll behaviour; the cast requires the
        // toolbar to be a direct child of an AppBarLayout.
        if(getResources().getBoolean(R.bool.deviceIsATablet) || getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            AppBarLayout.LayoutParams layoutParams = (AppBarLayout.LayoutParams) plusSectionView.<Toolbar>findViewById(R.id.toolbar).getLayoutParams();
            layoutParams.setScrollFlags(0);
        }
        plusSectionView.setPlusSectionViewCallback(plusSectionViewCallback);
        return plusSectionView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fill the view with the Plus categories; each category is expanded to display its menu items
        plusSectionCategoryList = GenericMagDataHolder.getSharedInstance().getPlusSectionCategoryList();
        List<PlusOptionView.PlusOptionViewAdapter> plusOptionViewAdapterList = new ArrayList<>();
        for(PlusSectionCategory plusSectionCategory : plusSectionCategoryList){
            PlusOptionView.PlusOptionViewAdapter categoryAdapter = new PlusOptionView.PlusOptionViewAdapter();
            categoryAdapter.headerTitle = plusSectionCategory.getTitle();
            categoryAdapter.isHeader = true;
            // Categories with an empty title get no header row, so their items directly follow the
            // previous category's items.
            if(!Utils.isEmptyString(categoryAdapter.headerTitle)) {
                plusOptionViewAdapterList.add(categoryAdapter);
            }
            for(PlusSectionCategory.PlusSectionMenuItem plusSectionMenuItem : plusSectionCategory.getPlusSectionMenuItemList()){
                PlusOptionView.PlusOptionViewAdapter menuItemAdapter = new PlusOptionView.PlusOptionViewAdapter();
                menuItemAdapter.iconURL = plusSectionMenuItem.iconUrl;
                menuItemAdapter.optionTitle = plusSectionMenuItem.title;
                plusOptionViewAdapterList.add(menuItemAdapter);
            }
        }
        plusSectionView.fillViewWithData(plusOptionViewAdapterList);
        // create a new OnBillingEventAction object in order to manage the defined billing events
        onBillingEventAction = new OnBillingEventAction(requireContext());
        // if the App is restoring the purchases, display this information as a message
        if(workerFragment.isBillingRestoring()) {
            onBillingEventAction.showRestorationInProgressMessage(plusSectionView);
        }
    }

    private final PlusSectionView.PlusSectionViewCallback plusSectionViewCallback = position -> {
        // Position-to-item mapping; header rows and positions past the end yield null and the tap
        // is ignored.
        final PlusSectionCategory.PlusSectionMenuItem selectedMenuItem = getSelectedMenuItemFromListAtIndex(position);
        if(selectedMenuItem != null) {
            showDetailViewByActionType(selectedMenuItem);
        }
    };

    private PlusSectionCategory.PlusSectionMenuItem getSelectedMenuItemFromListAtIndex(int position) {
        // Example: category "News" with 2 items, then an untitled category with 1 item gives rows
        // header(0), item(1), item(2), item(3); for position 3, idx becomes 1 after the header,
        // passes 1 and 2, and reaches 3 on the untitled category's item.
        int idx = 0;
        for(PlusSectionCategory plusSectionCategory : plusSectionCategoryList){
            // Incrementing before the item loop means the header's own position never matches, so
            // a tap on a header returns null.
            if(!Utils.isEmptyString(plusSectionCategory.getTitle())) idx++; //Skip the category header
            for(PlusSectionCategory.PlusSectionMenuItem plusSectionMenuItem : plusSectionCategory.getPlusSectionMenuItemList()) {
                if(position == idx) {
                    return plusSectionMenuItem;
                }
                idx++;
            }
        }
        return null;
    }

    private void showDetailViewByActionType(@NonNull PlusSectionCategory.PlusSectionMenuItem selectedMenuItem) {
        // While a restoration is already running, the restore entry does nothing, so repeated taps
        // cannot stack dialogs.
        if(selectedMenuItem.action.getActionType() == UIAction.UIActionType.RESTORE_PURCHASES) {
            if(!workerFragment.isBillingRestoring()) {
                onBillingEventAction.showRestoreDialog(R.string.restore_dialog_message, plusSectionView);
            }
        } else {
            // Every other action gets the item title under "fullscreen_fragment" before it is
            // performed.
            selectedMenuItem.action.addParameter("fullscreen_fragment", selectedMenuItem.title);
            UIActionManager.performUIAction(requireContext(), selectedMenuItem.action);
        }
    }

    // Handles billing events while the fragment is resumed
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBillingEventReceived(@NonNull BillingEvent event){
        // Events that arrive while the fragment is not resumed are dropped, not queued.
        if(isResumed()){
            onBillingEventAction.handleBillingEvent(event, plusSectionView);
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering here pairs with the registration in onCreate, so the bus stops delivering
        // to a destroyed fragment.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

}
