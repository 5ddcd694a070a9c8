/*
 * Lists the saved favorites through a cursor loader bound to FAVORITES_URI. Each provider
 * notification on that URI makes the loader re-query and hand a new cursor to the adapter. The
 * adapter releases its cursor when the loader resets.
 */
package com.zenrivex.jobhub.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.zenrivex.jobhub.R;
import com.zenrivex.jobhub.dao.FavoriteDataHelper;
import com.zenrivex.jobhub.ui.adapter.FavoritesAdapter;

import me.imid.common.data.AppData;

/**
 * Second tab of the main screen: the saved career talks, read from the favorites table through a
 * loader, so the list follows every change to that table.
 */
public class FavoritesFragment extends SherlockFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {

    private ListView mListView;

    private FavoritesAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favorites, container, false);
        mListView = (ListView) view.findViewById(R.id.listview);
        // The empty view replaces the list whenever the adapter has no rows, including before the
        // first load finishes.
        mListView.setEmptyView(view.findViewById(android.R.id.empty));
        mAdapter = new FavoritesAdapter(getActivity(), mListView);
        mListView.setAdapter(mAdapter);

        // Loader id 0 is this fragment's only loader. When the view is rebuilt, initLoader
        // reconnects to the existing loader and delivers its last cursor instead of starting over.
        getLoaderManager().initLoader(0, null, this);
        return view;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Uses the application context, so the loader holds no reference to the activity.
        return new FavoriteDataHelper().getCursorLoader(AppData.getContext());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Receives each new cursor the loader delivers after a favorites change.
        mAdapter.changeCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Clears the adapter's cursor when the loader is reset, so the list stops reading a cursor
        // the loader is about to close.
        mAdapter.changeCursor(null);
    }
}
