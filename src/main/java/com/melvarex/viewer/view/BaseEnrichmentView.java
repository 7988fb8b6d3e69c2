/*
 * Base for all enrichment views: a view starts hidden, and fillViewFromAdapter then schedules its
 * own activation and deactivation from second-based delays. activate() and deactivate() run the
 * adapter's entry and exit animations and effects, so the adapter must be filled before either
 * runs. Each touch-down posts a HideEnrichmentEvent when the view has a tag. EnrichmentLayout
 * calls the package-private single- and double-tap hooks, which subclasses override. A change in
 * width hides non-permanent views, and detaching from the window cancels pending timers through
 * releaseResources, which subclasses extend.
 */
package com.melvarex.viewer.view;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.melvarex.viewer.events.HideEnrichmentEvent;
import com.melvarex.viewer.model.Enrichment;
import com.melvarex.viewer.model.EnrichmentLifeCycle;
import com.melvarex.viewer.utils.AnimationHelper;
import com.melvarex.viewer.view.widget.CenteredChildLayout;
import com.melvarex.viewer.view.widget.ShapedImageView;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 *
 *    BaseEnrichmentView is the base view class of all enrichment views. It allows the integration
 *    of all effect and animation related to enrichment views.
 *    It also allows the views to gather placement informations regarding to a zone (is it maskable ? etc)
 *
 */

public abstract class BaseEnrichmentView extends CenteredChildLayout implements PlaceableView {

    /**
     * Plain settings holder filled by the caller; both delays are in seconds, and a negative delay
     * disables that scheduled step.
     */
    public static class EnrichmentViewAdapter {
        public int backgroundColor;

        public boolean permanent;
        public int activationDelay;
        public int deactivationDelay;
        public EnrichmentLifeCycle.EntryAnimationType entryAnimationType;
        public EnrichmentLifeCycle.ExitAnimationType exitAnimationType;
        public List<Enrichment.AnimationEffect> animationEffectList;
        public boolean handlesDoubleTap;
    }

    /**
     * Holds all the entry animation, exit animation and animation effect information.
     */
    protected EnrichmentViewAdapter enrichmentViewAdapter;


    /**
     * Both handlers are created on the constructing thread and post their runnables to that
     * thread's looper.
     */
    private final Handler activationHandler;
    private final Handler deactivationHandler;
    /**
     * Returned through getEnrichmentLayoutZone; EnrichmentLayout reads its factors to size and
     * place this view.
     */
    private final EnrichmentViewZone enrichmentLayoutZone;

    protected boolean isDoubleTapDisabled;

    public BaseEnrichmentView(Context context) {
        super(context);
        addOnLayoutChangeListener(onLayoutChangeListener);
        this.enrichmentLayoutZone = new EnrichmentViewZone();

        // initView hides the view, so nothing shows until activate runs.
        initView();

        this.activationHandler = new Handler();
        this.deactivationHandler = new Handler();

        isDoubleTapDisabled = false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        // Children still receive the event, but returning false means this view does not claim the
        // gesture, so later events of that gesture are not dispatched to it.
        super.dispatchTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            onDownOccurred();
        }


