package com.melvarex.adapters;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class ViewPagerFragmentAdapter extends FragmentStatePagerAdapter {

    private final List<String> fragmentTitleList = new ArrayList<>();
    private ViewPagerFragmentDelegate viewPagerFragmentDelegate;

    public ViewPagerFragmentAdapter(@NonNull FragmentManager fm) {
        super(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    public void setViewPagerFragmentDelegate(ViewPagerFragmentDelegate viewPagerFragmentDelegate) {
        this.viewPagerFragmentDelegate = viewPagerFragmentDelegate;
    }

    public void addFragmentTitle(String title) {
        fragmentTitleList.add(title);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return viewPagerFragmentDelegate.get(position);
    }

    @Override
    public int getCount() {
        return fragmentTitleList.size();
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        return fragmentTitleList.get(position);
    }

    public interface ViewPagerFragmentDelegate {
        Fragment get(int position);
    }
}
