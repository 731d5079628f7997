/*
 * Callbacks VideoAdapter makes: a tapped row's position, plus results or failures of per-row video
 * fetches.
 */
package com.almevo.orangemewatch.video;

import com.almevo.almevo_android.almevo_rest_api_client.AlmevoService;

public interface VideoAdapterHandler {
    void playVideo(int position);
    void videosResponse(AlmevoService.VideosResponseData data);
    void videosError();
}
