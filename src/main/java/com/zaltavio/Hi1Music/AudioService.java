/*
 * Runs playback for one playlist at a time. Screens bind it for queries, seeking and settings, and
 * send action intents through onStartCommand to change what plays. play swaps in a new MediaPlayer
 * and prepares it asynchronously. onPrepared starts it, and onCompletion moves on as the
 * playlist's next() decides. Every state change goes through setState, which mirrors it into the
 * playlist, broadcasts STATE_CHANGED and moves the service in or out of the foreground. Static
 * hooks let the playlist manager, working on its own thread, hand results back through the
 * main-thread handler.
 */
package com.zaltavio.Hi1Music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with one MediaPlayer on the main thread. Screens bind it to call
 * it directly and start it with the PLAY, PAUSE, STOP, PREV and NEXT actions; it tells them of
 * every change through local broadcasts. While a track plays it runs in the foreground.
 */
public class AudioService extends Service
    implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared; Stopped is also the state before
     * anything has played.
     */
    public enum State { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PREFIX = "com.zaltavio.Hi1Music.audio.action.";
    private static final String EXTRA_PREFIX = "com.zaltavio.Hi1Music.extra.";
    private static final String BROADCAST_PREFIX = "com.zaltavio.Hi1Music.broadcast.";
    private static final String CHANNEL_ID = "audio_playback";

    /**
     * The running service, so that the playlist manager's static hooks reach it. Set in onCreate
     * and cleared in onDestroy; the hooks are called on the manager's worker thread.
     */
    private static volatile AudioService instance;

    /**
     * Where a prepared track starts when resume is enabled.
     */
    int resumePosition;
    /**
     * Set by screens; when false, resumePosition is ignored.
     */
    private boolean resumeEnabled;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private State state = State.Stopped;
    /**
     * True only between onPrepared and the next release, so the player can be asked for positions
     * and seeks only while this holds.
     */
    private boolean prepared;
    /**
     * Set in play only when the data source is the track's URL.
     */
    private boolean streaming;
    /**
     * Taken from the last PLAY that carried it and echoed in every STATE_CHANGED broadcast, so
     * screens can tell which player started playback.
     */
    private int playerType;

    /**
     * A PLAY for a playlist that the service does not hold waits here until the playlist is
     * loaded.
     */
    private Intent pendingPlay;

    /**
     * Bound to the main looper, so the static hooks run their work on the thread that owns the
     * player.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is the app's ServiceBinder, whose serviceRef holds the cache service;
            // until this runs, audioCacheService is null and every non-asset track streams.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioCacheService = null;
        }
    };

    /**
     * Called when the playlist manager has loaded a playlist: a PLAY that waits for it plays now.
     */
    static void onPlaylistLoaded(final Playlist playlist) {
        // The volatile field is read once, so the check and the post use the same instance.
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    Intent play = service.pendingPlay;
                    // Checked again on the main thread, since the service may have been destroyed,
                    // or the request replaced, before the post ran.
                    if (instance == service && play != null
                        && ObjectUtils.equal(playlist.id, play.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID"))) {
                        service.pendingPlay = null;
                        service.playlist = playlist;
                        // Without a TRACK_INDEX the loaded playlist's own current index is played.
                        service.play(play.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", playlist.getCurrentIndex()));
                    }
                }
            });
        }
    }

    /**
     * Called when the playlist manager replaces a playlist with a new version. As when a screen
     * hands over a replaced list, no old resume offset is carried over.
     */
    static void onPlaylistReplaced(final Playlist playlist) {
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Applies only when the replaced list is the one the service is playing.
                    if (instance == service && playlist.isSamePlaylist(service.playlist)) {
                        service.resumePosition = 0;
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published before anything else so the static hooks can reach the service once it exists.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // The audio cache says which tracks have a downloaded copy to play instead of streaming
        bindService(new Intent("com.zaltavio.Hi1Music.AudioCache.action.START", null, this, AudioCacheService.class),
            cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // Cleared only if no newer instance has replaced this one.
        if (instance == this) {
            instance = null;
        }
        releasePlayer();
        stopForeground(true);
        unbindService(cacheConnection);
        audioCacheService = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder carrying a reference to this service.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no action and falls through every branch below.
        String action = (intent == null) ? null : intent.getAction();
        if (getPlayAction().equals(action)) {
            // A PLAY without PLAYER_TYPE keeps the previous value.
            playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
            // -1 here means the playlist has no current track.
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", (playlist == null) ? 0 : playlist.getCurrentIndex());
            if (index == -1 && playlist != null) {
                // No track is current: start at the first in play order
                index = playlist.next(Playlist.AdvanceReason.MANUAL);
            }
            AudioItem item = (playlist == null) ? null : playlist.getItem(index);
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            // A PLAY naming a playlist other than the one held waits in pendingPlay, replacing any
            // PLAY that was already waiting.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Load the playlist first; onPlaylistLoaded plays the track
                pendingPlay = intent;
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
                // Without a load intent the PLAY keeps waiting until some other load of that
                // playlist arrives.
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // The load can't happen, so the waiting PLAY is dropped and nothing plays.
                        pendingPlay = null;
                    }
                }
            }
            else if (state != State.Stopped && AudioItem.isSame(item, currentItem)) {
                // The track is already on: a paused one resumes, a playing one goes on
                if (state == State.Paused) {
                    player.start();
                    state = State.Playing;
                }
                playlist.setCurrentIndex(index);
                // The state is broadcast again even if unchanged, so a screen that sent PLAY still
                // hears STATE_CHANGED.
                setState(state);
            }
            else {
                play(index);
            }
        }
        else if (getPauseAction().equals(action)) {
            // A PAUSE while Preparing or Stopped is ignored.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        }
        else if (getStopAction().equals(action)) {
            // Also calls stopSelf, so a STOP ends the service unless screens are still bound.
            stop();
        }
        else if (getPrevAction().equals(action)) {
            if (playlist != null) {
                play(playlist.previous());
            }
        }
        else if (getNextAction().equals(action)) {
            if (playlist != null) {
                play(playlist.next(Playlist.AdvanceReason.MANUAL));
            }
        }
        // START_NOT_STICKY: if the process is killed, the service is not restarted and no intent
        // is redelivered.
        return START_NOT_STICKY;
    }

    String getPlayAction() { return ACTION_PREFIX + "PLAY"; }
    String getPauseAction() { return ACTION_PREFIX + "PAUSE"; }
    String getStopAction() { return ACTION_PREFIX + "STOP"; }
    String getPrevAction() { return ACTION_PREFIX + "PREV"; }
    String getNextAction() { return ACTION_PREFIX + "NEXT"; }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The track that plays or last played, whatever the playlist's current index says.
     */
    AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The current track's title, or "" when there is no track.
     */
    String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        if (currentItem.title == null || currentItem.title.length() == 0) {
            return getString(R.string.track_has_no_title);
        }
        return currentItem.title;
    }

    State getState() {
        return state;
    }

    boolean isPlaying() {
        return state == State.Playing;
    }

    boolean isPaused() {
        return state == State.Paused;
    }

    boolean isStopped() {
        return state == State.Stopped;
    }

    boolean isPrepared() {
        return prepared;
    }

    /**
     * True when the track plays from its URL rather than from the assets or the audio cache.
     */
    boolean isStreaming() {
        return streaming;
    }

    void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            Intent intent = createBroadcast("POSITION_CHANGED");
            // The requested position is broadcast, not the position the player reaches.
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * -1 when no track is prepared.
     */
    int getCurrentPosition() {
        // The player is asked only while prepared; at other times it may be released or null.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * -1 when no track is prepared or the track has no duration, as a live stream.
     */
    int getDuration() {
        int duration = prepared ? player.getDuration() : -1;
        // For example, a live stream that reports 0 gives -1, as does any value of 0 or less.
        return (duration > 0) ? duration : -1;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // With no playlist the mode is not kept, and getRepeatMode answers OFF.
            playlist.repeatMode = mode;
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        return (playlist == null) ? Playlist.RepeatMode.OFF : playlist.repeatMode;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return (playlist == null) ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
    }

    void setResumeEnabled(boolean enabled) {
        resumeEnabled = enabled;
    }

    /**
     * Starts the playlist's track at index from the beginning: a bundled track from the assets,
     * one that the audio cache holds from its file, anything else streamed from its URL.
     */
    private void play(int index) {
        AudioItem item = (playlist == null) ? null : playlist.getItem(index);
        // An index without a track leaves the current player and state untouched.
        if (item == null) {
            return;
        }
        // The old player is released before any new one exists, so at most one MediaPlayer is
        // held.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        streaming = false;
        // Screens hear of the new track before preparation starts, so the title changes even if
        // the track then fails.
        broadcastManager.sendBroadcast(createBroadcast("TRACK_CHANGED"));
        Intent textIntent = createBroadcast("NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText());
        broadcastManager.sendBroadcast(textIntent);

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // A playlist folder "music" and uri "a.mp3" open the asset "music/a.mp3"; with no
                // folder the uri is the asset path.
                String path = (folder != null && !"".equals(folder)) ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // The player has what it needs once setDataSource returns, so the descriptor
                    // is closed here whether or not that call threw.
                    fd.close();
                }
            }
            else if (audioCacheService != null && audioCacheService.isCached(item.uri)) {
                player.setDataSource(audioCacheService.getFilePath(item.uri));
            }
            else {
                player.setDataSource(item.uri);
                streaming = true;
            }
            // Preparation finishes later in onPrepared, or in onError on failure.
            player.prepareAsync();
            setState(State.Preparing);
        } catch (IOException e) {
            // A failure to open the source stops playback and sends ERROR instead of leaving the
            // service in Preparing.
            fail();
        }
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
        // Stops the started service; it keeps running while screens are still bound.
        stopSelf();
    }

    /**
     * The track can't be played: stop and tell the screens why.
     */
    private void fail() {
        String text = getNowPlayingText();
        releasePlayer();
        setState(State.Stopped);
        Intent intent = createBroadcast("ERROR");
        // The message names the track that failed.
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.unable_to_play, text));
        broadcastManager.sendBroadcast(intent);
    }

    private void releasePlayer() {
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // This method leaves resumePosition as it is, so the seek happens for each track prepared
        // while the value stays above 0 and resume is enabled.
        if (resumeEnabled && resumePosition > 0) {
            mp.seekTo(resumePosition);
        }
        mp.start();
        setState(State.Playing);
    }

    /**
     * The track ended: go on as the playlist's repeat mode says, or stop after the last track.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // next() returns -1 when the repeat mode gives no further track.
        int next = (playlist == null) ? -1 : playlist.next(Playlist.AdvanceReason.COMPLETED);
        if (next == -1) {
            stop();
        }
        else {
            play(next);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion and advance to the next track.
        return true;
    }

    /**
     * Keeps the playlist's state in step, tells the screens, and runs in the foreground while
     * playing.
     */
    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // The playlist holds a copy of the state, so code that reads the playlist sees the
            // same state as the service.
            playlist.state = newState;
        }
        Intent intent = createBroadcast("STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        broadcastManager.sendBroadcast(intent);

        if (newState == State.Playing) {
            // Each Playing state posts a fresh notification, so its text follows the current
            // track.
            startForeground(R.id.audio_playback_notification, buildNotification());
        }
        else if (newState != State.Preparing) {
            // Pause leaves the notification in place and only leaves the foreground; Stopped
            // removes it too; Preparing leaves the foreground status as it was.
            stopForeground(newState == State.Stopped);
        }
    }

    private Intent createBroadcast(String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        // CATEGORY_DEFAULT matches receivers that register filters for that category.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * Names the track; a tap opens the playlist's owner, or the app when the list names none.
     */
    private Notification buildNotification() {
        Intent intent;
        if (playlist != null && playlist.ownerClassName != null) {
            intent = new Intent().setClassName(this, playlist.ownerClassName);
        }
        else {
            intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        }
        // The opened screen can tell from this extra that the notification launched it.
        intent.putExtra("fromNotification", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getNowPlayingText())
            .setContentIntent(PendingIntent.getActivity(this, 0, intent, 0))
            .setShowWhen(false)
            .build();
    }
}
