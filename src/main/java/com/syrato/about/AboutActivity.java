package com.syrato.about;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.cache.R;

/**
 * Shows AboutFragment with the about info it was started with; Up and Back close it.
 */
public class AboutActivity extends AppCompatActivity {

    /**
     * The about info comes from AboutFragment.AboutInfoProvider.getAboutInfo() and becomes the
     * fragment's arguments.
     */
    public static Intent createIntent(Context context, Bundle aboutInfo) {
        Intent intent = new Intent(context, AboutActivity.class);
        // The entries become extras here, and onCreate hands the extras to the fragment as its
        // arguments.
        intent.putExtras(aboutInfo);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.about_title);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // After recreation the fragment manager restores the fragment.
        if (savedInstanceState == null) {
            AboutFragment fragment = new AboutFragment();
            // The fragment calls requireArguments, so an intent without extras makes it throw.
            // createIntent supplies them.
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up finishes the activity, so it behaves like Back.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
