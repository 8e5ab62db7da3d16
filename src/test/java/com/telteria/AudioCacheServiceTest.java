/*
 * Drives AudioCacheService through its intents and public methods under Robolectric, while a JDK
 * HttpServer on loopback serves test audio. It then checks AudioCacheMap directly and how the
 * service reacts to raw helper broadcasts. Each test records broadcasts by action, starts some
 * work, and waits on a condition over what was recorded or over the service's item state. setUp
 * gives each test a fresh server, latch and service, and tearDown releases the latch before
 * shutting them down. Test URIs differ only by query string, so each test gets its own cache key
 * while the server answers by path alone.
 */
package com.telteria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * AudioCacheService's jobs, run through its actions and public methods with the services it
 * starts run by Host, against audio served over HTTP on loopback; then AudioCacheMap's rules and
 * the receiver branches the jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by the service's action, broadcast and extra names; the constants below are
     * built from it.
     */
    private static final String P = "com.example_twice_music_lyrics_offline.";
    private static final String AC = P + "AudioCache.";
    private static final String DOWNLOADED = AC + "broadcast.DOWNLOADED";
    private static final String SAVED = AC + "broadcast.SAVED";
    private static final String LOADED = AC + "broadcast.LOADED";
    private static final String ERROR = AC + "broadcast.ERROR";
    private static final String DELETED = AC + "broadcast.DELETED";
    /**
     * 20,000 bytes where byte i is (byte)(i * 31); for example i = 9 gives 279 - 256 = 23. A
     * truncated or shifted copy therefore fails assertArrayEquals.
     */
    private static final byte[] SONG = new byte[20_000];

    static {
        for (int i = 0; i < SONG.length; i++) {
            SONG[i] = (byte) (i * 31);
        }
    }

    private HttpServer server;
    private ExecutorService pool;
    /** /slow.mp3 sends the rest of its body once this is released. */
    private CountDownLatch gate;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private Context context;

    @Before
    public void setUp() throws IOException {
        // Reset runs before use is given this test's controller.
        Host.reset();
        gate = new CountDownLatch(1);
        // A cached pool gives each request its own thread, so a /slow.mp3 handler blocked on the
        // gate does not hold up other requests.
        pool = Executors.newCachedThreadPool();
        // Port 0 lets the system pick a free port and backlog 0 takes the default; base is then
        // built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(pool);
        server.createContext("/", this::serve);
        server.start();
        base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
            + server.getAddress().getPort() + "/";
        context = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // The service under test is the instance Host.use returns for this controller.
        service = Host.use(controller);
    }

    @After
    public void tearDown() {
        // Released first so that a handler still waiting in /slow.mp3 ends at once instead of
        // after its 10-second wait.
        gate.countDown();
        controller.destroy();
        server.stop(0);
        // shutdownNow interrupts the handler threads, and serve restores the interrupt flag when
        // that happens.
        pool.shutdownNow();
    }

    private void serve(HttpExchange exchange) throws IOException {
        // getPath drops the query, so 'song.mp3?delete' and 'song.mp3' are served the same bytes.
        String path = exchange.getRequestURI().getPath();
        try (OutputStream out = exchange.getResponseBody()) {
            if (path.equals("/song.mp3") || path.equals("/slow.mp3")) {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, SONG.length);
                // slow.mp3 sends 10,000 of its 20,000 bytes, flushes, then waits on the gate. If
                // 10 seconds pass without a release, the rest is never written and the body stays
                // shorter than its announced length.
                int first = path.equals("/slow.mp3") ? SONG.length / 2 : SONG.length;
                out.write(SONG, 0, first);
                out.flush();
                if (first < SONG.length && gate.await(10, TimeUnit.SECONDS)) {
                    out.write(SONG, first, SONG.length - first);
                }
            } else if (path.equals("/page")) {
                byte[] page = "<html><body>Not audio</body></html>".getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                exchange.sendResponseHeaders(200, page.length);
                out.write(page);
            } else {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static String extra(Intent intent, String name) {
        return intent.getStringExtra(P + "extra." + name);
    }

    /** True when got holds a broadcast of this action whose extra name has this value. */
    private static boolean seen(List<Intent> got, String action, String name, String value) {
        // Loops over a copy so that intents added during the check can't disturb the iteration;
        // value.equals also copes with a missing extra.
        for (Intent intent : new ArrayList<>(got)) {
            if (action.equals(intent.getAction()) && value.equals(extra(intent, name))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Loads a file into a fresh map so a test can check what reached disk, apart from the
     * service's own map.
     */
    private AudioCacheMap read(String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        AudioCacheLoader.read(context, filename, map);
        return map;
    }

    /** Opens a cache file that does not exist yet and waits for its load to end (not found). */
    private void open(String filename) {
        // Recording starts before setActiveFile so the end of the load can't be missed.
        List<Intent> errors = Host.record(ERROR);
        service.setActiveFile(filename);
        Host.await(() -> !errors.isEmpty());
    }

    private void download(String uri) {
        List<Intent> got = Host.record(DOWNLOADED);
        assertTrue(service.startDownload(uri));
        // Waits for the DOWNLOADED broadcast of this URI, not just any DOWNLOADED broadcast.
        Host.await(() -> seen(got, DOWNLOADED, "FROM_URI", uri));
    }

    private static void send(String action, String uri, String cacheFilename) {
        Intent intent = new Intent(action).addCategory(Intent.CATEGORY_DEFAULT)
            .putExtra(P + "extra.FROM_URI", uri)
            .putExtra(P + "extra.AUDIO_CACHE_FILENAME", cacheFilename)
            .putExtra(P + "extra.ERROR_MESSAGE", "failed");
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(intent);
    }

    // Jobs of the service

    @Test
    public void downloadStoresFileSavesCacheAndThenReportsAlreadyInCache() throws IOException {
        // The recorder is set before any work so that the save and both kinds of broadcast are
        // caught.
        List<Intent> got = Host.record(DOWNLOADED, SAVED, AC + "broadcast.ALREADY_IN_CACHE");
        open("download.cache");
        String uri = base + "song.mp3";
        Intent download = new Intent(AC + "action.DOWNLOAD").putExtra(P + "extra.FROM_URI", uri);
        service.onStartCommand(download, 0, 1);
        // While a download runs, the service is in the foreground with a notification.
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        // A SAVED for the open file follows the download, so waiting for it also covers the cache
        // update.
        Host.await(() -> seen(got, SAVED, "FILENAME", "download.cache"));
        assertTrue(seen(got, DOWNLOADED, "FROM_URI", uri));
        assertTrue(shadowOf(service).isForegroundStopped()); // the last download has ended
        assertTrue(service.isCached(uri));
        // The stored file must match SONG byte for byte.
        assertArrayEquals(SONG, Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));
        assertTrue(read("download.cache").isCached(uri));

        // Same URI again with a new start id: it is already cached, so no download starts and the
        // foreground state stays stopped.
        service.onStartCommand(download, 0, 2);
        Host.await(() -> seen(got, AC + "broadcast.ALREADY_IN_CACHE", "FROM_URI", uri));
        assertTrue(shadowOf(service).isForegroundStopped()); // no download runs
    }

    @Test
    public void htmlAnswerAndHttp404EndInError() {
        List<Intent> errors = Host.record(ERROR);
        for (String uri : new String[] { base + "page", base + "missing.mp3" }) {
            // Counting per URI requires each URI to produce its own error broadcast.
            int before = errors.size();
            assertTrue(service.startDownload(uri));
            Host.await(() -> service.getItem(uri).status == CacheItem.CacheStatus.ERROR
                && errors.size() > before);
            assertFalse(uri, service.isCached(uri));
        }
    }

    @Test
    public void cancelDuringDownloadEndsInCancelled() {
        String uri = base + "slow.mp3";
        assertTrue(service.startDownload(uri));
        // DOWNLOADING is reached while the server holds back the second half of the body.
        Host.await(() -> service.getItem(uri).status == CacheItem.CacheStatus.DOWNLOADING);
        service.cancelDownload(uri);
        Host.step(); // hands the cancel to the downloader before the rest of the body comes
        // The rest of the body is let through only after the cancel has reached the downloader.
        gate.countDown();
        Host.await(() -> service.getItem(uri).status == CacheItem.CacheStatus.CANCELLED);
        assertFalse(service.isCached(uri));
        // A cancelled download leaves no file behind.
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void deleteRemovesDownloadedFile() {
        String uri = base + "song.mp3?delete";
        download(uri);
        String path = service.getFilePath(uri);
        assertTrue(new File(path).exists());

        List<Intent> deleted = Host.record(DELETED);
        service.onStartCommand(new Intent(AC + "action.DELETE").putExtra(P + "extra.FROM_URI", uri), 0, 1);
        Host.await(() -> seen(deleted, DELETED, "FROM_URI", uri));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void switchingFilesSavesTheOldOneAndLoadsTheNewOne() throws IOException {
        String uri = base + "song.mp3?switch";
        open("switch-a.cache");
        List<Intent> got = Host.record(SAVED, ERROR);
        // The priority is set in switch-a's map before switching, so the test can see it saved and
        // restored.
        service.setItemPriority(uri, 7);

        service.setActiveFile("switch-b.cache");
        // a is saved; b's load ends in not found, an error without a file
        Host.await(() -> seen(got, SAVED, "FILENAME", "switch-a.cache") && seen(got, ERROR, "FILE", ""));
        assertFalse(service.hasItem(uri));
        assertEquals(7, read("switch-a.cache").get(uri).priority);

        // Switching back restores the item from the saved file; the asserts follow the call with
        // no wait.
        service.setActiveFile("switch-a.cache");
        assertTrue(service.hasItem(uri));
        assertEquals(7, service.getItem(uri).priority);
    }

    @Test
    public void firstFileOpenedKeepsTheItemsOfTheStartupCache() throws IOException {
        String early = base + "song.mp3?before-any-file";
        String onDisk = base + "song.mp3?in-first-file";
        // Written straight to disk, so first.cache exists before any file is opened.
        AudioCacheMap file = new AudioCacheMap(8, null);
        file.setPriority(onDisk, 2);
        AudioCacheSaver.write(context, "first.cache", file);
        // Set while no file is open; it must survive the load of first.cache alongside the item
        // from disk.
        service.setItemPriority(early, 5);

        List<Intent> loaded = Host.record(LOADED);
        service.setActiveFile("first.cache");
        Host.await(() -> seen(loaded, LOADED, "FILENAME", "first.cache"));
        assertEquals(5, service.getItem(early).priority);
        assertTrue(service.hasItem(onDisk));
    }

    @Test
    public void saveCacheAndLoadCacheActions() throws IOException {
        List<Intent> got = Host.record(SAVED, LOADED);
        String mine = base + "song.mp3?mine";
        String onDisk = base + "song.mp3?on-disk";
        open("actions.cache");
        service.setItemPriority(mine, 4);

        service.onStartCommand(new Intent(AC + "action.SAVE_CACHE"), 0, 1);
        Host.await(() -> seen(got, SAVED, "FILENAME", "actions.cache"));
        assertEquals(4, read("actions.cache").get(mine).priority);

        // Overwrites actions.cache behind the service with a map that holds only onDisk. After
        // LOAD_CACHE both items are present, so the load adds to the open map instead of replacing
        // it.
        AudioCacheMap file = new AudioCacheMap(8, null);
        file.setPriority(onDisk, 2);
        AudioCacheSaver.write(context, "actions.cache", file);
        // A LOAD_CACHE without a FILENAME extra reloads the open file.
        service.onStartCommand(new Intent(AC + "action.LOAD_CACHE"), 0, 2);
        Host.await(() -> seen(got, LOADED, "FILENAME", "actions.cache"));
        assertTrue(service.hasItem(onDisk));
        assertTrue(service.hasItem(mine));
    }

    @Test
    public void loadAndMergeBringsItemsInAndDeletesTheFile() throws IOException {
        String mine = base + "song.mp3?current";
        String theirs = base + "song.mp3?merged";
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.add(theirs, "merged.mp3");
        // Marked present so that the merged item counts as cached.
        other.setPresent(theirs, true);
        AudioCacheSaver.write(context, "merge-other.cache", other);
        open("merge-current.cache");
        service.setItemPriority(mine, 3);

        @SuppressWarnings("unchecked")
        AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        List<Intent> loaded = Host.record(LOADED);
        bound.loadAndMerge("merge-other.cache");
        File file = context.getFileStreamPath("merge-other.cache");
        // The merged file is expected to be deleted once its items are in.
        Host.await(() -> seen(loaded, LOADED, "FILENAME", "merge-other.cache") && !file.exists());
        assertTrue(service.isCached(theirs));
        assertEquals(3, service.getItem(mine).priority);
    }

    @Test
    public void downloadForAFileNoLongerOpenIsRecordedInThatFile() throws IOException {
        String uri = base + "slow.mp3?updater";
        open("updater-a.cache");
        List<Intent> got = Host.record(SAVED, ERROR, DOWNLOADED);
        assertTrue(service.startDownload(uri));
        // Switches files while slow.mp3 is half sent; the gate is released only after a is saved
        // and b's load has ended.
        service.setActiveFile("updater-b.cache");
        Host.await(() -> seen(got, SAVED, "FILENAME", "updater-a.cache") && seen(got, ERROR, "FILE", ""));

        gate.countDown();
        Host.await(() -> seen(got, DOWNLOADED, "FROM_URI", uri));
        // The finished download is recorded in updater-a.cache, while the open map, now b's, lacks
        // it.
        assertTrue(read("updater-a.cache").isCached(uri));
        assertFalse(service.hasItem(uri));
    }

    @Test
    public void addPastTheSizeDeletesTheLowestPriorityFile() {
        String victim = base + "song.mp3?victim";
        download(victim);
        String path = service.getFilePath(victim);
        // Fills the cache to its default size with size - 1 entries of priority 1 that have no
        // file, plus the victim, which is the only present item. With a size of 8, kept1 to kept7
        // plus the victim make 8, so next is one too many.
        for (int i = 1; i < AudioCacheService.defaultCacheSize(); i++) {
            service.setItemPriority(base + "kept" + i, 1);
            service.setItemFlag(base + "kept" + i, true);
        }

        List<Intent> got = Host.record(DELETED, DOWNLOADED);
        String next = base + "song.mp3?next";
        assertTrue(service.startDownload(next));
        Host.await(() -> seen(got, DELETED, "FROM_URI", victim) && seen(got, DOWNLOADED, "FROM_URI", next));
        assertFalse(new File(path).exists());
        assertFalse(service.hasItem(victim));
        assertTrue(service.hasItem(base + "kept1"));
    }

    // AudioCacheMap's rules

    @Test
    public void mapEvictsLowestPriorityPresentItemOldestFirst() throws IOException {
        List<String> deleted = new ArrayList<>();
        // The listener receives the uri, the path and whether the file delete succeeded, for each
        // eviction.
        AudioCacheMap map = new AudioCacheMap(4, (uri, path, success) -> deleted.add(uri + " " + success));
        File c = File.createTempFile("evicted", ".mp3");
        String[] uris = { "a", "b", "c", "d" };
        // The present items are a(2), c(1) and d(1). c and d tie on the lowest priority and c was
        // added first, so adding e as a fifth item to a map of 4 evicts c.
        int[] priorities = { 2, 0, 1, 1 };
        for (int i = 0; i < uris.length; i++) {
            map.add(uris[i], uris[i].equals("c") ? c.getPath() : "");
            map.setPriority(uris[i], priorities[i]);
            map.setPresent(uris[i], !uris[i].equals("b")); // b has the lowest priority but no file
        }
        map.add("e", "");
        // The test waits for the deletion report instead of checking at once.
        Host.await(() -> !deleted.isEmpty());
        assertEquals(Arrays.asList("c true"), deleted);
        assertFalse(c.exists());
        assertFalse(map.contains("c"));
        assertTrue(map.contains("a") && map.contains("b") && map.contains("d") && map.contains("e"));
    }

    @Test
    public void mergeBringsTheOtherItemsInAndTheyReplace() {
        AudioCacheMap map = new AudioCacheMap(8, null);
        AudioCacheMap other = new AudioCacheMap(8, null);
        map.add("kept", "kept.mp3");
        map.add("shared", "old.mp3");
        other.add("shared", "new.mp3");
        other.add("added", "added.mp3");
        // For a key in both maps, other's path wins; keys found only in map are kept.
        map.merge(other);
        assertEquals("kept.mp3", map.getPath("kept"));
        assertEquals("new.mp3", map.getPath("shared"));
        assertEquals("added.mp3", map.getPath("added"));
    }

    @Test
    public void statusIsReportedOnlyWhenItChanges() {
        List<String> reports = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.statusListener = (key, status) -> reports.add(key + " " + status);
        // A new key set to READY brings no report, so READY is its starting status. Repeating
        // QUEUED is also silent, and setStatusAndPriority reports its status change.
        map.setStatus("u", CacheItem.CacheStatus.READY);
        map.setStatus("u", CacheItem.CacheStatus.QUEUED);
        map.setStatus("u", CacheItem.CacheStatus.QUEUED);
        map.setStatusAndPriority("u", 3, CacheItem.CacheStatus.DOWNLOADED);
        assertEquals(Arrays.asList("u QUEUED", "u DOWNLOADED"), reports);
    }

    // Receiver branches

    @Test
    public void downloaderBroadcastForAnotherFileCountsOnlyForAUriTheCacheHolds() {
        String raw = P + "FileDownloader.broadcast.ERROR";
        List<Intent> got = Host.record(raw, ERROR);
        String held = base + "held.mp3";
        String foreign = base + "foreign.mp3";
        service.setItemPriority(held, 1);
        // Raw downloader errors for another cache file: the foreign URI is not held and is
        // ignored, while the held one is marked ERROR.
        send(raw, foreign, "elsewhere.cache");
        send(raw, held, "elsewhere.cache");
        // the service handles each broadcast in the same delivery as the recorder
        Host.await(() -> seen(got, raw, "FROM_URI", held));
        assertFalse(service.hasItem(foreign));
        assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(held).status);
        // Only the held URI's error is passed on as the service's own ERROR broadcast.
        assertEquals(1, got.stream().filter(i -> ERROR.equals(i.getAction())).count());
    }

    @Test
    public void loadResultForAFileNotOpenIsDropped() throws IOException {
        String raw = P + "AudioCacheLoader.broadcast.LOADED";
        List<Intent> got = Host.record(raw, LOADED);
        String uri = base + "song.mp3?late";
        AudioCacheMap file = new AudioCacheMap(8, null);
        file.setPriority(uri, 5);
        AudioCacheSaver.write(context, "late.cache", file);
        // late.cache is loaded while no file is open, so the loader's result names a file that
        // isn't active.
        Intent load = new Intent(AC + "action.LOAD_CACHE").putExtra(P + "extra.FILENAME", "late.cache");
        service.onStartCommand(load, 0, 1);
        Host.await(() -> seen(got, raw, "FILENAME", "late.cache"));
        // Only the loader's raw broadcast arrives; the service sends no LOADED of its own and adds
        // nothing.
        assertEquals(1, got.size());
        assertFalse(service.hasItem(uri));
    }
}
