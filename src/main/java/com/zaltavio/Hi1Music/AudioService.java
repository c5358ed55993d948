package com.zaltavio.Hi1Music;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// Smallest form that compiles; the AudioService issue writes it.
public class AudioService extends Service {
    public enum State { Preparing, Playing, Paused, Stopped }

    int resumePosition;
    private Playlist playlist;

    static void onPlaylistLoaded(Playlist playlist) {
    }

    static void onPlaylistReplaced(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    String getPlayAction() { return "com.zaltavio.Hi1Music.audio.action.PLAY"; }
    String getPauseAction() { return "com.zaltavio.Hi1Music.audio.action.PAUSE"; }
    String getStopAction() { return "com.zaltavio.Hi1Music.audio.action.STOP"; }
    String getPrevAction() { return "com.zaltavio.Hi1Music.audio.action.PREV"; }
    String getNextAction() { return "com.zaltavio.Hi1Music.audio.action.NEXT"; }
    void setPlaylist(Playlist playlist) { this.playlist = playlist; }
    Playlist getPlaylist() { return playlist; }
    AudioItem getCurrentItem() { return null; }
    String getNowPlayingText() { return ""; }
    State getState() { return State.Stopped; }
    boolean isPlaying() { return false; }
    boolean isPaused() { return false; }
    boolean isStopped() { return true; }
    boolean isPrepared() { return false; }
    boolean isStreaming() { return false; }
    void seekTo(int position) { }
    int getCurrentPosition() { return -1; }
    int getDuration() { return -1; }
    void setRepeatMode(Playlist.RepeatMode mode) { }
    Playlist.RepeatMode getRepeatMode() { return Playlist.RepeatMode.OFF; }
    Playlist.ShuffleMode getShuffleMode() { return Playlist.ShuffleMode.SEQUENTIAL; }
    void setResumeEnabled(boolean enabled) { }
}
