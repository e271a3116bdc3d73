/*
 * Tests the example app's AdView against an in-process HttpServer that the JVM uses as its HTTP
 * proxy. The server answers each request from the answers map by path and records the full request
 * URI. The answer is absolute because proxied requests carry the whole URL. Before start(), a test
 * sets up answers and may edit the manifest meta-data through Robolectric's mutable package info.
 * It then polls with awaitRequest or awaitAd while the AdView works. tearDown stops any activity
 * still running, then the server.
 */
package com.bribefen.adsta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bribefen.adsta.example.ExampleActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import unnamed.BitmapLruCache;
import unnamed.DeviceIdProvider;

// Runs the example app's AdView against a loopback ad service that the JVM reaches as its HTTP proxy.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdViewTest {
    /**
     * Colour of the served text-ad background image; text and icon ads are expected to show it at
     * pixel (2,2).
     */
    static final int BACKGROUND = 0xFF1A2A4A;
    /**
     * Prefix of every recorded ad request, host included, because the proxy sees absolute URLs.
     */
    static final String AD = "http://ads.example/s/l/?";

    HttpServer server;
    /**
     * Copy-on-write because server threads add to the list while the test thread streams over it.
     */
    final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Keyed by path alone, so any query string gets the same body; read from server threads.
     */
    final Map<String, byte[]> answers = new ConcurrentHashMap<>();
    ActivityController<ExampleActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the OS pick a free port, which is read back below for the proxy setting.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            byte[] body = answers.get(exchange.getRequestURI().getPath());
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        // Must be set before start(), so the AdView's connections go through this server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        // The background image for text and icon ads, served at that path as a 320x48 PNG filled
        // with BACKGROUND.
        answers.put("/htdocs/image/txt_bg.gif", png(320, 48, BACKGROUND));
    }

    @After
    public void tearDown() {
        if (controller != null) {
            stop();
        }
        server.stop(0);
    }

    /**
     * For example, png(320, 50, Color.RED) yields the encoded bytes of a solid red 320x50 image.
     */
    static byte[] png(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Values are inserted unescaped, so a Java "\\n" in text becomes the JSON escape \n. Every
     * later ad request gets this same one-line answer.
     */
    void answer(int type, String imageUrl, String link, String text) {
        answers.put("/s/l/", String.format("{\"type\": %d, \"image_url\": \"%s\", \"link_url\": \"%s\", \"text\": \"%s\"}\n",
                type, imageUrl, link, text).getBytes());
    }

    /**
     * Edits to this package info are seen by the AdView started afterward, which the meta-data
     * tests rely on.
     */
    static ApplicationInfo applicationInfo() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        return shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo;
    }

    static Bundle metaData() throws Exception {
        return applicationInfo().metaData;
    }

    AdView start() {
        controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        return (AdView) content.getChildAt(0);
    }

    /**
     * Clearing the controller keeps tearDown from stopping the activity a second time.
     */
    void stop() {
        controller.pause().stop().destroy();
        controller = null;
    }

    // Waits for the AdView to show an ad, and returns its picture.
    static Bitmap awaitAd(AdView view) throws Exception {
        // Polls about ten seconds in all: 100 rounds of idling the looper, then sleeping 100 ms.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Bitmap shown = shown(view);
            // A width of 1 means no ad has been shown yet, as
            // unreadableAnswer_showsNothingNewAndLoopGoesOn asserts.
            if (shown.getWidth() > 1) {
                return shown;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no ad shown");
    }

    static Bitmap shown(AdView view) {
        ImageView image = (ImageView) AdView.getFlipper(view).getCurrentView();
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    String awaitRequest(String prefix) throws Exception {
        // Waits up to about ten seconds; orElseThrow then fails the test if no request had the
        // prefix.
        for (int i = 0; i < 100 && requests.stream().noneMatch(r -> r.startsWith(prefix)); i++) {
            Thread.sleep(100);
        }
        return requests.stream().filter(r -> r.startsWith(prefix)).findFirst().orElseThrow();
    }

    /**
     * Counts exact Color.WHITE pixels from column fromX to the right edge. For example, fromX 48
     * skips an icon drawn at 4..43. The unfilled tail of the array stays 0, which is not white.
     */
    static int whitePixels(Bitmap bitmap, int fromX) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), fromX, 0, bitmap.getWidth() - fromX, bitmap.getHeight());
        return (int) java.util.Arrays.stream(pixels).filter(p -> p == Color.WHITE).count();
    }

    static Thread refreshThread(AdView view) throws Exception {
        // The loop's thread lives in AdView's private field "thread", reached by reflection.
        java.lang.reflect.Field thread = AdView.class.getDeclaredField("thread");
        thread.setAccessible(true);
        return (Thread) thread.get(view);
    }

    @Test
    @Config(qualifiers = "mcc440-mnc10")
    public void placeAndConfigure_requestCarriesMetaDataCarrierAndDeviceId() throws Exception {
        answer(1, "", "", "");
        AdView view = start();
        String request = awaitRequest(AD);
        assertTrue(request, request.matches("http://ads.example/s/l/\\?id=example&ua=Android_app&url=44010&ip=\\d+\\.\\d+\\.\\d+\\.\\d+&.*"));
        assertTrue(request, request.endsWith("&enc=utf8&slot=1&uid=" + DeviceIdProvider.getDeviceId(view.getContext())));
        stop();

        requests.clear();
        // Without ADSTA_MEDIA_ID the request uses id=test; ADSTA_SLOT_ID 7 is sent as slot=7.
        metaData().remove("ADSTA_MEDIA_ID");
        metaData().putInt("ADSTA_SLOT_ID", 7);
        start();
        String request2 = awaitRequest(AD);
        assertTrue(request2, request2.startsWith(AD + "id=test&") && request2.contains("&slot=7&"));
        stop();

        // An app without any meta-data gets the defaults, and its AdView still asks for ads.
        requests.clear();
        applicationInfo().metaData = null;
        start();
        String request3 = awaitRequest(AD);
        assertTrue(request3, request3.startsWith(AD + "id=test&") && request3.contains("&slot=1&"));
    }

    @Test
    public void liveAds_showImageTextAndIconAds() throws Exception {
        // Image ad: the served red banner appears at its centre pixel (160,25).
        answers.put("/banner.png", png(320, 50, Color.RED));
        answer(1, "http://ads.example/banner.png", "http://shop.example/1", "");
        AdView view = start();
        Bitmap ad = awaitAd(view);
        assertEquals(Color.RED, ad.getPixel(160, 25));
        assertEquals("http://shop.example/1", AdView.getClickUrl(view));
        stop();

        // Text ad: the background shows at (2,2), and the text's white pixels lie right of column
        // 24.
        answer(2, "", "http://shop.example/2", "Text ad\\nsecond line");
        ad = awaitAd(start());
        assertEquals(BACKGROUND, ad.getPixel(2, 2));
        assertTrue(whitePixels(ad, 24) > 20);
        stop();

        // Icon ad: both (4,4) and (43,43) are green, so the 40x40 icon sits at offset 4. Text
        // follows from column 48.
        answers.put("/icon.png", png(40, 40, Color.GREEN));
        answer(5, "http://ads.example/icon.png", "http://shop.example/5", "Icon ad");
        ad = awaitAd(start());
        assertEquals(BACKGROUND, ad.getPixel(2, 2));
        assertEquals(Color.GREEN, ad.getPixel(4, 4));
        assertEquals(Color.GREEN, ad.getPixel(43, 43));
        assertTrue(whitePixels(ad, 48) > 20);
    }

    @Test
    public void testMode_showsBuiltInAdWithoutAsking() throws Exception {
        // With ADSTA_TEST_MODE 1, the built-in ad is shown and no ad request is made.
        metaData().putInt("ADSTA_TEST_MODE", 1);
        AdView view = start();
        Bitmap ad = awaitAd(view);
        assertTrue(whitePixels(ad, 24) > 20);
        assertEquals("http://admin.ads.example/", AdView.getClickUrl(view));
        assertTrue(requests.stream().noneMatch(r -> r.startsWith(AD)));
    }

    @Test
    public void clickThrough_tapOpensLinkInBrowser() throws Exception {
        answers.put("/click.png", png(320, 50, Color.BLUE));
        answer(1, "http://ads.example/click.png", "http://shop.example/click", "");
        AdView view = start();
        awaitAd(view);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        // The tap must open the ad's link as a browsable VIEW intent.
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("http://shop.example/click", intent.getDataString());
    }

    @Test
    public void stop_loopEndsWhenViewLeavesWindow() throws Exception {
        // A type 3 answer shows nothing, so the test covers only the loop's lifetime.
        answer(3, "", "", "");
        Thread thread = refreshThread(start());
        awaitRequest(AD);
        stop();
        // Destroying the activity detaches the view, so the thread must end within 1.5 seconds.
        thread.join(1500);
        assertTrue(!thread.isAlive());
    }

    @Test
    public void offline_asksNothing() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // With no active network, no request is sent and the AdView logs "inactive network!!".
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        start();
        Thread.sleep(1000);
        assertTrue(requests.isEmpty());
        assertTrue(ShadowLog.getLogsForTag("adview").stream().anyMatch(l -> l.msg.equals("inactive network!!")));
    }

    @Test
    public void deviceId_androidIdOrKeptInstallationUuid() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // DeviceIdProvider keeps the id in a static field, so it is cleared before each case to
        // force a fresh lookup.
        java.lang.reflect.Field cached = DeviceIdProvider.class.getDeclaredField("cachedDeviceId");
        cached.setAccessible(true);
        cached.set(null, null);
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        answer(3, "", "", "");
        start();
        // This ANDROID_ID is sent unchanged as uid.
        assertTrue(awaitRequest(AD).endsWith("&uid=0123456789abcdef"));

        cached.set(null, null);
        // With this ANDROID_ID, getDeviceId returns a random UUID instead and writes it to the
        // INSTALLATION file. After the cache is cleared, the same id is read back from that file.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        String id = DeviceIdProvider.getDeviceId(context);
        assertTrue(id, id.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));
        assertEquals(id, new String(Files.readAllBytes(new File(context.getFilesDir(), "INSTALLATION").toPath())));
        cached.set(null, null);
        assertEquals(id, DeviceIdProvider.getDeviceId(context));
    }

    @Test
    public void imageCache_fetchesAnImageOnceAndKeepsTwentyNewest() throws Exception {
        answers.put("/cached.png", png(320, 50, Color.RED));
        answer(1, "http://ads.example/cached.png", "http://shop.example/1", "");
        awaitAd(start());
        stop();
        awaitAd(start());
        // Two activities both fetch the ad answer, but the image URL is requested only once.
        assertEquals(1, requests.stream().filter(r -> r.equals("http://ads.example/cached.png")).count());

        BitmapLruCache cache = new BitmapLruCache();
        // Inserts 21 entries, keys "0" to "20"; the cache keeps 20 and evicts the oldest, "0".
        for (int i = 0; i <= 20; i++) {
            cache.put(String.valueOf(i), null);
        }
        assertEquals(20, cache.size());
        assertTrue(!cache.containsKey("0") && cache.containsKey("20"));
    }

    @Test
    public void debugOutput_logsRequestAndFieldsOnlyWhenOn() throws Exception {
        answers.put("/debug.png", png(320, 50, Color.RED));
        answer(1, "http://ads.example/debug.png", "http://shop.example/debug", "hi");
        awaitAd(start());
        // The parsed answer's fields and the full request URL are logged under tag "adview".
        List<String> logs = ShadowLog.getLogsForTag("adview").stream().map(l -> l.msg).toList();
        assertTrue(logs.toString(), logs.contains(
                "type=[1], image_url=[http://ads.example/debug.png], link_url=[http://shop.example/debug], fulltext=[hi]"));
        assertTrue(logs.stream().anyMatch(l -> l.startsWith("http://ads.example/s/l/?id=example&")));
        stop();

        ShadowLog.clear();
        // ADSTA_DEBUG_OUTPUT 0 turns that logging off; an ad still arrives.
        metaData().putInt("ADSTA_DEBUG_OUTPUT", 0);
        awaitAd(start());
        assertTrue(ShadowLog.getLogsForTag("adview").isEmpty());
    }

    @Test
    public void unreadableAnswer_showsNothingNewAndLoopGoesOn() throws Exception {
        // Type 0 leaves /s/l/ unanswered, so it gets a 404. Type 3 answers but is not shown.
        for (int type : new int[] {0, 3}) { // 0: no answer (404)
            requests.clear();
            if (type != 0) {
                answer(type, "http://ads.example/x.png", "http://shop.example/3", "");
            }
            AdView view = start();
            awaitRequest(AD);
            // The sleep gives the answer time to arrive, and idle() applies whatever was posted.
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, shown(view).getWidth());
            assertEquals("", AdView.getClickUrl(view));
            // A live thread shows the loop went on after the unusable answer.
            assertTrue(refreshThread(view).isAlive());
            stop();
        }
    }

    @Test
    public void unescapeJson_undoesEscapes() {
        // Expected: \n gives a newline, \" a quote and \\ a backslash, while \t yields nothing, so
        // "b\tc" becomes "bc".
        assertEquals("a\nbc\"d\\e", AdView.unescapeJson(null, "a\\nb\\tc\\\"d\\\\e"));
    }
}
