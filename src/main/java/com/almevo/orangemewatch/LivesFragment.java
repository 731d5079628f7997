/*
 * Shows the live-video list by reusing the video screen logic inherited from VideosFragment, with
 * mLive fixed to 1. On view creation it builds the adapter over the inherited videos list, tints
 * the controls, and sends a first count request. Every reload, whether from the search bar, the
 * sort button or the first load, calls qteMaxVideosWithSearch when searchText holds text and
 * qteMaxVideos otherwise; the inherited response and error handlers take it from there. The
 * fragment's searchText and mOrder are copied into the adapter each time they change, so both
 * always describe the same query.
 */
package com.almevo.orangemewatch;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import com.almevo.orangemewatch.video.VideoAdapter;

public class LivesFragment extends VideosFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Set before the adapter is built and before any request is sent, since both receive mLive
        // as an argument.
        mLive = 1;

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_lives, container, false);

        // Takes the single client created in MainActivity's static initializer rather than
        // building a new one.
        almevoApiClient = MainActivity.almevoApiClient();

        headerProgress = rootView.findViewById(R.id.linlaHeaderProgress);
        dateButton = rootView.findViewById(R.id.date);
        // The adapter wraps the inherited videos list itself, so clearing that list and notifying
        // the adapter empties the screen; it starts with the current mOrder.
        adapter = new VideoAdapter(this, videos, mLive, mOrder);
        emptyView = rootView.findViewById(R.id.emptyLives);
        // The adapter keeps its own copy of the search text, so every change to searchText below
        // is mirrored here by hand.
        adapter.searchText = searchText;
        searchView = rootView.findViewById(R.id.search_bar);
        // The search bar is reset to empty and collapsed on each view creation, while the
        // searchText field keeps its earlier value for the first load. The listener is attached
        // only afterwards, so this reset does not fire the empty-text reload.
        searchView.setQuery("", false);
        searchView.clearFocus();
        searchView.onActionViewCollapsed();

        // Any exception during tinting is ignored, so a missing background leaves default colors
        // but view creation still completes.
        try {
            int mainColor = getContext().getResources().getColor(R.color.baseColor);
            // mutate() gives this button its own drawable state, so the tint does not spread to
            // other views sharing the same background resource.
            final Drawable date = dateButton.getBackground().mutate();
            date.setColorFilter(new PorterDuffColorFilter(mainColor, PorterDuff.Mode.SRC_IN));
            dateButton.setBackground(date);
            final Drawable seek = searchView.getBackground().mutate();
            seek.setColorFilter(new PorterDuffColorFilter(mainColor, PorterDuff.Mode.SRC_IN));
            searchView.setBackground(seek);

            // Progress bar
            ProgressBar pb = rootView.findViewById(R.id.pbHeaderProgress);
            final Drawable progress = pb.getIndeterminateDrawable().mutate();
            progress.setColorFilter(new PorterDuffColorFilter(mainColor, PorterDuff.Mode.SRC_IN));
            pb.setProgressDrawable(progress);
        }
        catch (Exception e) {

        }

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // A submit stores the query, updates the adapter and re-counts with the search
                // filter.
                searchText = query;
                searchView.clearFocus();
                adapter.searchText = searchText;
                rxIoHelper.call(almevoApiClient.qteMaxVideosWithSearch(User.getInstance(null).dbID, searchText, mLive),
                        LivesFragment.this::qteMaxVideosWithSearchResponse, LivesFragment.this::videosError);
                // Returning false lets SearchView also run its default submit handling.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing text does nothing until it is submitted; only clearing the field resets
                // the search and reloads the unfiltered count.
                if (newText.length() == 0) {
                    searchText = "";
                    searchView.clearFocus();
                    searchView.setFocusable(false);
                    searchView.setIconified(true);
                    adapter.searchText = searchText;
                    rxIoHelper.call(almevoApiClient.qteMaxVideos(User.getInstance(null).dbID, mLive),
                            LivesFragment.this::qteMaxVideosResponse, LivesFragment.this::videosError);
                }
                return false;
            }
        });

        collection = rootView.findViewById(R.id.list_lives);

        collection.setAdapter(adapter);

        // The ListView shows emptyLives by itself whenever the adapter reports no rows.
        collection.setEmptyView(emptyView);

        swipeRefreshLayout = rootView.findViewById(R.id.refresh_lives);
        // The fragment itself is the refresh listener, using the implementation inherited from
        // VideosFragment.
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.baseColor);

        // The header spinner is made visible before the first request is sent.
        headerProgress.setVisibility(View.VISIBLE);
        // A search kept from an earlier view of this fragment is applied to the first load, even
        // though the search bar itself was just cleared.
        if( searchText != null && searchText.length() > 0) {
            rxIoHelper.call(almevoApiClient.qteMaxVideosWithSearch(User.getInstance(null).dbID, searchText, mLive),
                    this::qteMaxVideosWithSearchResponse, this::videosError);
        }
        else {
            rxIoHelper.call(almevoApiClient.qteMaxVideos(User.getInstance(null).dbID, mLive),
                    this::qteMaxVideosResponse, this::videosError);
        }

        collection.requestFocus();
        collection.setClickable(true);

        // flèche du bouton de tri selon l'ordre courant
        if (mOrder == 0) {
            dateButton.setImageResource(R.drawable.fleche_bas_altrad);
        }
        else {
            dateButton.setImageResource(R.drawable.fleche_haut_altrad);
        }

        //action du bouton de tri
        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Old rows are removed before the order flips, so the list does not show stale
                // entries while the reload is in flight.
                videos.clear();
                adapter.notifyDataSetChanged();
                //inversion ordre du tri
                if(mOrder == 0) {
                    dateButton.setImageResource(R.drawable.fleche_haut_altrad);
                    mOrder = 1;
                }
                else {
                    dateButton.setImageResource(R.drawable.fleche_bas_altrad);
                    mOrder = 0;
                } //changement d'ordre de tri
                // The adapter gets the new order before the request goes out, so the reloaded rows
                // follow it.
                adapter.setOrder(mOrder);
                // Same branch as the first load: an active search keeps its filter after the order
                // changes.
                if (searchText != null && searchText.length() > 0) {
                    rxIoHelper.call(almevoApiClient.qteMaxVideosWithSearch(User.getInstance(null).dbID, searchText, mLive),
                            LivesFragment.this::qteMaxVideosWithSearchResponse, LivesFragment.this::videosError);
                }
                else {
                    rxIoHelper.call(almevoApiClient.qteMaxVideos(User.getInstance(null).dbID, mLive),
                            LivesFragment.this::qteMaxVideosResponse, LivesFragment.this::videosError);
                }
            }
        });
        return rootView;
    }

}
