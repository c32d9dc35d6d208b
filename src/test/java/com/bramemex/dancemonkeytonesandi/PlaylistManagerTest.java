/*
 * Checks the playlist manager intent service under Robolectric. Load, expand, save and cancel
 * intents run on the test thread, and each outcome is read both from readStatus and from the local
 * broadcasts sent. The current playlist is static state set through setCurrentPlaylist, and after
 * a load or expand it is expected to be the same object as AudioService.playlist. Files live in
 * the app's private files directory, so a save in one run feeds a load in a later run within the
 * same test.
 */
package com.bramemex.dancemonkeytonesandi;

import static com.bramemex.dancemonkeytonesandi.Audioplayer_1577418650_1887948bd2_b82517369b_PlaylistManager.createLoadIntent;
import static com.bramemex.dancemonkeytonesandi.Audioplayer_1577418650_1887948bd2_b82517369b_PlaylistManager.getCurrentPlaylist;
import static com.bramemex.dancemonkeytonesandi.Audioplayer_1577418650_1887948bd2_b82517369b_PlaylistManager.readStatus;
import static com.bramemex.dancemonkeytonesandi.Audioplayer_1577418650_1887948bd2_b82517369b_PlaylistManager.setCurrentPlaylist;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys use this shorter prefix, which differs from the action and broadcast prefix in
     * NAME.
     */
    private static final String EXTRA = "com.bramemex.dancemonkeytonesandi.PlaylistManager.extra.";
    private static final String NAME = "com.bramemex.dancemonkeytonesandi.Audioplayer_1577418650_1887948bd2_b82517369b.PlaylistManager.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> received = new ArrayList<>();

    @Before
    public void listen() {
        final IntentFilter filter = new IntentFilter();
        for (final String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(NAME + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // Dropping NAME plus the 10 characters of "broadcast." leaves the short name, as
                // in "PLAYLIST_LOADED null" when there is no status extra.
                received.add(intent.getAction().substring(NAME.length() + 10) + " " + intent.getStringExtra(EXTRA + "STATUS"));
            }
        }, filter);
    }

    /**
     * Runs intent on the worker as IntentService does, after the main thread's onStartCommand of
     * each of first.
     */
    private PlaylistStatus run(final Intent intent, final Intent... first) {
        // Each run builds a new service instance.
        final var service = Robolectric.buildIntentService(Audioplayer_1577418650_1887948bd2_b82517369b_PlaylistManager.class, intent).create();
        for (final Intent command : first) {
            // Start id 2. These commands reach onStartCommand before the worker runs, as if they
            // came in while the intent was still queued.
            service.get().onStartCommand(command, 0, 2);
        }
        // Runs the intent's handler synchronously.
        service.handleIntent();
        // Local broadcasts are delivered from the main looper, so received stays empty until it
        // idles.
        shadowOf(Looper.getMainLooper()).idle();
        return readStatus(app);
    }

    private static Intent action(final String name, final String filename) {
        // A null filename is allowed; cancel and expand without saving pass one.
        return new Intent(NAME + "action." + name).putExtra(EXTRA + "FILENAME", filename);
    }

    private void write(final String filename, final String text) throws Exception {
        try (OutputStream out = app.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(text.getBytes());
        }
    }

    private static String describe(final Playlist playlist) {
        // Fields that were never set print as "null", for example the artist in the expand test.
        final StringBuilder text = new StringBuilder(playlist.id + " " + playlist.title + " " + playlist.artist + " " + playlist.genre);
        for (final Playlist.Track track : playlist.tracks) {
            text.append(", ").append(track.file).append(' ').append(track.title).append(' ').append(track.description).append(' ').append(track.type);
        }
        return text.toString();
    }

    @Test
    public void expandSavesWhatLoadReadsBackFresh() {
        final Playlist.PlaylistExpander current = new Playlist.PlaylistExpander("p1", "Mix");
        current.genre = "Pop";
        setCurrentPlaylist(current.build());
        // Expands from the four array resources, then saves because SAVE_AFTER_EXPANDING is set;
        // the broadcasts come as EXPANDED then SAVED.
        assertEquals(PlaylistStatus.SAVED, run(action("EXPAND", "saved")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)));
        final Playlist expanded = AudioService.playlist;
        assertSame(getCurrentPlaylist(), expanded);
        assertEquals("p1 Mix null Pop, track1.mp3 Track 1 First track audio/mpeg, track2.mp3 Track 2 Second track audio/mpeg", describe(expanded));

        // Clears the current playlist, so only the load can set it again.
        setCurrentPlaylist(null);
        assertEquals(PlaylistStatus.FRESH, run(createLoadIntent(app, "saved")));
        assertSame(getCurrentPlaylist(), AudioService.playlist);
        assertEquals(describe(expanded), describe(AudioService.playlist));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null", "PLAYLIST_LOADED null"), received);
    }

    @Test
    public void loadEndsNotFoundErrorStaleOrFailed() throws Exception {
        assertEquals(PlaylistStatus.NOT_FOUND, run(createLoadIntent(app, "missing")));
        // An empty name gives an ERROR broadcast, while a missing file gives PLAYLIST_NOT_LOADED,
        // as the expected list shows.
        assertEquals(PlaylistStatus.ERROR_LOADING, run(createLoadIntent(app, "")));
        // A timestamp of 1 ms against a maximum age of 86400000 ms (one day) is far older than a
        // day, hence STALE.
        write("old", "timestamp=1\ntracks=0\n");
        assertEquals(PlaylistStatus.STALE, run(action("LOAD", "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L)));
        // createLoadIntent's max age of 0 never expires.
        assertEquals(PlaylistStatus.FRESH, run(createLoadIntent(app, "old")));
        // Content that is not a playlist, or whose numbers do not parse, is unreadable.
        write("junk.pl", "hello=world");
        assertEquals(PlaylistStatus.ERROR_LOADING, run(createLoadIntent(app, "junk.pl")));
        write("bad.pl", "timestamp=yesterday\ntracks=1\n");
        // "yesterday" is not a number, so parsing fails.
        assertEquals(PlaylistStatus.ERROR_LOADING, run(createLoadIntent(app, "bad.pl")));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "ERROR ERROR_LOADING", "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_LOADED null",
                "PLAYLIST_NOT_LOADED ERROR_LOADING", "PLAYLIST_NOT_LOADED ERROR_LOADING"), received);
    }

    @Test
    public void expandWithoutCurrentPlaylistEndsErrorExpanding() {
        setCurrentPlaylist(null);
        // No current playlist and no filename.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, run(action("EXPAND", null)));
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), received);
    }

    @Test
    public void saveWritesCurrentPlaylist() throws Exception {
        final Playlist.PlaylistExpander current = new Playlist.PlaylistExpander("p3", "Saved");
        current.artist = "Artist";
        setCurrentPlaylist(current.addTracks(
                new String[] {"f"}, new String[] {"t"}, new String[] {"d"}, new String[] {"audio/ogg"}).build());
        assertEquals(PlaylistStatus.SAVED, run(action("SAVE", "s")));
        final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "s");
        assertEquals("p3 Saved Artist null, f t d audio/ogg", describe(new Playlist(loader, app)));
        assertEquals(Arrays.asList("PLAYLIST_SAVED null"), received);
    }

    @Test
    public void cancelDuringLoadEndsCancelledLoading() {
        // The cancel reaches onStartCommand on the main thread while the load waits for the worker.
        assertEquals(PlaylistStatus.CANCELLED_LOADING, run(createLoadIntent(app, "missing"), action("CANCEL", null)));
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), received);
    }
}
