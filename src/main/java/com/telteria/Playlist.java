/*
 * Holds a playlist's metadata and tracks and moves it to and from a private app file.
 * PlaylistLoader reads a file in two calls, open for the header and then read for the body, or
 * writes the playlist it was built with. PlaylistExpander collects tracks over several calls and
 * then builds a new Playlist. Both extend Task, whose volatile state lets another thread cancel
 * the work between tracks. Each nullable string is stored as a presence flag plus UTF text, and
 * the read order must match the write order field for field.
 */
package com.telteria;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, name, metadata and tracks. A playlist file, in the app's files folder, is a
 * header (a magic number and the time the file was written) followed by the playlist.
 */
public class Playlist {
    /**
     * Written first in every file and checked by open, so a file of another format fails before
     * its body is parsed.
     */
    private static final int MAGIC = 0x504c5354;

    public final String id;
    public final String name;
    public String description;
    public String category;
    public String language;
    public String extras;
    public String source;
    public String location;
    public String format;
    public String options;
    /**
     * The list reference is final, but the loader and the expander fill its contents after
     * construction.
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Stores a boolean flag and then, only when the value is set, its writeUTF text, so a null
     * survives a round trip as null. writeUTF throws for text whose encoded form exceeds 65535
     * bytes.
     */
    private static void writeString(DataOutputStream out, String value) throws IOException {
        out.writeBoolean(value != null);
        if (value != null) {
            out.writeUTF(value);
        }
    }

    /**
     * Mirror of writeString: a false flag yields null and consumes nothing more.
     */
    private static String readString(DataInputStream in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }

    /**
     * The state of a loader or an expander, which the playlist managers cancel from another
     * thread.
     */
    abstract static class Task {
        public enum State { PENDING, RUNNING, DONE, CANCELLED, FAILED }

        /**
         * Volatile so that a state set on one thread is seen by the worker's next check; every
         * task starts PENDING.
         */
        public volatile State state = State.PENDING;

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /**
     * Reads a playlist file in two steps (open reads the header, read the rest), or writes one.
     */
    public static class PlaylistLoader extends Task {
        /**
         * The time the file was written, read by open.
         */
        public long timestamp;
        private final Playlist playlist;
        private DataInputStream in;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isFailed() {
            return state == State.FAILED;
        }

        /**
         * Marks the loader FAILED and closes any open input, then returns the same exception so
         * `throw fail(e)` rethrows the original error.
         */
        private IOException fail(IOException e) {
            state = State.FAILED;
            close();
            return e;
        }

        /**
         * Close errors are swallowed because the stream is finished with either way.
         */
        private void close() {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ignored) {
            }
        }

        /**
         * Reads the header of a playlist file.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         */
        public void open(Context context, String filename) throws IOException {
            state = State.RUNNING;
            // Any IOException here, including FileNotFoundException from openFileInput or the
            // magic check, leaves the state FAILED and the stream closed.
            try {
                in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
                if (in.readInt() != MAGIC) {
                    throw new IOException(filename + " is not a playlist file");
                }
                // After this the stream sits at the start of the body that read expects.
                timestamp = in.readLong();
            } catch (IOException e) {
                throw fail(e);
            }
        }

        /**
         * Reads the playlist that follows the header read by open.
         *
         * @return the playlist, or null when cancelled
         */
        public Playlist read(Context context) throws IOException {
            // Continues the stream left by open, so open must have succeeded first.
            try {
                // Java evaluates arguments left to right, so id is read before name, matching
                // write's order.
                Playlist read = new Playlist(readString(in), readString(in));
                read.description = readString(in);
                read.category = readString(in);
                read.language = readString(in);
                read.extras = readString(in);
                read.source = readString(in);
                read.location = readString(in);
                read.format = readString(in);
                read.options = readString(in);
                // A cancel stops the loop between tracks, and a count of zero or less reads no
                // tracks. For example, with 5 tracks and a cancel after the second, two tracks are
                // added and the loop exits.
                for (int count = in.readInt(); count > 0 && !isCancelled(); count--) {
                    read.tracks.add(new AudioItem(
                        readString(in), readString(in), readString(in), readString(in)));
                }
                // The stream is closed on both the finished path and the cancelled path.
                close();
                // A cancelled read returns null and keeps the CANCELLED state instead of DONE.
                if (isCancelled()) {
                    return null;
                }
                state = State.DONE;
                return read;
            } catch (IOException e) {
                throw fail(e);
            }
        }

        /**
         * Writes the header, stamped with the time now, and the playlist.
         */
        public void write(Context context, String filename) throws IOException {
            // Writes the playlist given to the constructor; MODE_PRIVATE replaces any existing
            // file of that name.
            state = State.RUNNING;
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
                out.writeInt(MAGIC);
                out.writeLong(System.currentTimeMillis());
                // Fields go in the exact order read restores them; changing only one side makes
                // stored files unreadable.
                for (String value : new String[] { playlist.id, playlist.name,
                    playlist.description, playlist.category, playlist.language, playlist.extras,
                    playlist.source, playlist.location, playlist.format, playlist.options }) {
                    writeString(out, value);
                }
                // The count comes first so that read knows how many four-string track records
                // follow.
                out.writeInt(playlist.tracks.size());
                for (AudioItem track : playlist.tracks) {
                    writeString(out, track.file);
                    writeString(out, track.title);
                    writeString(out, track.description);
                    writeString(out, track.type);
                }
            } catch (IOException e) {
                throw fail(e);
            }
            // Reached only after try-with-resources has flushed and closed the stream without
            // error.
            state = State.DONE;
        }
    }

    /**
     * Builds a playlist of the given id and name from track arrays and metadata.
     */
    public static class PlaylistExpander extends Task {
        private final String id;
        private final String name;
        public String description;
        public String category;
        public String language;
        public String extras;
        public String source;
        public String location;
        public String format;
        public String options;
        /**
         * Collected across addTracks calls and copied into each built playlist.
         */
        private final List<AudioItem> tracks = new ArrayList<>();

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Checked by addTracks between tracks. build still returns a playlist but leaves the state
         * CANCELLED.
         */
        public void cancel() {
            state = State.CANCELLED;
        }

        /**
         * Adds one track per index of files.
         */
        public PlaylistExpander addTracks(
            String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only the first call moves PENDING to RUNNING; later calls, or calls after a cancel,
            // keep the current state.
            if (isPending()) {
                state = State.RUNNING;
            }
            // The other arrays must be at least as long as files, or the indexing throws. With
            // three files and a cancel after the first track, only one track is added.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(id, name);
            playlist.description = description;
            playlist.category = category;
            playlist.language = language;
            playlist.extras = extras;
            playlist.source = source;
            playlist.location = location;
            playlist.format = format;
            playlist.options = options;
            // Copies the tracks added so far, so a cancelled expander yields a partial playlist,
            // which isCancelled tells apart.
            playlist.tracks.addAll(tracks);
            if (!isCancelled()) {
                state = State.DONE;
            }
            return playlist;
        }
    }
}
