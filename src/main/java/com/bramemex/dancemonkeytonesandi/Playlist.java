package com.bramemex.dancemonkeytonesandi;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A playlist and its tracks, made by PlaylistLoader from an app file or by PlaylistExpander from
 * string arrays. It does not change once made.
 */
final class Playlist {

    final String id;
    final String title;
    final String artist;
    final String album;
    final String artwork;
    final String genre;
    final List<Track> tracks;

    /**
     * Takes what the loader read; the context is not needed for that.
     */
    Playlist(final PlaylistLoader loader, final Context context) {
        this(loader.id, loader.title, loader.artist, loader.album, loader.artwork, loader.genre,
                loader.tracks);
    }

    private Playlist(final String id, final String title, final String artist,
                     final String album, final String artwork, final String genre,
                     final List<Track> tracks) {
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.artwork = artwork;
        this.genre = genre;
        // The list is stored as passed; from build it is the expander's own list.
        this.tracks = tracks;
    }

    static final class Track {

        final String file;
        final String title;
        final String description;
        final String type;

        Track(final String file, final String title, final String description,
              final String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    /**
     * Loads a playlist from an app file, or saves one to it. The file is in Properties form: the
     * saving time, the playlist's fields, the track count and four keys for each track. A field
     * that is null has no key.
     */
    static final class PlaylistLoader {

        enum LoadState {
            PENDING, RUNNING, FINISHED, CANCELLED, FAILED
        }

        private static final String TIMESTAMP_KEY = "timestamp";
        private static final String TRACKS_KEY = "tracks";

        /**
         * Volatile because the manager cancels from the main thread while a load runs on its
         * worker thread.
         */
        volatile LoadState state = LoadState.PENDING;
        /**
         * In milliseconds, read from the file by load and set to the time of writing by save.
         */
        long timestamp;
        private String id;
        private String title;
        private String artist;
        private String album;
        private String artwork;
        private String genre;
        /**
         * load appends to this list and does not clear it first.
         */
        private final List<Track> tracks = new ArrayList<Track>();

        PlaylistLoader() {
        }

        /**
         * Copies a playlist's fields so it can be saved.
         */
        PlaylistLoader(final Playlist playlist) {
            id = playlist.id;
            title = playlist.title;
            artist = playlist.artist;
            album = playlist.album;
            artwork = playlist.artwork;
            genre = playlist.genre;
            tracks.addAll(playlist.tracks);
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Content without the saving time or the track count, or with a number that does not
         * parse, is not a playlist: the load ends FAILED and throws an IOException. Once
         * CANCELLED, the load stops before the next track.
         */
        void load(final Context context, final String filename) throws IOException {
            final Properties properties = new Properties();
            // Only PENDING moves to RUNNING, so a loader cancelled before starting stays
            // CANCELLED.
            if (state == LoadState.PENDING) {
                state = LoadState.RUNNING;
            }
            // A missing file throws FileNotFoundException from here, before any state change to
            // FAILED.
            final InputStream in = context.openFileInput(filename);
            try {
                properties.load(in);
            } finally {
                in.close();
            }

            final int size;
            try {
                // A missing key reads as null, which does not parse either.
                timestamp = Long.parseLong(properties.getProperty(TIMESTAMP_KEY));
                size = Integer.parseInt(properties.getProperty(TRACKS_KEY));
            } catch (final NumberFormatException e) {
                state = LoadState.FAILED;
                throw new IOException(filename + " is not a playlist", e);
            }
            id = properties.getProperty("id");
            title = properties.getProperty("title");
            artist = properties.getProperty("artist");
            album = properties.getProperty("album");
            artwork = properties.getProperty("artwork");
            genre = properties.getProperty("genre");
            // Reads keys track.0. through track.(size-1).; a missing key leaves that field null,
            // and a negative size reads no tracks.
            for (int i = 0; i < size && !isCancelled(); i++) {
                final String prefix = "track." + i + ".";
                tracks.add(new Track(properties.getProperty(prefix + "file"),
                        properties.getProperty(prefix + "title"),
                        properties.getProperty(prefix + "description"),
                        properties.getProperty(prefix + "type")));
            }
            // A cancelled load keeps CANCELLED and its partly read tracks.
            if (!isCancelled()) {
                state = LoadState.FINISHED;
            }
        }

        void save(final Context context, final String filename) throws IOException {
            final Properties properties = new Properties();
            // The timestamp is updated before writing, even if the write then fails.
            timestamp = System.currentTimeMillis();
            properties.setProperty(TIMESTAMP_KEY, Long.toString(timestamp));
            put(properties, "id", id);
            put(properties, "title", title);
            put(properties, "artist", artist);
            put(properties, "album", album);
            put(properties, "artwork", artwork);
            put(properties, "genre", genre);
            // For 3 tracks this writes tracks=3 and the keys track.0. to track.2., which load
            // reads back by that count.
            properties.setProperty(TRACKS_KEY, Integer.toString(tracks.size()));
            for (int i = 0; i < tracks.size(); i++) {
                final Track track = tracks.get(i);
                final String prefix = "track." + i + ".";
                put(properties, prefix + "file", track.file);
                put(properties, prefix + "title", track.title);
                put(properties, prefix + "description", track.description);
                put(properties, prefix + "type", track.type);
            }

            // Properties.store adds a date comment line, which Properties.load skips.
            final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                properties.store(out, null);
            } finally {
                out.close();
            }
        }

        private static void put(final Properties properties, final String key,
                                final String value) {
            // Properties rejects null values, so a null field is left out and reads back as null.
            if (value != null) {
                properties.setProperty(key, value);
            }
        }
    }

    /**
     * Builds a playlist with the given id and title from string arrays of tracks.
     */
    static final class PlaylistExpander {

        enum ExpandState {
            PENDING, RUNNING, FINISHED, CANCELLED
        }

        /**
         * Set by the caller before build; they are not part of the constructor.
         */
        String artist;
        String album;
        String artwork;
        String genre;
        /**
         * Volatile because the manager cancels from the main thread while the expander runs on
         * its worker thread.
         */
        volatile ExpandState state = ExpandState.PENDING;
        private final String id;
        private final String title;
        private final List<Track> tracks = new ArrayList<Track>();

        PlaylistExpander(final String id, final String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds one track for each file; the other arrays are read at the same index, so none may
         * be shorter than files. Once cancelled, it stops before the next track.
         */
        PlaylistExpander addTracks(final String[] files, final String[] titles,
                                   final String[] descriptions, final String[] types) {
            // Only PENDING moves to RUNNING, so a cancel made before the first call holds.
            if (state == ExpandState.PENDING) {
                state = ExpandState.RUNNING;
            }
            // Each call appends, so several calls add their arrays in order.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new Track(files[i], titles[i], descriptions[i], types[i]));
            }
            return this;
        }

        Playlist build() {
            // A cancelled expander still builds a playlist of the tracks added so far, and its
            // state stays CANCELLED.
            if (!isCancelled()) {
                state = ExpandState.FINISHED;
            }
            // The playlist shares this list, so tracks added after build also show up in it.
            return new Playlist(id, title, artist, album, artwork, genre, tracks);
        }

        void cancel() {
            state = ExpandState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }
}
