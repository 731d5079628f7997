/*
 * Shows the user's notifications in a pull-to-refresh list and plays the video a notification
 * points to. Creating the view and each refresh clear the shared notifications list and request
 * all notifications. notificationGetAllResponse converts each descriptor, appends it to that list
 * and tells the adapter, which holds the same list. Tapping a row first marks it read on the
 * server; notificationReadResponse then takes the row from the adapter's selected index, asks for
 * video info for video-type notifications and marks the row read locally. videoInfoResponse
 * decodes the stream address, reports a view and starts ExoPlayerActivity, while videoInfoError
 * explains a 404.
 */
package com.almevo.orangemewatch;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.almevo.orangemewatch.notification.Notification;
import com.almevo.orangemewatch.notification.NotificationAdapter;
import com.almevo.orangemewatch.notification.NotificationAdapterHandlerFragment;
import com.almevo.orangemewatch.notification.NotificationState;
import com.almevo.orangemewatch.video.ExoPlayerActivity;
import com.almevo.almevo_android.almevo_rest_api_client.NotificationApiClient;
import com.almevo.almevo_android.almevo_rest_api_client.NotificationApiException;
import com.almevo.almevo_android.almevo_rest_api_client.NotificationService;
import com.almevo.almevo_android.almevo_rest_api_client.AlmevoApiClient;
import com.almevo.almevo_android.almevo_rest_api_client.AlmevoApiException;
import com.almevo.almevo_android.almevo_rest_api_client.AlmevoService;
import com.almevo.utils.Base64;
import com.almevo.utils.RxIoHelper;

import java.util.ArrayList;

import retrofit2.HttpException;

