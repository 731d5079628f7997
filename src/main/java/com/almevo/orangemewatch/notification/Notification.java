/*
 * Holds one notification's data, with non-null defaults for every field so that a new instance can
 * be shown before the server fills it in.
 */
package com.almevo.orangemewatch.notification;

import android.graphics.Color;

public class Notification
{
    public Integer iD = 0;
    public Integer userID = 0;
    public Integer targetUserID = 0;
    public String title = "";
    public String content = "";
    public String targetUserName = "";
    public Integer idTargetVideo = 0;
    /**
     * NotificationAdapter reads this as a millisecond timestamp when it builds the row's time
     * label.
     */
    public long delai = 0;

    public NotificationType type = NotificationType.General;
    public NotificationState state = NotificationState.NotRead;
    public Integer color = Color.BLUE;

}
