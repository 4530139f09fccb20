/*
 * Drives AdServerClient against the ad server the test runner provides. Request answers every
 * question the client asks about an ad and records through its callbacks the response format and
 * the content, the error or the app id refusal, and the test thread waits on its latch for the
 * result. AdParameters holds the app id and test mode for all requests, so the tests set them
 * before asking and reset test mode afterward. Other tests load ads in a row without reading their
 * content and send a click report that the server records.
 */
package com.qualara.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import standin.StandInRunner;
import standin.StandInServer;

@RunWith(StandInRunner.class)
public class AdServerClientTest {

    /** An ad request as a display view makes it, recording what the server's answer came to. */
    static class Request implements AdServerClient.AdRequestCallback {
        /**
         * The ad type asked for, such as banner, mediumRectangle or video.
         */
        final String type;
        /**
         * Counted down by whichever callback ends the request; run waits on it.
         */
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * Volatile so the test thread sees what a callback thread wrote.
         */
        volatile String outcome;
        volatile AdServerClient.ResponseFormat format;

        Request(String type) {
            this.type = type;
        }

        public String getTargetTag() { return "sports"; }
        public String getAdType() { return type; }
        /**
         * These width and height parameters set the size the returned markup is expected to
         * contain.
         */
        public String getExtraParams() { return "&w=300&h=250"; }
        public void setResponseFormat(AdServerClient.ResponseFormat responseFormat) { format = responseFormat; }
        public String getUserAgent() { return "test-agent"; }
        public boolean isNoAdRequested() { return false; }
        public String getNoAdValue() { return null; }

        public void onInvalidAppId() {
            outcome = "invalid app id";
            done.countDown();
        }

        public void onError(AdServerClient.AdError error) {
            outcome = "error " + error;
            done.countDown();
        }

        public void onContent(InputStream stream) {
            // The \A delimiter makes the whole stream one token, so next returns all of the
            // content as one string.
            outcome = new Scanner(stream, "UTF-8").useDelimiter("\\A").next();
            done.countDown();
        }

        String run(AdServerClient client) throws InterruptedException {
            client.requestAd(this);
            // Fails the test when no callback arrives within ten seconds.
            assertTrue(done.await(10, TimeUnit.SECONDS));
            return outcome;
        }
    }

    @Test
    public void requestsAnAdOfEachFormatOrLearnsWhyThereIsNone() throws Exception {
        AdServerClient client = new AdServerClient(RuntimeEnvironment.getApplication());
        // App id and test mode are static settings, so they apply to every request made after
        // this.
        AdParameters.setTestAppId("rhythm-pub-1");
        AdParameters.setTestMode(false);

        Request banner = new Request("mediumRectangle");
        String html = banner.run(client);
        assertEquals(AdServerClient.ResponseFormat.html, banner.format);
        // The medium rectangle comes back as HTML sized 300 by 250 from the extra parameters and
        // naming the sports target tag.
        assertTrue(html, html.contains("width:300px;height:250px") && html.contains("for sports"));
        Request tagged = new Request("banner") {
            @Override
            public String getTargetTag() { return "rock & roll"; }
        };
        // The ampersand in the target tag comes back escaped as &amp; in the markup.
        assertTrue(tagged.run(client).contains("for rock &amp; roll"));

        Request video = new Request("video");
        assertTrue(video.run(client).contains("<video id=\"ad-video-"));
        // A video ad arrives as XML and not as HTML.
        assertEquals(AdServerClient.ResponseFormat.xml, video.format);

        AdParameters.setTestAppId("unknown-publisher");
        // An id the server does not know gets an answer with no ad, reported as the noAd error.
        assertEquals("error noAd", new Request("banner").run(client));

        AdParameters.setTestAppId("bad id");
        // An id containing a space is refused through onInvalidAppId and not through onError.
        assertEquals("invalid app id", new Request("banner").run(client));

        // test mode asks as the test app, whatever the id
        AdParameters.setTestMode(true);
        assertTrue(new Request("banner").run(client).contains("data-ad-id=\"ad-banner-"));
        // Turns test mode off again, since the static setting would otherwise reach later tests.
        AdParameters.setTestMode(false);
    }

    @Test
    public void adsLoadedOneAfterAnotherLeaveNoConnectionHeld() throws Exception {
        final AdServerClient client = new AdServerClient(RuntimeEnvironment.getApplication());
        // Counts the six loads that reach onContent; none of the handlers reads or closes its
        // stream.
        final CountDownLatch loaded = new CountDownLatch(6);
        Thread loads = new Thread() {
            @Override
            public void run() {
                for (int i = 0; i < 6; i++) {
                    // a handler that looks at the answer without reading it
                    client.loadAd("http://ads.geo.adserver.example/getAds?appId=rhythm-pub-1&mt=banner", new AdServerClient.AdResponseHandler() {
                        public void onError(AdServerClient.AdError error) {
                        }

                        public void onContent(InputStream stream) {
                            loaded.countDown();
                        }
                    });
                }
            }
        };
        // A daemon thread cannot keep the JVM running if a load blocks.
        loads.setDaemon(true);
        loads.start();
        // All six loads must deliver content within 20 seconds, even though every stream before
        // them was left unread.
        assertTrue(loaded.await(20, TimeUnit.SECONDS));
    }

    @Test
    public void aClickReportReachesTheServer() throws Exception {
        AdServerClient client = new AdServerClient(RuntimeEnvironment.getApplication());
        // The click count is read first, so the new record is the one at this index.
        int before = StandInServer.start().rhythmAdServer.clicks.size();
        client.reportClick("req-7", "ad-banner-7", ClickHandler.ClickEventType.clickCall, "a label longer than thirty characters", null);
        // The report is sent in the background, so the test polls up to 200 times 10 ms, about two
        // seconds, for the server to record it.
        for (int i = 0; i < 200 && StandInServer.start().rhythmAdServer.clicks.size() == before; i++) Thread.sleep(10);
        Map<String, String> click = StandInServer.start().rhythmAdServer.clicks.get(before);
        assertEquals("req-7", click.get("requestId"));
        assertEquals("ad-banner-7", click.get("id"));
        // The clickCall event is reported to the server as action 11.
        assertEquals("11", click.get("action"));
        // The label is cut to its first 30 characters: a, l-a-b-e-l, longer, than, thirty and the
        // spaces between them come to 27, and cha makes 30.
        assertEquals("a label longer than thirty cha", click.get("label"));
    }
}
