/*
 * Implements a top search bar with a back button and a text field on the left, and previous and
 * next buttons on the right with a progress spinner between them. The bar inflates its own layout
 * in every constructor, so children exist right after construction. The host sets a callback held
 * through a weak reference. It shows and hides the bar with showViewAnimated and dismissView, and
 * switches the spinner and the navigation buttons on or off. A search is confirmed through the
 * keyboard's search action with non-blank trimmed text. Clearing the text by the icon or by
 * editing reports onSearchTextCleared. The bar consumes touches that reach it.
 */
package com.melvarex.reader;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvarex.utils.Utils;
import com.melvarex.vanlife.R;

import java.lang.ref.WeakReference;

public class ReaderSearchView extends ViewGroup {
    /**
     * Duration in milliseconds shared by the slide-in and slide-out animations.
     */
    private final static int ANIMATION_DURATION = 300;

    private View backButton;
    private EditText searchEditText;
    private View previousButton;
    private View nextButton;
    private ProgressBar progressBar;
    private WeakReference<ReaderSearchViewCallback> readerSearchViewCallbackWeakReference;

    public interface ReaderSearchViewCallback {
        void onExitButtonClicked();
        void onPreviousButtonClicked();
        void onNextButtonClicked();
        void onSearchTextCleared();
        void onSearchConfirmed(String keyword);
    }

    public ReaderSearchView(Context context) {
        super(context);
        initView();
    }

    public ReaderSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ReaderSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /*private methods*/

    private void initView() {
        LayoutInflater.from(getContext())
                .inflate(R.layout.reader_search_layout, this, true);

        backButton = findViewById(R.id.back_button_image_view);
        backButton.setOnClickListener(onButtonClickListener);

        searchEditText = (EditText) findViewById(R.id.search_edit_text);
        searchEditText.addTextChangedListener(textWatcher);
        searchEditText.setOnTouchListener(onTouchListener);
        searchEditText.setOnEditorActionListener(onEditorActionListener);

        previousButton = findViewById(R.id.previous_button_image_view);
        previousButton.setOnClickListener(onButtonClickListener);
        nextButton = findViewById(R.id.next_button_image_view);
        nextButton.setOnClickListener(onButtonClickListener);

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        // An empty reference lets the listeners call get() safely before
        // setReaderSearchViewCallback runs.
        readerSearchViewCallbackWeakReference = new WeakReference<>(null);
    }

    /*public methods*/

    public void setReaderSearchViewCallback(ReaderSearchViewCallback readerSearchViewCallback){
        readerSearchViewCallbackWeakReference = new WeakReference<>(readerSearchViewCallback);
    }

    public void requestFocusForSearchText(){
        // Focus is requested before showing the keyboard so that input goes to the search field.
        searchEditText.requestFocus();
        Utils.showKeyboard(getContext());
    }

    public String getSearchKeyword(){
        return searchEditText.getText().toString();
    }

    public void setSearchKeyword(String keyword){
        // setText runs the text watcher, so an empty keyword here also triggers
        // onSearchTextCleared.
        searchEditText.setText(keyword);
    }

    public void setViewVisibility(boolean isVisible){
        // GONE rather than INVISIBLE, so the hidden bar takes no space in its parent.
        setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    public void setProgressBarVisible(boolean isVisible){
        if(isVisible){
            progressBar.setVisibility(View.VISIBLE);
        }else{
            progressBar.setVisibility(View.GONE);
        }
    }

    public void setControlButtonsVisible(boolean isVisible){
        if(isVisible){
            previousButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.VISIBLE);
        }else{
            previousButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
        }
    }

    public boolean isReaderSearchViewVisible(){
        return getVisibility() == VISIBLE;
    }

    public void showViewAnimated(){
        setViewVisibility(true);
        // The bar starts one full height above its place and slides down to 0. If it has not been
        // laid out yet, getHeight() is 0 and it simply appears without moving.
        setTranslationY(-getHeight());
        animate()
                .setDuration(ANIMATION_DURATION)
                .translationY(0)
                .setInterpolator(new AccelerateDecelerateInterpolator());
    }

    public void dismissView(){
        // The bar slides up by its height, and only when the animation ends is it reset: the text
        // is cleared, which fires onSearchTextCleared through the watcher if there was text, the
        // buttons and spinner are hidden, and the bar is set to GONE. translationY stays at minus
        // the height until showViewAnimated resets it.
        setTranslationY(0);
        animate()
                .setDuration(ANIMATION_DURATION)
                .translationY(-getHeight())
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .withEndAction(() -> {
                    searchEditText.getText().clear();
                    setControlButtonsVisible(false);
                    setProgressBarVisible(false);
                    setViewVisibility(false);
                });
    }

