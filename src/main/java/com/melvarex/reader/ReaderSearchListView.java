/*
 * Implements a search panel with an autocomplete keyword field centred above a vertical list of
 * results. Both children come from the inflated layout, and they are wired up in onFinishInflate,
 * so the public methods only work after inflation. The host fills the suggestions with
 * bindAutoCompleteData and the results with bindSearchResults. The list adapter is built once over
 * a list field that those methods change in place. User actions are passed to one callback held
 * through a weak reference: typing, picking a suggestion, tapping the clear icon and tapping a
 * result. Each listener checks for null before calling it.
 */
package com.melvarex.reader;

import android.content.Context;
import android.graphics.drawable.PaintDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.utils.RecyclerItemClickListener;
import com.melvarex.utils.Utils;
import com.melvarex.vanlife.R;
import com.melvarex.views.widget.EqualSpacingItemDecoration;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ReaderSearchListView extends ViewGroup {
    private RecyclerView recyclerView;
    private AutoCompleteTextView autoCompleteTextView;
    private List<ReaderSearchListItemView.ReaderSearchListItemViewAdapter> readerSearchListItemViewAdaptersList;

    /**
     * The view does not keep the callback alive, so if the host is collected, get() returns null
     * and events are dropped silently.
     */
    private WeakReference<ReaderSearchListViewCallback> readerSearchListViewCallbackWeakReference;

    public interface ReaderSearchListViewCallback {
        void onSearchTextCleared();
        void onKeywordFilterChanged(String keyword);
        void onKeywordSuggestionSelected(String keyword);
        void onResultClickedAtIndex(int index);
    }

    public ReaderSearchListView(Context context) {
        super(context);
    }

    public ReaderSearchListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReaderSearchListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Children exist only after inflation finishes, so lookups by id must wait until this
        // point.
        initializeWidgets();
    }

    /*private methods*/

    private void initializeWidgets() {
        autoCompleteTextView = (AutoCompleteTextView) findViewById(R.id.auto_complete_text_view);
        // A threshold of 1 makes the suggestion dropdown appear after the first typed character.
        autoCompleteTextView.setThreshold(1);
        autoCompleteTextView.setOnTouchListener(onTouchListener);
        autoCompleteTextView.addTextChangedListener(textWatcher);
        autoCompleteTextView.setOnItemClickListener(onItemClickListener);

        // The field gets a white background with rounded corners; PaintDrawable takes the corner
        // radius in pixels.
        PaintDrawable paintDrawable = new PaintDrawable();
        paintDrawable.getPaint().setColor(ContextCompat.getColor(getContext(), android.R.color.white));
        paintDrawable.setCornerRadius(3);
        autoCompleteTextView.setBackground(paintDrawable);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL,
                false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.addItemDecoration(new EqualSpacingItemDecoration(Utils.convertDpToPx(getContext(), 10), 1));

        RecyclerItemClickListener recyclerItemClickListener = new RecyclerItemClickListener(getContext(),
                onRecycledItemClickListener);
        recyclerView.addOnItemTouchListener(recyclerItemClickListener);

        readerSearchListItemViewAdaptersList = new ArrayList<>();

        // Starting with an empty reference lets every listener call get() safely before a callback
        // is set.
        readerSearchListViewCallbackWeakReference = new WeakReference<>(null);

        // The adapter wraps this same list instance, and bindSearchResults and clearResults mutate
        // it in place, so the field must never be reassigned.
        ReaderSearchListAdapter readerSearchListAdapter = new ReaderSearchListAdapter(this.readerSearchListItemViewAdaptersList);
        recyclerView.setAdapter(readerSearchListAdapter);
    }

    /*public methods*/

    public boolean isAutoCompleteTextViewEmpty(){
        // Input made only of whitespace counts as empty, for example "  " trims to length 0 and
        // returns true.
        return autoCompleteTextView.getText().toString().trim().length() == 0;
    }

    public void setSearchKeyword(String keyword){
        // setText fires the text watcher, so the callback receives onKeywordFilterChanged with
        // this keyword before focus is cleared.
        autoCompleteTextView.setText(keyword);
        autoCompleteTextView.clearFocus();
    }

    public void bindAutoCompleteData(List<String> keywords){
        // A fresh adapter replaces the old one on each call, and the field's threshold of 1
        // governs when it is queried.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.select_dialog_item, keywords);
        autoCompleteTextView.setAdapter(adapter);
    }

    public void bindSearchResults(List<ReaderSearchListItemView.ReaderSearchListItemViewAdapter> readerSearchListItemViewAdapters){
        if (!readerSearchListItemViewAdaptersList.isEmpty()){
            readerSearchListItemViewAdaptersList.clear();
        }

        // The old items are dropped first, then the new ones copied in and the whole list rebound.
        // addAll throws a NullPointerException if the argument is null.
        readerSearchListItemViewAdaptersList.addAll(readerSearchListItemViewAdapters);
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    public void setReaderSearchListViewCallback(ReaderSearchListViewCallback readerSearchListViewCallback){
        readerSearchListViewCallbackWeakReference = new WeakReference<>(readerSearchListViewCallback);
    }

    public void clearResults(){
        // The size is read before clearing so the removal range covers every old row, for example
        // 5 items gives notifyItemRangeRemoved(0, 5).
        int itemCount = readerSearchListItemViewAdaptersList.size();
        readerSearchListItemViewAdaptersList.clear();
        recyclerView.getAdapter().notifyItemRangeRemoved(0, itemCount);
    }

    /*overriden methods*/

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // The search field is 90% of 95% of the width, for example 1000 px gives 950, then 9 * 950
        // / 10 = 855 px; its height is unspecified so it takes its natural height.
        int searchViewWidth = (9 * (MeasureSpec.getSize(widthMeasureSpec) * 95 / 100))/10;

        autoCompleteTextView.measure(MeasureSpec.makeMeasureSpec(searchViewWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // The list gets the height left after the search field and 30 dp, matching the two 15 dp
        // margins in onLayout. For example, height 1800, field 150 and 30 dp as 90 px gives 1560
        // px.
        int recyclerViewHeight = height - (autoCompleteTextView.getMeasuredHeight() +
                Utils.convertDpToPx(getContext(), 30));
        // The list is 95% of the width, so 1000 px gives 950 px, a little wider than the search
        // field.
        int foregroundViewWidth = MeasureSpec.getSize(widthMeasureSpec) * 95 / 100;
        recyclerView.measure(MeasureSpec.makeMeasureSpec(foregroundViewWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(recyclerViewHeight, MeasureSpec.EXACTLY));

        setMeasuredDimension(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int margin = Utils.convertDpToPx(getContext(), 15);
        // Both children are centred horizontally, for example (1000 - 855) / 2 = 72 for the field
        // and (1000 - 950) / 2 = 25 for the list.
        int searchViewLeft = (getMeasuredWidth() - autoCompleteTextView.getMeasuredWidth()) / 2;
        int searchViewTop = margin;
        int searchViewRight = autoCompleteTextView.getMeasuredWidth() + searchViewLeft;
        int searchViewBottom = autoCompleteTextView.getMeasuredHeight() + searchViewTop;
        autoCompleteTextView.layout(searchViewLeft, searchViewTop, searchViewRight, searchViewBottom);

        int recyclerViewLeft = (getMeasuredWidth() - recyclerView.getMeasuredWidth()) / 2;
        // This reads getBottom of the field just laid out, so the field must be placed before the
        // list.
        int recyclerViewTop = autoCompleteTextView.getBottom() + margin;
        int recyclerViewRight = recyclerView.getMeasuredWidth() + recyclerViewLeft;
        int recyclerViewBottom = recyclerView.getMeasuredHeight() + recyclerViewTop;
        recyclerView.layout(recyclerViewLeft, recyclerViewTop, recyclerViewRight, recyclerViewBottom);
    }

    /*listeners*/

    private final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The cast holds because the suggestions adapter is always an ArrayAdapter of strings.
            Utils.hideKeyboardFromView(getContext(), autoCompleteTextView);
            String item = (String)parent.getItemAtPosition(position);

            if (readerSearchListViewCallbackWeakReference.get() != null)
                readerSearchListViewCallbackWeakReference.get().onKeywordSuggestionSelected(item);
        }
    };

    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Every change is forwarded with the full current text, including programmatic setText
            // and clearing to an empty string.
            if (readerSearchListViewCallbackWeakReference.get() != null)
                readerSearchListViewCallbackWeakReference.get().onKeywordFilterChanged(s.toString());
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The clear icon sits in the right compound drawable only while there is text, and the
            // touch listener depends on that slot.
            if (s.length() > 0)
                autoCompleteTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_clear, 0);
            else
                autoCompleteTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    };

    private final OnTouchListener onTouchListener = (v, event) -> {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // On finger-up, an x at or past the start of the right padding is treated as a tap on
            // the clear icon. Returning true consumes it, and returning false lets normal editing
            // handle the touch. Clearing also fires the watcher, so onKeywordFilterChanged("")
            // arrives before onSearchTextCleared.
            if (event.getRawX() >= (autoCompleteTextView.getRight() - autoCompleteTextView.getTotalPaddingRight())) {
                autoCompleteTextView.getText().clear();

                if (readerSearchListViewCallbackWeakReference.get() != null)
                    readerSearchListViewCallbackWeakReference.get().onSearchTextCleared();

                return true;
            }
        }
        return false;
    };

    private final RecyclerItemClickListener.OnRecycledItemClickListener onRecycledItemClickListener =
            new RecyclerItemClickListener.OnRecycledItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            // The position is passed through unchanged as the index into the list most recently
            // given to bindSearchResults.
            if (readerSearchListViewCallbackWeakReference.get() != null)
                readerSearchListViewCallbackWeakReference.get().onResultClickedAtIndex(position);
        }

        @Override
        public void onItemLongClick(View view, int position) {

        }
    };
}