public class NotificationsFragment extends NotificationAdapterHandlerFragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Both clients come from MainActivity in onCreateView and must be set before refreshList or
     * playVideo run.
     */
    public NotificationApiClient notificationApiClient;
    public AlmevoApiClient almevoApiClient;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout headerProgress;
    public RxIoHelper rxIoHelper = new RxIoHelper();

    /**
     * The same list instance is handed to the adapter, so clearing or appending here followed by
     * notifyDataSetChanged changes what the ListView shows.
     */
    public ArrayList<Notification> notifications = new ArrayList<Notification>();
    NotificationAdapter adapter;
    TextView emptyView;
    ListView collection;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_notifications, container, false);
        almevoApiClient = MainActivity.almevoApiClient();
        notificationApiClient = MainActivity.notificationApiClient();

        headerProgress = rootView.findViewById(R.id.linlaHeaderProgress);

        adapter = new NotificationAdapter(this, notifications);
        emptyView = rootView.findViewById(R.id.emptyNotification);
        collection = rootView.findViewById(R.id.list_notifications);
        collection.setAdapter(adapter);
        // The empty view appears whenever the adapter has no rows, including while the first
        // request is in flight.
        collection.setEmptyView(emptyView);
        collection.requestFocus();
        collection.setClickable(true);

        // Set a click-listener for the items listView
        collection.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Handle the click here.
                NotificationsFragment.this.playVideo(position);
            }
        });

        swipeRefreshLayout = rootView.findViewById(R.id.refresh_notifications);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.baseColor);

        // The field outlives the view, so without this a recreated view would append a second copy
        // of every notification when the response arrives.
        notifications.clear();

        try {
            int mainColor = this.getContext().getResources().getColor(R.color.baseColor);
            // change progress bar color...
            ProgressBar pbHeaderProgress = rootView.findViewById(R.id.pbHeaderProgress);
            // mutate() gives this ProgressBar its own drawable so the tint does not spread to
            // others sharing it; any exception while tinting is ignored so the view is still
            // returned.
            Drawable drawable = pbHeaderProgress.getIndeterminateDrawable().mutate();
            drawable.setColorFilter(new PorterDuffColorFilter(
                    mainColor, PorterDuff.Mode.SRC_IN));
            pbHeaderProgress.setProgressDrawable(drawable);
        } catch (Exception e) {

        }

        // Stays visible until the list response or error handler hides it.
        headerProgress.setVisibility(View.VISIBLE);

        rxIoHelper.call(notificationApiClient.notificationGetAll(User.getInstance(null).dbID, User.getInstance(null).getLanguage()),
                this::notificationGetAllResponse, this::notificationGetAllError);

        return rootView;
    }

    @Override
    public void onRefresh() {
        // The spinner is switched off by the response or error handler, not here.
        swipeRefreshLayout.setRefreshing(true);
        refreshList();
    }

    public void refreshList() {
        // Clearing before the request means the response appends into an empty list; without it
        // each refresh would duplicate rows.
        notifications.clear();
        rxIoHelper.call(notificationApiClient.notificationGetAll(User.getInstance(null).dbID, User.getInstance(null).getLanguage()), this::notificationGetAllResponse, this::notificationGetAllError);
    }

    public void playVideo(int position) {
        // Only the read request is sent here; opening the video continues in
        // notificationReadResponse if the server accepts it.
        Notification notification = (Notification) this.collection.getItemAtPosition(position);

        rxIoHelper.call(notificationApiClient.notificationRead(User.getInstance(null).dbID, notification.iD),
                this::notificationReadResponse, this::notificationReadError);
    }

    @Override
    public void notificationGetAllResponse(NotificationService.NotificationsResponseData notificationsResponseData) {
        for (int IND=0 ; IND< notificationsResponseData.notifications.size() ; IND++) {
            Notification notification = new Notification();
            NotificationService.NotificationResponseNotificationDescriptor notificationDescriptor = notificationsResponseData.notifications.get(IND);

            notification.iD = notificationDescriptor.id;
            notification.title = notificationDescriptor.title;
            notification.content = notificationDescriptor.body;
            notification.userID = notificationDescriptor.idUser;
            notification.idTargetVideo = notificationDescriptor.target;
            // Seconds to milliseconds; the long literal keeps the product out of int range, e.g.
            // 3,000,000 s becomes 3,000,000,000 ms, which would overflow an int.
            notification.delai = notificationDescriptor.date * 1000L;

            // Type 7 or 13 maps to NotRead; every other type maps to Read.
            if ((notificationDescriptor.type == 7) || (notificationDescriptor.type == 13)) {
                notification.state = NotificationState.NotRead;
            } else {
                notification.state = NotificationState.Read;
            }

            // Color.parseColor accepts forms such as "#RRGGBB" and throws on an unknown string,
            // which ends the loop before the adapter is notified.
            notification.color = Color.parseColor(notificationDescriptor.color);
            notifications.add(notification);
        }

        // Notifies once after the whole batch, then stops both the swipe spinner and the header
        // progress.
        adapter.notifyDataSetChanged();

        swipeRefreshLayout.setRefreshing(false);
        headerProgress.setVisibility(View.GONE);
    }

    @Override
    public void notificationGetAllError(Throwable error) {
        // The status code is read but only the progress indicators are reset, so the list stays as
        // it was cleared.
        if (error instanceof NotificationApiException) {
            NotificationApiException notificationApiException = (NotificationApiException)error;
            int statusCode = notificationApiException.getStatusCode();

        } else if (error instanceof HttpException){
            HttpException httpException = (HttpException)error;
            int statusCode = httpException.code();
        }

        swipeRefreshLayout.setRefreshing(false);
        this.headerProgress.setVisibility(View.GONE);
    }

    @Override
    public void notificationReadResponse() {
        // The row comes from adapter.mSelectedIndex rather than the tapped position; a negative
        // index skips straight to hiding the header.
        if (adapter.mSelectedIndex >= 0) {
            int index = adapter.mSelectedIndex;
            Notification notification = notifications.get(index);
            if (null != notification) {
                // Only the five video-related types can lead to playback; any other type is only
                // marked read.
                switch (notification.type) {
                    case General:
                    case Live:
                    case Replay:
                    case LiveGroup:
                    case ReplayGroup:
                        // A target of 0 or less means there is no video to look up.
                        if (notification.idTargetVideo > 0) {
                            rxIoHelper.call(almevoApiClient.videoInfo(notification.idTargetVideo), this::videoInfoResponse, this::videoInfoError);
                        }
                        break;

                    default:
                        break;
                }

                // The change is made in place, so set() stores the same object and
                // notifyDataSetChanged redraws the row as read.
                if (notification.state != NotificationState.Read) {
                    notification.state = NotificationState.Read;
                    notifications.set(index, notification);
                    adapter.notifyDataSetChanged();
                }
            }

        }

        this.headerProgress.setVisibility(View.GONE);
    }

    @Override
    public void notificationReadError(Throwable error) {
        if (error instanceof NotificationApiException) {
            NotificationApiException notificationApiException = (NotificationApiException)error;
            int statusCode = notificationApiException.getStatusCode();

        } else if (error instanceof HttpException){
            HttpException httpException = (HttpException)error;
            int statusCode = httpException.code();
        }
    }

    private String getExtension(String filename) {
        // Returns the text after the last dot: "clip.mp4" gives "mp4", "a.tar.gz" gives "gz", and
        // a name with no dot gives an empty string.
        return filename.lastIndexOf(".") == -1 ? "" : filename.substring(filename.lastIndexOf(".") + 1, filename.length());
    }

    public void videoInfoResponse(AlmevoService.VideoInfoResponseData videoInfoResponse) {
        // The url arrives Base64-encoded; a null decode result skips both the view report and
        // playback.
        String remoteUrl = Base64.decode(videoInfoResponse.url);
        Integer videoID = videoInfoResponse.id;
        Integer live = videoInfoResponse.live;

        if (remoteUrl != null) {
            // The view report is fire-and-forget: both callbacks are empty and playback does not
            // wait for it.
            rxIoHelper.call(almevoApiClient.videoView(videoID, User.applicationType), (body) -> {}, (error) -> {});
            try {
                Intent myIntent = new Intent(getActivity().getBaseContext(), ExoPlayerActivity.class);
                myIntent.putExtra("path", remoteUrl);
                myIntent.putExtra("videoID", videoID);
                // A live value of 0 starts the player with type 1, any other value with type 2;
                // unboxing a null live or a null getActivity() throws inside the try and is only
                // printed.
                if (live == 0) {
                    myIntent.putExtra("type", 1);
                } else {
                    myIntent.putExtra("type", 2);
                }
                startActivity(myIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        this.headerProgress.setVisibility(View.GONE);
    }

    public void videoInfoError(Throwable error) {
        // -1 stays when the error is neither known type; only 404 shows a dialog, so a 500 or -1
        // passes silently.
        int statusCode = -1;
        if (error instanceof AlmevoApiException) {
            AlmevoApiException almevoApiException = (AlmevoApiException)error;
            statusCode = almevoApiException.getStatusCode();
        } else if (error instanceof HttpException){
            HttpException httpException = (HttpException)error;
            statusCode = httpException.code();
        }

        if (statusCode == 404) {
            AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
            alertDialog.setTitle("");
            alertDialog.setMessage(getResources().getString(R.string.This_video_is_no_longer_available));
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getString(R.string.Ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        } });
            alertDialog.show();
        }
    }
}
