/*
 * Feeds the article rows of the reflow list to a RecyclerView. Each row is a
 * ReflowArticleListItemView inflated from reflow_articles_list_row_layout and filled from the data
 * holder at the same position.
 */
package com.melvarex.reader.reflow;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.reader.reflow.ReflowArticleListItemView.ArticleListItemViewHolder;
import com.melvarex.vanlife.R;

import java.util.List;

public class ReflowArticleListAdapter extends
		RecyclerView.Adapter<ArticleListItemViewHolder> {

	/**
	 * The caller's list is stored, not copied, so its size and contents decide the rows at each
	 * bind.
	 */
	private final List<ReflowArticleListItemView.ArticleListItemViewAdapter> articleListItemViewAdapterList;

	public ReflowArticleListAdapter(
			List<ReflowArticleListItemView.ArticleListItemViewAdapter> articleItemViewAdapterList) {
		super();
        articleListItemViewAdapterList = articleItemViewAdapterList;
	}

	@Override
	public ArticleListItemViewHolder onCreateViewHolder(
			ViewGroup viewGroup, int position) {
		// The row layout's root must be a ReflowArticleListItemView for this cast and for the view
		// holder.
		ReflowArticleListItemView itemView = (ReflowArticleListItemView) LayoutInflater
				.from(viewGroup.getContext()).inflate(
						R.layout.reflow_articles_list_row_layout, viewGroup,
						false);

		return new ArticleListItemViewHolder(itemView);
	}

	@Override
	public void onBindViewHolder(ArticleListItemViewHolder viewHolder, int position) {
		viewHolder.getReflowArticleListItemView().fillViewWithData(
				articleListItemViewAdapterList.get(position));
	}

	@Override
	public int getItemCount() {
		return articleListItemViewAdapterList.size();
	}
}
