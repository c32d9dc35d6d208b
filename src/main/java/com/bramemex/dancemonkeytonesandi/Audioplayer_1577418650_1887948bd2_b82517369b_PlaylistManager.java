/*
 * Runs playlist work for the player on the background thread of an IntentService: loading a
 * playlist file, expanding the current playlist with tracks from string-array resources, saving
 * it, and cancelling work in progress. Callers start it with intents built from the ACTION_
 * constants. Results go out as local broadcasts. Each step records a PlaylistStatus, both in a
 * field and in private SharedPreferences, so the static readers such as readStatus and isExpanding
 * can query progress from any ContextWrapper. The loaded or expanded playlist is kept in a static
 * field that the expand and save actions later read.
 */
package com.bramemex.dancemonkeytonesandi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1577418650_1887948bd2_b82517369b_PlaylistManager extends IntentService {

    private static final String PACKAGE_PREFIX = "com.bramemex.dancemonkeytonesandi.";
    private static final String NAME_PREFIX = "com.bramemex.dancemonkeytonesandi.Audioplayer_1577418650_1887948bd2_b82517369b.PlaylistManager.";
    private static final String ACTION_PREFIX = "com.bramemex.dancemonkeytonesandi.Audioplayer_1577418650_1887948bd2_b82517369b.PlaylistManager.action.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    /**
     * Name of the private SharedPreferences file; STATUS_KEY inside it holds the name of the last
     * PlaylistStatus set by setStatus.
     */
    private static final String SP_KEY = "com.bramemex.dancemonkeytonesandi.Audioplayer_1577418650_1887948bd2_b82517369b.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    private static final String FILENAME_KEY = "com.bramemex.dancemonkeytonesandi.PlaylistManager.extra.FILENAME";
    /**
     * Long extra giving the age in milliseconds beyond which a loaded playlist counts as stale; a
     * value of 0 or less turns the age check off.
     */
    private static final String MAX_AGE_IN_MILLISECS_KEY = PACKAGE_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PLAYLIST_ID_KEY = "com.bramemex.dancemonkeytonesandi.PlaylistManager.extra.PLAYLIST_ID";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String FILES_RES_ID_KEY = "com.bramemex.dancemonkeytonesandi.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_KEY = "com.bramemex.dancemonkeytonesandi.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_KEY = "com.bramemex.dancemonkeytonesandi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_KEY = "com.bramemex.dancemonkeytonesandi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING_KEY = PACKAGE_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    private static final String BROADCAST_PREFIX = NAME_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    /**
     * Extra on error and not-loaded broadcasts that carries the name of the status current when
     * the broadcast was sent.
     */
    private static final String ERROR_KEY = "com.bramemex.dancemonkeytonesandi.PlaylistManager.extra.STATUS";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    /**
     * Static, so it outlives a single service instance; it is set after a successful load or
     * expand and is what ACTION_EXPAND and ACTION_SAVE operate on.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand runs on the main thread while
     * onHandleIntent runs on the worker thread, and a cancel request must be seen by the running
     * job.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    public Audioplayer_1577418650_1887948bd2_b82517369b_PlaylistManager() {
        super("Audioplayer_1577418650_1887948bd2_b82517369b_PlaylistManager");
    }

    /**
     * Sets the max age to 0, so a playlist loaded through this intent is never rejected as stale,
     * however old its timestamp is.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1577418650_1887948bd2_b82517369b_PlaylistManager.class);
        intent.putExtra(FILENAME_KEY, filename);
        intent.putExtra(MAX_AGE_IN_MILLISECS_KEY, 0L);
        return intent;
    }

    /**
     * Returns the built playlist only when the load finished, was not cancelled and passed the age
     * check; otherwise it returns null and leaves the reason in status as STALE, ERROR_LOADING or
     * NOT_FOUND. A cancelled load returns null without changing status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeInMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the time the load takes does not count
                // toward the playlist's age.
                final long now = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && loader.state != Playlist.PlaylistLoader.LoadState.FAILED) {

                    // Проверяем просроченность плейлиста
                    final long age = now - loader.timestamp;
                    // Example: with a max age of 86,400,000 ms (one day) and a loader timestamp
                    // two days before now, age is 172,800,000, which is above the limit, so the
                    // result is STALE. A timestamp later than now gives a negative age and is also
                    // stale.
                    final boolean shouldExpire = maxAgeInMillisecs > 0;
                    if (shouldExpire && (age < 0 || age > maxAgeInMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = new Playlist(loader, this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the new playlist here, before onHandleIntent
                        // publishes it to currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.state == Playlist.PlaylistLoader.LoadState.FAILED) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException exNotFound) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException exIo) {
                exIo.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status persisted by saveStatus and returns UNKNOWN if none has been stored yet.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = context.getSharedPreferences(SP_KEY,
                MODE_PRIVATE);
        if (sp != null
                && sp.contains(STATUS_KEY)) {
            // valueOf requires the stored string to be a PlaylistStatus constant name, which
            // saveStatus guarantees by writing status.name().
            status = PlaylistStatus.valueOf(sp.getString(STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix() {
        return NAME_PREFIX;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        Audioplayer_1577418650_1887948bd2_b82517369b_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null filename or an empty filename is rejected with ERROR_SAVING and an
     * error broadcast before any writing is attempted.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null
                || filename == null
                || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

        } else {
            setStatus(PlaylistStatus.SAVING);
            final Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(
                    playlist);
            // The saver is stored in the loader field so that a cancel request or onDestroy can
            // reach it while the save runs.
            loader = saver;
            if (saver != null) {
                try {
                    saver.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (final IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Updates the in-memory status first, because broadcastError reads the field, and then
     * persists it so the static readers see the same value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    private void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME_KEY, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences sp = getSharedPreferences(SP_KEY, MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString(key, status.name());
                // commit writes synchronously, so the new status is on disk before setStatus
                // returns and the next step runs.
                spe.commit();
            }
        }
    }

    /**
     * The error extra is taken from the current status field, so callers must call setStatus with
     * the failure reason before calling this.
     */
    private void broadcastError(final String filename,
                                final String playlistID) {

        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(ERROR_KEY, status.name());
        if (filename != null) {
            intent.putExtra(FILENAME_KEY, filename);
        }
        if (playlistID != null) {
            intent.putExtra(PLAYLIST_ID_KEY, playlistID);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every broadcast goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader that is still pending or running is marked CANCELLED unless a save is in progress.
     * During a save the loader field holds the saver, which is left alone. An expander that has
     * not finished is always cancelled.
     */
    @Override
    public void onDestroy() {
        // Если плейлист сейчас не сохраняется
        if (status != PlaylistStatus.SAVING) {

            // Если идет загрузка плейлиста
            if (loader != null
                    && (loader.state == Playlist.PlaylistLoader.LoadState.PENDING
                    || loader.state == Playlist.PlaylistLoader.LoadState.RUNNING)) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        // Если идет расширение плейлиста
        if (expander != null
                && (expander.state == Playlist.PlaylistExpander.ExpandState.PENDING
                || expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME_KEY);
                // The one-day default applies only when the intent has no max-age extra; intents
                // from createLoadIntent always carry 0.
                final long maxAgeInMillisecs = intent.getLongExtra(
                        MAX_AGE_IN_MILLISECS_KEY,
                        1000L * 60 * 60 * 24); // 1day
                final Playlist playlist;
                if (filename == null
                        || "".equals(filename)) {
                    playlist = null;
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                } else {
                    playlist = loadPlaylist(filename, maxAgeInMillisecs);
                    // Any of the three cancel signals wins over the load result: even a
                    // successfully built playlist is dropped and CANCELLED_LOADING is reported.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;

                    } else if (playlist == null) {
                        // Reached for a stale, missing or unreadable file; the error extra tells
                        // the receiver which of these it was.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(ERROR_KEY, status.name());
                        broadcastIntent.putExtra(FILENAME_KEY, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        return;
                    }
                }

                if (playlist != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared playlist is replaced only after a successful, uncancelled load.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(FILENAME_KEY, filename);
                    broadcastIntent.putExtra(PLAYLIST_ID_KEY, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion always starts from the static currentPlaylist, so a playlist must have
                // been loaded or expanded before; if none is set, ERROR_EXPANDING is reported with
                // no playlist id.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final Playlist expandedPlaylist;
                final String playlistID = playlist.id;
                // Missing resource-id extras default to 0, which getStringArray cannot resolve.
                final int filesResID = intent.getIntExtra(
                        FILES_RES_ID_KEY, 0);
                final int titlesResID = intent.getIntExtra(
                        TITLES_RES_ID_KEY, 0);
                final int descriptionsResID = intent.getIntExtra(
                        DESCRIPTIONS_RES_ID_KEY, 0);
                final int typesResID = intent.getIntExtra(
                        TRACK_TYPES_RES_ID_KEY, 0);
                final String savedFilename = intent
                        .getStringExtra(FILENAME_KEY);
                // Saving happens only when the flag extra is true and the filename is not the
                // empty string; a null filename passes this test and is then rejected by
                // savePlaylist with ERROR_SAVING.
                final boolean shouldSaveExpandedPlaylist = !"".equals(savedFilename)
                        && intent
                        .getBooleanExtra(
                                SAVE_AFTER_EXPANDING_KEY,
                                false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;

                } else {
                    final Resources resources = getResources();
                    if (resources == null) {
                        expandedPlaylist = null;
                    } else {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                        // The volatile field is read once into a local so the rest of the block
                        // uses one expander even if a cancel request arrives meanwhile.
                        final Playlist.PlaylistExpander expander = this.expander;
                        if (expander != null) {

                            final String[] files = resources
                                    .getStringArray(filesResID);
                            final String[] titles = resources
                                    .getStringArray(titlesResID);
                            final String[] descriptions = resources
                                    .getStringArray(descriptionsResID);
                            final String[] types = resources
                                    .getStringArray(typesResID);

                            expander.artist = playlist.artist;
                            expander.album = playlist.album;
                            expander.artwork = playlist.artwork;
                            expander.genre = playlist.genre;
                            // The new expander copies the playlist's id, title, artist, album,
                            // artwork and genre, then takes its tracks from the four arrays, which
                            // are passed in the order files, titles, descriptions, types.
                            expandedPlaylist = expander.addTracks(files, titles,
                                    descriptions, types).build();

                        } else {
                            expandedPlaylist = null;
                        }
                    }
                }

                // This reads the field again, so a cancel that arrived during expansion is
                // reported as CANCELLED_EXPANDING rather than as success.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                    return;

                } else if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                    return;

                } else {
                    // The status becomes EXPANDED and AudioService is told before the broadcast,
                    // so receivers of the broadcast already see the finished state.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                }

                if (expandedPlaylist != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra(PLAYLIST_ID_KEY, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                // The save runs after the expanded broadcast, so listeners first get
                // PLAYLIST_EXPANDED and then PLAYLIST_SAVED or ERROR.
                if (shouldSaveExpandedPlaylist) {
                    savePlaylist(expandedPlaylist, savedFilename);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist either sets SAVING again or replaces it with ERROR_SAVING when
                // there is no current playlist or the filename is null or empty.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(FILENAME_KEY));

            } else if (ACTION_CANCEL.equals(action)) {
                // Отмена обрабатывается в onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect at once
     * instead of waiting behind the job that is running.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags,
                              final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {

                // Выставляем флаг отмены
                // (который, в том числе, повлияет
                // далее в onHandleIntent
                // на процесс загрузки или расширения плейлиста)
                cancelled = true;
                // Marking the loader or saver CANCELLED, and cancelling the expander, lets the
                // worker thread notice the request through isCancelled after its current step.
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // The cancel intent is still passed to super below and queued, but onHandleIntent
                // does nothing for it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