    /*overriden methods*/

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);

        // The back button takes its natural size, while the two arrows and the spinner are forced
        // to 30 dp squares.
        backButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        previousButton.measure(MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 30), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 30), MeasureSpec.EXACTLY));
        nextButton.measure(MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 30), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 30), MeasureSpec.EXACTLY));
        progressBar.measure(MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 30), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 30), MeasureSpec.EXACTLY));

        // The text field gets whatever width the buttons and 50 dp of spacing leave. For example,
        // width 1080 with back 72, 30 dp as 90 and 50 dp as 150 gives 1080 - (72 + 90 + 90 + 150)
        // = 678 px.
        int searchViewWidth = width - (backButton.getMeasuredWidth() + previousButton.getMeasuredWidth() +
                nextButton.getMeasuredWidth() + Utils.convertDpToPx(getContext(), 50));
        searchEditText.measure(MeasureSpec.makeMeasureSpec(searchViewWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // The bar reports the incoming specs directly, so its size comes from the parent.
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int elementLeft, elementTop, elementRight, elementBottom, margin;

        // Each child is centred vertically as (layoutHeight - childHeight) / 2, for example (150 -
        // 90) / 2 = 45.
        int layoutHeight = b - t;

        margin = Utils.convertDpToPx(getContext(), 10);
        elementLeft = margin;
        elementTop = (layoutHeight - backButton.getMeasuredHeight()) / 2;
        elementRight = backButton.getMeasuredWidth() + elementLeft;
        elementBottom = backButton.getMeasuredHeight() + elementTop;
        backButton.layout(elementLeft, elementTop, elementRight, elementBottom);

        // The field is placed 10 dp right of the back button's laid-out edge, so the back button
        // must be positioned first.
        elementLeft = backButton.getRight() + Utils.convertDpToPx(getContext(), 10);
        elementTop = (layoutHeight - searchEditText.getMeasuredHeight()) / 2;
        elementRight = searchEditText.getMeasuredWidth() + elementLeft;
        elementBottom = searchEditText.getMeasuredHeight() + elementTop;
        searchEditText.layout(elementLeft, elementTop, elementRight, elementBottom);

        // The next button is pinned 10 dp from the right edge and the previous button 10 dp left
        // of it, building from right to left.
        elementRight = (r - l) - Utils.convertDpToPx(getContext(), 10);
        elementLeft = elementRight - nextButton.getMeasuredWidth();
        elementTop = (layoutHeight - nextButton.getMeasuredHeight()) / 2;
        elementBottom = nextButton.getMeasuredHeight() + elementTop;
        nextButton.layout(elementLeft, elementTop, elementRight, elementBottom);

        elementRight = nextButton.getLeft() - Utils.convertDpToPx(getContext(), 10);
        elementLeft = elementRight - previousButton.getMeasuredWidth();
        elementTop = (layoutHeight - previousButton.getMeasuredHeight()) / 2;
        elementBottom = previousButton.getMeasuredHeight() + elementTop;
        previousButton.layout(elementLeft, elementTop, elementRight, elementBottom);

        // The spinner is centred on the gap between the arrows. With a 30 px gap and a 90 px
        // spinner, left = previousRight + (30 - 90) / 2 = previousRight - 30, so it overlaps both
        // buttons.
        int spaceBetweenNextAndPreviousButtons = (nextButton.getLeft() - previousButton.getRight());
        elementLeft = previousButton.getRight() +
                ((spaceBetweenNextAndPreviousButtons - progressBar.getMeasuredWidth()) / 2);
        elementTop = (layoutHeight - progressBar.getMeasuredHeight()) / 2;
        elementRight = progressBar.getMeasuredWidth() + elementLeft;
        elementBottom = progressBar.getMeasuredHeight() + elementTop;
        progressBar.layout(elementLeft, elementTop, elementRight, elementBottom);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true consumes every touch that reaches the bar itself, so it does not pass
        // through to views underneath.
        return true;
    }

    /*listeners*/

    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The right clear icon is shown only while there is text. Reaching empty by any route
            // (typing, clearing or setText) notifies onSearchTextCleared.
            if (s.length() > 0)
                searchEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_clear, 0);
            else{
                searchEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

                if(readerSearchViewCallbackWeakReference.get() != null)
                    readerSearchViewCallbackWeakReference.get().onSearchTextCleared();
            }
        }
    };

    private final OnTouchListener onTouchListener = (v, event) -> {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // A finger-up at or past the start of the right padding counts as a tap on the clear
            // icon. When text was present, clearing it also fires the watcher, so the callback
            // hears onSearchTextCleared twice.
            if (event.getRawX() >= (searchEditText.getRight() - searchEditText.getTotalPaddingRight())) {
                searchEditText.getText().clear();

                if(readerSearchViewCallbackWeakReference.get() != null)
                    readerSearchViewCallbackWeakReference.get().onSearchTextCleared();

                return true;
            }
        }
        return false;
    };

    private final TextView.OnEditorActionListener onEditorActionListener = (v, actionId, event) -> {
        boolean result = false;

        // Only the search action with non-blank trimmed text is handled. Otherwise false is
        // returned and the keyboard's default handling runs. The callback gets the trimmed keyword
        // before the keyboard is hidden.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            String keyword = searchEditText.getText().toString().trim();

            if(!Utils.isEmptyString(keyword)){
                if(readerSearchViewCallbackWeakReference.get() != null)
                    readerSearchViewCallbackWeakReference.get().onSearchConfirmed(keyword);

                Utils.hideKeyboardFromView(getContext(), searchEditText);

                result = true;
            }
        }

        return result;
    };

    private final OnClickListener onButtonClickListener = v -> {
        // One listener serves all three buttons and dispatches by view id. Without a callback,
        // clicks are ignored.
        if(readerSearchViewCallbackWeakReference.get() != null) {
            if (v.getId() == R.id.back_button_image_view) {
                readerSearchViewCallbackWeakReference.get().onExitButtonClicked();
            } else if (v.getId() == R.id.previous_button_image_view) {
                readerSearchViewCallbackWeakReference.get().onPreviousButtonClicked();
            } else if (v.getId() == R.id.next_button_image_view) {
                readerSearchViewCallbackWeakReference.get().onNextButtonClicked();
            }
        }
    };
}
