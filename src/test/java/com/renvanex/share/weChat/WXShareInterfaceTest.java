/*
 * Exercises WXShareInterface under Robolectric with the real WeChat Open SDK. Each test installs a
 * WeChat package at a chosen SDK level through init, calls a share function, and reads back the
 * SendMessageToWX.Req that the SDK started, using WeChatApp.received. setUp serves the bundled PNG
 * and a body that is not an image from a local HTTP server, so URL paths are downloaded for real
 * and the downloads counted. The results the plug-in hands to the host are read from ShadowLog.
 * Uncaught exceptions on other threads are collected and fail the test in tearDown.
 */
package com.renvanex.share.weChat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.renvanex.ymnsdk.feature.YmnPluginWrapper;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/** The plug-in as the host joins it: real WeChat SDK, YmnSdk and WeChat app stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class WXShareInterfaceTest {

    /** Below TIMELINE_SUPPORTED_VERSION: the timeline flag is sent as a session share. */
    private static final int OLD_WECHAT = 0x21020000;

    /**
     * Each test gets a fresh root that is deleted afterwards, so files written by twoColourFile do
     * not carry over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Bound to port 0, so the system picks a free port, which url reads back from getAddress.
     */
    private HttpServer server;
    /**
     * Counts only /share.png requests; the tests expect 1 after a URL share, so the image is
     * fetched once even when it yields both the image data and the thumbnail.
     */
    private final AtomicInteger downloads = new AtomicInteger();
    /** Uncaught exceptions on the download threads: on a phone, each one ends the app. */
    private final List<Throwable> crashes = new CopyOnWriteArrayList<>();
    private WXShareInterface plugin;

    @Before
    public void setUp() throws Exception {
        byte[] png;
        // The same asset the plug-in reads for asset paths is served over HTTP, so asset and URL
        // shares both decode to the 96x64 image.
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("share.png")) {
            png = in.readAllBytes();
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/share.png", exchange -> {
            downloads.incrementAndGet();
            // The length is declared up front, so the client reads exactly the PNG's bytes.
            exchange.sendResponseHeaders(200, png.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png);
            }
        });
        // Answers 200 with four bytes that are no image: the download succeeds but decoding fails.
        // Image shares then send nothing, and page shares send without a thumbnail.
        server.createContext("/broken.png", exchange -> {
            exchange.sendResponseHeaders(200, 4);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("gone".getBytes());
            }
        });
        server.start();
        // Set per test so that a crash on a download thread is recorded; exceptions on the test
        // thread still fail the test directly.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
    }

    @After
    public void tearDown() {
        // stop(0) closes the server at once, without waiting for open exchanges.
        server.stop(0);
        // Reset before the assertion, so that a failing assert does not leave the handler
        // installed for later tests.
        Thread.setDefaultUncaughtExceptionHandler(null);
        // Comparing with an empty list prints any crashes in the failure message.
        assertEquals(List.of(), crashes);
    }

    /**
     * Installs before onInit; a second init in one test reinstalls the package at the new level
     * and replaces plugin with a fresh instance.
     */
    private WXShareInterface init(int weChatVersion) throws Exception {
        WeChatApp.install(weChatVersion);
        plugin = new WXShareInterface();
        plugin.onInit(RuntimeEnvironment.getApplication());
        return plugin;
    }

    private String url() {
        return url("share.png");
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private String missingFile() {
        // Under data/data like twoColourFile's files, but never written.
        return new File(folder.getRoot(), "data/data/missing.png").getPath();
    }

    /**
     * Writes a width x height PNG, red on its left half and blue on its right, with some noise as in
     * a photo, under data/data.
     */
    private String twoColourFile(int width, int height) throws Exception {
        // Pixel i lies in column i % width; with width 60, columns 0–29 are red and 30–59 blue.
        // Noise of 0–31 keeps red at 224 or more and the other channels at 31 or less, so the >200
        // and <50 checks hold.
        int[] pixels = new int[width * height];
        // Seed 1 makes every file identical on every run.
        Random random = new Random(1);
        for (int i = 0; i < pixels.length; i++) {
            int noise = random.nextInt(32);
            pixels[i] = i % width < width / 2 ? Color.rgb(255 - noise, noise, noise) : Color.rgb(noise, noise, 255 - noise);
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        File dir = new File(folder.getRoot(), "data/data");
        dir.mkdirs();
        // Named by size, so writing the same size twice overwrites the file.
        File file = new File(dir, width + "x" + height + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the pixels read back exactly as generated.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    private static Bitmap decode(byte[] data) {
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    private static List<String> results() {
        List<String> results = new ArrayList<>();
        // Messages come in the order they were logged, each as "code=… result=… function=…".
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(YmnPluginWrapper.RESULT_TAG)) {
            results.add(item.msg);
        }
        return results;
    }

    @Test
    public void initRegistersTheConfiguredAppIdWithWeChat() throws Exception {
        init(OLD_WECHAT);
        String content = null;
        // The SDK's registration goes out as a broadcast whose content extra holds the app id; if
        // several are sent, the last one counts, and with none, content stays null and contains
        // throws.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (intent.getAction().endsWith("APP_REGISTER")) {
                content = intent.getStringExtra("_mmessage_content");
            }
        }
        // content is the assert message, so a failure shows what was registered.
        assertTrue(content, content.contains("wx0123456789abcdef"));
    }

    @Test
    public void textShareFollowsTheFlagAndDowngradesTimelineOnOldWeChat() throws Exception {
        // Runs the old WeChat first: the support flag is static and only ever set to true.
        init(OLD_WECHAT);
        // Flag "0" sends to a chat session, and the text doubles as the description.
        plugin.wxShareText("hello", "0");
        SendMessageToWX.Req req = WeChatApp.received(0);
        assertEquals("hello", ((WXTextObject) req.message.mediaObject).text);
        assertEquals("hello", req.message.description);
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        // Flag "1" asks for the timeline, but WeChat is too old, so the request arrives as a
        // session share.
        plugin.wxShareText("hello", "1");
        assertEquals(SendMessageToWX.Req.WXSceneSession, WeChatApp.received(0).scene);
        plugin.wxShareText("hello", "2");
        assertEquals(SendMessageToWX.Req.WXSceneFavorite, WeChatApp.received(0).scene);
        // An unknown flag sends nothing.
        plugin.wxShareText("hello", "3");
        assertNull(WeChatApp.received(0));

        // One level above OLD_WECHAT already gets the timeline.
        init(0x21020001).wxShareText("hello", "1");
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, WeChatApp.received(0).scene);
    }

    @Test
    public void everyShareReports802WhenWeChatIsMissing() throws Exception {
        // No package is installed, so every call below meets a phone without WeChat.
        plugin = new WXShareInterface();
        plugin.onInit(RuntimeEnvironment.getApplication());
        plugin.wxShareText("hello", "0");
        plugin.wxShareImage("share.png", "0", "0", "0");
        plugin.wxShareMusic("m", "t", "d", "share.png", "0");
        plugin.wxShareVideo("v", "t", "d", "share.png", "0");
        plugin.wxShareWebPage("w", "t", "d", "share.png", "0");
        assertNull(WeChatApp.received(0));
        List<String> expected = new ArrayList<>();
        for (String function : new String[]{"wx_share_text", "wx_share_image", "wx_share_music",
                "wx_share_video", "wx_share_webpage"}) {
            expected.add("code=802 result=微信未安装！ function=" + function);
        }
        // Each function reports code 802 once, under its own function name and in call order, and
        // nothing is started.
        assertEquals(expected, results());
    }

    @Test
    public void imageShareFromAssetsKeepsItsSizeWithA128Thumbnail() throws Exception {
        // Flag "2" targets favourites; with width and height "0" the asset keeps its 96x64 size,
        // while the thumbnail is 128x128 though the source is not square.
        init(OLD_WECHAT).wxShareImage("share.png", "2", "0", "0");
        SendMessageToWX.Req req = WeChatApp.received(0);
        assertEquals(SendMessageToWX.Req.WXSceneFavorite, req.scene);
        Bitmap image = decode(((WXImageObject) req.message.mediaObject).imageData);
        assertEquals(96, image.getWidth());
        assertEquals(64, image.getHeight());
        assertEquals(128, decode(req.message.thumbData).getWidth());
        assertEquals(128, decode(req.message.thumbData).getHeight());
    }

    @Test
    public void imagePathsAreSortedAndScaled() throws Exception {
        // The last two arguments give the target size: the 60x30 file is scaled to 40x20.
        init(OLD_WECHAT).wxShareImage(twoColourFile(60, 30), "0", "40", "20");
        Bitmap image = decode(((WXImageObject) WeChatApp.received(0).message.mediaObject).imageData);
        assertEquals(40, image.getWidth());
        assertEquals(20, image.getHeight());

        // A URL path is downloaded off the test thread, so received waits up to five seconds.
        plugin.wxShareImage(url(), "0", "0", "0");
        SendMessageToWX.Req req = WeChatApp.received(5000);
        assertEquals(96, decode(((WXImageObject) req.message.mediaObject).imageData).getWidth());
        assertEquals(128, decode(req.message.thumbData).getWidth());
        assertEquals(1, downloads.get());

        // This path, a missing file and a body that is not an image each lead to nothing being
        // sent.
        plugin.wxShareImage("picture.gif", "0", "0", "0");
        assertNull(WeChatApp.received(0));
        plugin.wxShareImage(missingFile(), "0", "0", "0");
        assertNull(WeChatApp.received(0));
        plugin.wxShareImage(url("broken.png"), "0", "0", "0");
        // Waits one second, so a late send after the failed download would still be seen.
        assertNull(WeChatApp.received(1000));

        // A 128x128 image is its own thumbnail: it must not be recycled before it is encoded.
        plugin.wxShareImage(twoColourFile(128, 128), "0", "0", "0");
        assertEquals(128, decode(WeChatApp.received(0).message.thumbData).getWidth());
    }

    @Test
    public void musicShareCarriesItsUrlAndTheTopLeftSquareAsThumbnail() throws Exception {
        // For the 60x30 file the thumbnail is its top-left 30x30 square, which lies wholly in the
        // red half, so pixel (25,15) is red.
        init(OLD_WECHAT).wxShareMusic("http://m.example/a.mp3", "Song", "Desc", twoColourFile(60, 30), "0");
        SendMessageToWX.Req req = WeChatApp.received(0);
        assertEquals("http://m.example/a.mp3", ((WXMusicObject) req.message.mediaObject).musicUrl);
        assertEquals("Song", req.message.title);
        assertEquals("Desc", req.message.description);
        // The first two thumbnail bytes are checked, which pins the encoding, not just that it
        // decodes.
        assertEquals((byte) 0xFF, req.message.thumbData[0]);
        assertEquals((byte) 0xD8, req.message.thumbData[1]);
        Bitmap thumb = decode(req.message.thumbData);
        assertEquals(30, thumb.getWidth());
        assertEquals(30, thumb.getHeight());
        assertTrue(Color.red(thumb.getPixel(25, 15)) > 200);
        assertTrue(Color.blue(thumb.getPixel(25, 15)) < 50);

        // A photo's square is scaled down to 128x128, under WeChat's thumbnail limit.
        plugin.wxShareMusic("http://m.example/a.mp3", "Song", "Desc", twoColourFile(800, 600), "0");
        // The 800x600 photo gives a 600x600 square scaled to 128; thumbnail column 75 maps to
        // about source column 351, below the 400 where blue begins.
        thumb = decode(WeChatApp.received(0).message.thumbData);
        assertEquals(128, thumb.getWidth());
        assertTrue(Color.red(thumb.getPixel(75, 64)) > 200);
    }

    @Test
    public void videoShareWithABadThumbnailPathIsSentWithoutThumbnail() throws Exception {
        init(OLD_WECHAT).wxShareVideo("http://v.example/a.mp4", "Clip", "Desc", url(), "0");
        SendMessageToWX.Req req = WeChatApp.received(0);
        assertEquals("http://v.example/a.mp4", ((WXVideoObject) req.message.mediaObject).videoUrl);
        assertEquals("Clip", req.message.title);
        // 64 is the height of the served 96x64 image, and so the side of its top-left square, left
        // unscaled.
        assertEquals(64, decode(req.message.thumbData).getWidth());

        // An unusable or missing thumbnail still sends the video, only with thumbData null.
        plugin.wxShareVideo("http://v.example/a.mp4", "Clip", "Desc", "thumb.gif", "0");
        assertNull(WeChatApp.received(0).message.thumbData);
        plugin.wxShareVideo("http://v.example/a.mp4", "Clip", "Desc", missingFile(), "0");
        assertNull(WeChatApp.received(0).message.thumbData);
    }

    @Test
    public void webPageShareDownloadsItsThumbnailAndReportsUnderItsName() throws Exception {
        init(OLD_WECHAT).wxShareWebPage("http://w.example/", "Page", "Desc", url(), "0");
        SendMessageToWX.Req req = WeChatApp.received(5000);
        assertEquals("http://w.example/", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertEquals("Page", req.message.title);
        assertEquals("Desc", req.message.description);
        // Unlike the video thumbnail, the page thumbnail from the same image comes out 128 wide.
        assertEquals(128, decode(req.message.thumbData).getWidth());
        assertEquals(1, downloads.get());

        // notifyResult is static and reports under the last called function; the single entry
        // shows that the share itself logged no result.
        WXShareInterface.notifyResult(0, "ok");
        assertEquals(List.of("code=0 result=ok function=wx_share_webpage"), results());

        plugin.wxShareWebPage("http://w.example/", "Page", "Desc", url("broken.png"), "0");
        // After the broken download the page is still shared, without a thumbnail.
        assertNull(WeChatApp.received(5000).message.thumbData);
        // Lacks the colon after "http", and no request is sent within one second.
        plugin.wxShareWebPage("http://w.example/", "Page", "Desc", "http//127.0.0.1/share.png", "0");
        assertNull(WeChatApp.received(1000));
    }

    @Test
    public void bmpToByteArrayTriesPngThenJpegFrom100DownTo20() {
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        Random random = new Random(1);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                // Random opaque pixels (the OR sets alpha to 0xFF) compress poorly, so the limits
                // below pick different encodings.
                bitmap.setPixel(x, y, random.nextInt() | 0xFF000000);
            }
        }
        byte[] png = compress(bitmap, Bitmap.CompressFormat.PNG, 100);
        // A limit exactly the PNG's size returns the PNG, so the limit is inclusive.
        assertArrayEquals(png, WXShareInterface.bmpToByteArray(bitmap, png.length));
        byte[] jpeg70 = compress(bitmap, Bitmap.CompressFormat.JPEG, 70);
        // A limit of the quality-70 JPEG's size returns exactly those bytes, so PNG and every
        // higher quality tried were larger.
        assertArrayEquals(jpeg70, WXShareInterface.bmpToByteArray(bitmap, jpeg70.length));
        byte[] jpeg20 = compress(bitmap, Bitmap.CompressFormat.JPEG, 20);
        // 32 bytes is below every encoding, so the last attempt, quality 20, is returned though it
        // exceeds the limit.
        assertArrayEquals(jpeg20, WXShareInterface.bmpToByteArray(bitmap, 32));
    }

    /**
     * Encodes exactly as the tested method is expected to, so its output can be compared byte for
     * byte.
     */
    private static byte[] compress(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmap.compress(format, quality, output);
        return output.toByteArray();
    }
}
