/*
 * Callbacks the notification adapter invokes with the results and errors of its mark-read and
 * fetch-all requests.
 */
package com.almevo.orangemewatch.notification;

import com.almevo.almevo_android.almevo_rest_api_client.NotificationService;

public interface NotificationAdapterHandler
{
    void notificationReadResponse();
    void notificationReadError(Throwable t);
    void notificationGetAllResponse(NotificationService.NotificationsResponseData notificationsResponseData);
    void notificationGetAllError(Throwable t);
}
