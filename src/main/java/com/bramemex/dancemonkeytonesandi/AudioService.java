package com.bramemex.dancemonkeytonesandi;

/**
 * The audio service's side of the playlist manager. It keeps the playlist it is handed as the one
 * it plays from; there is no playback here.
 */
final class AudioService {

    /**
     * Static because the manager calls in from its worker thread without a service instance.
     */
    static volatile Playlist playlist;

    /**
     * The volatile field makes the new playlist visible to other threads; onPlaylistExpanded does
     * the same.
     */
    static void onPlaylistLoaded(final Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(final Playlist playlist) {
        AudioService.playlist = playlist;
    }
}
