package com.qualara.sdk;

import android.content.Context;

import com.qualara.sdk.video.VideoDataSource;

/**
 * Ack client relying entirely on the shared server client setup.
 */
public class AdAckClient extends AdServerClient {
    public AdAckClient(final Context context) {
        super(context);
    }

    /**
     * The ad server's video of an interactive video ad.
     */
    public String getVideoUrl(final String requestId, final String id) {
        return String.format("%s/adVideo?requestId=%s&id=%s", buildBaseUrl(), requestId, id);
    }

    /**
     * Tells the ad server, in the background, how much of a video ad was played.
     */
    public void ack(final String requestId, final String id, final double completed, final double timeCompleted,
            final VideoDataSource.SourceType source) {
        BackgroundExecutor.instance.execute(new AdAckClient$1(this, requestId, id, completed, timeCompleted, source));
    }
}
