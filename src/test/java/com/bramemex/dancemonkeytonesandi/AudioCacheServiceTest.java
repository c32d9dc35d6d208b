/*
 * Checks the audio cache service end to end under Robolectric. Each test starts the service with
 * action intents, then runs by hand the intent services it starts (downloader, saver, loader,
 * updater) and reads the local broadcasts it sends back. A local HTTP server serves fixed bytes
 * and records the request's Accept header. The helpers must be called in the order a device would
 * see: start delivers a command, run executes the next started worker, and idle drains the main
 * looper, where broadcasts and posted results arrive.
 */
package com.bramemex.dancemonkeytonesandi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by the service's actions, extras and broadcasts, so "DOWNLOAD" becomes the
     * full action name.
     */
    private static final String P = "com.bramemex.dancemonkeytonesandi.";
    private static final byte[] SONG = "ID3 a few bytes of song".getBytes();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts in arrival order; JUnit makes a new test instance per test, so this list starts
     * empty each time.
     */
    private final List<Intent> got = new ArrayList<>();
    /**
     * Built on the first start and reused, so later commands reach the same service instance as
     * they would on a device; setting it to null makes the next start build a fresh one.
     */
    private ServiceController<AudioCacheService> service;
    private HttpServer server;
    /**
     * Written on the HTTP server's handler thread and read on the test thread, hence volatile.
     */
    private volatile String accept;
    private String base;

    @Before
    public void setUp() throws Exception {
        // LocalBroadcastManager is one a process: drop the previous test's, with its receivers
        final Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        final IntentFilter filter = new IntentFilter();
        for (final String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // An intent filter matches only when it holds every category the intent carries, so this
        // admits broadcasts tagged with the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                got.add(intent);
            }
        }, filter);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // FileDeleter's background, then its result through the looper
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            accept = exchange.getRequestHeaders().getFirst("Accept");
            // The type follows the path: "page.html" gets text/html, which the refused-type test
            // relies on, and any other path gets audio/mpeg.
            exchange.getResponseHeaders().set("Content-Type",
                    exchange.getRequestURI().getPath().endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A known length gives a fixed-length body, so the client sees the end of the song
            // without a chunked stream.
            exchange.sendResponseHeaders(200, SONG.length);
            exchange.getResponseBody().write(SONG);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        // Zero delay stops the server at once, so the next test binds its own server on a new
        // port.
        server.stop(0);
    }

    /** Starts the service (created on first use) with an intent, as Android does, and delivers the broadcasts. */
    private AudioCacheService start(final String action, final String... extras) {
        final Intent intent = new Intent(P + "AudioCache.action." + action);
        // Extras come as name, value pairs: ("FROM_URI", url) sets the extra P + "extra.FROM_URI"
        // to url. An odd count throws on the missing value.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(P + "extra." + extras[i], extras[i + 1]);
        }
        if (service == null) {
            service = Robolectric.buildService(AudioCacheService.class, intent).create();
        }
        // The flags are 0 and the start id is 1; idle then delivers whatever the command posted to
        // the main looper.
        service.withIntent(intent).startCommand(0, 1);
        idle();
        return service.get();
    }

    /** Runs the next service that was started, which must be cls, with its intent. */
    private void run(final Class<? extends IntentService> cls) {
        // Takes the oldest intent still queued; the assertion fails if the service started a
        // different worker first, and a null intent here means nothing was started.
        final Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // Each run builds a new worker instance and runs its handler synchronously on the test
        // thread.
        Robolectric.buildIntentService(cls, intent).create().handleIntent();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Gives the first broadcast with that action, or null when none came.
     */
    private Intent got(final String action) {
        for (final Intent intent : got) {
            if (intent.getAction().equals(P + "AudioCache.broadcast." + action)) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void downloadEndsDownloadedWithTheBytesAtTheCachedPath() throws Exception {
        final String url = base + "a.mp3";
        final AudioCacheService cache = start("DOWNLOAD", "FROM_URI", url);
        run(FileDownloader.class);
        final Intent downloaded = got("DOWNLOADED");
        assertEquals(url, downloaded.getStringExtra(P + "extra.FROM_URI"));
        assertEquals(cache.getCachedPath(url), downloaded.getStringExtra(P + "extra.TO_PATH"));
        assertArrayEquals(SONG, Files.readAllBytes(new File(cache.getCachedPath(url)).toPath()));
        assertEquals("audio/*", accept);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(url).state);
    }

    @Test
    public void downloadOfACachedAddressAnswersAlreadyInCache() {
        final String url = base + "b.mp3";
        start("DOWNLOAD", "FROM_URI", url);
        run(FileDownloader.class);
        final AudioCacheService cache = start("DOWNLOAD", "FROM_URI", url);
        assertEquals(url, got("ALREADY_IN_CACHE").getStringExtra(P + "extra.FROM_URI"));
        // The second download starts no worker, so no intent is queued.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(cache).isForegroundStopped()); // no download runs, so no notification stays
    }

    @Test
    public void aRefusedMimeTypeEndsInError() {
        final String url = base + "page.html";
        final AudioCacheService cache = start("DOWNLOAD", "FROM_URI", url);
        run(FileDownloader.class);
        assertNotNull(got("ERROR"));
        assertNull(got("DOWNLOADED"));
        assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(url).state);
        assertFalse(new File(cache.getCachedPath(url)).exists());
    }

    @Test
    public void deleteRemovesTheFileAndBroadcastsDeleted() {
        final String url = base + "c.mp3";
        final AudioCacheService cache = start("DOWNLOAD", "FROM_URI", url);
        run(FileDownloader.class);
        final String path = cache.getCachedPath(url);
        start("DELETE", "FROM_URI", url);
        assertFalse(new File(path).exists());
        assertEquals(path, got("DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(cache.isCached(url));
    }

    @Test
    public void saveThenLoadInANewServiceBringsTheEntriesBackAndMakesThatCacheCurrent() {
        start("START").setItemPriorityAndState("u1", 7, CacheItem.CacheState.QUEUED);
        start("SAVE_CACHE", "FILENAME", "saved");
        run(AudioCacheSaver.class);
        AudioCacheService.registerCacheMap("saved", null); // a new process holds no maps
        // The next start then builds a new service instance instead of reusing the one that saved.
        service = null;
        final AudioCacheService cache = start("LOAD_CACHE", "FILENAME", "saved");
        run(AudioCacheLoader.class);
        assertEquals("saved", cache.currentFilename);
        assertEquals(7, cache.getCacheItem("u1").priority);
        assertEquals(CacheItem.CacheState.QUEUED, cache.getCacheItem("u1").state);
        assertNotNull(got("LOADED"));
    }

    @Test
    public void loadCacheWhileASaveRunsWaitsForTheSave() {
        start("SAVE_CACHE", "FILENAME", "queued");
        start("LOAD_CACHE", "FILENAME", "queued");
        // Only the saver has started; the loader waits and is started once the save ends, which
        // the two runs below show.
        assertEquals(1, shadowOf(app).getAllStartedServices().size());
        run(AudioCacheSaver.class);
        run(AudioCacheLoader.class);
        assertEquals("queued", service.get().currentFilename);
    }

    @Test
    public void setItemSetsTheStateNamedByStatus() {
        final AudioCacheService cache = start("SET_ITEM", "FROM_URI", "u2", "STATUS", "CANCELLED");
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem("u2").state);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aBoundClientReadsIsCached() {
        final String url = base + "d.mp3";
        // onBind returns the ServiceBinder that holds the service, which acts as the bound
        // client's api.
        final AudioCacheApi api = ((ServiceBinder<AudioCacheService>) start("START").onBind(new Intent())).getService();
        assertFalse(api.isCached(url));
        api.queueDownload(url);
        run(FileDownloader.class);
        assertTrue(api.isCached(url));
    }

    @Test
    public void aDownloadForACacheNoLongerCurrentGoesThroughTheUpdaterIntoThatCachesFile() throws Exception {
        final String url = base + "e.mp3";
        final AudioCacheService cache = start("START");
        // The download is queued while "old" is current. The current cache is switched to "new"
        // before the download finishes, so the result belongs to a cache that is no longer
        // current.
        cache.currentFilename = "old";
        start("DOWNLOAD", "FROM_URI", url);
        cache.currentFilename = "new";
        run(FileDownloader.class);
        run(AudioCacheSaver.class); // the current cache, changed
        run(AudioCacheUpdater.class);
        // Reads the "old" file into a separate map (size 8, no listener) to confirm that the
        // updater wrote the entry there.
        final AudioCacheMap old = new AudioCacheMap(8, null);
        old.load(app, "old");
        assertTrue(old.isCached(url));
        assertEquals(cache.getCachedPath(url), old.getPath(url));
    }

    @Test
    public void aMapPastItsSizeDropsTheLowestPriorityEntryAndItsFile() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // With room for two entries, the listener records each removal as "from to success".
        final AudioCacheMap map = new AudioCacheMap(2, (from, to, success) -> deleted.add(from + " " + to + " " + success));
        final String low = cachedFile(map, "http://h/low.mp3", 1);
        final String high = cachedFile(map, "http://h/high.mp3", 5);
        // A third entry goes past the size of 2. The lowest priority, 1, is dropped, while 5 and
        // the new 3 stay. idle delivers the file deleter's result, which calls the listener.
        map.setPriorityAndState("http://h/new.mp3", 3, CacheItem.CacheState.QUEUED);
        idle();
        assertFalse(map.hasItem("http://h/low.mp3"));
        assertTrue(map.hasItem("http://h/high.mp3"));
        assertFalse(new File(low).exists());
        assertTrue(new File(high).exists());
        assertEquals(List.of("http://h/low.mp3 " + low + " true"), deleted);
    }

    private static String cachedFile(final AudioCacheMap map, final String url, final int priority) throws Exception {
        final String path = map.createPath(url);
        // Creates the map's directory first, since the write below fails if it does not exist.
        new File(map.getDirectory()).mkdirs();
        Files.write(new File(path).toPath(), SONG);
        map.setPriority(url, priority);
        map.setPath(url, path);
        map.setCached(url, true);
        return path;
    }
}
