/*
 * Lays out a top panel over a vertical list of bookmark rows, measuring and positioning every
 * child by hand. The panel holds a page label, a text field and an add button. It owns the list
 * behind ReaderBookmarksAdapter and exposes fill, add and remove methods that edit it in place and
 * notify the adapter. User actions are forwarded to a weakly held callback: adding by button or
 * the keyboard's done action, tapping a row, and the delete button. With no callback set, those
 * actions do nothing. initializeWidgets runs after inflation and must precede any public method.
 */
package com.melvarex.reader;

import android.content.Context;
import android.graphics.drawable.PaintDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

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
import java.util.Objects;

public class ReaderBookmarksView extends ViewGroup {

    private TextView bookmarkPageTextView;
    private EditText bookmarksEditText;
    private ImageView addBookmarksButton;
    private View topPanel;
    private RecyclerView bookmarksRecyclerView;
    /**
     * Created once in initializeWidgets and shared with the adapter, so it must only be changed in
     * place, never reassigned.
     */
    private List<ReaderBookmarkItemView.ReaderBookmarkItemViewAdapter> readerBookmarkItemViewAdapterList;

    /**
     * Held weakly, so this view does not keep the callback's owner alive; the fragment keeps its
     * callback in a field for that reason.
     */
    private WeakReference<ReaderBookmarksViewCallback> readerBookmarksViewCallbackWeakReference;

    /**
     * Each index passed is a row position in the shared list.
     */
    public interface ReaderBookmarksViewCallback {
        void onAddBookmarkButtonClicked(String label);
        void onBookmarkClickedAtIndex(int index);
        void onRemoveBookmarkButtonClicked(int index);
    }

    public ReaderBookmarksView(Context context) {
        super(context);
    }

