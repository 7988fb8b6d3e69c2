/*
 * Hosts a view pager with one page per RSS feed from the shared data holder and opens it on the
 * feed whose title was requested. The title comes from the fragment arguments on first creation
 * and from saved state after recreation, and is saved again under the same "title" key.
 * onViewCreated loads the feed list, fills the top view with titles in list order, then builds the
 * pager, whose pages are created on demand from the same list.
 */
package com.melvarex.controllers;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.melvarex.adapters.ViewPagerFragmentAdapter;
import com.melvarex.model.RssFeed;
import com.melvarex.vanlife.GenericMagDataHolder;
import com.melvarex.vanlife.R;
import com.melvarex.views.rss.RssFeedParentLayout;

import java.util.ArrayList;
import java.util.List;

public class RssFeedParentFragment extends Fragment {

    /**
     * Empty after onCreate, then replaced by the data holder's list in onViewCreated; page
     * positions are indexes into it.
     */
    private List<RssFeed> rssFeedList;
    private RssFeedParentLayout rssFeedParentLayout;
    private String selectedRssFeedTitle;

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment RssFeedParentFragment.
     */

    public static RssFeedParentFragment newInstance(final String starterRssFeedTitle) {
        final RssFeedParentFragment myFragment = new RssFeedParentFragment();
        final Bundle args = new Bundle();
        // The key matches the one onSaveInstanceState writes and onViewCreated reads.
        args.putString("title",starterRssFeedTitle);
        myFragment.setArguments(args);
        return myFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rssFeedList = new ArrayList<>();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rssFeedParentLayout = (RssFeedParentLayout) inflater.inflate(R.layout.rss_feed_parent_layout, container,false);
        return rssFeedParentLayout;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putString("title",selectedRssFeedTitle);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final GenericMagDataHolder dh = GenericMagDataHolder.getSharedInstance();
        rssFeedList = dh.getRssFeedList();

        // Saved state wins over the arguments, so after recreation the pager reopens on the saved
        // title rather than the starting one.
        if (savedInstanceState != null){
            selectedRssFeedTitle = savedInstanceState.getString("title");
        } else {
            selectedRssFeedTitle = requireArguments().getString("title");
        }
        //fill top view
        List<String> rssFeedTitleList = new ArrayList<>();
        for (RssFeed rssFeed : rssFeedList){
            rssFeedTitleList.add(rssFeed.getTitle());
        }
        rssFeedParentLayout.fillViewWithData(rssFeedTitleList);

        setUpViewPager();

    }

    private void setUpViewPager() {
        ViewPagerFragmentAdapter viewPagerFragmentAdapter = new ViewPagerFragmentAdapter(getChildFragmentManager());
        // Pages are built lazily per position; the child fragment manager makes them children of
        // this fragment.
        viewPagerFragmentAdapter.setViewPagerFragmentDelegate(position -> RssFeedListFragment.newInstance(rssFeedList.get(position).getTitle()));

        // Stays 0 when no title matches; for titles [A, B, C] and selection "B" it becomes 1. With
        // duplicate titles the last match wins, since the loop does not stop early.
        int selectedIndex = 0;
        for (int i = 0; i < rssFeedList.size(); i++){
            RssFeed rssFeed = rssFeedList.get(i);
            viewPagerFragmentAdapter.addFragmentTitle(rssFeed.getTitle());
            if (TextUtils.equals(rssFeed.getTitle(), selectedRssFeedTitle)){
                selectedIndex = i;
            }
        }
        rssFeedParentLayout.getViewPager().setAdapter(viewPagerFragmentAdapter);
        rssFeedParentLayout.getViewPager().setCurrentItem(selectedIndex);
    }

}
