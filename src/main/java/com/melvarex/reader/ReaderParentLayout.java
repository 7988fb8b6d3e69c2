package com.melvarex.reader;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;

import com.melvarex.utils.Utils;
import com.melvarex.vanlife.R;

import java.lang.ref.WeakReference;

/**
 * The layout designed to take all the screen space available in the layout tree to place the reader fragment, the twin
 * view, the button to open the menu, the button to return to the previous page, the search view and the button to open
 * the reflow mode.
 */
public class ReaderParentLayout extends ViewGroup
{
    /**
     * The interface used to communicate with the fragment in charge of managing the reader.
     */
    public interface ReaderParentLayoutCallback
    {
        /**
         * Called when the reflow button is clicked.
         */
        void onOpenReflowButtonClicked();

        /**
         * Called when the open menu button is clicked.
         */
        void onOpenMenuButtonClicked();

        /**
         * Called when the button to return to the previous page is clicked.
         */
        void onPreviousPageButtonClicked();
    }

    /**
     * The view in charge of managing the pages reading.
     */
    private View readerFragmentView;
    /**
     * The twin view showing the page thumbnail and the visible rectangle.
     */
    private TwinView twinView;
    /**
     * The search view used to perform search on all pages.
     */
    private ReaderSearchView readerSearchView;
    /**
     * The ImageView used to open the reflow mode.
     */
    private ImageView openReflowImageView;
    /**
     * The ImageView used to return to the previous page the user has consulted.
     */
    private ImageView previousImageView;
    /**
     * The ImageView used to open the menu.
     */
    private ImageView openMenuImageView;
    /**
     * Indicates whether the twinView is enabled. When disabled, the twinView is hidden.
     */
    private boolean isTwinViewEnabled;
    /**
     * The reference to the ReaderParentLayoutCallback managing all the reader views.
     */
    private WeakReference<ReaderParentLayoutCallback> readerParentLayoutCallbackWeakReference;
    /**
     * The constant duration of the animations.
     */
    static final int ANIMATION_DURATION = 150;

    /**
     * The {@link View.OnClickListener} configured for the reflow, the menu, and the previous page
     * buttons.
     */
    private final View.OnClickListener onButtonClickListener = view -> {
        // The reference is empty until a callback is set and again once the callback is garbage
        // collected, so clicks are silently ignored then.
        if (readerParentLayoutCallbackWeakReference.get() == null) {
            return;
        }

        // One listener serves all three buttons, so it dispatches on the clicked view's id; a view
        // with any other id does nothing.
        if (view.getId() == R.id.open_reflow_image_view) {
            readerParentLayoutCallbackWeakReference.get().onOpenReflowButtonClicked();
        } else if (view.getId() == R.id.previous_image_view) {
            readerParentLayoutCallbackWeakReference.get().onPreviousPageButtonClicked();
        } else if (view.getId() == R.id.open_menu_image_view) {
            readerParentLayoutCallbackWeakReference.get().onOpenMenuButtonClicked();
        }
    };

    /**
     * The setting constructor.
     *
     * @param context: the {@link Context} to use to interact with the parent views.
     */
    public ReaderParentLayout(Context context)
    {
        super(context);
    }

    /**
     * The setting constructor
     *
     * @param context: the {@link Context} to use to interact with the parent views.
     * @param attrs:   the available attributes for the view.
     */
    public ReaderParentLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * The setting constructor
     *
     * @param context:      the {@link Context} to use to interact with the parent views.
     * @param attrs:        the available attributes for the view.
     * @param defStyleAttr: the reference number to the style to apply to the view.
     */
    public ReaderParentLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        // Every child looked up here must exist in the inflated layout, otherwise the listener
        // setup or the later measure and layout calls fail with a NullPointerException.
        this.readerFragmentView = findViewById(R.id.reader_fragment_layout);

        this.openReflowImageView = findViewById(R.id.open_reflow_image_view);
        this.openReflowImageView.setOnClickListener(this.onButtonClickListener);

        this.previousImageView = findViewById(R.id.previous_image_view);
        this.previousImageView.setOnClickListener(this.onButtonClickListener);

        this.openMenuImageView = findViewById(R.id.open_menu_image_view);
        this.openMenuImageView.setOnClickListener(this.onButtonClickListener);

        this.twinView = findViewById(R.id.page_twin_view);
        // The twin view always starts hidden, whatever isTwinViewEnabled later becomes.
        this.twinView.setVisibility(GONE);

        this.readerSearchView = findViewById(R.id.reader_search_view);

