package com.melvarex.views.overview;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Space;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.melvarex.utils.Utils;
import com.melvarex.vanlife.R;
import com.google.android.material.appbar.AppBarLayout;

import java.lang.ref.WeakReference;

/**
 * Its children are looked up in onFinishInflate, so it must be inflated from a layout containing
 * toolbar, parent_content_view, content_view and progress_bar. The constructors set nothing up.
 */
public class OverviewView extends CoordinatorLayout {

    /**
     * The content view of the overview view.
     */
    private LinearLayoutCompat contentView;
    /**
     * Whether the content of the view is centered.
     */
    private boolean isContentCentered;
    /**
     * ProgressBar View
     */
    private ProgressBar progressBar;
    /**
     * The view that contains the content view.
     */
    private View parentContentView;
    /**
     * Weak reference to the callback of the overview view.
     */
    private WeakReference<OverviewViewCallback> overviewViewCallbackWeakReference;
    /**
     * Menu item to access the editor login.
     */
    private MenuItem loginMenuItem;
    /**
     * Menu item to access the search section.
     */
    private MenuItem searchMenuItem;

    /**
     * Hidden until setCorporateSignInButtonVisible is called.
     */
    private MenuItem corporateMenuItem;
    /**
     * OnMenuItemClickListener to handle the menu items.
     */
    private final Toolbar.OnMenuItemClickListener onMenuItemClickListener = menuItem -> {
        // Returns false on every path, so clicks are always reported as not consumed.
        if(overviewViewCallbackWeakReference.get() == null) return false;

        if (menuItem.getItemId() == R.id.action_login) {
            overviewViewCallbackWeakReference.get().onEditorLoginButtonClicked();
        } else if (menuItem.getItemId() == R.id.action_search) {
            overviewViewCallbackWeakReference.get().onSearchButtonClicked();
        } else if (menuItem.getItemId() == R.id.action_corporate) {
            overviewViewCallbackWeakReference.get().onCorporateConnectionButtonClicked();
        }
        return false;
    };

    /**
     * Constructor for initializing the view.
     *
     * @param context the context of the view
     */
    public OverviewView(Context context) {
        super(context);
    }

