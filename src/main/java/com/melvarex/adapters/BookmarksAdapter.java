/*
 * Shows a bookmark list in which some entries are section headers and the rest are bookmarks with
 * a delete button. Each entry's isHeader flag picks its view type, and that type picks both the
 * layout used at creation and the path taken at binding. Both holder kinds are handled through the
 * bookmark item holder type. Every bookmark row is given the one delete listener passed to the
 * constructor.
 */
package com.melvarex.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.vanlife.R;
import com.melvarex.views.bookmarks.BookmarkHeaderView;
import com.melvarex.views.bookmarks.BookmarkItemView;

import java.util.List;

public class BookmarksAdapter extends RecyclerView.Adapter<BookmarkItemView.BookmarkItemViewHolder> {
    /**
     * These two values are only compared with each other, so they just need to differ.
     */
    private final static int TYPE_HEADER = 1;
    private final static int TYPE_DEFAULT = 2;

    private final List<BookmarkItemView.BookmarkItemViewAdapter> bookmarkItemViewAdapterList;
    private final View.OnClickListener deleteBookmarkClickListener;

    public BookmarksAdapter(@NonNull List<BookmarkItemView.BookmarkItemViewAdapter> bookmarkItemViewAdapterList, View.OnClickListener deleteBookmarkClickListener) {
        this.bookmarkItemViewAdapterList = bookmarkItemViewAdapterList;
        this.deleteBookmarkClickListener = deleteBookmarkClickListener;
    }

    @Override
    public int getItemViewType(int position) {
        // The list is read live, so the flag of whichever entry is at this position now decides
        // the type.
        return this.bookmarkItemViewAdapterList.get(position).isHeader ? TYPE_HEADER : TYPE_DEFAULT;
    }

    @NonNull
    @Override
    public BookmarkItemView.BookmarkItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_HEADER) {
            BookmarkHeaderView bookmarkHeaderView = (BookmarkHeaderView) layoutInflater.inflate(R.layout.bookmark_header_layout, parent, false);
            // The header holder is returned through the item holder type, so it has to be a
            // subtype of it.
            return new BookmarkHeaderView.BookmarkHeaderHolder(bookmarkHeaderView);
        } else {
            BookmarkItemView bookmarkItemView = (BookmarkItemView) layoutInflater.inflate(R.layout.bookmark_item_layout, parent, false);
            return new BookmarkItemView.BookmarkItemViewHolder(bookmarkItemView);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull BookmarkItemView.BookmarkItemViewHolder holder, int position) {
        if (this.getItemViewType(position) == TYPE_HEADER) {
            holder.getBookmarkHeaderView().fillViewWithData(this.bookmarkItemViewAdapterList.get(position));
        } else {
            BookmarkItemView bookmarkItemView = (BookmarkItemView) holder.itemView;
            // Each bookmark row receives its position from the most recent bind together with the
            // shared listener.
            bookmarkItemView.setUpDeleteBookmarkButton(position, this.deleteBookmarkClickListener);
            bookmarkItemView.fillViewWithData(this.bookmarkItemViewAdapterList.get(position));
        }
    }

    @Override
    public int getItemCount() {
        return this.bookmarkItemViewAdapterList.size();
    }
}
