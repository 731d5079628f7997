/*
 * Builds the replay list screen: onCreateView inflates the layout, wires the shared VideosFragment
 * fields to its views and requests a video count, filtered by the search text or not, with results
 * going to the handlers it inherits. Three triggers send the same kind of count request: view
 * creation, a submitted or cleared search, and the date button that flips the sort order. The
 * search text and sort order are kept in fragment fields and copied to the adapter, so each
 * request and the list display agree on them.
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

/**
 * Replays list built on VideosFragment, whose fields (mLive, mOrder, searchText, videos) it fills
 * in and reuses.
 */
public class ReplaysFragment extends VideosFragment {

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // 0 is passed to the adapter and as the last argument of every count request made here.
        mLive = 0;
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_replays, container, false);

        almevoApiClient = MainActivity.almevoApiClient();
        headerProgress = rootView.findViewById(R.id.linlaHeaderProgress);
        dateButton = rootView.findViewById(R.id.date);

        // The adapter gets the current order and search text so it matches the requests sent
        // below.
        adapter = new VideoAdapter(this, videos, mLive, mOrder);
        emptyView = rootView.findViewById(R.id.emptyReplays);
        adapter.searchText = searchText;

        searchView = rootView.findViewById(R.id.search_bar);
        searchView.setQuery("", false);

        searchView.clearFocus();
        searchView.onActionViewCollapsed();

        // Each drawable is mutated before tinting so the filter does not spread to other views
        // sharing its state; SRC_IN keeps the drawable's shape and paints it baseColor. Any
        // exception, such as a missing background or context, is swallowed, and the view is still
        // returned untinted.
        try {
            int color = this.getContext().getResources().getColor(R.color.baseColor);

            Drawable background = dateButton.getBackground().mutate();
            PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
            background.setColorFilter(filter);
            dateButton.setBackground(background);

            background = searchView.getBackground().mutate();
            filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
            background.setColorFilter(filter);
            searchView.setBackground(background);

            ProgressBar progressBar = rootView.findViewById(R.id.pbHeaderProgress);
            Drawable progress = progressBar.getIndeterminateDrawable().mutate();
            PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
            progress.setColorFilter(colorFilter);
            progressBar.setProgressDrawable(progress);
        } catch (Exception e) {

        }

        // Inside the anonymous listeners this names the listener, so me keeps a handle on the
        // fragment for its fields and method references.
        ReplaysFragment me = this;
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                me.searchText = query;
                searchView.clearFocus();
                adapter.searchText = me.searchText;
                rxIoHelper.call(
                        almevoApiClient.qteMaxVideosWithSearch(User.getInstance(null).dbID,me.searchText,mLive),
                        me::qteMaxVideosWithSearchResponse,
                        me::videosError
                );
                // Returning false lets the SearchView also run its default submit handling after
                // the request is sent.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Only clearing the text acts: it resets the search, collapses the view and
                // requests the unfiltered count; other edits wait for a submit.
                if(newText.length() == 0) {
                    me.searchText = "";
                    searchView.clearFocus();
                    searchView.setFocusable(false);
                    searchView.setIconified(true);
                    adapter.searchText = me.searchText;
                    rxIoHelper.call(
                            almevoApiClient.qteMaxVideos(User.getInstance(null).dbID, mLive),
                            me::qteMaxVideosResponse,
                            me::videosError
                    );
                }
                return false;
            }
        });

        collection = rootView.findViewById(R.id.list_replays);
        collection.setAdapter(adapter);
        collection.setEmptyView(emptyView);

        swipeRefreshLayout = rootView.findViewById(R.id.refresh_replays);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.baseColor);

        // The header progress shows while the first count request runs.
        headerProgress.setVisibility(View.VISIBLE);

        // A searchText set before this view was created selects the filtered request; e.g. "news"
        // calls qteMaxVideosWithSearch, while null or an empty string calls qteMaxVideos.
        if(searchText != null && searchText.length() > 0) {
            rxIoHelper.call(
                    almevoApiClient.qteMaxVideosWithSearch(User.getInstance(null).dbID,this.searchText,mLive),
                    this::qteMaxVideosWithSearchResponse,
                    this::videosError
            );
        } else {
            rxIoHelper.call(
                    almevoApiClient.qteMaxVideos(User.getInstance(null).dbID,mLive),
                    this::qteMaxVideosResponse,
                    this::videosError
            );
        }

        collection.requestFocus();
        collection.setClickable(true);

        if(mOrder == 0) {
            dateButton.setImageResource(R.drawable.fleche_bas_altrad);
        } else {
            dateButton.setImageResource(R.drawable.fleche_haut_altrad);
        }

        // Each press flips mOrder between 0 and 1, switches the icon to match, empties the list so
        // rows in the old order vanish at once, and refetches the count under the same search rule
        // as the initial load.
        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                videos.clear();
                adapter.notifyDataSetChanged();
                if(mOrder == 0) {
                    dateButton.setImageResource(R.drawable.fleche_haut_altrad);
                    mOrder = 1;
                } else {
                    dateButton.setImageResource(R.drawable.fleche_bas_altrad);
                    mOrder = 0;
                }
                adapter.setOrder(mOrder);

                if(searchText != null && searchText.length() > 0) {
                    rxIoHelper.call(
                            almevoApiClient.qteMaxVideosWithSearch(User.getInstance(null).dbID,searchText,mLive),
                            me::qteMaxVideosWithSearchResponse,
                            me::videosError
                    );
                } else {
                    rxIoHelper.call(
                            almevoApiClient.qteMaxVideos(User.getInstance(null).dbID,mLive),
                            me::qteMaxVideosResponse,
                            me::videosError
                    );
                }
            }
        });

        return rootView;
    }
}
