/*
 * Whichever callback runs last decides the stored playlist, and the volatile static field makes
 * that value visible to every thread.
 */
package com.Mp3.AlGazaliSamudraCintaDHFull;

/**
 * The player's side of the playlist manager: it keeps the playlist handed in as the one the player
 * has. Nothing else of a player is called by this app's code.
 */
public class AudioService
{
    static volatile Playlist playlist;
    static void onPlaylistLoaded(Playlist playlist)
    {
        AudioService.playlist = playlist;
    }
    static void onPlaylistExpanded(Playlist playlist)
    {
        AudioService.playlist = playlist;
    }
}
