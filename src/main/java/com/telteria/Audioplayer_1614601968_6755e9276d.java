/*
 * Shows the tracks of the current playlist in a grid and, for a tapped track, asks the track info
 * server about it and shows the answer in a dialog. On creation it registers for the playlist
 * manager's broadcasts and asks that service to load the saved playlist; if none was loaded, it
 * asks the service to build one from the bundled track resources and save it. A tap shows progress
 * dialog 3 and starts TrackInfoTask; its result goes through handleTrackInfo to one of three
 * handlers, which drop dialog 3 and either show a toast or fill the info fields and show dialog 2.
 * The info fields are shared state: the handlers write them and onCreateDialog reads them.
 */
package com.telteria;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: it lists the tracks of the current playlist, and a tapped track's info
 * comes from the track info server (dialog 3 while it is fetched, then dialog 2).
 */
public class Audioplayer_1614601968_6755e9276d extends Activity {
    static final String PLAYLIST_FILENAME = "playlist";
    /**
     * The grid layout manager is given this many columns.
     */
    private static final int SPAN_COUNT = 3;

    /**
     * Set by TrackInfoCallback.onError for status codes -3 and -1 only, and cleared once track
     * info arrives.
     */
    String trackInfoError;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoNotes;
    String infoDescription;
    boolean showingTrackInfo;
    /**
     * The text of dialog 2, made from the info fields.
     */
    private String infoText;

    /**
     * Backs TrackAdapter; the receiver replaces its contents wholesale and then notifies the
     * adapter.
     */
    private final List<AudioItem> tracks = new ArrayList<>();
    private RecyclerView trackList;

    /**
     * Lists the loaded or expanded playlist; a playlist not loaded is made from the bundled
     * tracks and saved.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Audioplayer_1614601968_6755e9276d_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED
                .equals(intent.getAction())) {
                // Once the expand service finishes it broadcasts ACTION_PLAYLIST_EXPANDED, and
                // that broadcast takes the else branch.
                expandBundledTracks();
            } else {
                // Covers both ACTION_PLAYLIST_LOADED and ACTION_PLAYLIST_EXPANDED; this relies on
                // the manager's current playlist having been set by the time either arrives.
                tracks.clear();
                tracks.addAll(Audioplayer_1614601968_6755e9276d_PlaylistManager.getCurrentPlaylist().tracks);
                trackList.getAdapter().notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);
        trackList = findViewById(R.id.track_list);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, SPAN_COUNT));
        trackList.setAdapter(new TrackAdapter());

        // The receiver is registered before the load service is started, so a broadcast sent as
        // soon as loading ends is not missed.
        IntentFilter filter = new IntentFilter(
            Audioplayer_1614601968_6755e9276d_PlaylistManager.ACTION_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1614601968_6755e9276d_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1614601968_6755e9276d_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1614601968_6755e9276d_PlaylistManager.newLoadIntent(
            this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; without it, LocalBroadcastManager would keep
        // this destroyed activity and keep delivering to it.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    private void expandBundledTracks() {
        // An empty playlist named like the saved file is made current first, and the expand
        // service then fills it.
        Audioplayer_1614601968_6755e9276d_PlaylistManager.setCurrentPlaylist(
            new Playlist(PLAYLIST_FILENAME, getString(R.string.app_name)));
        Intent intent = new Intent(
            Audioplayer_1614601968_6755e9276d_PlaylistManager.ACTION_PLAYLIST_EXPAND, null, this,
            Audioplayer_1614601968_6755e9276d_PlaylistManager.class);
        intent.putExtra(Audioplayer_1614601968_6755e9276d_PlaylistManager.EXTRA_FILES_RESOURCE_ID,
            R.array.track_files);
        intent.putExtra(Audioplayer_1614601968_6755e9276d_PlaylistManager.EXTRA_TITLES_RESOURCE_ID,
            R.array.track_titles);
        intent.putExtra(Audioplayer_1614601968_6755e9276d_PlaylistManager.EXTRA_DESCRIPTIONS_RESOURCE_ID,
            R.array.track_descriptions);
        intent.putExtra(Audioplayer_1614601968_6755e9276d_PlaylistManager.EXTRA_TRACK_TYPES_RESOURCE_ID,
            R.array.track_types);
        // The same name that onCreate loads, so once saved, the expanded playlist is the one found
        // on the next start.
        intent.putExtra(Audioplayer_1614601968_6755e9276d_PlaylistManager.EXTRA_FILENAME,
            PLAYLIST_FILENAME);
        intent.putExtra(Audioplayer_1614601968_6755e9276d_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
            true);
        startService(intent);
    }

    /**
     * Shows dialog 3 and asks the track info server about the item.
     */
    private void askTrackInfo(AudioItem item) {
        // The progress dialog is shown before the task starts; every handler that takes the result
        // removes it again with removeDialog(3).
        showDialog(3);
        new TrackInfoTask(getString(R.string.track_info_server), item,
            new TrackInfoCallback(this, item)).execute();
    }

    /**
     * Goes on with the track info: fetches the details it names (ShowTrackDetails), or shows it
     * without details (ShowTrackWithoutDetails); with no track info, shows the toast
     * (ShowTrackInfoError).
     */
    static void handleTrackInfo(Audioplayer_1614601968_6755e9276d player, AudioItem item,
                                TrackInfo trackInfo) {
        // The first two branches post to the UI thread because they touch dialogs and views.
        if (trackInfo == null) {
            player.runOnUiThread(new ShowTrackInfoError(player));
        } else if (trackInfo.details == null) {
            player.runOnUiThread(new ShowTrackWithoutDetails(player, item));
        } else {
            // The details path is appended to the server string with no separator added, so the
            // server string must end where a relative path can follow.
            new TrackDetailsTask(player.getString(R.string.track_info_server) + trackInfo.details,
                new ShowTrackDetails(player, item)).execute();
        }
    }

