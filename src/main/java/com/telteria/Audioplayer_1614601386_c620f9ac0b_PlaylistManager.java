/*
 * Runs playlist work on a background worker: loading a playlist file, expanding the loaded
 * playlist with tracks taken from string-array resources, and saving it to a file. Each job is
 * requested by an intent whose action picks a branch in onHandleIntent. Every step records a
 * PlaylistStatus both in a field and in private shared preferences, so the static helpers can
 * report progress from any context. Results go out as local broadcasts carrying filename, playlist
 * id or status extras. The static loadedPlaylist links the steps: a successful load or expand sets
 * it, and expand and save read it, so both need an earlier load. Cancel requests act in
 * onStartCommand, on the main thread, while the worker may still be busy.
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

public class Audioplayer_1614601386_c620f9ac0b_PlaylistManager extends IntentService {
    private static final String PACKAGE_NAME = "com.telteria.Audioplayer_1614601386_c620f9ac0b";

    private static final String PREFIX = PACKAGE_NAME + ".PlaylistManager";
    private static final String ACTION_PREFIX = PREFIX + ".";
    /**
     * Broadcast actions extend the action prefix, so every action and broadcast string starts with
     * PACKAGE_NAME followed by ".PlaylistManager.".
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    /**
     * Returns the prefix shared by all four actions and, through BROADCAST_PREFIX, by every
     * broadcast action this service sends.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Extra keys use a shorter prefix without PACKAGE_NAME, so senders and receivers must use
     * these exact constants rather than build keys from the action prefix.
     */
    private static final String EXTRA_PREFIX = "com.telteria.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED =
        BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
        BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
        BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
        BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_FILENAME =
        EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID =
        EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * A value of zero or less turns off the staleness check in loadPlaylist; when the extra is
     * absent, onHandleIntent falls back to one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
        EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
        EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS =
        EXTRA_PREFIX + "extra.STATUS";

    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it and
     * mark it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Mirrors the stored preference; broadcastError and the not-loaded broadcast read this field,
     * so setStatus has to run before they do.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the main thread by a cancel request and checked by the worker after loading and
     * before expanding.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    private static final String PREF_NAME = PACKAGE_NAME + ".PlaylistManager";

    private static final String PREF_STATUS = "STATUS";

    /**
     * Static so a playlist loaded by one service instance is still there for a later expand or
     * save, even after the service has stopped and been created again within the same process.
     */
    private static Playlist loadedPlaylist;


    public Audioplayer_1614601386_c620f9ac0b_PlaylistManager() {
        super("Audioplayer_1614601386_c620f9ac0b_PlaylistManager");
    }

    /**
     * A max age of 0 means loadPlaylist skips the staleness check, so any readable file loads; the
     * explicit class routes the intent to this service.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
            Audioplayer_1614601386_c620f9ac0b_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Opens the file first, then compares its timestamp with the max age before reading the body.
     * Example: max age 86,400,000 ms and a timestamp 90,000,000 ms old gives age greater than max,
     * so the status becomes STALE and null is returned without a read. A timestamp later than now
     * gives a negative age and also counts as stale. Null is also returned for a missing file, an
     * IOException, or an open that reports cancelled or failed; in that last case the status stays
     * LOADING.
     */
    private Playlist loadPlaylist(String filename, long playlistMaxAge) {
        Playlist playlist = null;

        if ((playlistStore = new Playlist.PlaylistLoader()) != null) {
            try {
                // Taken before open, so age is measured from the moment loading began.
                long now = System.currentTimeMillis();

                playlistStore.open(this, filename);

                if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
                    // timestamp is read only after open has returned without being cancelled or
                    // failing.
                    long age = now - playlistStore.timestamp;

                    if ((playlistMaxAge > 0 && (age < 0 || age > playlistMaxAge))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Load the full playlist.
                        playlist = playlistStore.read(this);

                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the playlist here, before onHandleIntent stores
                        // it and sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must stay above the IOException one, since FileNotFoundException is
                // its subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; a stored string that names no
     * PlaylistStatus makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Retrieve latest status from shared preferences.
        SharedPreferences prefs =
            contextWrapper.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(
                prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * These checks read the stored value rather than the field, so callers such as activities can
     * use them without a service instance; they show only the last status written.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Called from the worker thread after a load or expand; no lock guards the static field.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast with
     * no write. Otherwise the status goes from SAVING to SAVED, followed by a saved broadcast, or
     * to ERROR_SAVING if write throws IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // Replacing playlistStore means onDestroy and a cancel request now act on this writer,
            // though onDestroy leaves it alone while the status is SAVING.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null) {
                return;
            }

            try {
                playlistStore.write(this, filename);
                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates the field and the preference together so the in-memory status and readStatus agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        storeStatus(PREF_STATUS, status);
    }

    private void storeStatus(String preference, PlaylistStatus value) {
        // Save status to shared preferences.
        SharedPreferences prefs =
            getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(preference, value.name());
                // commit writes synchronously, so the status is stored before the next step; this
                // runs on the worker thread.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status extra tells receivers which step failed; filename and playlist id are added only
     * when they are known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set here, since onHandleIntent and every broadcast helper use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish.
        if (status != PlaylistStatus.SAVING && playlistStore != null) {
            if (playlistStore.isPending() || playlistStore.isRunning()) {
                playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is missing; newLoadIntent always
                // sets 0.
                long playlistMaxAge =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                        DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                    return;
                }

                Playlist playlist = loadPlaylist(filename, playlistMaxAge);

                // A cancel can arrive from the main thread while the file is being read, so this
                // check runs after loading; it wins even when a playlist was read, and that
                // playlist is then not stored or broadcast.
                if (cancelled ||
                    (playlistStore != null && playlistStore.isCancelled()) ||
                    (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);

                    return;
                }

                if (playlist != null) {
                    // Broadcast play list was loaded.
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so receivers can call getLoadedPlaylist as
                        // soon as they get it.
                        setLoadedPlaylist(playlist);
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // Broadcast play list was not loaded.
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING, or
                    // still LOADING when open reported failure without throwing.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expanding works only on a playlist kept from an earlier load or expand.
                Playlist playlist = getLoadedPlaylist();

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                    return;
                }

                String playlistId = playlist.id;

                // The four resource ids select string arrays that are passed together to
                // addTracks; a missing extra yields id 0.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off here; a null filename still lets it through,
                // and savePlaylist then reports ERROR_SAVING.
                boolean saveChanges = "".equals(filename) ? false :
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                    return;
                } else {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander takes id and name from the loaded playlist, and the lines
                        // below copy source, location, format and options, so the expanded
                        // playlist keeps those properties.
                        playlistExpander =
                            new Playlist.PlaylistExpander(playlist.id,
                                                          playlist.name);
                        if (playlistExpander != null) {
                            String[] files =
                                res.getStringArray(filesResId);
                            String[] titles =
                                res.getStringArray(titlesResId);
                            String[] descriptions =
                                res.getStringArray(descriptionsResId);
                            String[] trackTypes =
                                res.getStringArray(trackTypesResId);

                            playlistExpander.source = playlist.source;
                            playlistExpander.location = playlist.location;
                            playlistExpander.format = playlist.format;
                            playlistExpander.options = playlist.options;
                            expandedPlaylist = playlistExpander.addTracks(files,
                                titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // The expander may be cancelled from the main thread while tracks are added, so
                // this check runs after build.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Status and AudioService are updated before the broadcast, and saving comes
                    // last, so the status goes EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    // Broadcast play list expansion status.
                    if (expandedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the loaded one, so a later save or expand
                        // works on the expanded version.
                        setLoadedPlaylist(expandedPlaylist);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                           expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }

                    if (saveChanges) {
                        // Save play list.
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);

                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set before savePlaylist checks its inputs; if nothing was loaded, it
                // switches to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(getLoadedPlaylist(),
                             intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here; cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so the flags change while the
        // worker is still busy with an earlier intent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Cancel incomplete tasks.
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stopSelf asks the service to stop once the cancel flags are set; onDestroy then
            // checks the loader and expander again.
            stopSelf();
        }

        // The cancel intent is still passed on and queued, and onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
