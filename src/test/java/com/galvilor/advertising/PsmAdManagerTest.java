/*
 * Drives PsmAdManager through PsmAdExample under StandInRunner. Each test builds a manager with
 * PsmAdExample.initialise and a code string, refreshes an ExampleAdView, and checks the markup and
 * the ordered notification list that the view records. Tests that wait on background work poll the
 * main looper: they idle it and sleep in 10 ms steps, up to 500 rounds (about 5 s), until the
 * expected result arrives. The manager is kept in a field so the @After hook can reset its
 * keep-alive interval. The concurrency test swaps AsyncTask's default executor by reflection and
 * puts the serial one back in a finally block.
 */
package com.galvilor.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.AsyncTask;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import examples.PsmAdExample;
import examples.PsmAdExample.ExampleAdView;
import standin.StandInRunner;
import standin.StandInServer;

@RunWith(StandInRunner.class)
public class PsmAdManagerTest {
    /**
     * JUnit creates a new instance for every test, so each test gets a freshly created and set-up
     * activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Stays null if a test fails before initialise, which is why stopPings checks it.
     */
    private PsmAdManager manager;

    @After
    public void stopPings() {
        // Runs after every test and sets the interval back to 0; only the last test raises it, to
        // 1, to make pings happen.
        if (manager != null) manager.setKeepAliveInterval(0);
    }

    @Test
    public void aRefreshPutsTheGatewaysMarkupIntoTheView() throws Exception {
        manager = PsmAdExample.initialise(activity, "311490");
        ExampleAdView view = new ExampleAdView(activity, "20777");
        PsmAdExample.refresh(manager, view);
        // The markup carries the adspace id given to the view (20777) and the 320x50 size.
        assertEquals("<div class=\"psm-ad\" data-adspace=\"20777\" data-size=\"320x50\">Ad 20777 (320x50)</div>", view.content);
        // A successful refresh leaves exactly one notification, with no error after it.
        assertEquals(Arrays.asList("request"), view.notifications);
    }

    @Test
    public void aFailingGatewayReachesTheNotificationsOnError() throws Exception {
        manager = PsmAdExample.initialise(activity, "310120");
        ExampleAdView view = new ExampleAdView(activity, "not-a-space");
        PsmAdExample.refresh(manager, view);
        // the error is told on the main thread, after the empty ad
        for (int i = 0; i < 500 && view.notifications.size() < 2; i++) {
            // Runs the messages posted to the main thread, where the error notification is
            // delivered; the loop stops once two notifications are recorded.
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The failed load still sets an empty ad before the error arrives.
        assertEquals("", view.content);
        assertEquals(Arrays.asList("request", "error: Error on URL load."), view.notifications);
    }

    @Test
    public void devicesOffTheServedCarriersGetNoAd() throws Exception {
        manager = PsmAdExample.initialise(activity, "310260");
        ExampleAdView view = new ExampleAdView(activity, "10831");
        // Reads the gateway's last cookies for the ad-request path before the refresh; the equal
        // value afterwards shows that this refresh recorded no new cookies there.
        String cookiesBefore = StandInServer.start().psmGateway.lastCookies.get("/adservice/adrequest");
        PsmAdExample.refresh(manager, view);
        assertEquals("", view.content);
        assertEquals(cookiesBefore, StandInServer.start().psmGateway.lastCookies.get("/adservice/adrequest"));
    }

    @Test
    public void aSecondLoadOfAViewWhileOneRunsIsRefused() throws Exception {
        manager = PsmAdExample.initialise(activity, "310120");
        final CountDownLatch firstIsLoading = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        // The override blocks inside getKeywords, so the first load stays in flight until release
        // is counted down.
        ExampleAdView view = new ExampleAdView(activity, "10831") {
            @Override
            public String[] getKeywords() {
                // the first load asks for the keywords while it builds its request
                firstIsLoading.countDown();
                try {
                    // A bounded wait, so a stuck test gives up after 10 s instead of hanging.
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                return super.getKeywords();
            }
        };
        // tasks run side by side, as AsyncTask did on the oldest devices the SDK serves
        java.lang.reflect.Method setDefault = AsyncTask.class.getMethod("setDefaultExecutor", Executor.class);
        // A static method, so the target is null; under the serial executor the second task would
        // only queue behind the blocked first one instead of running beside it.
        setDefault.invoke(null, AsyncTask.THREAD_POOL_EXECUTOR);
        try {
            manager.loadAdAsync(view);
            // Ensures the first load is really inside getKeywords before the second refresh is
            // tried.
            assertTrue(firstIsLoading.await(10, TimeUnit.SECONDS));
            PsmAdExample.refresh(manager, view);
            assertEquals("refused while the first runs", "", view.content);
            // Null marks "nothing delivered yet", so the loop below can tell when the first load's
            // result lands.
            view.content = null;
            release.countDown();
            for (int i = 0; i < 500 && view.content == null; i++) {
                org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            // The content that arrives after release comes from the first load, for adspace 10831.
            assertTrue(view.content.contains("Ad 10831"));
        } finally {
            // Counting down again in finally frees a blocked worker if an assertion failed early;
            // a second countDown at zero does nothing.
            release.countDown();
            // Puts the serial executor back so that later tests run their tasks one at a time
            // again.
            setDefault.invoke(null, AsyncTask.SERIAL_EXECUTOR);
        }
    }

    @Test
    public void keepsTheSessionAliveAndLoadsResourcesWithTheSameCookies() throws Exception {
        manager = PsmAdExample.initialise(activity, "311870");
        ExampleAdView view = new ExampleAdView(activity, "10831");
        PsmAdExample.refresh(manager, view);

        WebResourceResponse resource = manager.loadResource(view, "http://gateway.adservice.example/static/psm.js");
        InputStream in = resource.getData();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Copies byte by byte until read returns -1 at end of stream.
        for (int b; (b = in.read()) >= 0;) bytes.write(b);
        assertEquals("/* psm.js */ var psm = 'psm.js';", bytes.toString("UTF-8"));
        String cookies = StandInServer.start().psmGateway.lastCookies.get("/static/psm.js");
        // The resource request must carry the same session cookies as the ad request: the
        // PinsightID value for this activity and a sag-cido cookie.
        assertTrue(cookies, cookies.contains("PinsightID=" + PinsightID.getPinsightID(activity)));
        assertTrue(cookies, cookies.contains("sag-cido="));
        // a page sent chunked, with no length, in UTF-8
        InputStream page = manager.loadResource(view, "http://gateway.adservice.example/static/caf%C3%A9.html").getData();
        bytes.reset();
        for (int b; (b = page.read()) >= 0;) bytes.write(b);
        // The percent-encoded %C3%A9 in the path and the UTF-8 body both carry é, so both the URL
        // and the chunked body must survive decoding.
        assertEquals("<p>caf\u00e9.html</p>", bytes.toString("UTF-8"));

        // A baseline, so the check below counts only the pings sent after the interval is set.
        int pings = StandInServer.start().psmGateway.keepAlives.get();
        manager.setKeepAliveInterval(1);
        // Restarts the ping schedule with the new interval; the 2.5 s sleep gives room for at
        // least one ping.
        manager.resetKeepAlivePing();
        Thread.sleep(2500);
        assertTrue(StandInServer.start().psmGateway.keepAlives.get() > pings);
    }
}
