/*
 * List adapter that renders each Video as a replay row and fetches row data from the server on
 * demand. getView fills the title, live badge, creator, relative or absolute date, view count and
 * comma-joined group names. It then calls getThumbnail, which, for a video whose mTask is null,
 * requests the single video at that row's position using the current live filter, order and
 * optional searchText. Results, failures and row taps go to the VideoAdapterHandler supplied at
 * construction. The time helpers turn elapsed seconds into localized labels.
 */
package com.almevo.orangemewatch.video;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.almevo.orangemewatch.MainActivity;
import com.almevo.orangemewatch.R;
import com.almevo.orangemewatch.User;
import com.almevo.orangemewatch.util.AutoResizeTextView;
import com.almevo.almevo_android.almevo_rest_api_client.AlmevoApiClient;
import com.almevo.utils.RxIoHelper;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class VideoAdapter extends ArrayAdapter<Video> {
    /**
     * mOrder and mLive are read each time getThumbnail sends a request, so setOrder affects only
     * later fetches.
     */
    int mOrder;
    int mLive;
    /**
     * When non-empty, per-row fetches use the search endpoint with this text; null or empty uses
     * the plain listing.
     */
    public String searchText;
    private VideoAdapterHandler videoAdapterHandler;
    /**
     * These static formats are shared by all adapters and built with the default locale when the
     * class loads, so a later locale change is not picked up.
     */
    public static DateFormat gDateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
    public static DateFormat gTimeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
    private RxIoHelper rxIoHelper = new RxIoHelper();
    private AlmevoApiClient almevoApiClient;

    /**
     * @param videoAdapterHandler  fragment handling which video to play
     * @param objects video list
     * @param live  live filter sent with the video requests
     * @param order order sent with the video requests
     */
    public VideoAdapter(VideoAdapterHandlerFragment videoAdapterHandler, List<Video> objects, int live, int order) {
        // Resource id 0 is passed because getView inflates its own row layout rather than using
        // ArrayAdapter's default view.
        super(videoAdapterHandler.getContext(), 0, objects);
        this.videoAdapterHandler = videoAdapterHandler;
        this.mLive = live;
        this.mOrder = order;
        almevoApiClient = MainActivity.almevoApiClient();
    }

    public void setOrder(int order) {
        mOrder = order;
    }

    private class VideoViewHolder {
        public AutoResizeTextView title;
        public AutoResizeTextView liveLabel;
        public AutoResizeTextView creator;
        public AutoResizeTextView date;
        public AutoResizeTextView views;
        public AutoResizeTextView groups;
        public ImageView thumbnail;
        public LinearLayout mContainer;
    }

    /**
     * Returns only the largest nonzero unit. For example, 90061 gives 1 with the R.string.d label,
     * 3700 gives 1 with R.string.h, and 45 gives 45 with R.string.s.
     */
    public String old_timeToDays(long seconds) {
        Long day = 0L;
        Long hour = 0L;
        Long minute = 0L;
        String formatted = "";

        day = seconds / 86400;
        if (day > 0) {
            seconds = seconds - day * 3600 * 24;
            formatted = day.toString() + " " + getContext().getString(R.string.d);
            return formatted;
        }

        hour = seconds / 3600;
        if (hour > 0) {
            seconds = seconds - hour * 3600;
            formatted = hour.toString() + " " + getContext().getString(R.string.h);
            return formatted;
        }

        minute = seconds / 60;
        if (minute > 0) {
            seconds = seconds - minute * 60;
            formatted = minute.toString() + " " + getContext().getString(R.string.mn);
            return formatted;
        }

        formatted = Long.toString(seconds) + " " + getContext().getString(R.string.s);
        return formatted;
    }


    /**
     * Lists units from the largest nonzero one down to seconds, keeping zeros below it. For
     * example, 90061 gives "1 d 1 h 1 mn 1 s" in resource labels, 3605 gives "1 h 0 mn 5 s" and 59
     * gives "59 s". A negative input such as -7200 leaves day at 0 and hour at -2, skips every
     * unit branch and ends as "-7200 s".
     */
    public String timeToDays(long seconds) {
        Long day = 0L;
        Long hour = 0L;
        Long minute = 0L;
        String formatted = "";

        day = seconds / 86400;
        if (day > 0) {
            seconds = seconds - day * 3600 * 24;
            formatted = day.toString() + " " + getContext().getString(R.string.d);
        }

        hour = seconds / 3600;
        // day != 0 forces the hour part even when it is zero, so 86400 reads as 1 day, 0 h, 0 mn,
        // 0 s.
        if (hour > 0 || day != 0) {
            seconds = seconds - hour * 3600;
            if (formatted.isEmpty()) {
                formatted = hour.toString() + " " + getContext().getString(R.string.h);
            }
            else
                formatted = formatted + " " + hour.toString() + " " + getContext().getString(R.string.h);

        }

        minute = seconds / 60;
        if (minute > 0 || hour > 0 || day != 0) {
            seconds = seconds - minute * 60;
            if (formatted.isEmpty()) {
                formatted = minute.toString() + " " + getContext().getString(R.string.mn);
            }
            else
                formatted = formatted + " " + minute.toString() + " " + getContext().getString(R.string.mn);
        }

        if (day == 0 && hour == 0 && minute == 0) {
            formatted = Long.toString(seconds) + " " + getContext().getString(R.string.s);
        }
        else {
            if (formatted.isEmpty())
                formatted = Long.toString(seconds) + " " + getContext().getString(R.string.s);
            else formatted = formatted + " " + Long.toString(seconds) + " " + getContext().getString(R.string.s);
        }
        return formatted;
    }

    /**
     * Treats timeStamp as milliseconds since the epoch, as Date(long) takes; elapsed is in whole
     * seconds. Anything under 86400 s uses the R.string.ago pattern around timeToDays, e.g. a
     * stamp 3605000 ms old shows "1 h 0 mn 5 s". Older stamps show the short date and time. A
     * future stamp gives a negative elapsed value and also takes the ago branch.
     */
    public String timeStampToLabel(long timeStamp) {
        final Date date = new Date(timeStamp);
        String label;
        Date now = new Date();
        long elapsedTime = (now.getTime() - timeStamp) / 1000;
        Resources resources = getContext().getResources();

        if ((elapsedTime / 86400) < 1) {// Less than a day ago
            String strElapsedTime = timeToDays(elapsedTime);
            label = resources.getString(R.string.ago, strElapsedTime);
        }
        else {
            String strDate = gDateFormat.format(date);
            String strTime = gTimeFormat.format(date);
            label = resources.getString(R.string.On, strDate);
            label += " " + resources.getString(R.string.At, strTime);
        }
        return label;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A fresh row is inflated on each call and convertView is not reused, so the tag is null
        // and the holder branch below runs every time.
        convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_replays, parent, false);
        VideoViewHolder viewHolder = (VideoViewHolder) convertView.getTag();

        if (viewHolder == null) {
            viewHolder = new VideoViewHolder();

            viewHolder.title = convertView.findViewById(R.id.title);
            viewHolder.liveLabel = convertView.findViewById(R.id.liveLabel);
            viewHolder.thumbnail = convertView.findViewById(R.id.image);
            viewHolder.creator = convertView.findViewById(R.id.creator);
            viewHolder.date = convertView.findViewById(R.id.date);
            viewHolder.views = convertView.findViewById(R.id.views);
            viewHolder.groups = convertView.findViewById(R.id.groups);
            viewHolder.mContainer = convertView.findViewById(R.id.videoItem);
            // The listener captures this call's position and reports it to the handler when the
            // row container is tapped.
            viewHolder.mContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    videoAdapterHandler.playVideo(position);
                }
            });

            convertView.setTag(viewHolder);
        }

        // Any exception while binding, e.g. a null views value reaching toString(), is printed,
        // and the partly bound row is still returned.
        try {
            final Video currVideo = getItem(position);
            // A video without a title only triggers getThumbnail, so its row keeps the layout's
            // default content.
            if (currVideo.title != null) {
                viewHolder.title.setText(currVideo.title);
                if (currVideo.thumbnail != null)
                    viewHolder.thumbnail.setImageBitmap(currVideo.thumbnail);
                if (currVideo.live)
                    viewHolder.liveLabel.setVisibility(View.VISIBLE);
                else {
                    viewHolder.liveLabel.setVisibility(View.INVISIBLE);
                }
                // Normalizes creator to empty on the Video object itself, not only for display.
                if (currVideo.creator == null)
                    currVideo.creator = "";
                String strCreator = getContext().getResources().getString(R.string.By, currVideo.creator);
                viewHolder.creator.setText(strCreator);
                viewHolder.date.setText(timeStampToLabel(currVideo.date_start));
                viewHolder.views.setText(currVideo.views.toString());

                String groups = "";
                // The first name is taken as is, and each later one is prefixed with ", " while
                // groups is non-empty, so A, B, C becomes "A, B, C". A null list clears the text.
                if (currVideo.groups != null) {
                    for (Integer i = 0; i < currVideo.groups.size(); i++) {
                        if (groups.compareTo("") == 0)
                            groups = currVideo.groups.get(i);
                        else
                            groups += ", " + currVideo.groups.get(i);
                    }
                    viewHolder.groups.setText(groups);
                } else
                    viewHolder.groups.setText("");
                // Runs for titled videos too, so any row whose video still has a null mTask sends
                // a request.
                getThumbnail(currVideo, position);
            } else {
                getThumbnail(currVideo, position);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;
    }

    /**
     * Uses pos as begin with length 1, so the request asks for the one entry at that position
     * under the same filter and order. Nothing here assigns mTask, so each call for a video whose
     * mTask is still null sends another request.
     */
    public void getThumbnail(Video video, int pos) {
        if (video.mTask == null) {
            if (searchText != null && searchText.length() > 0) {
                rxIoHelper.call(almevoApiClient.videosSearch(User.getInstance(null).dbID, searchText, pos, 1, mLive, mOrder), videoAdapterHandler::videosResponse, e -> videoAdapterHandler.videosError());
            } else {
                rxIoHelper.call(almevoApiClient.videos(User.getInstance(null).dbID, pos, 1, mLive, mOrder), videoAdapterHandler::videosResponse, e -> videoAdapterHandler.videosError());
            }
        }
    }

}
