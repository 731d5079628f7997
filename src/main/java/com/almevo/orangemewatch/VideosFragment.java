/*
 * Loads the user's video list from the Almevo API in two steps and shows it in a ListView backed
 * by the shared videos list. refreshList first asks for the total count, using the search endpoint
 * when searchText is non-empty. The count handler then fills videos with that many placeholder
 * Video objects and requests a first batch of at most maxVideosToGet descriptors. videosResponse
 * copies that batch into the matching slots. Every success or error path that ends a load hides
 * the swipe spinner and headerProgress. playVideo records a view and opens ExoPlayerActivity for
 * the tapped row.
 */
package com.almevo.orangemewatch;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.almevo.orangemewatch.video.ExoPlayerActivity;
import com.almevo.orangemewatch.video.Video;
import com.almevo.orangemewatch.video.VideoAdapter;
import com.almevo.orangemewatch.video.VideoAdapterHandler;
import com.almevo.orangemewatch.video.VideoAdapterHandlerFragment;
import com.almevo.almevo_android.almevo_rest_api_client.AlmevoApiClient;
import com.almevo.almevo_android.almevo_rest_api_client.AlmevoApiException;
import com.almevo.almevo_android.almevo_rest_api_client.AlmevoService;
import com.almevo.utils.Base64;
import com.almevo.utils.RxIoHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import retrofit2.HttpException;