    public ReaderBookmarksView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReaderBookmarksView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        initializeWidgets();
    }

    private void initializeWidgets(){

        final int panelColor = ContextCompat.getColor(getContext(), R.color.panels_color);

        topPanel = findViewById(R.id.bookmarks_menu_top_panel);
        final PaintDrawable drawable = new PaintDrawable();
        drawable.getPaint().setColor(panelColor);
        // The radius is in pixels, not dp.
        drawable.setCornerRadius(6F);
        topPanel.setBackground(drawable);

        bookmarkPageTextView = (TextView)findViewById(R.id.bookmark_page_text_view);

        bookmarksEditText = (EditText)findViewById(R.id.bookmark_edit_text);
        final PaintDrawable editTextDrawable = new PaintDrawable();
        editTextDrawable.getPaint().setColor(ContextCompat.getColor(getContext(), android.R.color.white));
        editTextDrawable.setCornerRadius(3F);
        bookmarksEditText.setBackground(editTextDrawable);
        bookmarksEditText.setHintTextColor(ContextCompat.getColor(getContext(), R.color.medium_grey));
        bookmarksEditText.setOnEditorActionListener(onEditorActionListener);

        addBookmarksButton = (ImageView)findViewById(R.id.add_bookmark_button);
        addBookmarksButton.setOnClickListener(onClickListener);

        bookmarksRecyclerView = (RecyclerView)findViewById(R.id.bookmarks_recycler_view);
        final RecyclerItemClickListener recyclerItemClickListener =
                new RecyclerItemClickListener(getContext(), onRecycledItemClickListener);
        // This touch listener turns row taps into onItemClick positions.
        bookmarksRecyclerView.addOnItemTouchListener(recyclerItemClickListener);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        layoutManager.setReverseLayout(false);
        bookmarksRecyclerView.setLayoutManager(layoutManager);
        bookmarksRecyclerView.addItemDecoration(new EqualSpacingItemDecoration(
                Utils.convertDpToPx(getContext(), 10), 1));
        // This instance is handed to the adapter below; fill, add and remove all edit it.
        readerBookmarkItemViewAdapterList = new ArrayList<>();
        final ReaderBookmarksAdapter readerBookmarksAdapter =
                new ReaderBookmarksAdapter(readerBookmarkItemViewAdapterList, deleteBookmarkClickListener);
        bookmarksRecyclerView.setAdapter(readerBookmarksAdapter);

        // An empty reference lets get() return null, instead of the field being null, before a
        // callback is set.
        readerBookmarksViewCallbackWeakReference = new WeakReference<>(null);
    }

    private void triggerAddBookmarkAction() {
        if (readerBookmarksViewCallbackWeakReference.get() != null)
            readerBookmarksViewCallbackWeakReference.get().onAddBookmarkButtonClicked(bookmarksEditText.getText().toString());

        // The field is cleared and the keyboard hidden even when no callback is set.
        bookmarksEditText.setText("");
        Utils.hideKeyboardFromView(getContext(), bookmarksEditText);
    }

    public void fillViewWithData(List<ReaderBookmarkItemView.ReaderBookmarkItemViewAdapter> adapterList){
        // Replaces the contents in place. An empty input leaves an empty list, and a full refresh
        // follows.
        if (!readerBookmarkItemViewAdapterList.isEmpty())
            readerBookmarkItemViewAdapterList.clear();

        readerBookmarkItemViewAdapterList.addAll(adapterList);
        Objects.requireNonNull(bookmarksRecyclerView.getAdapter()).notifyDataSetChanged();
    }

    public void setReaderBookmarksViewCallback(ReaderBookmarksViewCallback readerBookmarksViewCallback){
        readerBookmarksViewCallbackWeakReference = new WeakReference<>(readerBookmarksViewCallback);
    }

    public void addBookmarksViewAdapterToList(ReaderBookmarkItemView.ReaderBookmarkItemViewAdapter bookmarkViewAdapter){

        // New bookmarks go to the top. The range change rebinds every row, so old rows get their
        // shifted position tags, e.g. the former row 0 is now tagged 1.
        readerBookmarkItemViewAdapterList.add(0, bookmarkViewAdapter);
        Objects.requireNonNull(bookmarksRecyclerView.getAdapter()).notifyItemInserted(0);
        bookmarksRecyclerView.getAdapter().notifyItemRangeChanged(
                0, readerBookmarkItemViewAdapterList.size());
    }

    public void removeBookmarksViewAdapterAtIndex(int index){

        // Rows after the removed one move up by one, so they are rebound from index onward to
        // refresh their delete-button tags.
        readerBookmarkItemViewAdapterList.remove(index);
        Objects.requireNonNull(bookmarksRecyclerView.getAdapter()).notifyItemRemoved(index);
        bookmarksRecyclerView.getAdapter().notifyItemRangeChanged(
                index, readerBookmarkItemViewAdapterList.size());
    }


    private final View.OnClickListener onClickListener = view -> triggerAddBookmarkAction();

    private final TextView.OnEditorActionListener onEditorActionListener = (v, actionId, event) -> {
        // Only the done action adds. Returning false lets the editor still do its default
        // handling.
        if (actionId == EditorInfo.IME_ACTION_DONE)
            triggerAddBookmarkAction();

        return false;
    };

    private final View.OnClickListener deleteBookmarkClickListener = v -> {
        // The tag is the row position written in onBindViewHolder.
        final int index = Integer.parseInt(v.getTag(R.string.view_tag_key).toString());

        // Ignores a stale tag that points past the end of the list.
        if (index >= readerBookmarkItemViewAdapterList.size())
            return;

        if (readerBookmarksViewCallbackWeakReference.get() != null)
            readerBookmarksViewCallbackWeakReference.get().onRemoveBookmarkButtonClicked(index);
    };

    private final RecyclerItemClickListener.OnRecycledItemClickListener onRecycledItemClickListener =
            new RecyclerItemClickListener.OnRecycledItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {

            if (readerBookmarksViewCallbackWeakReference.get() != null)
                readerBookmarksViewCallbackWeakReference.get().onBookmarkClickedAtIndex(position);
        }

        @Override
        public void onItemLongClick(View view, int position) {
        }
    };

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        final int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
        // Content is 95% of the available width, e.g. 1000 px becomes 950 px.
        final int viewWidth = MeasureSpec.getSize(widthMeasureSpec) * 95 / 100;

        // The page label takes its natural size.
        bookmarkPageTextView.measure(
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // 100dp is left for the add button and padding; at density 2, 950 px leaves 750 px.
        bookmarksEditText.measure(
                MeasureSpec.makeMeasureSpec(viewWidth - Utils.convertDpToPx(getContext(), 100), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // The add button is a square whose side equals the text field's height.
        addBookmarksButton.measure(
                MeasureSpec.makeMeasureSpec(bookmarksEditText.getMeasuredHeight(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(bookmarksEditText.getMeasuredHeight(), MeasureSpec.EXACTLY));

        // The 45dp covers three 15dp gaps used in onLayout: above the label, between label and
        // field, and below the field.
        final int topPanelHeight = bookmarkPageTextView.getMeasuredHeight() +
                bookmarksEditText.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 45);

        topPanel.measure(
                MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(topPanelHeight, MeasureSpec.EXACTLY));

        // The list gets the height left after the panel and another 30dp.
        bookmarksRecyclerView.measure(
                MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(parentHeight -
                        (topPanel.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 30)), MeasureSpec.EXACTLY));

        setMeasuredDimension(
                MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(parentHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // One 15dp spacing drives every gap below.
        int padding = Utils.convertDpToPx(getContext(), 15);

        // The panel is centered horizontally, one padding from the top.
        int left = (getMeasuredWidth() - topPanel.getMeasuredWidth()) / 2;
        int right = left + topPanel.getMeasuredWidth();
        int top = padding;
        int bottom = top + topPanel.getMeasuredHeight();
        topPanel.layout(left, top, right, bottom);

        // The label sits inside the panel, inset by padding from its top-left corner.
        left = topPanel.getLeft() + padding;
        top = topPanel.getTop() + padding;
        right = left + bookmarkPageTextView.getMeasuredWidth();
        bottom = top + bookmarkPageTextView.getMeasuredHeight();
        bookmarkPageTextView.layout(left, top, right, bottom);

        left = bookmarkPageTextView.getLeft();
        // The text field aligns with the label's left edge, one padding below it.
        top = bookmarkPageTextView.getBottom() + padding;
        right = left + bookmarksEditText.getMeasuredWidth();
        bottom = top + bookmarksEditText.getMeasuredHeight();
        bookmarksEditText.layout(left, top, right, bottom);

        // The button is right-aligned inside the panel, level with the text field's top.
        right = topPanel.getRight() - padding;
        left = right - addBookmarksButton.getMeasuredWidth();
        top = bookmarksEditText.getTop();
        bottom = top + addBookmarksButton.getMeasuredHeight();
        addBookmarksButton.layout(left, top, right, bottom);

        left = (getMeasuredWidth() - bookmarksRecyclerView.getMeasuredWidth()) / 2;
        // The list is centered, half a padding below the panel.
        top = topPanel.getBottom() + (padding / 2);
        right = left + bookmarksRecyclerView.getMeasuredWidth();
        bottom = top + bookmarksRecyclerView.getMeasuredHeight();
        bookmarksRecyclerView.layout(left, top, right, bottom);
    }

}
