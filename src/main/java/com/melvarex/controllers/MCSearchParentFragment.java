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
 * Tab of the MC search: a toolbar with the tab's title above the MCSearchFragment.
 */
public class MCSearchParentFragment extends Fragment {

    public static MCSearchParentFragment newInstance(String title) {
        MCSearchParentFragment fragment = new MCSearchParentFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FullscreenFragmentLayout layout = (FullscreenFragmentLayout) inflater.inflate(R.layout.full_screen_fragment_layout, container, false);
        layout.setTitle(requireArguments().getString("title"));
        return layout;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction().replace(R.id.content_layout, new MCSearchFragment()).commit();
        }
    }
}