        return false;
    }

    void initView() {
        this.setVisibility(View.GONE);
    }

    public void activate() {
        this.setVisibility(View.VISIBLE);

        // Requires fillViewFromAdapter to have run; the entry animation is given the parent view
        // as well as this one.
        if (this.enrichmentViewAdapter.entryAnimationType != null) {
            AnimationHelper.executeEntryAnimation((View) this.getParent(), this, this.enrichmentViewAdapter.entryAnimationType);
        }

        // Every effect in the list is started on each activation; an empty list starts none.
        if (!this.enrichmentViewAdapter.animationEffectList.isEmpty()) {
            for (Enrichment.AnimationEffect animationEffect : this.enrichmentViewAdapter.animationEffectList) {
                AnimationHelper.startAnimationForViewWithEffect(this, animationEffect);
            }
        }
    }

    public boolean isViewActivated() {

        // Activation state is read from visibility alone, so any other code hiding the view also
        // counts as deactivated.
        return this.getVisibility() == View.VISIBLE;
    }

    public void deactivate() {

        // With an exit animation, visibility is not changed here; without one the view is hidden
        // at once.
        if (this.enrichmentViewAdapter.exitAnimationType != null) {
            AnimationHelper.executeExitAnimation((View) this.getParent(), this, this.enrichmentViewAdapter.exitAnimationType);
        } else {
            this.setVisibility(View.GONE);
        }
    }

    public void disableDoubleTap() {
        this.isDoubleTapDisabled = true;
    }

    /**
     * Returns false on every path; subclasses override it to claim the touch.
     */
    boolean onDownOccurred() {

        boolean consumed = false;

        if (this.getTag() != null) {
            String anchorId = this.getTag().toString();
            // The tag is cleared while the event is posted and restored afterward, so subscribers
            // delivered during post see an empty tag on this view.
            this.setTag("");

            EventBus.getDefault().post(new HideEnrichmentEvent());
            consumed = false;

            this.setTag(anchorId);
        }

        return consumed;
    }

    boolean onDoubleTapOccurred() {

        // True means the double tap is consumed; after disableDoubleTap this returns false.
        if (!isDoubleTapDisabled) {
            return true;
        }

        return false;
    }

    /**
     * Default single tap does nothing; subclasses override it to react.
     */
    void onSingleTapOccurred() {

    }

    private final View.OnLayoutChangeListener onLayoutChangeListener = new View.OnLayoutChangeListener() {

        public void onLayoutChange

                (View v, int left, int top, int right, int bottom,

                 int oldLeft, int oldTop, int oldRight, int oldBottom) {

            // Before the adapter is set, or for permanent enrichments, layout changes never hide
            // the view.
            if (enrichmentViewAdapter == null || enrichmentViewAdapter.permanent) {
                return;
            }

            // Only width is compared: going from 300 to 400 px wide hides the view, while a change
            // in height alone keeps it visible.
            if (((right - left) != (oldRight - oldLeft))) {
                setVisibility(View.GONE);
            }
        }
    };


    @Override
    public EnrichmentViewZone getEnrichmentLayoutZone() {
        return enrichmentLayoutZone;
    }

    /**
     * Default is maskable; AudioView and ButtonView override this to false.
     */
    public boolean isLayoutMaskable() {
        return true;
    }

    public void fillViewFromAdapter(EnrichmentViewAdapter enrichmentViewAdapter) {
        this.enrichmentViewAdapter = enrichmentViewAdapter;
        this.setBackgroundColor(this.enrichmentViewAdapter.backgroundColor);

        // With activationDelay 2, the view is hidden and activate runs 2000 ms later; 0 still goes
        // through the handler, and a negative value leaves visibility unchanged.
        if (this.enrichmentViewAdapter.activationDelay >= 0) {
            this.setVisibility(View.GONE);
            this.activationHandler.postDelayed(activationRunnable, this.enrichmentViewAdapter.activationDelay * 1000);
        }

        if (this.enrichmentViewAdapter.deactivationDelay >= 0) {

            // Deactivation is timed from this call, not from activation: delays of 2 and 5 give
            // 7000 ms, and -1 with 5 gives 4000 ms.
            int deactivationDelayMS = (this.enrichmentViewAdapter.activationDelay + this.enrichmentViewAdapter.deactivationDelay) * 1000;
            this.deactivationHandler.postDelayed(deactivationRunnable, deactivationDelayMS);
        }
    }

    /**
     * Runnable methods
     */

    private final Runnable activationRunnable = new Runnable() {

        @Override
        public void run() {
            activate();
        }
    };

    private final Runnable deactivationRunnable = new Runnable() {
        @Override
        public void run() {
            deactivate();
        }
    };

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // On every layout, the first ShapedImageView child found is raised above its siblings and
        // the scan stops.
        final int count = this.getChildCount();

        for (int i = 0; i < count; i++) {
            View child = this.getChildAt(i);

            if (child instanceof ShapedImageView) {
                child.bringToFront();
                return;
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {

        // Pending timers are cancelled before the view leaves the window, and subclass overrides
        // free their players here.
        this.releaseResources();
        super.onDetachedFromWindow();
    }

    void releaseResources() {

        // removeCallbacks matches these exact runnable instances, which is why they are final
        // fields.
        this.activationHandler.removeCallbacks(activationRunnable);
        this.deactivationHandler.removeCallbacks(deactivationRunnable);
    }
}
