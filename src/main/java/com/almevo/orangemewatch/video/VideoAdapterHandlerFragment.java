package com.almevo.orangemewatch.video;

import android.support.v4.app.Fragment;

import com.almevo.almevo_android.almevo_rest_api_client.AlmevoService;

/**
 * Fragment with empty default implementations of the video adapter callbacks.
 */
public class VideoAdapterHandlerFragment extends Fragment implements VideoAdapterHandler {
    @Override
    public void playVideo(int position) {
    }

    @Override
    public void videosResponse(AlmevoService.VideosResponseData data) {
    }

    @Override
    public void videosError() {
    }
}