    /**
     * Makes the text of dialog 2 from the info fields, leaving out the empty ones.
     */
    static void buildInfoText(Audioplayer_1614601968_6755e9276d player) {
        // The title is left out here because dialog 2 shows it as its title. Example: artist "A",
        // album "", year "2001", notes "", description null gives "A\n2001"; with all five empty
        // or null the text is "".
        StringBuilder text = new StringBuilder();
        for (String field : new String[] { player.infoArtist, player.infoAlbum, player.infoYear,
            player.infoNotes, player.infoDescription }) {
            if (field != null && field.length() > 0) {
                text.append(text.length() > 0 ? "\n" : "").append(field);
            }
        }
        player.infoText = text.toString();
    }

    /**
     * The track info came: an error of an earlier ask no longer stands.
     */
    static void clearTrackInfoError(Audioplayer_1614601968_6755e9276d player) {
        player.trackInfoError = null;
    }

    /**
     * Drops dialog 2, so that showDialog(2) makes it again with the current info.
     */
    static void removeInfoDialog(Audioplayer_1614601968_6755e9276d player) {
        // Activity keeps a managed dialog after its first onCreateDialog and shows that same
        // instance again, so without this step dialog 2 would keep the first track's title and
        // text.
        player.removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The info fields are read only when a dialog is created, which is why the handlers set
        // them and then call removeInfoDialog before showDialog(2).
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            return progress;
        }
        if (id == 2) {
            return new AlertDialog.Builder(this)
                .setTitle(infoTitle)
                .setMessage(infoText)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * Bound to one player and one item. The track info result is passed on to handleTrackInfo.
     */
    static final class TrackInfoCallback implements TrackInfoTask.Callback {
        final Audioplayer_1614601968_6755e9276d player;
        final AudioItem item;

        TrackInfoCallback(Audioplayer_1614601968_6755e9276d player, AudioItem item) {
            this.player = player;
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackInfo response) {
            handleTrackInfo(player, this.item, response);
        }

        @Override
        public void onError(String message, int statusCode) {
            // Other status codes change nothing here.
            if (statusCode == -3 || statusCode == -1) {
                player.trackInfoError = message;
            }
        }
    }

    static final class ShowTrackDetails implements TrackDetailsListener {
        final Audioplayer_1614601968_6755e9276d player;
        final AudioItem item;

        ShowTrackDetails(Audioplayer_1614601968_6755e9276d player, AudioItem item) {
            this.player = player;
            this.item = item;
        }

        @Override
        public void onTrackDetails(TrackDetails discogsItem) {
            // A null discogsItem means the details could not be fetched; the dialog is still
            // shown, with artist, album and year left blank.
            player.removeDialog(3);

            clearTrackInfoError(player);

            player.infoTitle = item.title;
            if (discogsItem != null) {
                player.infoArtist = discogsItem.artist;
                player.infoAlbum = discogsItem.album;
                player.infoYear = discogsItem.year;
            } else {
                player.infoArtist = "";
                player.infoAlbum = "";
                player.infoYear = "";
            }
            // Notes are always blank, so buildInfoText leaves them out of the text.
            player.infoNotes = "";
            player.infoDescription = item.description;
            buildInfoText(player);

            player.showingTrackInfo = true;

            // Removal comes after the fields are set, but the order does not matter, since the
            // dialog is rebuilt only when showDialog(2) runs.
            removeInfoDialog(player);

            player.showDialog(2);
        }
    }

    static final class ShowTrackWithoutDetails implements Runnable {
        final Audioplayer_1614601968_6755e9276d player;
        final AudioItem item;

        ShowTrackWithoutDetails(Audioplayer_1614601968_6755e9276d player, AudioItem item) {
            this.player = player;
            this.item = item;
        }

        @Override
        public void run() {
            player.removeDialog(3);

            clearTrackInfoError(player);
            // The fields are set after the removal; onCreateDialog reads them only when
            // showDialog(2) runs below.
            removeInfoDialog(player);

            player.infoTitle = item.title;
            player.infoArtist = "";
            player.infoAlbum = "";
            player.infoYear = "";
            player.infoNotes = "";
            player.infoDescription = item.description;
            buildInfoText(player);

            player.showingTrackInfo = true;

            player.showDialog(2);
        }
    }

    static final class ShowTrackInfoError implements Runnable {
        final Audioplayer_1614601968_6755e9276d player;

        ShowTrackInfoError(Audioplayer_1614601968_6755e9276d player) {
            this.player = player;
        }

        @Override
        public void run() {
            // Only the progress dialog and a toast; the info fields and trackInfoError stay as
            // they were.
            player.removeDialog(3);

            Toast.makeText(player, R.string.unable_to_get_track_info,
                               Toast.LENGTH_LONG).show();
        }
    }

    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass is made.
            final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(R.layout.track_item, parent, false)) {
            };
            // The position is read when the tap happens, not when the view is bound, so a recycled
            // or moved view still opens the track it currently shows.
            holder.itemView.setOnClickListener(view -> askTrackInfo(tracks.get(holder.getAdapterPosition())));
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView.findViewById(R.id.track_title)).setText(tracks.get(position).title);
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