public class VideosFragment
    extends VideoAdapterHandlerFragment
    implements SwipeRefreshLayout.OnRefreshListener, VideoAdapterHandler
    {
    /**
     * Source of every request in this fragment; it must be set before refreshList or playVideo
     * runs.
     */
    public AlmevoApiClient almevoApiClient;
    public RxIoHelper rxIoHelper = new RxIoHelper();
    ListView collection;
    TextView emptyView;
    VideoAdapter adapter;
    ImageButton dateButton;
    public ArrayList<Video> videos = new ArrayList<>();
    /**
     * Live filter sent with every count and batch request; when a descriptor carries no live flag,
     * a non-zero value also marks its Video as live.
     */
    public int mLive = 0;
    /**
     * Sort order passed through to the batch requests only; the count requests do not take it.
     */
    int mOrder = 0;
    /**
     * Upper bound on how many descriptors the first batch asks for; smaller totals ask for exactly
     * the total.
     */
    static int maxVideosToGet = 9;
    public LinearLayout headerProgress;
    public SwipeRefreshLayout swipeRefreshLayout;
    /**
     * When non-null and non-empty, refreshList and the count handler switch to the search
     * endpoints and pass this text along.
     */
    String searchText;
    SearchView searchView;

    @Override
    public void onDestroyView()
    {
        // Stops each Video's download before the list is emptied, so no entry is dropped while its
        // download is still running.
        if (videos.size()>0)
        {
            for(int i=0;i<videos.size();i++)
            {
                videos.get(i).stopDownload();
            }
            videos.clear();
        }


        super.onDestroyView();
    }

    @Override
    public void onRefresh()
    {
        // Shows the spinner explicitly, because the handlers below turn it off when the load
        // finishes.
        swipeRefreshLayout.setRefreshing(true);
        refreshList();
    }

    public void refreshList()
    {

        // Emptied at once, so stale entries are gone before the count reply rebuilds the
        // placeholders.
        videos.clear();
        if(searchText!=null && searchText.length()>0)
        {
            rxIoHelper.call(
                    almevoApiClient.qteMaxVideosWithSearch(User.getInstance(null).dbID, searchText, mLive),
                    this::qteMaxVideosWithSearchResponse,
                    this::videosError
            );
        }
        else
        {
            rxIoHelper.call(
                    almevoApiClient.qteMaxVideos(User.getInstance(null).dbID, mLive),
                    this::qteMaxVideosResponse,
                    this::videosError
            );
        }
    }

    @Override
    public void playVideo(int position)
    {
        // Drops the keyboard focus and collapses the search field before another activity is
        // launched.
        searchView.clearFocus();
        searchView.onActionViewCollapsed();

        Video video = (Video) collection.getItemAtPosition(position);

        // Records the view on the server; both the reply and any error are ignored, so playback
        // never waits on it.
        rxIoHelper.call(almevoApiClient.videoView(video.videoID, User.applicationType), (res)->{}, (t)-> {});

        try
        {
            Intent i = new Intent(getActivity().getBaseContext(), ExoPlayerActivity.class);
            i.putExtra("path", video.pathName);
            i.putExtra("videoID", video.videoID);

            // The player receives type 2 for live videos and 1 for all others.
            if (video.live)
            {
                i.putExtra("type", 2);
            } else
            {
                i.putExtra("type", 1);
            }
            startActivity(i);

        }
        catch (Exception exc)
        {
            exc.printStackTrace();
        }
    }

    /**
     * Handles the unfiltered total: zero ends the load with an empty list, otherwise one blank
     * placeholder per video is created and the first batch is requested from offset 0. The list is
     * hidden while it is rebuilt and shown again at the end.
     */
    public void qteMaxVideosResponse(AlmevoService.QteMaxVideosResponseData qteMaxVideosResponseData)
    {
        Integer numberVideos = qteMaxVideosResponseData.qteMax;
        collection.setVisibility(View.INVISIBLE);
        // With no videos, no batch request follows, so the progress indicators are hidden here.
        if (numberVideos == 0)
        {
            if(videos.size()>0)
            {
                videos.clear();
            }
            swipeRefreshLayout.setRefreshing(false);
            headerProgress.setVisibility(View.GONE);
        }
        else
        {
            videos.clear();

            // Placeholders let the list show one row per video before any descriptor arrives;
            // videosResponse later fills them in by index.
            for(int i=0;i<numberVideos;i++)
            {
                Video video = new Video(adapter);
                videos.add(video);
            }

            // Example: a total of 25 asks for 9 descriptors and leaves 16 blank placeholders,
            // while a total of 4 asks for 4.
            int qteMax = maxVideosToGet;
            if (numberVideos < maxVideosToGet)
            {
                    qteMax = numberVideos;
            }

            rxIoHelper.call(
                    almevoApiClient.videos(User.getInstance(null).dbID, 0, qteMax, mLive, mOrder),
                    this::videosResponse,
                    this::videosError
            );
        }
        collection.setVisibility(View.VISIBLE);
    }

    /**
     * Same flow as qteMaxVideosResponse, but the batch comes from the search endpoint with the
     * current searchText.
     */
    public void qteMaxVideosWithSearchResponse(AlmevoService.QteMaxVideosResponseData qteMaxVideosResponseData)
    {
        Integer numberVideos = qteMaxVideosResponseData.qteMax;
        collection.setVisibility(View.INVISIBLE);
        if (numberVideos == 0)
        {
            if(videos.size()>0)
            {
                videos.clear();
            }
            swipeRefreshLayout.setRefreshing(false);
            headerProgress.setVisibility(View.GONE);
        }
        else
        {
            videos.clear();

            for(int i=0;i<numberVideos;i++)
            {
                Video video = new Video(adapter);
                videos.add(video);
            }

            int qteMax = maxVideosToGet;
            if (numberVideos < maxVideosToGet)
            {
                qteMax = numberVideos;
            }

            rxIoHelper.call(
                    almevoApiClient.videosSearch(User.getInstance(null).dbID, searchText, 0, qteMax, mLive, mOrder),
                    this::videosResponse,
                    this::videosError
            );
        }
        collection.setVisibility(View.VISIBLE);
    }

    /**
     * Writes each descriptor into videos at index begin + i. Any exception stops the remaining
     * descriptors, but the progress indicators are still hidden.
     */
    @Override
    public void videosResponse(AlmevoService.VideosResponseData videosResponseData) {

        try
        {
            Integer qteMax = videosResponseData.qteMax;
            Integer begin = videosResponseData.begin;
            Integer qte = videosResponseData.qte;

            Integer position;

            if (qte + begin > qteMax)
            {
                position = qteMax - begin;
            }

            AlmevoService.VideosResponseVideoDescriptor videoDescriptor;
            // Counts the descriptors already handled, so descriptor i lands in slot begin + i
            // (begin 0, i 3 gives slot 3).
            Integer i=0;

            for (Iterator<AlmevoService.VideosResponseVideoDescriptor> iter = videosResponseData.videos.iterator(); iter.hasNext();)
            {
                videoDescriptor=iter.next();

                Video video=null;

                // Grow the list until the target slot exists, then use it
                while(true)
                {
                    // If the list was shortened after the request went out, for example by a new
                    // refresh, blank entries are appended until the slot exists.
                    if (begin+i>=videos.size())
                    {
                        video = new Video(adapter);
                        videos.add(video);
                    }
                    else
                    {
                        video=videos.get(begin+i);
                        break;
                    }
                }


                // Token, label, url, creator and team names all arrive encoded and are decoded
                // with Base64.decode before being stored.
                video.token =  Base64.decode(videoDescriptor.token);

                if (videoDescriptor.thumbnails != null)
                {
                    String thumbnailUrl = null;

                    // Prefers the 640_360 thumbnail and falls back to 320_180; a key that maps to
                    // null is skipped, and no download starts if neither key has a URL.
                    for (String thumbnailValue : Arrays.asList("640_360","320_180"))
                    {
                        if (videoDescriptor.thumbnails.containsKey(thumbnailValue))
                        {
                            String url = videoDescriptor.thumbnails.get(thumbnailValue);
                            if (url != null)
                            {
                                thumbnailUrl = url;
                                break;
                            }
                        }
                    }

                    if (thumbnailUrl != null)
                    {
                        video.startDownloadThumbnail(thumbnailUrl);
                    }
                }

                String label = Base64.decode(videoDescriptor.label);

                // An empty label is replaced with the Untitled string; if the context lookup
                // throws, the label stays empty.
                if (label.compareTo("") == 0)
                {
                    try
                    {
                        label = getContext().getString(R.string.Untitled);
                    }
                    catch (Exception exc)
                    {
                        exc.printStackTrace();
                    }
                }
                video.title = label;

                // Converts the start time from seconds to milliseconds.
                video.date_start = videoDescriptor.date_start * 1000L;

                video.pathName = Base64.decode(videoDescriptor.url);

                video.creator = Base64.decode(videoDescriptor.creator);

                video.videoID = videoDescriptor.id;
                video.views = videoDescriptor.views;

                // The descriptor's own live flag wins over the fragment-wide mLive filter when it
                // is present.
                video.live = mLive != 0;
                if (videoDescriptor.live!=null)
                {
                    video.live = videoDescriptor.live!=0;
                }


                // groups is only assigned when the descriptor has teams; otherwise the Video keeps
                // whatever groups it had.
                if (!videoDescriptor.teams.isEmpty())
                {
                    video.groups = new ArrayList<>();
                    AlmevoService.VideosResponseTeamDescriptor teamDescriptor;

                    for (Iterator<AlmevoService.VideosResponseTeamDescriptor> iter1 = videoDescriptor.teams.iterator(); iter1.hasNext(); )
                    {
                        teamDescriptor = iter1.next();
                        video.groups.add(Base64.decode(teamDescriptor.name));
                    }
                }
                i++;

            }
        }
        catch (Exception exc)
        {
            exc.printStackTrace();
        }
        // Runs after the try block, so the indicators are cleared even when a descriptor fails.
        swipeRefreshLayout.setRefreshing(false);
        headerProgress.setVisibility(View.GONE);

    }

    public void videosError(Throwable t)
    {
        // The status code is taken from AlmevoApiException or HttpException and stays -1 for any
        // other Throwable.
        int statusCode = -1;
        if (t instanceof AlmevoApiException)
        {
            statusCode = ((AlmevoApiException) t).getStatusCode();
        }
        else if (t instanceof HttpException)
        {
            statusCode = ((HttpException) t).code();
        }

        // Ends the load the same way as a successful batch, so the spinner never stays on after a
        // failed request.
        swipeRefreshLayout.setRefreshing(false);
        headerProgress.setVisibility(View.GONE);

    }

    public void versionError()
    {
    }
}
