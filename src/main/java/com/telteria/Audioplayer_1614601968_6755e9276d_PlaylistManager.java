/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests are handled at once on the main thread in onStartCommand. onHandleIntent
 * dispatches by action: loading opens a persisted file through a PlaylistLoader and checks its
 * age; expanding builds a new playlist from the cached one plus four string-array resources
 * through a PlaylistExpander; saving writes the cached playlist back to a file. Outcomes go out as
 * local broadcasts carrying the filename, playlist id or status name. Each status change goes
 * through setStatus, which keeps it in a field and commits it to SharedPreferences, so static
 * helpers such as isLoading can read it without a service instance. The static currentPlaylist is
 * the shared cache: it is replaced when a load or expansion succeeds, and it is read by expand and
 * save.
 */
package com.telteria;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A helper class to manage various operations relating to Playlists, such as loading, expanding
 * and saving them.
 */
public class Audioplayer_1614601968_6755e9276d_PlaylistManager extends IntentService {
    // Broadcast actions:
    public static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.telteria.Audioplayer_1614601968_6755e9276d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_LOADED =
            "com.telteria.Audioplayer_1614601968_6755e9276d.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_SAVED =
            "com.telteria.Audioplayer_1614601968_6755e9276d.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_EXPANDED =
            "com.telteria.Audioplayer_1614601968_6755e9276d.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_ERROR =
            "com.telteria.Audioplayer_1614601968_6755e9276d.PlaylistManager.broadcast.ERROR";

    // Receivable actions:
    public static final String ACTION_PLAYLIST_LOAD =
            "com.telteria.Audioplayer_1614601968_6755e9276d.PlaylistManager.action.LOAD";
    public static final String ACTION_PLAYLIST_SAVE =
            "com.telteria.Audioplayer_1614601968_6755e9276d.PlaylistManager.action.SAVE";
    public static final String ACTION_PLAYLIST_EXPAND =
            "com.telteria.Audioplayer_1614601968_6755e9276d.PlaylistManager.action.EXPAND";
    public static final String ACTION_PLAYLIST_CANCEL_LOAD_OR_EXPAND =
            "com.telteria.Audioplayer_1614601968_6755e9276d.PlaylistManager.action.CANCEL";

    // Intent extras:
    public static final String EXTRA_FILENAME =
            "com.telteria.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RESOURCE_ID =
            "com.telteria.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RESOURCE_ID =
            "com.telteria.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RESOURCE_ID =
            "com.telteria.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RESOURCE_ID =
            "com.telteria.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID =
            "com.telteria.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Carries the PlaylistStatus name in NOT_LOADED and ERROR broadcasts, so receivers can tell a
     * stale file from a missing or unreadable one.
     */
    public static final String EXTRA_PLAYLIST_STATUS =
            "com.telteria.PlaylistManager.extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.telteria.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * A value of zero or less turns off the staleness check in loadPlaylist.
     */
    public static final String EXTRA_MAX_PLAYLIST_AGE_MILLISECONDS =
            "com.telteria.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Used only when a load intent lacks the age extra; newLoadIntent always supplies 0, so its
     * intents skip the check.
     */
    private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECONDS = DateUtils.DAY_IN_MILLIS;

    /**
     * The status lives in this preferences file under the key "STATUS", written by saveStatus and
     * read by readStatus.
     */
    private static final String PLAYLIST_MANAGER_PREFS_NAME =
        "com.telteria.Audioplayer_1614601968_6755e9276d.PlaylistManager";
    /**
     * Static so the cached playlist outlives any one service instance and can be read by other
     * components in the process.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel request on the main thread; the worker checks it before expanding and after
     * loading.
     */
    private volatile boolean cancelled;
    /**
     * Holds the most recent loader, reading or writing, so the main thread can cancel one that is
     * still running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1614601968_6755e9276d_PlaylistManager() {
        super("Audioplayer_1614601968_6755e9276d_PlaylistManager");
    }

    /**
     * This is the shared prefix of the action and broadcast strings above; the extras use a
     * shorter prefix.
     */
    public static String getActionPrefix() {
        return "com.telteria.Audioplayer_1614601968_6755e9276d.PlaylistManager.";
    }

