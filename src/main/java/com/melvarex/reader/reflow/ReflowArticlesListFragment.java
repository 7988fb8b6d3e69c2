/*
 * Lists the articles of the hosting ReflowActivity and forwards taps to the host. onAttach
 * requires the context to implement ArticleSelectedListener. onViewCreated copies the activity's
 * article list, builds one ArticleListItemViewAdapter per article in the same order and hands them
 * to ReflowArticlesListView. A tap in the list comes back through reflowArticlesListViewCallback
 * and goes to the host by index. highlightArticleAtIndex moves the highlight the other way.
 * setCurrentArticleIndex affects the initial highlight only if it is called before onViewCreated
 * builds the adapters.
 */
package com.melvarex.reader.reflow;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.melvarex.model.ReflowArticle;
import com.melvarex.reader.reflow.ReflowArticleListItemView.ArticleListItemViewAdapter;
import com.melvarex.vanlife.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class ReflowArticlesListFragment extends Fragment {

    private ReflowArticlesListView reflowArticlesListView;

    private List<ReflowArticle> articlesList;
    private List<ArticleListItemViewAdapter> articleListItemViewAdapterList;

    private String issueRootPath;

    /**
     * Compared with each list position when the adapters are built; it defaults to 0, so the first
     * article is marked if it is never set.
     */
    private int currentArticleIndex;

    /**
     * Set in onAttach and cleared in onDetach; the tap callback calls it directly, so taps must
     * only arrive while the fragment is attached.
     */
    private ArticleSelectedListener articleSelectedListener;

    public ReflowArticlesListFragment() {

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        reflowArticlesListView = (ReflowArticlesListView) inflater.inflate(R.layout.reflow_articles_list_layout, container, false);
        return reflowArticlesListView;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host does not implement
        // ArticleSelectedListener.
        articleSelectedListener = (ArticleSelectedListener) context;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The list view holds this callback only weakly; the final field below keeps it alive for
        // as long as this fragment exists.
        reflowArticlesListView.setReflowArticlesListViewCallback(reflowArticlesListViewCallback);

        final ReflowActivity reflowActivity = (ReflowActivity) requireActivity();
        articlesList = new ArrayList<>();
        // Copying into a new list means later changes to the activity's list do not shift the
        // indexes used here.
        articlesList.addAll(reflowActivity.getArticlesList());

        issueRootPath = reflowActivity.getIssueRootPath();

        fillReflowViewAdaptersFromModel();

        reflowArticlesListView.fillViewWithData(articleListItemViewAdapterList);
    }

    public void setCurrentArticleIndex(final int currentArticleIndex) {
        this.currentArticleIndex = currentArticleIndex;
    }

    private void fillReflowViewAdaptersFromModel() {
        articleListItemViewAdapterList = new ArrayList<>();
        for (int articleIndex = 0; articleIndex < articlesList.size(); articleIndex++) {
            ArticleListItemViewAdapter articleListItemViewAdapter = new ArticleListItemViewAdapter();

            final ReflowArticle article = articlesList.get(articleIndex);

            articleListItemViewAdapter.title = article.title;
            articleListItemViewAdapter.description = article.subtitle;

            // Collections.min and max throw NoSuchElementException if an article has no associated
            // pages.
            int minRange = Collections.min(article.getAssociatedPagesNumbers());
            int maxRange = Collections.max(article.getAssociatedPagesNumbers());

            // Pages 12, 13 and 14 give min 12 and max 14 and use the range string; a single page 7
            // gives min equal to max and uses the single-page string.
            if (maxRange > minRange) {
                articleListItemViewAdapter.pages = getString(R.string.article_pages_range, minRange, maxRange);
            } else {
                articleListItemViewAdapter.pages = getString(R.string.page_number, maxRange);
            }

            // The thumbnail name is the first page number minus one, so an article starting on
            // page 12 reads issueRootPath/thumbCache/11.bin; Locale.US keeps the digits ASCII
            // whatever the device locale.
            final int index = Collections.min(article.getAssociatedPagesNumbers()) - 1;
            articleListItemViewAdapter.thumbFilePath = String.format(Locale.US, "%s/thumbCache/%d.bin", issueRootPath, index);

            // Marks the row whose position equals currentArticleIndex, which the list view reads
            // to choose its initial scroll position.
            articleListItemViewAdapter.isSelected = currentArticleIndex == articleIndex;

            // The accessibility text is built from the title and the already formatted pages
            // string.
            articleListItemViewAdapter.accessibilityDescription = getString(R.string.access_reflow_article_description, articleListItemViewAdapter.title, articleListItemViewAdapter.pages);

            articleListItemViewAdapterList.add(articleListItemViewAdapter);
        }
    }

    public void highlightArticleAtIndex(final int index, final boolean animate) {
        // The index must lie within the rows built in onViewCreated; the list view clears the old
        // highlight and scrolls only when animate is true.
        reflowArticlesListView.selectArticleFromListViewAtPosition(index, animate);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        articleSelectedListener = null;
    }

    /* ---------------------------------- */
    /* Articles list View callback interface */
    /* ---------------------------------- */
    private final ReflowArticlesListView.ReflowArticlesListViewCallback reflowArticlesListViewCallback = articleIndex -> articleSelectedListener.onArticleSelectedAtIndex(articleIndex);

    /* ---------------------------------- */
    /* Articles selected listener interface */
    /* ---------------------------------- */
    public interface ArticleSelectedListener {

        /**
         * The position matches the index in the activity's article list, because rows are built in
         * the same order.
         */
        void onArticleSelectedAtIndex(final int articleIndex);
    }
}
