/*
 * Checks PhunCache and ImageLoader against the local DorvofenServer and against a raw ServerSocket
 * that sends a broken reply. The tests cover what each class keeps: the latest configuration
 * response across cache instances, nothing from a truncated body, and downloaded images on disk.
 */
package com.dorvofen.praisecore.cache;

import static com.dorvofen.core.DorvofenHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.ImageView;

import com.dorvofen.core.DorvofenHost;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.dorvofen.DorvofenServer;

/** Responses and images loaded from the stand-in and kept in the app's cache. */
@RunWith(RobolectricTestRunner.class)
public class PhunCacheTest {
    private static final String BASE = "http://localhost:" + DorvofenHost.PORT;
    private DorvofenServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = DorvofenServer.start(DorvofenHost.PORT);
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void restartedCacheServesTheLatestResponse() {
        // The first get caches the response. After the name changes on the server, clear() lets
        // the next get reach the server and return the new name.
        String url = BASE + "/api/configuration/?sdk=sdk-cache";
        PhunCache cache = new PhunCache(context);
        assertTrue(cache.phunCacheHttpGet(url).contains("ObmeNix Sections"));
        server.setConfigValue("information", "name", "ObmeNix News");
        cache.clear();
        assertTrue(cache.phunCacheHttpGet(url).contains("ObmeNix News"));

        server.setFailing(true);
        // With the server failing, a fresh PhunCache still returns "ObmeNix News", so the latest
        // response outlives the instance. A URL never fetched before returns "" instead.
        assertTrue(new PhunCache(context).phunCacheHttpGet(url).contains("ObmeNix News"));
        assertEquals("", cache.phunCacheHttpGet(BASE + "/api/configuration/?sdk=sdk-error"));
    }

    /** Serves one answer whose chunked body breaks off after its first bytes. */
    private static String cutShort(ServerSocket socket) {
        // One thread accepts one connection. The chunk header announces 0x400 = 1024 bytes, but
        // only five follow before the socket closes.
        new Thread(() -> {
            try (Socket client = socket.accept(); OutputStream out = client.getOutputStream()) {
                out.write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n400\r\n{\"a\":".getBytes());
            } catch (IOException e) {
            }
        }).start();
        return "http://localhost:" + socket.getLocalPort() + "/cut";
    }

    @Test
    public void answersCutShortAreNotCached() throws Exception {
        // Port 0 lets the system pick a free port. cutShort is called once per request, because
        // each call's thread accepts a single connection.
        try (ServerSocket socket = new ServerSocket(0)) {
            assertEquals("", new PhunCache(context).phunCacheHttpGet(cutShort(socket)));
            ImageToLoad image = new ImageToLoad(null, cutShort(socket), 0);
            assertNull(new ImageLoader(context).getBitmap(image, true));
            // A failed image load returns null and leaves nothing on disk under the image's id.
            assertFalse(new ImageLoader(context).isCacheOnDisk(image.getId()));
        }
    }

    @Test
    public void imageLoaderShowsTheImageAndKeepsItOnDisk() {
        ImageLoader loader = new ImageLoader(context);
        ImageView view = new ImageView(context);
        ImageToLoad image = new ImageToLoad(view, BASE + "/img/logo.png", 0);
        loader.displayImage(image);
        // displayImage loads in the background; waitUntil idles the main looper until the drawable
        // is set, and only then is the loader's thread stopped.
        waitUntil(() -> view.getDrawable() != null);
        loader.stopThread();
        assertEquals(64, view.getDrawable().getIntrinsicWidth());
        assertTrue(loader.isCacheOnDisk(image.getId()));
        // The id names the disk entry and is 32 characters long.
        assertEquals(32, image.getId().length());
    }
}
