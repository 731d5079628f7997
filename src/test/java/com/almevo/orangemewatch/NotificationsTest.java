/*
 * Opens the notifications tab of the main screen against the stub server and checks what each row
 * shows and what tapping or refreshing does, reading and changing the stub's notification store
 * around each step.
 */
package com.almevo.orangemewatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.almevo.orangemewatch.notification.NotificationState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private StubServer stubs;
    private PrincipalActivity main;
    private NotificationsFragment fragment;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        stubs = Stubs.start();
        Stubs.loggedIn();
    }

    @After
    public void tearDown() throws InterruptedException {
        Stubs.settle();
    }

    /**
     * Waits for the fragment to be shown and its progress header to be gone, then for the list to
     * show the expected number of rows, because the rows arrive after the tab opens.
     */
    private void openTab(final int rows) throws Exception {
        main = Stubs.open(new Intent(RuntimeEnvironment.getApplication(), PrincipalActivity.class));
        main.findViewById(R.id.action_notifications).performClick();
        Stubs.await(() -> main.getSupportFragmentManager().findFragmentById(R.id.container_principal) instanceof NotificationsFragment
                && main.findViewById(R.id.linlaHeaderProgress).getVisibility() == View.GONE);
        fragment = (NotificationsFragment) main.getSupportFragmentManager().findFragmentById(R.id.container_principal);
        list = main.findViewById(R.id.list_notifications);
        Stubs.await(() -> list.getChildCount() == rows);
    }

    /**
     * Reads the solid colour that a row's line or point image was filled with.
     */
    private static int color(final View row, final int id) {
        return ((GradientDrawable) ((ImageView) row.findViewById(id)).getDrawable()).getColor().getDefaultColor();
    }

    @Test
    public void listShowsEachNotificationWithItsTimeAndColour() throws Exception {
        openTab(4);
        final View recent = list.getChildAt(0);
        final View older = list.getChildAt(1);
        assertEquals("Morning live", ((TextView) recent.findViewById(R.id.textView_notificationsListTitle)).getText().toString());
        // A recent notification shows its age in minutes and seconds, an older one as a date.
        assertTrue(((TextView) recent.findViewById(R.id.textView_notificationsListTime)).getText().toString().matches("5 mn \\d+ s"));
        assertTrue(((TextView) older.findViewById(R.id.textView_notificationsListTime)).getText().toString().matches("\\d+/\\d+/\\d+"));
        // The first two rows carry different colours, and the line and point of the recent row
        // share one colour.
        assertEquals(Color.parseColor("#E53935"), color(recent, R.id.imageView_notificationsListLine));
        assertEquals(Color.parseColor("#E53935"), color(recent, R.id.ImageView_notificationsListPoint));
        assertEquals(Color.parseColor("#1E88E5"), color(older, R.id.imageView_notificationsListLine));
    }

    @Test
    public void emptyListShowsTheEmptyView() throws Exception {
        // Emptied before opening, so the very first load already finds no rows.
        stubs.notifications.notifications.clear();
        openTab(0);
        assertEquals(View.VISIBLE, main.findViewById(R.id.emptyNotification).getVisibility());
    }

    @Test
    public void tapMarksReadAndPlaysTheVideo() throws Exception {
        openTab(4);
        list.getChildAt(0).findViewById(R.id.notif_bg).performClick();
        final Intent play = Stubs.awaitStarted(main);
        // A notification tap plays with type 2, and both the stub and the fragment's state record
        // the notification as read.
        assertEquals(stubs.baseUrl + "/media/1.mp4", play.getStringExtra("path"));
        assertEquals(1, play.getIntExtra("videoID", 0));
        assertEquals(2, play.getIntExtra("type", 0));
        assertTrue(stubs.notifications.notifications.get(0).read);
        assertEquals(NotificationState.Read, fragment.notifications.get(0).state);
    }

    @Test
    public void tapOnADeletedVideoSaysItIsNoLongerAvailable() throws Exception {
        openTab(4);
        // The third row's video is expected to be gone from the server.
        list.getChildAt(2).findViewById(R.id.notif_bg).performClick();
        assertEquals(main.getString(R.string.This_video_is_no_longer_available), Stubs.awaitAlert());
    }

    @Test
    public void pullToRefreshReloadsTheList() throws Exception {
        openTab(4);
        stubs.notifications.notifications.remove(3);
        final SwipeRefreshLayout refresh = main.findViewById(R.id.refresh_notifications);
        // The refresh listener is read from the layout's private field and called directly because
        // no swipe is simulated; with one of the four entries removed, the reload must leave three
        // and end the spinner.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
        Stubs.await(() -> fragment.notifications.size() == 3 && !refresh.isRefreshing());
    }
}
