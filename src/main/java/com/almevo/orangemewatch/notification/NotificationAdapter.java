/*
 * Renders Notification rows and forwards server calls to the hosting NotificationAdapterHandler.
 * getView inflates a fresh row for each position and colors its line and dot with the
 * notification's color. It labels the row with an elapsed time under one day, or with a short date
 * otherwise. Tapping a row stores its index in mSelectedIndex and asks the server to mark that
 * notification read. A row whose title is null makes getView request every notification again
 * instead of drawing itself. Replies from both requests go to the handler's callbacks.
 */
package com.almevo.orangemewatch.notification;

import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.almevo.orangemewatch.MainActivity;
import com.almevo.orangemewatch.R;
import com.almevo.orangemewatch.User;
import com.almevo.orangemewatch.util.AutoResizeTextView;
import com.almevo.almevo_android.almevo_rest_api_client.NotificationApiClient;
import com.almevo.utils.RxIoHelper;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class NotificationAdapter extends ArrayAdapter<Notification>
{
    private NotificationApiClient notificationApiClient;
    private RxIoHelper rxIoHelper = new RxIoHelper();
    private NotificationAdapterHandler notificationAdapterHandler;
    /**
     * Index of the row tapped most recently, -1 until the first tap; it is set before the read
     * request, so the handler's reply callbacks can look it up.
     */
    public int mSelectedIndex;


    /**
     * Takes the handler as a Fragment subtype because the fragment also supplies the Context the
     * ArrayAdapter needs.
     */
    public NotificationAdapter(NotificationAdapterHandlerFragment notificationAdapterHandler, List<Notification> objects)
    {
        super(notificationAdapterHandler.getContext(), 0, objects);
        this.notificationAdapterHandler = notificationAdapterHandler;
        mSelectedIndex = -1;

        this.notificationApiClient = MainActivity.notificationApiClient();
    }

    /**
     * Returns only the largest non-zero unit: 90061 seconds gives "1" plus the d string, and 59
     * gives "59" plus the s string.
     */
    public String old_timeToDays( long time)
    {
        String t = null;
        Long days = 0L;
        Long hours = 0L;
        Long minutes = 0L;
        Long seconds = 0L;

        days = time/86400L;
        if (days>0)
        {
            hours = time- days*24*60*60L;
            t = days.toString()+" "+getContext().getString(R.string.d);
            return t;
        }

        hours = time/3600L;
        if (hours>0)
        {
            minutes = time - hours*60*60L;
            t = hours.toString()+" "+getContext().getString(R.string.h);
            return t;
        }

        minutes = time/60L;
        if (minutes>0)
        {
            seconds = time - minutes*60L;
            t = minutes.toString()+" "+getContext().getString(R.string.mn);
            return t;
        }

        t = Long.toString(time)+" "+getContext().getString(R.string.s);

        return t;
    }


    /**
     * Builds a duration from the largest non-zero unit down to seconds, and once a larger unit is
     * shown, every smaller unit is shown as well, even when it is zero. Example: 90061 s gives
     * days 1, hours 1, minutes 1 and seconds 1. 3600 s gives 1 h 0 mn 0 s, and 45 s gives only the
     * seconds.
     */
    public String timeToDays( long time)
    {
        String t = "";
        Long days = 0L;
        Long hours = 0L;
        Long minutes = 0L;
        Long seconds = 0L;

        Long remainder = time;

        days = remainder/86400L;
        if (days>0)
        {
            remainder = remainder - days*24*60*60L;
            t = days.toString()+" "+getContext().getString(R.string.d);
        }

        hours = remainder/3600L;
        // A non-zero day count forces the hour part to appear even when it is 0, so the units stay
        // contiguous.
        if ((hours>0) || (days!=0))
        {
            remainder = remainder - hours*60*60L;
            if (t.isEmpty())
            {
                t =  hours.toString()+" "+getContext().getString(R.string.h);
            }
            else
            {
                t =  t+" "+hours.toString()+" "+getContext().getString(R.string.h);
            }
        }

        minutes = remainder/60L;
        if ((minutes>0) || (hours>0) || (days!=0))
        {
            remainder = remainder - minutes*60L;
            if (t.isEmpty())
            {
                t = minutes.toString()+" "+getContext().getString(R.string.mn);
            }
            else
            {
                t = t+" "+minutes.toString()+" "+getContext().getString(R.string.mn);
            }
        }

        // With no larger unit, the result is just the seconds, which replaces the empty t.
        if ((days==0) && (hours==0) && (minutes==0))
        {
            t = remainder.toString()+" "+getContext().getString(R.string.s);
        }
        else
        {
            if (t.isEmpty())
            {
                t = remainder.toString()+" "+getContext().getString(R.string.s);
            }
            else
            {
                t = t+" "+remainder.toString()+" "+getContext().getString(R.string.s);
            }
        }

        return t;
    }

    /**
     * Takes a millisecond epoch timestamp and turns it into elapsed seconds. Under 86400 seconds
     * it returns the timeToDays duration; otherwise it returns the date in the default locale's
     * short format.
     */
    public String timeStampToLabel(long timestamp)
    {
        Date date = new Date(timestamp);
        timestamp = new Date().getTime()-timestamp;
        long delai = timestamp/1000;

        if (delai/86400<1)
        {
            return(timeToDays(delai));
        }
        else
        {
            DateFormat formatter = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
            return(formatter.format(date));
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.row_notifications, parent, false);

        // The holder is built and its click listener attached only when the view carries no holder
        // tag yet.
        NotificationViewHolder notificationViewHolder = (NotificationViewHolder) view.getTag();

        if (notificationViewHolder == null)
        {
            notificationViewHolder = new NotificationViewHolder();
            notificationViewHolder.title = view.findViewById(R.id.textView_notificationsListTitle);
            notificationViewHolder.date = view.findViewById(R.id.textView_notificationsListTime);
            notificationViewHolder.mLine = view.findViewById(R.id.imageView_notificationsListLine);
            notificationViewHolder.mPoint = view.findViewById(R.id.ImageView_notificationsListPoint);
            notificationViewHolder.mContainer = view.findViewById(R.id.notif_bg);
            // The listener captures the position given to this getView call, so a tap marks that
            // position's notification as read.
            notificationViewHolder.mContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Notification notification = getItem(position);
                        mSelectedIndex = position;

                        rxIoHelper.call(
                                notificationApiClient.notificationRead(User.getInstance(null).dbID, notification.iD),
                                notificationAdapterHandler::notificationReadResponse,
                                notificationAdapterHandler::notificationReadError
                        );

                    } catch (Exception exc) {
                        exc.printStackTrace();
                    }
                }
            });

            view.setTag(notificationViewHolder);
        }

        try {
            Notification notification = getItem(position);

            if (notification.title!=null)
            {
                // The row shows the content text, although the presence check is made on title.
                notificationViewHolder.title.setText(notification.content);

                notificationViewHolder.date.setText(timeStampToLabel(notification.delai));

                // mutate gives this row its own drawable, so the color change does not reach other
                // views that share the same drawable.
                GradientDrawable drawable = (GradientDrawable) notificationViewHolder.mLine.getDrawable().mutate();
                drawable.setColor(notification.color);

                drawable = (GradientDrawable) notificationViewHolder.mPoint.getDrawable().mutate();
                drawable.setColor(notification.color);
            }
            else // Refresh all notification
            {

                // A null title makes the adapter reload every notification for the user's language
                // instead of drawing the row; the reply goes to notificationGetAllResponse.
                rxIoHelper.call(
                        notificationApiClient.notificationGetAll(User.getInstance(null).dbID, User.getInstance(null).getLanguage()),
                        notificationAdapterHandler::notificationGetAllResponse,
                        notificationAdapterHandler::notificationGetAllError
                );

            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }

        return view;
    }

    /**
     * Caches the row's subviews so they are looked up only once per inflated view.
     */
    private class NotificationViewHolder
    {
        public AutoResizeTextView title;
        public TextView date;
        public ImageView mLine;
        public ImageView mPoint;
        public LinearLayout mContainer;
    }
}