    /**
     * Constructor for initializing the view.
     *
     * @param context the context of the view
     * @param attrs   the attributes of the view
     */
    public OverviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructor for initializing the view.
     *
     * @param context  the context of the view
     * @param attrs    the attributes of the view
     * @param defStyle the default style of the view
     */
    public OverviewView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The menu item fields and the callback reference are null before this runs. The setters below
     * must only be called after inflation.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Inflate the menu of the toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.toolbar_overview_menu);
        toolbar.setOnMenuItemClickListener(onMenuItemClickListener);
        searchMenuItem = toolbar.getMenu().findItem(R.id.action_search);
        // All three items start hidden. The caller reveals each with its setter.
        searchMenuItem.setVisible(false);
        loginMenuItem = toolbar.getMenu().findItem(R.id.action_login);
        loginMenuItem.setVisible(false);
        corporateMenuItem = toolbar.getMenu().findItem(R.id.action_corporate);
        corporateMenuItem.setVisible(false);

        // If the device is a tablet or the orientation is portrait, the toolbar will not be scrollable
        if (getResources().getBoolean(R.bool.deviceIsATablet) || getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            ((AppBarLayout.LayoutParams) toolbar.getLayoutParams()).setScrollFlags(0);
        }

        parentContentView = findViewById(R.id.parent_content_view);
        contentView = findViewById(R.id.content_view);
        progressBar = findViewById(R.id.progress_bar);

        // Initialize a weak reference to the OverviewViewCallback
        overviewViewCallbackWeakReference = new WeakReference<>(null);
    }

    /**
     * Sets the OverviewViewCallback to the view.
     *
     * @param overviewViewCallback the callback to be set
     */
    public void setOverviewViewCallback(OverviewViewCallback overviewViewCallback) {
        // Create a weak reference to the overviewViewCallback and set it to the overviewViewCallbackWeakReference
        overviewViewCallbackWeakReference = new WeakReference<>(overviewViewCallback);
    }

    /**
     * Adds a child view to the overview view.
     *
     * @param view the view to be added
     */
    public void addChildView(View view) {
        // Posted so additions run on the UI thread in call order. addSpaceBetweenViews goes
        // through the same queue and keeps its place between views.
        post(() -> contentView.addView(view));
    }

    /**
     * Removes the view with the given tag from the overview view.
     *
     * @param viewTag the tag of the view to be removed
     */
    public void removeChildViewWithTag(String viewTag) {
        // findViewWithTag matches the plain view tag, not the keyed R.string.view_tag_key tag that
        // the child click listeners read.
        post(() -> contentView.removeView(findViewWithTag(viewTag)));
    }

    /**
     * Adds a 10dp square spacer through the posted queue, so it lands in order with the other
     * added views.
     */
    public void addSpaceBetweenViews() {
        Space space = new Space(getContext());
        space.setLayoutParams(new ViewGroup.LayoutParams(Utils.convertDpToPx(getContext(), 10), Utils.convertDpToPx(getContext(), 10)));
        addChildView(space);
    }

    /**
     * Sets the visibility of the editor login button.
     *
     * @param setVisible the visibility of the editor login button
     */
    public void setEditorSubscriptionButtonVisible(boolean setVisible) {
        loginMenuItem.setVisible(setVisible);
    }

    /**
     * Sets the visibility of the search section view.
     *
     * @param setVisible the visibility of the search section view
     */
    public void setSearchButtonVisible(boolean setVisible) {
        searchMenuItem.setVisible(setVisible);
    }

    public void setCorporateSignInButtonVisible(boolean setVisible) {
        corporateMenuItem.setVisible(setVisible);
    }

    /**
     * Takes effect at the next layout and only repositions the last content child.
     */
    public void centerContent() {
        isContentCentered = true;
    }

    /**
     * Clears the overview of the content view.
     */
    public void clearOverview() {
        // Removal is posted while the flag resets immediately, so centring stops before the old
        // children are gone.
        post(() -> contentView.removeAllViews());
        isContentCentered = false;
    }

    /**
     * Measures the overview view.
     *
     * @param widthMeasureSpec the horizontal space requirements
     * @param heightMeasureSpec the vertical space requirements
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Stretches the content to at least the parent content's height, so the centring in
        // onLayout works against the full visible area.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // If the content view is smaller than the parent content, set its height to the parent's height
        if (contentView.getMeasuredHeight() < parentContentView.getMeasuredHeight()) {
            // Set the height of the content view to the parent's height
            contentView.measure(MeasureSpec.makeMeasureSpec(contentView.getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(parentContentView.getMeasuredHeight(), MeasureSpec.EXACTLY));
        }
    }

    /**
     * Positions the view's children, centers the progress bar and, if requested,
     * offsets the last content child vertically.
     *
     * @param changed whether the view's size or position has changed
     * @param left    the left position of the view
     * @param top     the top position of the view
     * @param right   the right position of the view
     * @param bottom  the bottom position of the view
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Calculates the position of the progress bar
        int progressBarLeft = ((right - left) - progressBar.getMeasuredWidth()) / 2;
        // Centred in the height left after the action bar. Example: height 1920, bar 168, progress
        // bar 100 gives top (1920 − 100 − 168) / 2 = 826.
        int progressBarTop = ((bottom - top) - progressBar.getMeasuredHeight() - Utils.getActionBarHeight(getContext())) / 2;
        int progressBarRight = progressBarLeft + progressBar.getMeasuredWidth();
        int progressBarBottom = progressBarTop + progressBar.getMeasuredHeight();
        progressBar.layout(progressBarLeft, progressBarTop, progressBarRight, progressBarBottom);

        // 0.381966 is 1/φ². Example: content 2000px and child 400px give a top margin of 764 − 200
        // = 564. setLayoutParams requests another layout, which recomputes the same margin.
        if(isContentCentered && contentView.getChildCount() > 0) {
            //If the isContentCentered, center the child of the contentView
            // Retrieve the last child view in the contentView.
            View lastChild = contentView.getChildAt(contentView.getChildCount() - 1);
            // Calculate the top position of the last child view: its center is placed at
            // the content height divided by the square of the golden ratio.
            int childTop = (int) (contentView.getMeasuredHeight() * 0.381966011231047) - lastChild.getMeasuredHeight() / 2;
            // Retrieve the layout params of the last child view and set its margin from the top to the calculated childTop.
            LinearLayoutCompat.LayoutParams lastChildLayoutParams = (LinearLayoutCompat.LayoutParams) lastChild.getLayoutParams();
            // Resets the left, right and bottom margins to 0, overwriting any the child had.
            lastChildLayoutParams.setMargins(0, childTop, 0, 0);
            // Apply the updated layout params to the last child view.
            lastChild.setLayoutParams(lastChildLayoutParams);
        }
    }

    /**
     * Callback for the OverviewView
     */
    public interface OverviewViewCallback {
        void onEditorLoginButtonClicked();
        void onSearchButtonClicked();
        void onCorporateConnectionButtonClicked();
    }
}
