package com.qualara.sdk;

import android.content.Context;

import com.qualara.sdk.video.VideoDataSource;

import java.util.Locale;

import org.apache.http.HttpResponse;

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
        BackgroundExecutor.instance.execute(new AckRunnable(this, requestId, id, completed, timeCompleted, source));
    }

    /**
     * Posts a single ad-served acknowledgement off the caller's thread; failures are logged, never
     * rethrown.
     */
    static final class AckRunnable implements Runnable {
        final double completed;
        final String id;
        final double timeCompleted;
        final AdAckClient client;
        final String requestId;
        final VideoDataSource.SourceType source;

        AckRunnable(AdAckClient client, String requestId, String id, double completed, double timeCompleted,
                VideoDataSource.SourceType source) {
            this.client = client;
            this.requestId = requestId;
            this.id = id;
            this.completed = completed;
            this.timeCompleted = timeCompleted;
            this.source = source;
        }

        @Override
        public final void run() {
            HttpResponse response = null;
            try {

                // The "v" parameter is always 3; completed and timeCompleted are rounded to two
                // decimals with a dot in any locale, e.g. 0.5 becomes "0.50".
                String url = String.format(Locale.US, "%s/adServed?requestId=%s&id=%s&%s=%d&completed=%.2f&timeCompleted=%.2f&sourceType=%d", client.buildBaseUrl(),
                        this.requestId, this.id, "v", 3,
                        this.completed, this.timeCompleted, this.source.code);

                response = client.executeRequest(AdServerClient.AdRequestSpec.forUrl(url), null);

            } catch (Throwable e) {
                Logger.error(e, "Error during ack");
            } finally {
                // Runs even when the request fails; response may still be null here.
                AdAckClient.consumeResponse(response);
            }
        }
    }
}
