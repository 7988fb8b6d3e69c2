/*
 * Shows the details of one content item by placing an IssueDetailsFragment, built from a content
 * id, in the main container. The id comes from the launching intent or, after recreation, from
 * saved state. A floating button acts as back.
 */
package com.melvarex.controllers;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.melvarex.vanlife.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * Activity for issue details
 */
public class IssueDetailsActivity extends AppCompatActivity {
    private String selectedContentId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.issue_details_activity);

        // On the first launch the id comes from the "contentId" extra; after recreation it comes
        // from the value saved in onSaveInstanceState.
        if(savedInstanceState == null) {
            selectedContentId = getIntent().getStringExtra("contentId");
        }
        else {
            selectedContentId = savedInstanceState.getString("contentId");
        }

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener((view) -> onBackPressed());

        // This runs on every onCreate, including recreation, so a restored fragment is replaced by
        // a new one built from the same id.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        IssueDetailsFragment fragment = IssueDetailsFragment.newInstance(selectedContentId);
        ft.replace(R.id.main_fragment_container, fragment);
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the id lets the activity rebuild the fragment without relying on the intent.
        outState.putString("contentId", selectedContentId);
    }
}
