package com.qualara.sdk;

import android.content.Context;

/**
 * Ack client relying entirely on the shared server client setup.
 */
public class AdAckClient extends AdServerClient {
    public AdAckClient(final Context context) {
        super(context);
    }
}
