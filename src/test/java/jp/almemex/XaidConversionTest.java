/*
 * Robolectric tests for conversion tracking driven through RalveDexActivity's static calls. A
 * conversion opens a pingback and stores the domain and promotion ID; after that, charge, app
 * open, close and event records are queued as files in folders and posted in batches. The mock
 * server answers every p.php ping with 200 and every other request with the mutable status.
 * Setting status to 500 therefore makes batch posts fail while the conversion ping still succeeds,
 * which lets the tests check that failed records stay queued and are sent with the next post.
 */
package jp.almemex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.RalveDex.lib.RalveDexActivity;
import org.RalveDex.lib.RalveDexActivityTest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The tracking server is a local one, reached through the JVM's HTTP proxy setting. */
@RunWith(RobolectricTestRunner.class)
public class XaidConversionTest {

    /**
     * The delay handed to XaidConversion; the waits below use it as milliseconds, at fractions or
     * multiples of it, to land before or after the delayed close has been sent.
     */
    private static final long DELAY = 300;

    private final MockWebServer server = new MockWebServer();
    /**
     * This is volatile because the server's dispatcher thread reads it while the test thread
     * changes it.
     */
    private volatile int status = 200;
    private Activity activity;

    @Before
    public void start() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // A proxied request line holds the absolute URL, so matching "p.php?" picks out
                // the conversion pings wherever they are sent.
                return new MockResponse().setResponseCode(
                        request.getRequestLine().contains("p.php?") ? 200 : status);
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        // a new process: no open or close yet
        ReflectionHelpers.setStaticField(XaidConversion.class, "lastOpenTime", -1L);
        ReflectionHelpers.setStaticField(XaidConversion.class, "lastCloseTime", -1L);
        // A short delay keeps each test within a few hundred milliseconds of waiting for delayed
        // posts.
        XaidConversion.setDelayTime(DELAY);
        activity = RalveDexActivityTest.launch(null);
    }

    @After
    public void stop() throws Exception {
        // The properties are cleared so that connections made after this test are not sent to a
        // server that has been shut down.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.shutdown();
    }

    /**
     * Requests come off the server's queue in arrival order, so callers must expect them in the
     * order the code sends them; five seconds without a request counts as a failure.
     */
    private RecordedRequest next(String suffix) throws InterruptedException {
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        if (request == null) {
            fail("no request for " + suffix);
        }
        assertTrue(request.getRequestLine(), request.getRequestLine().contains(suffix));
        return request;
    }

    private void convert() throws InterruptedException {
        // Consuming the conversion ping here leaves only later requests for the test's own next()
        // calls.
        RalveDexActivity.sendConversionData("", "PID1", "CRS1", "user1", "free", 100, 50);
        next("http://www.almemex.jp/r/p.php?xst=PID1&");
    }

    /**
     * The loop polls every 10 ms for up to 500 rounds, about 5 seconds, because the server can
     * record a post before the sender has removed the files it sent.
     */
    private static void awaitEmpty(File dir) throws InterruptedException {
        for (int i = 0; i < 500 && dir.list().length > 0; i++) {
            Thread.sleep(10);
        }
        assertEquals(0, dir.list().length);
    }

    @Test
    public void conversionOpensThePingbackOnceAndKeepsTheIds() throws Exception {
        convert();

        // The conversion opens the pingback as a started activity; its query carries the package
        // name plus "://" as app_link, and the promotion and CRS IDs.
        Uri pingback = shadowOf(activity).getNextStartedActivity().getData();
        assertEquals("http://www.almemex.jp/r/k.php", pingback.buildUpon().clearQuery().toString());
        assertEquals(activity.getPackageName() + "://", pingback.getQueryParameter("app_link"));
        assertEquals("PID1", pingback.getQueryParameter("xst"));
        assertEquals("CRS1", pingback.getQueryParameter("crs"));
        // The domain is stored without its scheme and with a trailing slash.
        assertEquals("www.almemex.jp/r/", XaidUtils.readFile(XaidUtils.getDomainFile(activity)));
        assertEquals("PID1", XaidUtils.readFile(XaidUtils.getPromotionIdFile(activity)));
        assertTrue(XaidUtils.hasSentFirst(activity));

        // Once hasSentFirst is true, the same conversion neither opens the pingback again nor
        // pings p.php.
        RalveDexActivity.sendConversionData("", "PID1", "CRS1", "user1", "free", 100, 50);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(server.takeRequest(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void nothingIsMarkedOrQueuedWithoutAConversion() throws Exception {
        // Before any conversion these calls create no queue folders, so nothing is kept to send
        // later.
        RalveDexActivity.registChargeData("CRS1", "user1", "", 100, 0);
        RalveDexActivity.sendAppOpenData("user1");
        assertFalse(XaidUtils.getChargeListDir(activity).exists());
        assertFalse(XaidUtils.getAppOpenListDir(activity).exists());

        // With the server down the ping cannot be delivered; the pingback is not opened and
        // hasSentFirst stays false, so this conversion does not count as sent.
        server.shutdown();
        RalveDexActivity.sendConversionData("", "PID1", "CRS1", "user1", "free", 100, 50);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(XaidUtils.hasSentFirst(activity));
    }

    @Test
    public void chargeIsQueuedAndPosted() throws Exception {
        convert();

        // Each registered charge is preceded by its own p.php ping, and then the add.php post
        // follows.
        RalveDexActivity.registChargeData("CRS2", "user2", "free2", 300, 20);

        next("http://www.almemex.jp/r/p.php?xst=PID1&");
        String body = next("http://www.almemex.jp/r/add.php").getBody().readUtf8();
        assertTrue(body, body.startsWith("xst=PID1&"));
        // %5B0%5D is the URL-encoded "[0]", the record's index within the batch.
        assertTrue(body, body.contains("&crs%5B0%5D=CRS2&xui%5B0%5D=user2&x1%5B0%5D=free2"
                + "&amount1%5B0%5D=300&amount2%5B0%5D=20&xtm%5B0%5D="));
        awaitEmpty(XaidUtils.getChargeListDir(activity));

        // a charge that the server refuses stays queued for the next post
        status = 500;
        RalveDexActivity.registChargeData("CRS3", "user2", "", 100, 0);
        next("p.php?xst=PID1&");
        next("add.php");
        // The sleep lets the failed post finish, leaving CRS3 in the folder before the next charge
        // is registered.
        Thread.sleep(DELAY);
        status = 200;
        RalveDexActivity.registChargeData("CRS4", "user2", "", 100, 0);
        next("p.php?xst=PID1&");
        body = next("add.php").getBody().readUtf8();
        // cnt=2 shows that the retry carries CRS3 together with CRS4 in one post.
        assertTrue(body, body.contains("&cnt=2&") && body.contains("=CRS3&"));
        awaitEmpty(XaidUtils.getChargeListDir(activity));
    }

    @Test
    public void openCloseAndEventArePosted() throws Exception {
        convert();

        RalveDexActivity.sendAppOpenData("user3");
        String open = next("http://cloud.almemex.jp/app_open.php").getBody().readUtf8();
        String openId = XaidUtils.readFile(XaidUtils.getAppOpenIdFile(activity));
        // The open ID is 32 digits kept in a file, and the close post below sends the same ID.
        assertTrue(openId, openId.matches("[0-9]{32}"));
        assertTrue(open, open.contains("&oid%5B0%5D=" + openId + "&xui%5B0%5D=user3&ctm%5B0%5D="));

        RalveDexActivity.sendAppCloseData("user3");
        // The close is held back for the delay: nothing arrives during the first half of it.
        assertNull(server.takeRequest(DELAY / 2, TimeUnit.MILLISECONDS));
        String close = next("http://cloud.almemex.jp/app_close.php").getBody().readUtf8();
        assertTrue(close, close.contains("&oid%5B0%5D=" + openId + "&xui%5B0%5D=user3&ctm%5B0%5D="));

        RalveDexActivity.sendAppEventData("user3", "tutorial");
        String event = next("http://cloud.almemex.jp/app_event.php").getBody().readUtf8();
        assertTrue(event, event.contains("&eid%5B0%5D=tutorial&xui%5B0%5D=user3&ctm%5B0%5D="));
    }

    @Test
    public void reopenWithinTheDelayDropsTheClose() throws Exception {
        convert();
        RalveDexActivity.sendAppOpenData("user4");
        next("app_open.php");

        RalveDexActivity.sendAppCloseData("user4");
        // A reopen before the delay runs out drops the pending close, and this second open posts
        // nothing either, as no request arrives within three delays.
        RalveDexActivity.sendAppOpenData("user4");

        assertNull(server.takeRequest(DELAY * 3, TimeUnit.MILLISECONDS));
        try {
            // A negative delay is rejected with IllegalArgumentException.
            XaidConversion.setDelayTime(-1);
            fail("a negative delay was taken");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void failedPostsKeepTheQueuesForTheNextSend() throws Exception {
        convert();
        // All three posts below fail, but their records stay queued.
        status = 500;
        RalveDexActivity.sendAppOpenData("user5");
        next("app_open.php");
        RalveDexActivity.sendAppEventData("user5", "stage1");
        next("app_event.php");
        RalveDexActivity.sendAppCloseData("user5");
        next("app_close.php");
        // Waiting out the delay lets the failed close post finish before status switches back to
        // 200.
        Thread.sleep(DELAY);

        status = 200;
        // A single new open flushes every queue, in this order: both opens in one post, then the
        // old close, then the old event.
        RalveDexActivity.sendAppOpenData("user5");

        String open = next("app_open.php").getBody().readUtf8();
        assertTrue(open, open.contains("&cnt=2&"));
        assertTrue(next("app_close.php").getBody().readUtf8().contains("&cnt=1&"));
        assertTrue(next("app_event.php").getBody().readUtf8().contains("&eid%5B0%5D=stage1&"));
        awaitEmpty(XaidUtils.getAppOpenListDir(activity));
        awaitEmpty(XaidUtils.getAppCloseListDir(activity));
        awaitEmpty(XaidUtils.getAppEventListDir(activity));
    }

    @Test
    public void aSentFileThatCannotBeDeletedIsPostedOnce() throws Exception {
        convert();
        // Each held entry carries a queue-like name but is a folder, so it sits among the records
        // of its folder.
        File[] held = {
            new File(XaidUtils.getAppOpenListDir(activity), "held.open"),
            new File(XaidUtils.getAppCloseListDir(activity), "held.close"),
            new File(XaidUtils.getAppEventListDir(activity), "held.event"),
        };
        for (File file : held) {
            // a folder with a file in it: its delete fails
            assertTrue(new File(file, "in").mkdirs());
        }

        RalveDexActivity.sendAppOpenData("user7");
        next("app_open.php");
        RalveDexActivity.sendAppCloseData("user7");
        next("app_close.php");
        RalveDexActivity.sendAppEventData("user7", "stage2");
        next("app_event.php");

        // No repeat post arrives although the held entries remain; each held entry is then the
        // only name left in its folder, so this run's own records were removed.
        assertNull(server.takeRequest(DELAY * 2, TimeUnit.MILLISECONDS));
        for (File file : held) {
            assertArrayEquals(new String[] {file.getName()}, file.getParentFile().list());
        }
    }

    @Test
    public void aBatchHoldsAtMostTenFiles() throws Exception {
        convert();
        for (int i = 0; i < 12; i++) {
            // Records registered directly through EventSender are queued without a post, so 12
            // files are waiting when the send starts; the last argument is a yyyyMMddHHmmss time.
            new EventSender(activity, "cloud.almemex.jp/").regist("e" + i, "user6", "20200101000000");
        }

        // Adding e12 makes 13 queued events, posted as a batch of 10 followed by a batch of 3.
        RalveDexActivity.sendAppEventData("user6", "e12");

        assertTrue(next("app_event.php").getBody().readUtf8().contains("&cnt=10&"));
        assertTrue(next("app_event.php").getBody().readUtf8().contains("&cnt=3&"));
        awaitEmpty(XaidUtils.getAppEventListDir(activity));
    }
}