        // Starting with an empty reference, rather than null, lets the click listener call get()
        // before any callback is set.
        this.readerParentLayoutCallbackWeakReference = new WeakReference<>(null);
    }

    /**
     * Displays the ImageView used to return to the previous page the user has consulted.
     *
     * @param isShown: indicates whether to show the previousImageView.
     */
    public void setPreviousPageImageViewShown(boolean isShown)
    {
        this.previousImageView.setVisibility(isShown ? View.VISIBLE : View.GONE);
    }

    /**
     * Defines the ReaderParentLayoutCallback that will receive the callbacks when clicking on some ImageViews.
     *
     * @param readerParentLayoutCallback: the ReaderParentLayoutCallback to define.
     */
    public void setReaderParentLayoutCallback(ReaderParentLayoutCallback readerParentLayoutCallback)
    {
        // Only a weak reference is kept, so the caller must hold the callback elsewhere or clicks
        // stop reaching it.
        this.readerParentLayoutCallbackWeakReference = new WeakReference<>(readerParentLayoutCallback);
    }

    /**
     * Returns the readerSearchView.
     *
     * @return the readerSearchView.
     */
    public ReaderSearchView getReaderSearchView()
    {
        return this.readerSearchView;
    }

    /**
     * Displays the reader search view.
     *
     * @param focusOnSearchEditText: indicates whether to focus on the edit text of the search view.
     */
    public void openReaderSearchViewAnimated(boolean focusOnSearchEditText)
    {
        this.readerSearchView.showViewAnimated();
        if (focusOnSearchEditText) {
            this.readerSearchView.requestFocusForSearchText();
        }
    }

    /**
     * Indicates whether the twinView is enabled.
     *
     * @return true if the twinView is enabled and false otherwise.
     */
    public boolean isTwinViewEnabled()
    {
        return this.isTwinViewEnabled;
    }

    /**
     * Defines whether the twinView is enabled and hides it if false.
     *
     * @param isTwinViewEnabled: indicates whether the twinView is enabled.
     */
    public void setTwinViewEnabled(boolean isTwinViewEnabled)
    {
        this.isTwinViewEnabled = isTwinViewEnabled;

        // Enabling does not make the twin view visible; only disabling forces it to GONE.
        if (!isTwinViewEnabled) {
            this.twinView.setVisibility(GONE);
        }
    }

    /**
     * Defines whether the Twin view is shown.
     *
     * @param isShown: indicates if the Twin view must be shown.
     */
    public void setTwinViewShown(boolean isShown)
    {
        this.twinView.setTwinIsShown(isShown);
    }

    /**
     * Defines the thumb Bitmap to display on the TwinView.
     *
     * @param thumbBitmap: the thumb Bitmap to display on the TwinView.
     */
    public void setTwinViewBitmap(Bitmap thumbBitmap)
    {
        this.twinView.setThumbBitmap(thumbBitmap);
    }

    /**
     * Draws the visible {@link RectF} on the joystick view of the {@link TwinView}.
     *
     * @param visibleRect: the visible {@link RectF} on the joystick view of the {@link TwinView}.
     */
    public void drawVisibleRectangleOnJoystickView(RectF visibleRect)
    {
        this.twinView.drawVisibleRectangleOnJoystick(visibleRect);
    }

    /**
     * Changes the visibility of the reflow button with an animation.
     *
     * @param isShown: indicates whether the view has to be shown.
     */
    public void setReflowButtonShownAnimated(boolean isShown)
    {
        if (isShown) {
            showReflowButton();
        } else {
            hideReflowButton();
        }
    }

    /**
     * Displays the reflow button with an animation.
     */
    public void showReflowButton()
    {
        // Skipping an already visible button avoids restarting the slide-in from its offset
        // position.
        if (this.openReflowImageView.getVisibility() != VISIBLE) {
            this.openReflowImageView.setVisibility(View.VISIBLE);

            // The button starts 200 px to the right (raw pixels, not dp) and fully transparent,
            // then slides back to 0 and fades in over 150 ms.
            this.openReflowImageView.setTranslationX(200);
            this.openReflowImageView.setAlpha(0f);
            this.openReflowImageView.animate().setDuration(ReaderParentLayout.ANIMATION_DURATION).translationX(0)
                    .alpha(1).setInterpolator(new AccelerateDecelerateInterpolator());
        }
    }

    /**
     * Hides the reflow button with an animation.
     */
    public void hideReflowButton()
    {
        if (this.openReflowImageView.getVisibility() == VISIBLE) {
            // GONE is set only in the end action so the slide-out and fade stay visible; the
            // button keeps reporting VISIBLE until the animation ends.
            this.openReflowImageView.animate().setDuration(ReaderParentLayout.ANIMATION_DURATION).translationX(200)
                    .alpha(0).setInterpolator(new AccelerateDecelerateInterpolator())
                    .withEndAction(() -> this.openReflowImageView.setVisibility(GONE));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Sizes are taken from the specs whatever their mode, so this layout assumes it is given a
        // concrete size.
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);

        // The factor divides the reference side: with a portrait width of 1080 and a factor of 6,
        // the base width is 180 px.
        float twinViewFactor = ResourcesCompat.getFloat(this.getResources(), R.dimen.twin_view_factor);

        double twinViewWidth;
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Landscape sizes the twin view from the height and portrait from the width; the int
            // cast truncates the base width.
            twinViewWidth = (int) (height / twinViewFactor);
        } else {
            twinViewWidth = (int) (width / twinViewFactor);
        }

        // The height is derived from the base width before it is widened: 180 × 1.294117647 ≈ 232
        // px.
        int twinViewHeight = (int) (twinViewWidth * 1.294117647d);

        // Only the width is scaled, so the aspect ratio changes: 180 becomes 270 px on a tablet or
        // 225 px otherwise, while the height stays at 232.
        twinViewWidth *= this.getResources().getBoolean(R.bool.deviceIsATablet) ? 1.5d : 1.25d;

        this.twinView.measure(MeasureSpec.makeMeasureSpec((int) twinViewWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(twinViewHeight, MeasureSpec.EXACTLY));

        // The reader view is given the whole area; the other children are laid out on top of it.
        this.readerFragmentView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

        // The three buttons have fixed sizes in dp: 56 for reflow, 35 for previous page and 45 for
        // the menu.
        this.openReflowImageView.measure(
                MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(this.getContext(), 56), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(this.getContext(), 56), MeasureSpec.EXACTLY));

        this.previousImageView.measure(
                MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(this.getContext(), 35), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(this.getContext(), 35), MeasureSpec.EXACTLY));

        this.openMenuImageView.measure(
                MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(this.getContext(), 45), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(this.getContext(), 45), MeasureSpec.EXACTLY));

        // The search view spans the full width and is one toolbar high.
        this.readerSearchView
                .measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec((int) this.getResources().getDimension(R.dimen.toolbar_height),
                                MeasureSpec.EXACTLY));

        this.setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        int width = right - left;
        int height = bottom - top;

        // The Reader fragment layout is at the top left.
        this.readerFragmentView.layout(0, 0, width, this.readerFragmentView.getMeasuredHeight());
        // Both views start at the origin, so the search view covers the top strip of the reader
        // view.
        this.readerSearchView.layout(0, 0, width, this.readerSearchView.getMeasuredHeight());

        // The Twin view is anchored at the bottom left.
        int leftViewLeft = Utils.convertDpToPx(this.getContext(), 10);
        // The twin view is inset by 10 dp from the left and bottom edges.
        int leftViewRight = leftViewLeft + this.twinView.getMeasuredWidth();
        int leftViewBottom = height - Utils.convertDpToPx(this.getContext(), 10);
        int leftViewTop = leftViewBottom - this.twinView.getMeasuredHeight();
        this.twinView.layout(leftViewLeft, leftViewTop, leftViewRight, leftViewBottom);

        // The Reflow button is anchored at the bottom right.
        int rightViewRight = width - Utils.convertDpToPx(this.getContext(), 15);
        // The reflow button is inset by 15 dp from the right and bottom edges.
        int rightViewLeft = rightViewRight - this.openReflowImageView.getMeasuredWidth();
        int rightViewBottom = height - Utils.convertDpToPx(this.getContext(), 15);
        int rightViewTop = rightViewBottom - this.openReflowImageView.getMeasuredHeight();
        this.openReflowImageView.layout(rightViewLeft, rightViewTop, rightViewRight, rightViewBottom);

        // The Menu button is anchored at the bottom center.
        int openMenuImageViewLeft = (width - this.openMenuImageView.getMeasuredWidth()) / 2;
        // Integer division centres the menu button, rounding down by at most one pixel; it shares
        // the reflow button's 15 dp bottom inset.
        int openMenuImageViewRight = openMenuImageViewLeft + this.openMenuImageView.getMeasuredWidth();
        int openMenuImageViewBottom = height - Utils.convertDpToPx(this.getContext(), 15);
        int openMenuImageViewTop = openMenuImageViewBottom - this.openMenuImageView.getMeasuredHeight();
        // The menu button must be laid out before the previous page button, which reads its
        // getRight() and getTop().
        this.openMenuImageView.layout(openMenuImageViewLeft, openMenuImageViewTop, openMenuImageViewRight,
                openMenuImageViewBottom);

        // The Return to previous page button is anchored at the right of the Menu button.
        int nextImageViewLeft = this.openMenuImageView.getRight() + Utils.convertDpToPx(this.getContext(), 20);
        // The smaller button is centred vertically on the menu button: (45 − 35) / 2 = 5 dp lower,
        // and it sits 20 dp to its right.
        int nextImageViewTop = this.openMenuImageView.getTop()
                + (this.openMenuImageView.getMeasuredHeight() - this.previousImageView.getMeasuredHeight()) / 2;
        int nextImageViewRight = nextImageViewLeft + this.previousImageView.getMeasuredWidth();
        int nextImageViewBottom = nextImageViewTop + this.previousImageView.getMeasuredHeight();
        this.previousImageView.layout(nextImageViewLeft, nextImageViewTop, nextImageViewRight, nextImageViewBottom);
    }
}
