package com.melvarex.controllers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.melvarex.vanlife.R;
import com.melvarex.views.plus.FullscreenFragmentLayout;

/**
 * Tab of the bookmarks: a toolbar above the BookmarksFragment.
 */
public class BookmarksParentFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FullscreenFragmentLayout layout = (FullscreenFragmentLayout) inflater.inflate(R.layout.full_screen_fragment_layout, container, false);
        layout.setTitle(getString(R.string.bookmarks));
        return layout;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction().replace(R.id.content_layout, new BookmarksFragment()).commit();
        }
    }
}
