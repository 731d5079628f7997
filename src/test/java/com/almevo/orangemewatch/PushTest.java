package com.almevo.orangemewatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private StubServer stubs;
    private Context context;
    private MyFirebaseMessagingService service;

    @Before
    public void setUp() throws Exception {
        stubs = Stubs.start();
        context = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    @After
    public void tearDown() throws InterruptedException {
        Stubs.settle();
    }

    @Test
    public void newTokenIsRegisteredForTheStoredUserOnly() throws Exception {
        final User user = User.getInstance(context);
        Stubs.loggedIn();
        service.onNewToken("token-0");
        assertEquals("token-0", user.getTokenNotifications());

        user.dbID = 1;
        service.onNewToken("token-1");
        // Registration travels on an io thread, so the list stays empty until the looper and io
        // tasks have been driven.
        Stubs.await(() -> !stubs.notifications.tokens.isEmpty());
        assertEquals(1, stubs.notifications.tokens.size());
        final Map<String, String> registered = stubs.notifications.tokens.get(0);
        assertEquals("1", registered.get("iduser"));
        assertEquals("token-1", registered.get("token"));
        assertEquals("1", registered.get("iddevice"));
        assertEquals("en", registered.get("lang"));
    }

    /**
     * The bundle uses the keys that RemoteMessage reads for its notification part. Without gcm.n.e
     * set to 1, getNotification gives null and the message counts as data only.
     */
    private void receive() {
        final Bundle data = new Bundle();
        data.putString("from", "sender");
        data.putString("gcm.n.e", "1");
        data.putString("gcm.n.title", "Alice is live");
        data.putString("gcm.n.body", "Morning live");
        service.onMessageReceived(new RemoteMessage(data));
    }

    @Test
    public void messageIsPostedWhileAnAppScreenIsInFront() throws Exception {
        Stubs.loggedIn();
        Stubs.open(new Intent(context, Login.class));
        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        final Bundle dataOnly = new Bundle();
        dataOnly.putString("from", "sender");
        // A data-only message has no title or body to show, so nothing may be posted for it even
        // with a screen in front.
        service.onMessageReceived(new RemoteMessage(dataOnly));
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        receive();
        // Robolectric returns the notification posted under id 0 with no tag. Any other id or a
        // tag would give null here.
        final Notification posted = shadowOf(manager).getNotification(0);
        assertEquals("default_channel_id", posted.getChannelId());
        assertEquals("Alice is live", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Morning live", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.notification, posted.getSmallIcon().getResId());
        assertEquals(context.getResources().getColor(R.color.notification_color), posted.color);
    }

    @Test
    public void messageIsNotPostedWhileAnotherScreenIsInFront() throws Exception {
        Stubs.loggedIn();
        // With NewPassword in front instead of Login, the same message must not be posted.
        Stubs.open(new Intent(context, NewPassword.class));
        receive();
        assertTrue(shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
    }
}
