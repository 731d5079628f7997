/*
 * Checks the main screen against the stub server: which tab it opens first, depending on whether
 * any video is live and whether the count call succeeds, what a row in each video list shows, and
 * how paging, search, sorting, refresh and a tap behave. Helpers open the screen, switch tabs and
 * wait for each fragment's view. Most steps wait on list contents because the replies arrive in
 * the background.
 */
package com.almevo.orangemewatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.almevo.orangemewatch.video.ExoPlayerActivity;
import com.google.android.exoplayer2.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PrincipalTest {
    private StubServer stubs;
    private PrincipalActivity main;

    @Before
    public void setUp() throws Exception {
        stubs = Stubs.start();
        Stubs.loggedIn();
    }

    @After
    public void tearDown() throws InterruptedException {
        Stubs.settle();
    }

    private void open() throws Exception {
        main = Stubs.open(new Intent(RuntimeEnvironment.getApplication(), PrincipalActivity.class));
    }

    /**
     * The fragment now placed in the main container, or null before any is added.
     */
    private Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.container_principal);
    }

    /**
     * Clicks a bottom bar item and waits until a fragment of the wanted type is shown and has its
     * view, so callers can read its list; the notifications tab is not a VideosFragment and is
     * switched by hand.
     */
    private <T extends VideosFragment> T tab(final int item, final Class<T> type) throws InterruptedException {
        main.findViewById(item).performClick();
        Stubs.await(() -> type.isInstance(shown()) && shown().getView() != null);
        return type.cast(shown());
    }

    private static String text(final View row, final int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void mainScreenOpensLivesWhenThereAreLivesAndEachTabShowsItsList() throws Exception {
        open();
        Stubs.await(() -> shown() instanceof LivesFragment);
        final BottomNavigationView bar = main.findViewById(R.id.bottom_navigation);
        // Tabs appear in the order Lives, Replays, Notifications, and Lives is checked because the
        // stub has live videos.
        assertEquals("Lives", bar.getMenu().getItem(0).getTitle());
        assertEquals("Replays", bar.getMenu().getItem(1).getTitle());
        assertEquals("Notifications", bar.getMenu().getItem(2).getTitle());
        assertTrue(bar.getMenu().findItem(R.id.action_lives).isChecked());

        tab(R.id.action_replays, ReplaysFragment.class);
        main.findViewById(R.id.action_notifications).performClick();
        Stubs.await(() -> shown() instanceof NotificationsFragment);
    }

    @Test
    public void mainScreenOpensReplaysWithoutLivesAndAnEmptyListShowsItsEmptyView() throws Exception {
        // With no live video left, the screen is expected to open on Replays, and the Lives tab to
        // show its empty view once loading ends.
        stubs.api.videos.forEach(v -> v.live = false);
        open();
        Stubs.await(() -> shown() instanceof ReplaysFragment);
        assertTrue(((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).getMenu().findItem(R.id.action_replays).isChecked());

        tab(R.id.action_lives, LivesFragment.class);
        Stubs.await(() -> main.findViewById(R.id.linlaHeaderProgress).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, main.findViewById(R.id.emptyLives).getVisibility());
    }

    @Test
    public void mainScreenOpensReplaysWhenTheCountFails() throws Exception {
        Stubs.stop();
        open();
        // With the server stopped, Replays is expected immediately, without any wait.
        assertTrue(shown() instanceof ReplaysFragment);
        tab(R.id.action_lives, LivesFragment.class);
    }

    @Test
    public void countThatArrivesAfterTheScreenWasLeftShowsItsTabOnReturn() throws Exception {
        final ActivityController<PrincipalActivity> controller = Robolectric.buildActivity(PrincipalActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PrincipalActivity.class));
        // The screen is stopped before the count reply is handled, and restarting it must still
        // show Lives.
        controller.create().start().resume().pause().saveInstanceState(new Bundle()).stop();
        Stubs.settle();
        main = controller.start().resume().visible().get();
        assertTrue(shown() instanceof LivesFragment);
    }

    @Test
    public void livesRowShowsItsVideo() throws Exception {
        open();
        Stubs.await(() -> shown() instanceof LivesFragment && ((LivesFragment) shown()).videos.size() == 2);
        final LivesFragment lives = (LivesFragment) shown();
        // Waiting for the thumbnail ensures the row's image drawable is non-null when the view is
        // built.
        Stubs.await(() -> lives.videos.get(0).thumbnail != null);

        final ListView list = main.findViewById(R.id.list_lives);
        final View row = list.getAdapter().getView(0, null, list);
        assertEquals("Morning live", text(row, R.id.title));
        assertEquals(View.VISIBLE, row.findViewById(R.id.liveLabel).getVisibility());
        assertEquals("By Alice", text(row, R.id.creator));
        // The live row shows its start as elapsed time, here about ten minutes, along with the
        // view count and team name from the stub.
        assertTrue(text(row, R.id.date), text(row, R.id.date).matches("10 mn \\d+ s ago"));
        assertEquals("3", text(row, R.id.views));
        assertEquals("Team A", text(row, R.id.groups));
        assertTrue(((ImageView) row.findViewById(R.id.image)).getDrawable() != null);
    }

    @Test
    public void replaysListFetchesFirstPageThenEachRowAsItIsShown() throws Exception {
        open();
        final ReplaysFragment replays = tab(R.id.action_replays, ReplaysFragment.class);
        // Eleven rows exist after the first fetch; the wait covers row 8 getting its details,
        // while row 10 keeps a null title until it is scrolled into view and fetched.
        Stubs.await(() -> replays.videos.size() == 11 && replays.videos.get(8).title != null);
        assertEquals("Replay 1", replays.videos.get(0).title);
        assertNull(replays.videos.get(10).title);

        final ListView list = main.findViewById(R.id.list_replays);
        final View row = list.getAdapter().getView(0, null, list);
        // A replay row hides the live label and shows its date starting with "On ".
        assertEquals(View.INVISIBLE, row.findViewById(R.id.liveLabel).getVisibility());
        assertTrue(text(row, R.id.date).startsWith("On "));
        assertEquals("Team B", text(row, R.id.groups));

        list.setSelection(10);
        Stubs.await(() -> "Untitled".equals(replays.videos.get(10).title));
    }

    @Test
    public void searchSortAndRefreshReloadTheList() throws Exception {
        open();
        final ReplaysFragment replays = tab(R.id.action_replays, ReplaysFragment.class);
        Stubs.await(() -> replays.videos.size() == 11);

        final SearchView search = main.findViewById(R.id.search_bar);
        search.setQuery("replay 1", true);
        // The query "replay 1" is expected to match two replays, with Replay 10 second; clearing
        // it restores all eleven.
        Stubs.await(() -> replays.videos.size() == 2 && "Replay 10".equals(replays.videos.get(1).title));
        search.setQuery("", false);
        Stubs.await(() -> replays.videos.size() == 11);

        final ImageButton sort = main.findViewById(R.id.date);
        assertEquals(R.drawable.fleche_bas_altrad, shadowOf(sort.getDrawable()).getCreatedFromResId());
        // The sort button swaps its arrow from down to up and reverses the order, putting the
        // untitled replay first.
        sort.performClick();
        assertEquals(R.drawable.fleche_haut_altrad, shadowOf(sort.getDrawable()).getCreatedFromResId());
        Stubs.await(() -> replays.videos.size() == 11 && "Untitled".equals(replays.videos.get(0).title));

        // Removing video 3 from the stub and then refreshing through the private listener must
        // bring the list to ten rows.
        stubs.api.videos.removeIf(v -> v.id == 3);
        final SwipeRefreshLayout refresh = main.findViewById(R.id.refresh_replays);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
        Stubs.await(() -> replays.videos.size() == 10 && !refresh.isRefreshing());
    }

    @Test
    public void refreshWithTheServerDownStopsLoading() throws Exception {
        open();
        final ReplaysFragment replays = tab(R.id.action_replays, ReplaysFragment.class);
        Stubs.await(() -> replays.videos.size() == 11);
        Stubs.stop();
        final SwipeRefreshLayout refresh = main.findViewById(R.id.refresh_replays);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
        // Refresh shows its spinner at once; with the server down it must still end and leave the
        // progress header hidden.
        assertTrue(refresh.isRefreshing());
        Stubs.await(() -> !refresh.isRefreshing());
        assertEquals(View.GONE, main.findViewById(R.id.linlaHeaderProgress).getVisibility());
    }

    @Test
    public void tappingARowCountsAViewAndPlaysTheVideo() throws Exception {
        open();
        final ReplaysFragment replays = tab(R.id.action_replays, ReplaysFragment.class);
        final ListView list = main.findViewById(R.id.list_replays);
        Stubs.await(() -> list.getChildCount() > 0 && replays.videos.get(0).title != null);
        list.getChildAt(0).findViewById(R.id.videoItem).performClick();

        final Intent play = Stubs.awaitStarted(main);
        // A replay tap plays with type 1 and raises the stub's view count for that video to 10.
        assertEquals(stubs.baseUrl + "/media/3.mp4", play.getStringExtra("path"));
        assertEquals(3, play.getIntExtra("videoID", 0));
        assertEquals(1, play.getIntExtra("type", 0));
        Stubs.await(() -> stubs.api.videos.get(2).views == 10);

        // The player field of the opened activity is read by reflection and must reach the ended
        // state, so the media is played to its end.
        final Player player = ReflectionHelpers.getField(Stubs.<ExoPlayerActivity>open(play), "player");
        Stubs.await(() -> player.getPlaybackState() == Player.STATE_ENDED);
    }
}
