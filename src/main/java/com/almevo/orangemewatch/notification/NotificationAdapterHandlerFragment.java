package com.almevo.orangemewatch.notification;

import android.support.v4.app.Fragment;

import com.almevo.almevo_android.almevo_rest_api_client.NotificationService;

/**
 * A Fragment with empty versions of all four callbacks, so subclasses override only the ones they
 * need. The adapter's constructor requires this type, which gives it both the callbacks and a
 * Context.
 */
public class NotificationAdapterHandlerFragment extends Fragment implements NotificationAdapterHandler
{

    @Override
    public void notificationReadResponse()
    {

    }

    @Override
    public void notificationReadError(Throwable t)
    {

    }

    @Override
    public void notificationGetAllResponse(NotificationService.NotificationsResponseData notificationsResponseData)
    {

    }

    @Override
    public void notificationGetAllError(Throwable t)
    {

    }
}