    // A helper method to construct the content of an Intent
    static Intent newLoadIntent(Context context, String filename) {
        // An explicit intent aimed at this service; it runs when passed to startService.
        Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null, context, Audioplayer_1614601968_6755e9276d_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // An age of 0 disables the staleness check, so a persisted playlist of any age is read.
        intent.putExtra(EXTRA_MAX_PLAYLIST_AGE_MILLISECONDS, 0L);
        return intent;
    }

    /**
     * Loads a playlist.
     *
     * @param filename           the file to load.
     * @param maxPlaylistAge     the maximum age of the persisted playlist, before it is deemed
     *                           stale. If the playlist is stale, it is not read.
     * @return the loaded playlist, or null
     */
    private Playlist loadPlaylist(String filename, long maxPlaylistAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Before reading from file, check that it isn't too old (stale):
                long timeNow = System.currentTimeMillis();
                // A cancelled or failed open leaves the status at LOADING and returns null, which
                // onHandleIntent reports as not loaded.
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // The age is measured from a time taken before open, so slow I/O does not add
                    // to it.
                    long ageMillis = (timeNow - loader.timestamp);

                    // Stale when a positive limit is set and the timestamp is either in the future
                    // or older than the limit. For example, a one-day limit of 86,400,000 ms and a
                    // file written 25 hours ago gives an age of 90,000,000, so the status becomes
                    // STALE and null is returned.
                    if ((maxPlaylistAge > 0) && ((ageMillis < 0) || (ageMillis > maxPlaylistAge))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist before the LOADED broadcast goes out
                        // and the cache is replaced.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file yields null, which leads to a NOT_LOADED broadcast with status
                // NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes the given playlist to a file.
     *
     * @param playlist the playlist to persist
     * @param filename the file to save to.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips the write and falls through to the
        // ERROR_SAVING broadcast.
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with a write-side loader; onDestroy leaves it alone while
            // the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here skips the error path below; an IOException falls through to it
                // instead.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * @param playlist the loaded Playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Lets other code seed the cache, which expansion and saving both need to be non-null.
        Audioplayer_1614601968_6755e9276d_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * @return the current status of the PlaylistManager, stored in SharedPreferences.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
            PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);

        // With no status ever saved, UNKNOWN is returned; a stored name that matches no constant
        // would make valueOf throw IllegalArgumentException.
        if ((prefs != null) && prefs.contains("STATUS")) {
            String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    /**
     * @return the currently cached playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, since an expansion can end
        // with a save.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A write in progress is not cancelled, so a save can run to the end even while the
        // service is being destroyed.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                // Cancels the loader by setting its state directly; the loader's own checks are
                // what stop the work.
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // Handled here on the main thread because onHandleIntent takes intents one at a time
            // and would see the cancel only after the current job ended.
            if (ACTION_PLAYLIST_CANCEL_LOAD_OR_EXPAND.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // The cancel intent is still passed to super below, so it is queued and reaches
                // onHandleIntent, which does nothing with it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles requests for loading playlists, saving and expanding them.
     *
     * @param intent the request intent.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_PLAYLIST_LOAD.equals(action)) {
                // LOADING is recorded before validation, so an empty filename moves the status
                // straight from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the intent has no age extra.
                final long maxPlaylistAge = intent.getLongExtra(
                    EXTRA_MAX_PLAYLIST_AGE_MILLISECONDS, DEFAULT_MAX_PLAYLIST_AGE_MILLISECONDS);

                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxPlaylistAge);

                // Cancellation outranks any result, and it is checked through the flag and both
                // helpers because a cancel can reach either helper or only the flag.
                if (cancelled ||
                    ((loader != null) && loader.isCancelled()) ||
                    ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    // Besides broadcasting, this replaces currentPlaylist with the loaded
                    // playlist.
                    broadcastPlaylistLoaded(filename, playlist);
                } else {
                    // Covers a stale, missing or unreadable file and a failed open; the status
                    // extra tells receivers which one.
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if (ACTION_PLAYLIST_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Takes a snapshot because broadcastPlaylistExpanded replaces currentPlaylist
                // further down.
                final Playlist previousPlaylist = currentPlaylist;
                final String playlistId = (previousPlaylist != null ? previousPlaylist.id : null);

                if (previousPlaylist != null) {
                    // Any missing resource id arrives as 0.
                    final int filesId =
                        intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
                    final int titlesId =
                        intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
                    final int descriptionsId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
                    final int trackTypesId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
                    final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                    // A save needs a non-empty filename and the flag set; a null filename passes
                    // this check, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                        (!"".equals(filename)) && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before expansion started stops the work here and
                    // reports the previous playlist id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, previousPlaylist.id);
                        return;
                    } else if (previousPlaylist != null) {
                        final Resources resources = getResources();
                        playlist = newExpandedPlaylist(
                            previousPlaylist, resources, filesId, titlesId, descriptionsId, trackTypesId);
                    }

                    // Catches a cancel that reached the expander on the main thread while the
                    // playlist was being built.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (playlist != null) {
                        // EXPANDED is recorded before the save, so a following save moves the
                        // status on to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist. currentPlaylist is replaced by
                        // the new one inside broadcastPlaylistExpanded.
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(playlist);

                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // There is no cached playlist to expand, so playlistId is null and the error
                    // broadcast has no id extra.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_PLAYLIST_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the cached playlist; when the cache is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_PLAYLIST_CANCEL_LOAD_OR_EXPAND.equals(action)) {
                // Nothing to do here, already cancelled and destroyed the service in onStartCommand
            }
        }
    }

    /**
     * Builds an expanded Playlist from the given Playlist and the track resource arrays.
     *
     * @param previousPlaylist the previous Playlist
     * @param resources        Android Resources
     * @param filesId          the id of the set of files
     * @param titlesId         the id of the set of titles for each file
     * @param descriptionsId   the id of the set of descriptions for each file
     * @param trackTypesId     the id of the set of track types for each file
     * @return the expanded Playlist, or null.
     */
    private Playlist newExpandedPlaylist(
        Playlist previousPlaylist, Resources resources, int filesId, int titlesId, int descriptionsId, int trackTypesId) {
        Playlist playlist = null;

        if (previousPlaylist != null && resources != null) {
            // The new expander keeps the previous playlist's id and name, and it is stored in the
            // field so a cancel can reach it during the build.
            expander =
                new Playlist.PlaylistExpander(previousPlaylist.id, previousPlaylist.name);
            if (expander != null) {
                final String[] files = resources.getStringArray(filesId);
                final String[] titles = resources.getStringArray(titlesId);
                final String[] descriptions = resources.getStringArray(descriptionsId);
                final String[] trackTypes = resources.getStringArray(trackTypesId);
                // The previous playlist's metadata is carried over, so only the tracks come from
                // the resource arrays.
                expander.description = previousPlaylist.description;
                expander.category = previousPlaylist.category;
                expander.language = previousPlaylist.language;
                expander.extras = previousPlaylist.extras;
                // The four arrays are handed to addTracks together, and build produces the
                // expanded playlist returned to onHandleIntent.
                playlist =
                    expander.
                        addTracks(files, titles, descriptions, trackTypes).
                        build();
            }
        }

        return playlist;
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is included so receivers can tell STALE, NOT_FOUND and ERROR_LOADING apart.
        broadcast.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(ACTION_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The cache is updated before the broadcast is sent, so receivers that call
            // getCurrentPlaylist see the new playlist.
            Audioplayer_1614601968_6755e9276d_PlaylistManager.currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // As with loading, the cache switches to the expanded playlist before receivers are
            // told.
            Audioplayer_1614601968_6755e9276d_PlaylistManager.currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private void broadcastError(String filename, String previousPlaylistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_PLAYLIST_STATUS, status.name());

        // Load and save errors pass a filename and expansion errors pass a playlist id, so each
        // extra is added only when present.
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }

        if (previousPlaylistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, previousPlaylistId);
        }

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Saves the status of the PlaylistManager to SharedPreferences.
     *
     * @param prefName the preference key.
     * @param status   the current playlist status.
     */
    private void saveStatus(String prefName, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
            PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(prefName, status.name());
                // commit writes synchronously, so a readStatus call made right after setStatus
                // returns sees the new value.
                editor.commit();
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The field serves this instance's broadcasts, and the stored copy serves the static
        // status helpers.
        saveStatus("STATUS", status);
    }
}
