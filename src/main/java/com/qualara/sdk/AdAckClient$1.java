package com.qualara.sdk;

import com.qualara.sdk.video.VideoDataSource;

import java.util.Locale;

import org.apache.http.HttpResponse;

/**
 * Posts a single ad-served acknowledgement off the caller's thread; failures are logged, never
 * rethrown.
 */
final class AdAckClient$1 implements Runnable {
    final double completed;
    final String id;
    final double timeCompleted;
    final AdAckClient client;
    final String requestId;
    final VideoDataSource.SourceType source;

    AdAckClient$1(AdAckClient client, String requestId, String id, double completed, double timeCompleted,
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
                    Double.valueOf(this.completed), Double.valueOf(this.timeCompleted), this.source.code);

            response = client.executeRequest(AdServerClient.AdRequestSpec.forUrl(url), null);

        } catch (Throwable e) {
            Logger.error(e, "Error during ack");
        } finally {
            // Runs even when the request fails; response may still be null here.
            AdAckClient.consumeResponse(response);
        }
    }
}
