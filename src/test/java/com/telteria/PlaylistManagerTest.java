/*
 * Runs the same jobs against both playlist manager services, one parameter row each, so each test
 * reaches a manager only through its class, its action prefix and the function values in its row.
 * Each request is an intent started on the application and carried out by Host. Each test reads
 * the outcome from the local broadcast that ends the job, from the stored status and from the
 * current playlist. The two rows name their status queries differently, yet the status test holds
 * both to one table of expected results.
 */
package com.telteria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * The jobs of both playlist managers, each run as the host would run it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of every extra key; action and broadcast names instead start with each manager's own
     * prefix.
     */
    private static final String EXTRA = "com.telteria.PlaylistManager.extra.";

    /**
     * The {0} pattern puts each manager class into the test names.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        return Arrays.asList(
            new Object[] { Audioplayer_1614601968_6755e9276d_PlaylistManager.class,
                Audioplayer_1614601968_6755e9276d_PlaylistManager.getActionPrefix(),
                (Consumer<Playlist>) Audioplayer_1614601968_6755e9276d_PlaylistManager::setCurrentPlaylist,
                (Supplier<Playlist>) Audioplayer_1614601968_6755e9276d_PlaylistManager::getCurrentPlaylist,
                (BiFunction<Application, String, Intent>) Audioplayer_1614601968_6755e9276d_PlaylistManager::newLoadIntent,
                (Function<ContextWrapper, PlaylistStatus>) Audioplayer_1614601968_6755e9276d_PlaylistManager::readStatus,
                (Function<ContextWrapper, List<Boolean>>) context -> Arrays.asList(
                    Audioplayer_1614601968_6755e9276d_PlaylistManager.isExpanding(context),
                    Audioplayer_1614601968_6755e9276d_PlaylistManager.isLoading(context),
                    Audioplayer_1614601968_6755e9276d_PlaylistManager.isSaving(context)) },
            new Object[] { Audioplayer_1614601386_c620f9ac0b_PlaylistManager.class,
                Audioplayer_1614601386_c620f9ac0b_PlaylistManager.getActionPrefix(),
                (Consumer<Playlist>) Audioplayer_1614601386_c620f9ac0b_PlaylistManager::setLoadedPlaylist,
                (Supplier<Playlist>) Audioplayer_1614601386_c620f9ac0b_PlaylistManager::getLoadedPlaylist,
                (BiFunction<Application, String, Intent>) Audioplayer_1614601386_c620f9ac0b_PlaylistManager::newLoadIntent,
                (Function<ContextWrapper, PlaylistStatus>) Audioplayer_1614601386_c620f9ac0b_PlaylistManager::readStatus,
                (Function<ContextWrapper, List<Boolean>>) context -> Arrays.asList(
                    Audioplayer_1614601386_c620f9ac0b_PlaylistManager.isExpanding(context),
                    Audioplayer_1614601386_c620f9ac0b_PlaylistManager.isLoadingOrExpanding(context),
                    Audioplayer_1614601386_c620f9ac0b_PlaylistManager.isSavingOrExpanding(context)) });
    }

    private final Class<?> manager;
    private final String prefix;
    private final Consumer<Playlist> setPlaylist;
    private final Supplier<Playlist> getPlaylist;
    private final BiFunction<Application, String, Intent> newLoadIntent;
    private final Function<ContextWrapper, PlaylistStatus> readStatus;
    private final Function<ContextWrapper, List<Boolean>> expandingLoadingSaving;
    private Application app;
    /**
     * Filled by the receiver from Host.record as broadcasts arrive; run and the expand test watch
     * its size to know when a job has ended.
     */
    private List<Intent> broadcasts;

    public PlaylistManagerTest(Class<?> manager, String prefix, Consumer<Playlist> setPlaylist,
                               Supplier<Playlist> getPlaylist,
                               BiFunction<Application, String, Intent> newLoadIntent,
                               Function<ContextWrapper, PlaylistStatus> readStatus,
                               Function<ContextWrapper, List<Boolean>> expandingLoadingSaving) {
        this.manager = manager;
        this.prefix = prefix;
        this.setPlaylist = setPlaylist;
        this.getPlaylist = getPlaylist;
        this.newLoadIntent = newLoadIntent;
        this.readStatus = readStatus;
        this.expandingLoadingSaving = expandingLoadingSaving;
    }

    @Before
    public void setUp() {
        Host.reset();
        app = RuntimeEnvironment.getApplication();
        // Registered before any request, so no ending broadcast is missed; all five kinds go into
        // one list, which keeps their order across kinds.
        broadcasts = Host.record(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
            prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
    }

    private Intent request(String action, String filename) {
        // Builds an explicit intent for the manager class, named prefix + "action." + action; the
        // filename goes into the FILENAME extra even when it is null or empty, as the CANCEL and
        // error cases need.
        return new Intent(prefix + "action." + action, null, app, manager).putExtra(EXTRA + "FILENAME", filename);
    }

    /** Starts the request and returns the broadcast that ends it. */
    private Intent run(Intent request) {
        // Taking the count before starting keeps an earlier job's broadcast from being taken for
        // this one; the last entry is returned, so run suits only jobs that end in one broadcast.
        int before = broadcasts.size();
        app.startService(request);
        Host.await(() -> broadcasts.size() > before);
        return broadcasts.get(broadcasts.size() - 1);
    }

    private static Playlist playlist() {
        // Every string field is set and the second track has a null description, so the round trip
        // checks each field and that null comes back as null.
        Playlist playlist = new Playlist("p1", "Road trip");
        playlist.description = "Songs for the road";
        playlist.category = "travel";
        playlist.language = "en";
        playlist.extras = "shuffle";
        playlist.source = "bundled";
        playlist.location = "res";
        playlist.format = "mp3";
        playlist.options = "repeat";
        playlist.tracks.add(new AudioItem("a.mp3", "A", "First", "music"));
        playlist.tracks.add(new AudioItem("b.mp3", "B", null, "speech"));
        return playlist;
    }

    private void save(String filename) {
        // Saving needs a current playlist, so it is set first; success must give the
        // PLAYLIST_SAVED broadcast and the SAVED status.
        setPlaylist.accept(playlist());
        Intent saved = run(request("SAVE", filename));
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", saved.getAction());
        assertEquals(PlaylistStatus.SAVED, readStatus.apply(app));
    }

    @Test
    public void saveThenLoadGivesTheSamePlaylist() {
        save("saved");
        assertTrue(app.getFileStreamPath("saved").exists());
        // With the current playlist cleared, the playlist read after loading can only come from
        // the file.
        setPlaylist.accept(null);

        // The manager's own factory builds this load request from the filename alone.
        Intent loaded = run(newLoadIntent.apply(app, "saved"));

        assertEquals(prefix + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("p1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        // A successful load stores FRESH, not SAVED.
        assertEquals(PlaylistStatus.FRESH, readStatus.apply(app));
        Playlist playlist = getPlaylist.get();
        assertEquals("Road trip", playlist.name);
        assertEquals(Arrays.asList("Songs for the road", "travel", "en", "shuffle", "bundled", "res", "mp3", "repeat"),
            Arrays.asList(playlist.description, playlist.category, playlist.language, playlist.extras,
                playlist.source, playlist.location, playlist.format, playlist.options));
        assertEquals(2, playlist.tracks.size());
        AudioItem second = playlist.tracks.get(1);
        assertEquals(Arrays.asList("b.mp3", "B", null, "speech"),
            Arrays.asList(second.file, second.title, second.description, second.type));
        // Loading also leaves an equal playlist in AudioService.playlist.
        assertEquals(playlist, AudioService.playlist);
    }

    @Test
    public void loadsThatDoNotLoad() throws Exception {
        save("old");
        // The 20 ms sleep makes the file at least 20 ms old, more than the 5 ms MAX_AGE_MILLISECS
        // limit, so the load reports STALE and does not load.
        Thread.sleep(20);
        Intent stale = run(request("LOAD", "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L));
        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

        // A name with no file ends in PLAYLIST_NOT_LOADED with NOT_FOUND, while the empty name
        // below ends in the ERROR broadcast and stores ERROR_LOADING.
        Intent missing = run(newLoadIntent.apply(app, "missing"));
        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

        Intent unnamed = run(newLoadIntent.apply(app, ""));
        assertEquals(prefix + "broadcast.ERROR", unnamed.getAction());
        assertEquals(PlaylistStatus.ERROR_LOADING, readStatus.apply(app));

        // Mode 0 is Context.MODE_PRIVATE; the file holds text that is not a playlist, so loading
        // it must give ERROR_LOADING.
        try (FileOutputStream out = app.openFileOutput("damaged", 0)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        Intent damaged = run(newLoadIntent.apply(app, "damaged"));
        assertEquals("ERROR_LOADING", damaged.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandAddsTheBundledTracksAndSaves() {
        setPlaylist.accept(playlist());
        // Expands the current playlist from four array resources given by id and, with
        // SAVE_AFTER_EXPANDING, then saves it to "expanded". run is not used, because this job
        // sends two broadcasts, PLAYLIST_EXPANDED then PLAYLIST_SAVED, and the list starts empty
        // in each test, so the wait is for exactly two.
        app.startService(request("EXPAND", "expanded")
            .putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
            .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
            .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
            .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        Host.await(() -> broadcasts.size() == 2);

        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals("p1", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());
        Playlist expanded = getPlaylist.get();
        // After expanding, the playlist has four tracks, with "City Lights" at index 1 and type
        // "ambient" at index 2.
        assertEquals(4, expanded.tracks.size());
        assertEquals(expanded, AudioService.playlist);
        assertEquals("City Lights", expanded.tracks.get(1).title);
        assertEquals("ambient", expanded.tracks.get(2).type);
        assertTrue(app.getFileStreamPath("expanded").exists());
    }

    @Test
    public void cancelEndsTheFollowingLoad() {
        save("kept");
        // CANCEL has no filename and is not awaited on its own: the wait inside run steps Host,
        // which delivers both intents in the order they were started, so the load that follows
        // ends in ERROR with CANCELLED_LOADING.
        app.startService(request("CANCEL", null));
        Intent cancelled = run(newLoadIntent.apply(app, "kept"));

        assertEquals(prefix + "broadcast.ERROR", cancelled.getAction());
        assertEquals("CANCELLED_LOADING", cancelled.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void errorsOfExpandAndSave() {
        // With no current playlist, EXPAND with an empty filename ends in ERROR and stores
        // ERROR_EXPANDING; SAVE then has nothing to write, so it reports ERROR_SAVING and creates
        // no file.
        setPlaylist.accept(null);
        Intent expand = run(request("EXPAND", ""));
        assertEquals(prefix + "broadcast.ERROR", expand.getAction());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, readStatus.apply(app));

        Intent saveNothing = run(request("SAVE", "nothing"));
        assertEquals("ERROR_SAVING", saveNothing.getStringExtra(EXTRA + "STATUS"));
        assertFalse(app.getFileStreamPath("nothing").exists());
    }

    @Test
    public void statusQueriesReadTheStoredStatus() {
        // The preferences file is named after the action prefix without its last character, for
        // example "x.y." gives "x.y", and the status is stored there under the key STATUS.
        String prefs = prefix.substring(0, prefix.length() - 1);
        app.getSharedPreferences(prefs, 0).edit().clear().commit();
        // With the preferences cleared there is no stored status, and it reads as UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, readStatus.apply(app));
        String[] stored = { "EXPANDING", "LOADING", "SAVING", "SAVED" };
        List<?>[] expected = { Arrays.asList(true, true, true), Arrays.asList(false, true, false),
            Arrays.asList(false, false, true), Arrays.asList(false, false, false) };
        // Each stored string is checked against the same row of expected: EXPANDING makes all
        // three queries true, LOADING only the second, SAVING only the third, and SAVED none. The
        // stored string serves as the assertion's message.
        for (int i = 0; i < stored.length; i++) {
            app.getSharedPreferences(prefs, 0).edit().putString("STATUS", stored[i]).commit();
            assertEquals(stored[i], expected[i], expandingLoadingSaving.apply(app));
        }
    }

    @Test
    public void loaderReadsTheHeaderAlone() throws Exception {
        long before = System.currentTimeMillis();
        // Writes a playlist file with the loader, then a new loader opens it, which here reads
        // only the header.
        new Playlist.PlaylistLoader(playlist()).write(app, "header");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();

        loader.open(app, "header");

        // The header's timestamp lies between the time taken before writing and now, so write
        // stores the time it wrote.
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        assertTrue(loader.isRunning());
        // Setting the state to CANCELLED after open makes read return null instead of a playlist.
        loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        assertNull(loader.read(app));
    }
}
