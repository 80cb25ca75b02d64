/*
 * Shows all stored backgrounds in a grid and passes user actions to the host activity. The grid's
 * adapter also serves as the loader callback, so the LoaderManager fills it with background ids. A
 * tap reports the id at the tapped position, and the add-picture menu item asks the host to add a
 * new image.
 */
package com.syrato.diary.background;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;

import app.cache.check.Preconditions;

import com.syrato.diary.R;

public class BackgroundFragment extends Fragment {

    private FragmentListener listener;


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_add_picture) {
            // Still falls through to super, so the method returns whatever the base class returns.
            listener.onAddPicture();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        FragmentActivity activity = getActivity();
        Preconditions.requireNonNull(activity);

        // Serves both as the grid adapter and as the loader callbacks registered below.
        final BackgroundGridAdapter adapter = new BackgroundGridAdapter(activity);

        GridView grid = view.findViewById(R.id.grid);

        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listener.onBackgroundSelected(adapter.getBackgroundId(position));
            }
        });

        // Loader id 1, with no arguments; initLoader reuses an existing loader with that id, for
        // example after rotation, instead of querying again.
        LoaderManager.getInstance(this).initLoader(1, null, adapter);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement FragmentListener, or this cast throws
        // ClassCastException.
        listener = (FragmentListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Required for onCreateOptionsMenu to be called, so that the add-picture item appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.background_fragment, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.background_fragment, container, false);
    }

    @Override
    public void onDetach() {
        listener = null;

        super.onDetach();
    }

    public interface FragmentListener {

        void onAddPicture();

        void onBackgroundSelected(long id);
    }
}
