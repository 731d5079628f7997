/*
 * Runs the API client through its calls in one sequence against the stub server, blocking on each
 * until it completes, and after each checks both the reply and the state the stub recorded. Later
 * calls reuse the id of the video that the create call made, so the order of the steps matters.
 */
package com.almevo.orangemewatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.almevo.almevo_android.almevo_rest_api_client.AlmevoApiClient;
import com.almevo.almevo_android.almevo_rest_api_client.AlmevoService;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.RestApiStub;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AlmevoApiClientTest {
    @Test
    public void callsThatNoScreenUsesReachTheServer() throws Exception {
        final StubServer stubs = Stubs.start();
        final AlmevoApiClient client = MainActivity.almevoApiClient();

        final List<AlmevoService.Team> teams = client.team(1).blockingGet();
        assertEquals("Team A", teams.get(0).name);
        assertEquals(Integer.valueOf(2), teams.get(1).id);

        final AlmevoService.VideoResponseData created = client.createVideo(1).blockingGet();
        // The last entry of the stub's video list is taken as the one createVideo just added.
        final RestApiStub.Video video = stubs.api.videos.get(stubs.api.videos.size() - 1);
        assertEquals(Integer.valueOf(video.id), created.id);
        assertEquals(video.token, created.token);

        assertEquals(Integer.valueOf(5), client.startLive(created.id, "My live", "team-b").blockingGet().delay);
        assertTrue(video.live);
        assertEquals("My live", video.label);
        // The label "team-b" sent to startLive is expected to be stored as team id 2.
        assertEquals(Arrays.asList(2), video.teams);

        final int before = stubs.notifications.notifications.size();
        client.sendNotif(created.id, 1, Arrays.asList(1)).blockingAwait();
        assertEquals(before + 3, stubs.notifications.notifications.size());

        assertEquals(created.id, client.video(created.id, 1, Arrays.asList(1, 2), 0).blockingGet().id);
        // The video call replaces the team list set by startLive, changing it from [2] to [1, 2].
        assertEquals(Arrays.asList(1, 2), video.teams);

        // Zeroing first means a positive value afterwards can only come from this heartbeat.
        video.lastHeartbeat = 0;
        client.heartbeat(created.id).blockingAwait();
        assertTrue(video.lastHeartbeat > 0);
        client.stopLive(created.id).blockingAwait();
        assertFalse(video.live);
    }
}
