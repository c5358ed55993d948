/*
 * Shows one playlist in a RecyclerView and drives the bound AudioService and AudioCacheService
 * from it. The list is either built at once from four resource arrays or requested from
 * Audio530178_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds both services and registers the receivers, and onStop
 * undoes all of it, so service and broadcast callbacks only reach the activity while it is
 * started. Shuffle and repeat modes are kept in SharedPreferences and pushed to both this playlist
 * and the service's copy. Context-menu actions cover track info (loaded by async loaders into
 * managed dialogs), downloads, playback control and setting a track as a system sound behind
 * permission round trips.
 */
package com.zaltavio.Hi1Music;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as the click listener for the control buttons and as the playlist adapter's item and
 * context listener, so row taps arrive in onItemClick and row long-presses in
 * onCreateItemContextMenu.
 */
public class Audio530178 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistContextListener {

    private static boolean enabled = true;
    /**
     * Static, so every instance shares one helper; in the shown code only isParentReachable uses
     * it, to test whether the navigation type is "material".
     */
    private static AndromoActivity.NavigationHelper appHelper = new AndromoActivity.NavigationHelper();

    /*package*/ int activityIndex = -1;

    /**
     * Managed dialog ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog
     * switch on them, so each must stay distinct.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int LOAD_TRACK_INFO_DIALOG = 3;

    /**
     * File the playlist manager saves the expanded list to and loads it from; the download action
     * also embeds it in the load intent it hands to the audio service.
     */
    private static final String PLAYLIST_FILENAME = "Audio530178_playlist.json";

    /**
     * Separate preferences file for the shuffle and repeat modes, distinct from getPreferences,
     * which holds the list scroll position and player state.
     */
    private static final String PREFS_NAME = "com.zaltavio.Hi1Music.AudioActivity";

    /**
     * Both keys store an enum constant's name(); getRepeatMode and getShuffleMode turn it back
     * with valueOf, so renaming an enum constant breaks stored values.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Refers to the most recently started sync task; each syncCache call replaces it, and onStop
     * cancels whichever task it holds.
     */
    private CacheSyncTask cacheSyncTask;
    private LocalBroadcastManager broadcastManager;
    /**
     * Registered on the local broadcast manager in onStart for five AudioService actions and
     * unregistered in onStop, so onReceive runs on the main thread while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Make sure we're still supposed to be playing in this activity
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.zaltavio.Hi1Music.broadcast.STATE_CHANGED".equals(action)) {

                // Get the new state
                String stateString = intent.getStringExtra("com.zaltavio.Hi1Music.extra.STATE");
                // Enum valueOf throws IllegalArgumentException for a name that is not a State and
                // NullPointerException when the extra is missing.
                switch (AudioService.State.valueOf(stateString)) {

                    // A new track is loading: show its title, show the pause button, stop any
                    // blinking and zero the progress shown.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // refreshPlaybackUi reads duration and position from the service and, when it
                    // is playing, starts the once-a-second progressUpdater loop.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused keeps the position on screen but swaps back to the play button and
                    // blinks the current time until playback resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    case Stopped:
                        // resetProgress zeroes the seek bar and time, but the total time and the
                        // seek bar's maximum are kept.
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked unless it already shows the no_track text, so a "no
                        // track" label set by refreshPlaybackUi stays visible.
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Update the play-pause icon in the audio list
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.zaltavio.Hi1Music.broadcast.POSITION_CHANGED".equals(action)) {
                // seekBar is nulled in onStop and looked up again by refreshPlaybackUi, so
                // position updates are dropped until that happens.
                if (seekBar != null) {
                    // Update the seekbar position
                    int seekPosition = intent.getIntExtra("com.zaltavio.Hi1Music.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
                return;
            }

            if ("com.zaltavio.Hi1Music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Display the track title
                String title = intent.getStringExtra("com.zaltavio.Hi1Music.extra.NOW_PLAYING_TEXT");
                // An empty or missing title becomes the no_track text; otherwise, with the service
                // stopped and the label not already "no track", the new title is replaced by an
                // empty string.
                if ((title == null) || (title.length() == 0)) {
                    title = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.State.Stopped
                    && statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                    // Don't show any track information when the player is stopped
                    title = "";
                }
                setTrackTitle(title);
                return;
            }

            // Only the ERROR action enters this block; TRACK_CHANGED and any other action end here
            // with no effect.
            if (!"com.zaltavio.Hi1Music.broadcast.TRACK_CHANGED".equals(action)
                && "com.zaltavio.Hi1Music.broadcast.ERROR".equals(action)) {
                // Display the error message as the track title
                String errorMessage = intent.getStringExtra("com.zaltavio.Hi1Music.extra.ERROR_MESSAGE");
                // A missing message leaves the current title in place.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered only for the cache service's LOADED action, so each cache load starts a new
     * CacheSyncTask.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The current cache has loaded (the only action registered): sync its item states
            syncCache();
        }
    }

    /**
     * Keeps a receiver registered for the ringtone service's RINGTONE_SET and ERROR actions
     * between onStart and onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.zaltavio.Hi1Music.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.zaltavio.Hi1Music.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * True when Playlist.isExpandable reports that the list must be built by the playlist manager;
     * saved in the instance state and checked by onRestart and onStop before reloading or saving.
     */
    private boolean playlistExpandable;
    /**
     * Cleared in onCreate; when set, whichever of refreshPlaylistAdapter or the service connection
     * first has both a playlist and a service plays track 0 and clears it.
     */
    private boolean autoPlayPending;

    /**
     * Receives the playlist manager's results; the loaded and expanded cases both swap in the
     * manager's static current playlist, while the not-loaded case starts an expansion instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;

            if ("com.zaltavio.Hi1Music.Audio530178.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Remember whether the service is using this activity's playlist
                boolean playing = !(audioService == null
                    || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));

                // Copy the playlist modes
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                // Get the loaded playlist
                Playlist newList = Audio530178_PlaylistManager.getCurrentPlaylist();

                // Replace the member playlist with the newly loaded one
                if (newList != null) {
                    playlist = newList;

                    // Copy the playlist modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // playlist already refers to newList here, so syncServicePlaylist compares the
                    // service's list with the newly loaded one while carrying over the service's
                    // current track.
                    syncServicePlaylist(playlist);

                    // Creates the adapter on first use or swaps its list, then scrolls to the
                    // saved position and handles any pending auto-play.
                    refreshPlaylistAdapter();
                    // The cache may have loaded before this list arrived
                    syncCache();

                    // Adjust the shuffle state and repeat state
                    updateModeIndicators();

                    // Save the loaded playlist
                    savePlaylist();

                    // Only when the service was on this activity's list (or had none) is it
                    // pointed at the new object; a service playing another list keeps it.
                    if (playing == true) {
                        // Update the audio service's playlist with the newly loaded one
                        audioService.setPlaylist(playlist);
                        // resumePosition is zeroed each time this activity hands the service a
                        // list.
                        audioService.resumePosition = 0;
                    }

                    // Rebuilds the controls from the service's state, which may now refer to the
                    // new list object.
                    refreshPlaybackUi();

                    // Start blinking the current time if we're in the Paused state
                    if (audioService != null && isPlayingCurrentPlaylist()
                        && audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                }
                return;
            }

            // Nothing usable was on storage, so the list is built afresh from the resource arrays
            // by the manager.
            if ("com.zaltavio.Hi1Music.Audio530178.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            // Same replacement as the loaded case, but without a save here, since the expand
            // request already asks the manager to save after expanding.
            if ("com.zaltavio.Hi1Music.Audio530178.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Remember whether the service is using this activity's playlist
                boolean playing = !(audioService == null
                    || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));

                // Copy the playlist modes
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                // Get the new playlist
                Playlist newList = Audio530178_PlaylistManager.getCurrentPlaylist();

                // Replace the member playlist with the newly loaded one
                if (newList != null) {
                    playlist = newList;

                    // Copy the playlist modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    // The cache may have loaded before this list arrived
                    syncCache();

                    updateModeIndicators();

                    if (playing == true) {
                        // Update the audio service's playlist with the newly loaded one
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // The refresh spinner is collapsed even when no new list arrived.
                hideRefreshAction();
                return;
            }

            // Only an ERROR broadcast enters this block; PLAYLIST_SAVED needs no action.
            if (!"com.zaltavio.Hi1Music.Audio530178.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.zaltavio.Hi1Music.Audio530178.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusExtra = intent.getStringExtra("com.zaltavio.Hi1Music.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    // valueOf throws if the status string names no PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        // Load and save errors leave the screen as it is; only a failed expansion
                        // needs its refresh spinner stopped.
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Raw AsyncTask: doInBackground runs on a worker thread and returns a Boolean telling whether
     * any cache item was changed, and onPostExecute runs on the main thread to redraw the list.
     * outer must be set before execute, which syncCache does.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Explicit reference to the owning activity; every field and service access inside the
         * task goes through it.
         */
        Audio530178 outer;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Copied into a local only for the null check; the loops below read outer.playlist
            // again.
            Playlist currentList = outer.playlist;
            boolean changed = false;
            if (currentList != null && outer.audioCacheService != null) {
                // Cached files can be checked when storage is mounted read-write or read-only; in
                // any other state every cached file counts as missing.
                String storageState = Environment.getExternalStorageState();
                boolean canRead = Environment.MEDIA_MOUNTED.equals(storageState)
                    || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
                // Wi-fi state is read once per run, so a connection change during the loop is not
                // seen until the next sync.
                boolean wifiConnected = ConnectivityUtils.isWifiConnected();

                // If the audio service is active, update the states of cache items that are playing,
                // and start queued downloads when the user is on wi-fi. Items whose files are gone
                // are reset.
                if (outer.audioService != null) {
                    // Whether the service is playing this activity's list; only then can a row
                    // match the playing item.
                    boolean isPlaying = outer.playlist.isSamePlaylist(outer.audioService.getPlaylist());
                    AudioItem playingItem;
                    if (isPlaying) {
                        playingItem = outer.audioService.getCurrentItem();
                    }
                    else {
                        // When the service plays another list a placeholder item is used; any
                        // match it produces is ignored because isPlaying is false in that case.
                        playingItem = AudioItem.empty();
                    }
                    int trackCount = outer.playlist.size();

                    // The loop checks isCancelled on each pass, so onStop's cancel ends it early
                    // and the partial result is never shown.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = outer.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        // The cache service keys its items by the playlist item's URI.
                        String key = item.uri;

                        boolean trackMatch = false;
                        if (playingItem != null && item.uri != null && playingItem.uri != null) {
                            // Compare the item with the currently playing URI
                            trackMatch = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(playingItem.uri));
                        }

                        // Only items the cache knows as downloaded have a CacheItem to reconcile;
                        // getItem is used here without a null check.
                        if (outer.audioCacheService.isDownloaded(key)) {
                            CacheItem cacheItem = outer.audioCacheService.getItem(key);

                            // A custom item, one the audio service added for a downloaded file, is
                            // only checked for a missing file; it is never re-marked as cached
                            // here.
                            if (cacheItem.custom == true) {
                                // A custom cache item whose file is missing is no longer cached
                                if (!(canRead && outer.cacheFileExists(cacheItem.fileName))) {
                                    outer.audioCacheService.setCached(key, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                if (canRead && outer.cacheFileExists(cacheItem.fileName)) {
                                    outer.audioCacheService.setCached(key, true);
                                }
                                else {
                                    // The file doesn't exist, so the download must have been cancelled
                                    outer.audioCacheService.setItemState(key, CacheItem.CacheItemState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheItemState cacheItemState = cacheItem.state;
                            // Queued downloads start only on wi-fi and only for downloadable items
                            // that are not live streams; because of the else-if, a queued item
                            // never falls into the stopped check.
                            if (wifiConnected == true &&
                                cacheItemState == CacheItem.CacheItemState.QUEUED) {
                                if (item.isDownloadable() && (item.type.isLiveStream() == false)) {
                                    outer.audioCacheService.download(item.uri);
                                }
                            }
                            else if ((cacheItemState == CacheItem.CacheItemState.PLAYING ||
                                     cacheItemState == CacheItem.CacheItemState.STREAMING) &&
                                     (isPlaying == false || trackMatch == false)) {
                                // The current media player is not the one linked to this cache item
                                // or isn't playing, so update its state to Stopped
                                outer.audioCacheService.setItemState(key, CacheItem.CacheItemState.STOPPED);
                                changed = true;
                            }
                        }
                        // The matched row takes the player's live state, STREAMING or PLAYING
                        // while playing, PAUSED while paused; this runs even for rows the cache
                        // has not downloaded, and a stopped player leaves the row untouched.
                        if (isPlaying && (trackMatch == true)) {
                            if (outer.audioService.isPlaying()) {
                                if (outer.audioService.isStreaming()) {
                                    outer.audioCacheService.setItemState(key, CacheItem.CacheItemState.STREAMING);
                                }
                                else {
                                    outer.audioCacheService.setItemState(key, CacheItem.CacheItemState.PLAYING);
                                }
                                changed = true;
                            }
                            else if (outer.audioService.isPaused()) {
                                outer.audioCacheService.setItemState(key, CacheItem.CacheItemState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // The audio service isn't started, so it's not necessary to look for any playing
                    // state items
                    int trackCount = outer.playlist.size();

                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = outer.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String key = item.uri;
                        if (outer.audioCacheService.isDownloaded(key)) {
                            CacheItem cacheItem = outer.audioCacheService.getItem(key);
                            if (cacheItem.custom == true) {
                                if (canRead && outer.cacheFileExists(cacheItem.fileName)) {
                                    // A custom item whose file is present needs no change, so it
                                    // skips the changed flag.
                                    continue;
                                }
                                outer.audioCacheService.setCached(key, false);
                            }
                            else {
                                if (cacheItem.state != CacheItem.CacheItemState.DOWNLOADED) {
                                    // Items in any state other than DOWNLOADED are not checked
                                    // against storage here.
                                    continue;
                                }
                                if (canRead && outer.cacheFileExists(cacheItem.fileName)) {
                                    outer.audioCacheService.setCached(key, true);
                                }
                                else {
                                    outer.audioCacheService.setItemState(key, CacheItem.CacheItemState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }

            // Boxed because the raw AsyncTask passes results as Object; onPostExecute unboxes it.
            return new Boolean(changed);
        }

        /**
         * Nothing to undo on cancel; a cancelled run simply never refreshes the list.
         */
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only if the task was not cancelled, something changed and the
            // view still exists.
            if (isCancelled() == false && changed && outer.playlistView != null) {
                RecyclerView.Adapter adapter = outer.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Set by onCreateOptionsMenu when the refresh action is kept, null otherwise; show and hide
     * RefreshAction expand or collapse its action view as a progress indicator.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that progress was asked for before the menu existed; onCreateOptionsMenu starts the
     * indicator when this is true, and the flag is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh menu item is kept; it follows playlistExpandable and is saved across
     * recreation.
     */
    private boolean needRefreshAction;

    /**
     * The inflated track info layout; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    /**
     * True from the moment TRACK_INFO_DIALOG is shown until OK or cancel; saved so a recreated
     * activity knows the dialog was open.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the track info body; saved on recreation and reapplied after the
     * description is laid out.
     */
    int trackInfoScrollY;
    /**
     * The track info text fields are filled by showTrackInfo or the metadata listener, shown by
     * onPrepareDialog and saved and restored across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null while LOAD_TRACK_INFO_DIALOG is up, and saved as
     * a Parcelable so a recreated activity also treats track info as being restored.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running info loader; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Last stream URI or error text for which info could not be loaded; written from the loader
     * callbacks, read by differsFromLastBad, and volatile so a write from another thread is seen
     * by later reads.
     */
    volatile String lastBadHtml;

    /**
     * Builds share text from an item's title and tags, or its URI when it has no title. Example:
     * title "Song", artist "Ann", no album, year "1999" gives "Song (Ann, 1999)"; a web URL item
     * then gets " " plus its URI appended. The result is always passed through the listening_to
     * format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String shareText = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                String newTitle = title;
                // The parenthesis appears only when at least one tag is present, and the tags are
                // joined by ", " in artist, album, year order.
                if (haveArtist || haveAlbum || haveYear) {
                    newTitle += " (";
                    if (haveArtist) {
                        newTitle += artist;
                        if (haveAlbum) {
                            newTitle += ", " + album;
                        }
                        if (haveYear) {
                            newTitle += ", " + year;
                        }
                    }
                    else if (haveAlbum) {
                        newTitle += album;
                        if (haveYear) {
                            newTitle += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        newTitle += year;
                    }
                    newTitle += ")";
                }
                if (item.isWebUrl()) {
                    if (newTitle.length() > 0) {
                        newTitle += " ";
                    }
                    newTitle += item.uri;
                }
                shareText = newTitle;
            }
            else {
                // An untitled item falls back to its URI; with no URI either, an empty string goes
                // into the format.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    shareText = item.uri;
                }
            }
        }

        // Wrap the text in the "listening to" message
        shareText = getString(R.string.listening_to, shareText);

        return shareText;
    }

    /**
     * Fills the track info fields for a live stream. With station data, the title gains the
     * current song after a blank line and the body lists status, listeners and bitrate; otherwise
     * the body stays empty. Artist, album and year are always cleared, so those sections are
     * hidden.
     */
    private void showTrackInfo(AudioItem item, ShoutcastInfo siteData) {
        // ShoutcastInfo.empty() is compared by reference, so only that exact placeholder counts as
        // having no data.
        if (siteData != null && siteData != ShoutcastInfo.empty()) {
            String newLine = System.getProperty("line.separator");
            String newTitle = item.title;
            if (siteData.getSongTitle().length() > 0) {
                newTitle += newLine + newLine + siteData.getSongTitle();
            }
            trackInfoTitle = newTitle;
            StringBuilder sb = new StringBuilder();

            // Online status
            sb.append(getString(siteData.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
            sb.append(newLine);

            // Current and unique listeners
            sb.append(getString(R.string.metadata_current_listeners, siteData.currentListeners, siteData.uniqueListeners));
            sb.append(newLine);

            // Peak listeners
            sb.append(getString(R.string.metadata_peak_listeners, siteData.peakListeners));
            sb.append(newLine);

            // Max listeners
            sb.append(getString(R.string.metadata_max_listeners, siteData.maxListeners));
            sb.append(newLine);

            // Bitrate
            sb.append(getString(R.string.metadata_bitrate, siteData.bitrate));

            trackInfoShoutcast = sb.toString();
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the task and pending item on the calling thread, then posts the dialog swap to the
     * handler, which was created with the activity and so runs on its thread.
     */
    private void postTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        trackInfoTask = null;
        gettingTrackInfo = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(LOAD_TRACK_INFO_DIALOG);
                    showTrackInfo(item, info);
                    // A new description starts scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to this playlist and the service's copy, updates the indicator,
     * stores the mode and optionally shows a toast. The service list reuses this list's new random
     * order when the sizes allow, so both play in the same order.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Set the mode on the playlist
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Randomize the current playlist
                playlist.shuffle();
            }
        }

        // Set the shuffle mode on the service's playlist, too
        Playlist plist = null;
        if (audioService != null) {
            plist = audioService.getPlaylist();
        }
        if (plist != null) {
            plist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Copy the order of this playlist to the service playlist
                boolean copied = false;
                if (playlist != null) {
                    // Only copy if the lists count matches
                    if ((playlist.order != null) &&
                        ((plist.items == null) || (plist.items.size() == 0) || (playlist.order.size() == plist.items.size()))) {
                        // A new ArrayList, so later changes to one list's order do not reach the
                        // other.
                        plist.order = new ArrayList<Integer>(playlist.order);
                        copied = true;
                    }
                }
                if (copied == false) {
                    // The playlist order couldn't be successfully copied, so randomize it
                    plist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // Save the shuffle state
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                // commit writes synchronously, so getShuffleMode reads the new value straight
                // away.
                editor.commit();
            }
        }

        // The options menu passes null, so choosing from it shows no toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE only retints the icon and keeps whatever drawable is set; the other modes reset it
     * to the plain shuffle icon with the secondary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // Update the shuffle indicator
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service and on this list, updates the indicator and stores the
     * mode name in preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Set the repeat mode on the service, too
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        // Set the mode on the playlist
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // Save the repeat state
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; OFF and the default use the plain icon in the
     * secondary color, ALL_TRACKS the plain icon in the primary color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // Update the repeat indicator
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Values 1 to 3 are both the permission request codes and the pendingPermissionType values, so
     * onRequestPermissionsResult and requestStorageAndSet can switch on the same constants.
     */
    private static final int REQUEST_WRITE_STORAGE_RINGTONE = 1;
    private static final int REQUEST_WRITE_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_STORAGE_ALARM = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_WRITE_SYSTEM_SETTINGS = 50;

    /**
     * -1 means no request in flight; together these carry which sound to set and for which row
     * across the permission dialog or the settings screen round trip.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Both buttons go to yesListener, which tells them apart by the which value (BUTTON_POSITIVE
     * or otherwise); cancelListener handles back and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener yesListener,
                                           DialogInterface.OnCancelListener cancelListener) {
        // Build the dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, yesListener);
        builder.setNegativeButton(android.R.string.cancel, yesListener);

        // Create and show the dialog
        builder.setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Before Android M the write-settings permission does not exist, so the check passes there.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Stores the pending request and asks the user to open the system screen where the app may
     * modify settings; the answer comes back in onActivityResult.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        // Store the info about what we were last trying to set in case the user goes to the settings activity
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;

        // Show an explanation dialog about allowing the app to modify system settings
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Take the user to the write settings activity to grant the permission
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings page for this app rather than the
                        // general list.
                        intent.setData(Uri.parse("package:com.zaltavio.Hi1Music"));
                        startActivityForResult(intent, REQUEST_WRITE_SYSTEM_SETTINGS);
                        break;

                    default:
                        // The user canceled the request, so clear the pending request
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // The user canceled the request, so clear the pending request
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Makes sure external storage can be written, then sets the sound. If permission is missing, a
     * request (or a rationale then a request) is started and the method returns, leaving the
     * pending fields for onRequestPermissionsResult.
     */
    private void requestStorageAndSet(int type, int trackIndex) {
        // Store the info about what we were last trying to set in case a permission has to be requested
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // Find out if we should show an education UI with rationale for the requested permission
            if ((ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) == false) {
                // No need to show a rationale, so just request the permission
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
                return;
            }

            // Since we need to show a rationale, check with the user to see if we really should
            showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    switch (i) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Show the permission dialog to the user
                            ActivityCompat.requestPermissions(Audio530178.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
                            break;

                        default:
                            // The user canceled the request, so clear the pending request
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    // The user canceled the request, so clear the pending request
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
            });
            return;
        }

        // The storage permission is already granted
        switch (type) {
            case REQUEST_WRITE_STORAGE_RINGTONE:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_WRITE_STORAGE_NOTIFICATION:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_WRITE_STORAGE_ALARM:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        // The pending state is cleared once the sound has been set, so a later settings result
        // does not repeat it.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE_RINGTONE:
                // If request is canceled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, so set the specified track as the ringtone
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_WRITE_STORAGE_NOTIFICATION:
                // If request is canceled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, so set the specified track as the notification sound
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_WRITE_STORAGE_ALARM:
                // If request is canceled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, so set the specified track as the alarm
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Now that we're finished with processing the request, clear the pending request
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SYSTEM_SETTINGS:
                if (canWriteSettings()) {
                    // The user enabled the ability to modify system settings, so continue with the
                    // pending operation
                    if ((pendingPermissionType != -1) && (pendingTrackIndex != -1)) {
                        requestStorageAndSet(pendingPermissionType, pendingTrackIndex);
                    }
                }
                else {
                    // The user didn't allow us to modify system settings, so clear the pending request
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Validates the request before handing it to SetRingtoneService, in order: mounted storage, a
     * playlist, a valid row with an item, not a live stream, and for ringtones a phone radio. Each
     * failure shows its own toast and stops.
     */
    private void setAsSound(int index, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist == null) {
                Toast t = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                t.show();
                return;
            }
            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item == null) {
                Toast t = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                t.show();
                return;
            }
            if (item.type.isLiveStream()) {
                String ringtoneUnsupportedError = getString(R.string.unable_to_set_live_stream, soundTypeName(soundType));
                Toast t = Toast.makeText(this, ringtoneUnsupportedError, Toast.LENGTH_LONG);
                t.show();
                return;
            }
            // Notification and alarm sounds are allowed on devices without phone service; only the
            // ringtone needs one.
            if (hasPhoneService() == false && soundType == RingtoneManager.TYPE_RINGTONE) {
                Toast t = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                t.show();
                return;
            }

            // Start the set ringtone service to copy the item's audio file and set it as the ringtone
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.zaltavio.Hi1Music.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.zaltavio.Hi1Music.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.zaltavio.Hi1Music.SetRingtoneService.RINGTONE_TYPE", soundType);
            startService(intent);
            return;
        }

        String ringtoneUnsupportedError = getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType));
        Toast t = Toast.makeText(this, ringtoneUnsupportedError, Toast.LENGTH_LONG);
        t.show();
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts; any other value throws
     * IllegalArgumentException.
     */
    private String soundTypeName(int sound) {
        int resId;

        switch (sound) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + sound);
        }
        return getString(resId);
    }

    /**
     * Returns "audio_event", the lower-cased class label plus "_event".
     */
    private static String analyticsEventName() {
        String className = "Audio";
        return className.toLowerCase() + "_event";
    }

    /*
     * Customization methods
     */

    @Override
    protected String getActivityTitleForAnalytics() {
        // Resource title used by the analytics and toolbar code in the base activity.
        return getString(R.string.Audio530178_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The same array onCreate searches to find activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent activity is reachable only under the material navigation type.
        return appHelper.isNavigationType(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches the music control buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands the service this list and asks it to start at the list's current
                // index, or 0 with no playlist; nothing happens until the service is bound.
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                int initialTrack;
                if (playlist != null) {
                    initialTrack = playlist.getCurrentIndex();
                }
                else {
                    initialTrack = 0;
                }
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.zaltavio.Hi1Music.extra.TRACK_INDEX", initialTrack);
                playIntent.putExtra("com.zaltavio.Hi1Music.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev) {
            // When the service plays this list, previous and next go through it; otherwise only
            // this list's selection moves and the rows are redrawn, with no playback started.
            if (isPlayingCurrentPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(prevIntent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast t = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    t.show();
                }
            }
        }
        else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            }
            else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast t = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    t.show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE and reports the new state in a toast.
            Playlist.ShuffleMode mode = getShuffleMode();
            String modeMessage = "";

            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                mode = Playlist.ShuffleMode.SHUFFLE;
                modeMessage = getString(R.string.audio_shuffle_is_on);
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                modeMessage = getString(R.string.audio_shuffle_is_off);
            }
            setShuffleMode(mode, modeMessage);
        }
        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            String modeMessage;

            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming each new
            // mode.
            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    modeMessage = getString(R.string.repeating_current_song);
                    setRepeatMode(mode, modeMessage);
                    break;

                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    modeMessage = getString(R.string.repeating_all_songs);
                    setRepeatMode(mode, modeMessage);
                    break;

                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    modeMessage = getString(R.string.repeat_is_off);
                    setRepeatMode(mode, modeMessage);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Builds the screen and decides how the playlist is obtained; service binding and receiver
     * registration wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio530178_activity_title);

        // Inflate the music controls
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            // The stub inflates the music controls; View.NO_ID keeps the inflated root's own id,
            // which onToolbarSwatchReady looks up as R.id.music_controls.
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflated = musicControlsStub.inflate();
            if (inflated == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are kept in fields because updatePlayPauseButtons toggles
        // their visibility.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Set up the list
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Get the current activity index
        if (activityIndex == -1) {
            String[] activityClassList = getResources().getStringArray(R.array.activity_000_classes);
            int index = -1;
            String currentClass = this.getClass().getName();
            String prefix = this.getPackageName() + ".";
            int i = 0, n = activityClassList.length;

            while (i < n) {
                if (currentClass.equals(prefix + activityClassList[i])) {
                    index = i;
                    break;
                }
                i++;
            }
            activityIndex = index;
        }

        // Restore state if needed
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was in progress counts as track info being restored, which changes the
            // playlist load age below.
            if (gettingTrackInfo != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title goes back on screen at once, before any service state is known.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        // If we were auto-started, get the track number
        Intent startIntent = getIntent();
        if (startIntent != null) {
            // Index of a track to play on start, or -1 when the launching intent does not ask for
            // one.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;

        // When the manager is already loading or expanding, its result will arrive by broadcast,
        // so no new request is started.
        if (Audio530178_PlaylistManager.isLoadingOrExpanding(this) == false) {
            // Set up the playlist
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable == true) {
                needRefreshAction = true;

                // Start up the playlist manager to load the playlist from storage
                long maxAge = (!showingTrackInfo && !restoringTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylistWithMaxAge(maxAge);
            }
            else {
                // A non-expandable list is built directly from four parallel resource arrays of
                // files, titles, descriptions and types, using the stored modes.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Audio530178/playlist_970677_821325_530178";
                builder.origin = Playlist.Builder.Origin.RESOURCES;
                Resources resources = getResources();
                builder.setTracks(resources.getStringArray(R.array.Audio530178_track_files),
                    resources.getStringArray(R.array.Audio530178_track_titles),
                    resources.getStringArray(R.array.Audio530178_track_descriptions),
                    resources.getStringArray(R.array.Audio530178_track_types));
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            if (savedInstanceState == null) {
                // Without saved state these flags come from the playlist itself; with saved state
                // the restored values are kept.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
            }
            if (Audio530178_PlaylistManager.isExpanding(this) == true) {
                // Show progress on the refresh menu item until the playlist is loaded or fails to load
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up the ad unit
        LinearLayout adParent = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adParent);

        // Get the current display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the control color from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                return builder.setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

            case LOAD_TRACK_INFO_DIALOG:
                ProgressDialog loadTrackInfoDialog = new ProgressDialog(this);
                loadTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
                loadTrackInfoDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the loader and forgets the pending item;
                // with no task running the dialog is left as it is.
                loadTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            gettingTrackInfo = null;

                            removeDialog(LOAD_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return loadTrackInfoDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Shows share as an action when enabled, otherwise removes it; keeps the refresh item only
     * when needed and starts its progress if that was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled == true) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction == true) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady == true) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Calls a base-class overload with extra arguments instead of the framework method.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adParent = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adParent);
    }

    /**
     * Stops any info loader so its callbacks do not act on a destroyed activity, and drops the
     * service reference.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist != null) {
            if (playlist.isValidIndex(itemIndex) == true) {
                AudioItem item = playlist.getItem(itemIndex);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry appears only on devices with phone service, matching the
                // check in setAsSound.
                if ((ringtoneEnabled == true) && (hasPhoneService() == true)) {
                    menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled == true) {
                    menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled == true) {
                    menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled == true) {
                    menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
                }

                // The cache and player entries, each where its handler acts. Play is group 15 on
                // the current row and 14 on the others.
                if (item != null) {
                    // Cached and downloading are worked out from the cache service; with no cache
                    // service bound the item counts as neither.
                    boolean cached = audioCacheService != null && audioCacheService.isCached(item.uri);
                    CacheItem.CacheItemState state = (audioCacheService != null && audioCacheService.cache != null)
                        ? audioCacheService.cache.getState(item.uri) : CacheItem.CacheItemState.NONE;
                    boolean downloading = state == CacheItem.CacheItemState.QUEUED || state == CacheItem.CacheItemState.DOWNLOADING;
                    // Download and queue are offered only for downloadable, non-live items that
                    // are neither cached nor already queued or downloading.
                    if (item.isDownloadable() && (item.type.isLiveStream() == false) && !cached && !downloading) {
                        menu.add(11, itemIndex, 0, R.string.audio_context_menu_download);
                        menu.add(12, itemIndex, 0, R.string.audio_context_menu_queue);
                    }
                    if (downloading) {
                        menu.add(13, itemIndex, 0, R.string.audio_context_menu_cancel_download);
                    }
                    if (audioService != null) {
                        // current is true only when the service plays this list and this row is
                        // its current index; pause and stop are offered only for that row.
                        boolean current = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                        menu.add(current ? 15 : 14, itemIndex, 0, R.string.audio_context_menu_play);
                        if (current && audioService.isPlaying()) {
                            menu.add(16, itemIndex, 0, R.string.audio_context_menu_pause);
                        }
                        if (current && !audioService.isStopped()) {
                            menu.add(17, itemIndex, 0, R.string.audio_context_menu_stop);
                        }
                        menu.add(18, itemIndex, 0, R.string.audio_context_menu_reset_position);
                    }
                    if (cached) {
                        menu.add(19, itemIndex, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the row index, so -1 marks an item this activity did not add.
        int itemIndex = item.getItemId();

        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Showing the progress dialog starts the fetch, because onPrepareDialog reads
        // gettingTrackInfo and runs the matching loader.
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem infoItem = playlist.getItem(itemIndex);
                if (infoItem != null) {
                    infoItem.type.isLiveStream();
                    gettingTrackInfo = infoItem;
                    showDialog(LOAD_TRACK_INFO_DIALOG);
                }
            }
            return true;
        }

        switch (groupId) {
            case 1:
                // Ringtone
                if (ringtoneEnabled == true) {
                    // The write-settings permission is checked first; storage permission is
                    // handled only after it is granted.
                    if (canWriteSettings()) {
                        requestStorageAndSet(REQUEST_WRITE_STORAGE_RINGTONE, itemIndex);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_RINGTONE, itemIndex);
                    }
                }
                return true;

            case 2:
                // Notification sound
                if (notificationEnabled == true) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(REQUEST_WRITE_STORAGE_NOTIFICATION, itemIndex);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_NOTIFICATION, itemIndex);
                    }
                }
                return true;

            case 3:
                // Alarm sound
                if (alarmEnabled == true) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(REQUEST_WRITE_STORAGE_ALARM, itemIndex);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_ALARM, itemIndex);
                    }
                }
                return true;

            case 4:
                // Share
                if (shareEnabled == true) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(itemIndex);
                        if (shareItem != null) {
                            String shareText = buildNowPlayingText(shareItem);
                            // Falls back to the activity title when the built text is empty.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                            }
                            // Send the text to another app
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast t = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                            t.show();
                        }
                    }
                    else {
                        Toast t = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        t.show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                return true;

            // Download and play: a play intent for this row is wrapped in a PendingIntent that the
            // cache service fires when the download finishes.
            case 11:
                // Download
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(itemIndex);
                    if (downloadItem != null && downloadItem.isDownloadable() && (downloadItem.type.isLiveStream() == false)) {
                        // Get a unique request code
                        int requestCode = RequestCodes.next();

                        Playlist downloadPlaylist = playlist;

                        // The title lets the audio service add a custom cache item for the file
                        String title = downloadItem.title;

                        // Create a play intent
                        Intent i = new Intent("com.zaltavio.Hi1Music.audio.action.PLAY", null, this, AudioService.class);
                        i.putExtra("com.zaltavio.Hi1Music.extra.TRACK_INDEX", itemIndex);
                        i.putExtra("com.zaltavio.Hi1Music.extra.PLAYER_TYPE", 0);

                        // If there's a playlist, add its ID to the intent
                        if (downloadPlaylist != null) {
                            i.putExtra("com.zaltavio.Hi1Music.extra.PLAYLIST_ID", downloadPlaylist.id);
                        }

                        // Add the prefix of the playlist manager to use to load the playlist
                        i.putExtra("com.zaltavio.Hi1Music.extra.PLAYLIST_MANAGER_PREFIX", Audio530178_PlaylistManager.getActionPrefix());

                        if (title != null && (!title.isEmpty())) {
                            i.putExtra("com.zaltavio.Hi1Music.extra.TITLE", title);
                        }

                        // Add the intent that will load this activity's playlist
                        Intent loadPlaylistIntent = Audio530178_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        // Lets the audio service reload this activity's saved playlist when it has
                        // to play the downloaded track.
                        i.putExtra("com.zaltavio.Hi1Music.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));

                        // Create the pending intent that will be fired when the download completes or fails
                        PendingIntent resultPending = PendingIntent.getService(this, requestCode, i, 0);
                        // Without the PendingIntent nothing can start playback afterwards, so the
                        // download is not started at all.
                        if (resultPending == null) {
                            Toast t = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                            t.show();
                            return true;
                        }

                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(downloadItem.uri, false, true, resultPending);
                        }
                        else {
                            // Start the cache service to download the item and play it afterwards
                            Intent downloadIntent = new Intent("com.zaltavio.Hi1Music.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.zaltavio.Hi1Music.extra.FROM_URI", downloadItem.uri);
                            downloadIntent.putExtra("com.zaltavio.Hi1Music.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.zaltavio.Hi1Music.extra.AUTOPLAY_INTENT", resultPending);
                            startService(downloadIntent);
                        }
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;

            // Queue only downloads; no play intent is attached.
            case 12:
                // Queue
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(itemIndex);
                    if (downloadItem != null && downloadItem.isDownloadable() && (downloadItem.type.isLiveStream() == false)) {
                        if (audioCacheService != null) {
                            audioCacheService.download(downloadItem.uri);
                        }
                        else {
                            // Start the cache service to download the item
                            Intent downloadIntent = new Intent("com.zaltavio.Hi1Music.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.zaltavio.Hi1Music.extra.FROM_URI", downloadItem.uri);
                            downloadIntent.putExtra("com.zaltavio.Hi1Music.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                return true;

            case 13:
                // Cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem downloadItem = playlist.getItem(itemIndex);
                    if (downloadItem != null) {
                        AudioCacheService cacheService = audioCacheService;
                        String fromUri = downloadItem.uri;
                        // A cancel is sent only while the item is queued or downloading; the
                        // FileDownloader intent names the URI, a timestamp and the current cache
                        // file.
                        if (cacheService.cache != null && fromUri != null && fromUri.length() > 0) {
                            CacheItem.CacheItemState state = cacheService.cache.getState(fromUri);
                            if (state == CacheItem.CacheItemState.QUEUED ||
                                state == CacheItem.CacheItemState.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.zaltavio.Hi1Music.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.zaltavio.Hi1Music.extra.FROM_URI", fromUri);
                                cancelIntent.putExtra("com.zaltavio.Hi1Music.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.zaltavio.Hi1Music.extra.AUDIO_CACHE_FILENAME", cacheService.currentFilename);
                                cacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
                return true;

            case 14:
            case 15:
                // Play
                playTrackAt(itemIndex);
                analyticsEventName();
                getActivityTitleForAnalytics();
                return true;

            case 16:
                // Pause
                if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.resumePosition = 0;
                    audioService.setResumeEnabled(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                return true;

            case 17:
                // Stop
                if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.resumePosition = 0;
                    audioService.setResumeEnabled(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                return true;

            case 18:
                // Reset Position
                if (audioService != null && playlist != null) {
                    boolean found = false;

                    // For the current row the player also seeks to 0; for any other row only the
                    // cache's stored progress is reset, which needs a cache service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.resumePosition = 0;
                        audioService.setResumeEnabled(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                        }
                        found = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                        found = true;
                    }
                    // The rows are redrawn only when some progress was actually reset.
                    if (found == true) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            case 19:
                // Delete
                if (playlist != null) {
                    // Deleting goes through the bound cache service or, if none is bound, a DELETE
                    // intent to it.
                    AudioItem deleteItem = playlist.getItem(itemIndex);
                    if (deleteItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(deleteItem.uri);
                        }
                        else {
                            // Start the cache service to delete the downloaded item
                            Intent deleteIntent = new Intent("com.zaltavio.Hi1Music.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.zaltavio.Hi1Music.extra.FROM_URI", deleteItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        int id = item.getItemId();

        boolean result = true;

        switch (id) {
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding, since the adapter rescrolls to it
                // when the new list arrives.
                saveListPosition();
                expandPlaylist();

                analyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:
                Toast t = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                t.show();
                break;

            case R.id.share:
                String shareText = "";

                // A prepared player's now-playing text is shared first, with a web stream's URI
                // appended; otherwise this list's current item is described.
                if (audioService != null &&
                    audioService.isPrepared()) {
                    String serviceTitleText = audioService.getNowPlayingText();
                    if (serviceTitleText != null && serviceTitleText.length() > 0 && serviceTitleText.equals(getString(R.string.no_track)) == false) {
                        shareText = getString(R.string.listening_to, serviceTitleText);
                    }
                    AudioItem streamItem = audioService.getCurrentItem();
                    if (streamItem != null && streamItem.isWebUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += streamItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    // No other text to share, so use the activity title
                    shareText = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                break;

            case R.id.shuffle_mode_off:
                // The shuffle items change the mode and still pass the item on to super.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;

            case R.id.repeat_mode_off:
                // The repeat items need a playlist; without one the item goes to super unchanged.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    result = false;
                }
                break;

            default:
                result = false;
                break;
        }
        if (result == false) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Save the list position
        saveListPosition();

        // Reset here; onRetainCustomNonConfigurationInstance sets it to true.
        wasPaused = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title = null;
                    // An empty title shows the track_has_no_title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    }
                    else {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section (artist, album, year, station data, description) shows its heading,
                // divider and text only when its string is non-empty; for live streams
                // showTrackInfo empties artist, album and year, so those stay hidden.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the scroll position of the description
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text has been laid out;
                            // scrolling at once would act on the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
            return;
        }

        // Any other dialog id needs no preparation.
        if (id != LOAD_TRACK_INFO_DIALOG) {
            return;
        }

        // If gettingTrackInfo was set to null but the dialog is showing, dismiss it
        final AudioItem item = gettingTrackInfo;
        // The fetch ended or was cancelled before the dialog came up, so it is removed on the next
        // message loop pass.
        if (item == null) {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(LOAD_TRACK_INFO_DIALOG);
                    }
                });
            }
            return;
        }

        // For a live stream that wasn't the last bad one, load the Shoutcast info from the server
        if (item.type.isLiveStream()) {
            // A stream whose last fetch failed is not fetched again; it goes straight to the info
            // dialog without station data.
            if (differsFromLastBad(item.uri) == true) {
                gettingTrackInfo = item;

                // Create the load info listener
                ShoutcastInfoLoader.Listener listener = new ShoutcastInfoLoader.Listener() {
                    @Override
                    public void onLoaded(ShoutcastInfo data) {
                        // Remember the url if no info could be loaded
                        if (data == null) {
                            lastBadHtml = item.uri;
                        }
                        postTrackInfo(item, data);
                    }

                    @Override
                    public void onError(String html, int code) {
                        // For codes -1 and -3 the reported html is remembered; the progress dialog
                        // is left for the user to cancel.
                        switch (code) {
                            case -1:
                            case -3:
                                lastBadHtml = html;
                                return;
                        }
                    }
                };

                // Create and run the track info loader
                ShoutcastInfoLoader loader = new ShoutcastInfoLoader(listener);
                trackInfoTask = loader;
                loader.execute(item.uri);
                return;
            }
            postTrackInfo(item, ShoutcastInfo.empty());
            return;
        }

        gettingTrackInfo = item;

        // Create the load info listener
        TrackInfoTask.MetadataListener listener = new TrackInfoTask.MetadataListener() {
            @Override
            public void onMetadataLoaded(String title, String album, String artist, String year) {
                trackInfoTask = null;
                gettingTrackInfo = null;
                removeDialog(LOAD_TRACK_INFO_DIALOG);

                // Falls back to the playlist title when the file has no title tag.
                trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                trackInfoAlbum = album;
                trackInfoArtist = artist;
                trackInfoYear = year;
                trackInfoShoutcast = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;

                showingTrackInfo = true;
                showDialog(TRACK_INFO_DIALOG);
            }

            @Override
            public void onMetadataError() {
                // Dismisses LOAD_TRACK_INFO_DIALOG and reports the failure with a toast instead of opening
                // TRACK_INFO_DIALOG.
                removeDialog(LOAD_TRACK_INFO_DIALOG);
                Toast.makeText(Audio530178.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
            }
        };

        if (item.isAsset()) {
            // Create the track info loader
            AssetInfoLoader loader = new AssetInfoLoader(listener);
            trackInfoTask = loader;
            try {
                // Get the item's filename
                String filename = item.uri;
                String folder = playlist.folder;
                // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty
                // folder uses the uri alone.
                String path = (folder != null && !"".equals(folder)) ? folder + "/" + filename : filename;

                // Run the loader
                loader.execute(getAssets().openFd(path));
                return;
            } catch (IOException e) {
                e.printStackTrace();
                trackInfoTask = null;
                gettingTrackInfo = null;
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(LOAD_TRACK_INFO_DIALOG);
                            showTrackInfo(item, null);
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(TRACK_INFO_DIALOG);
                        }
                    });
                }
                return;
            }
        }

        // Anything that is neither a live stream nor an asset is read through its URI.
        MediaInfoLoader loader = new MediaInfoLoader(listener);
        trackInfoTask = loader;
        loader.execute(item.uri);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shuffle mode
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeSubMenu != null) {
                int shuffleModeMenuId;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleModeMenuId = R.id.shuffle_mode_off;
                }
                else {
                    shuffleModeMenuId = R.id.shuffle_mode_on;
                }
                MenuItem shuffleModeItem = shuffleModeSubMenu.findItem(shuffleModeMenuId);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        // Repeat mode
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                int repeatModeMenuId;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        repeatModeMenuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeMenuId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        repeatModeMenuId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatModeItem = repeatModeSubMenu.findItem(repeatModeMenuId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return, a list that was expanded is expanded again and a saved one is reloaded with
        // the one-day limit.
        if (playlistExpandable == true) {
            AdHelper.refresh();
            PlaylistStatus expandStatus = Audio530178_PlaylistManager.getStatus(this);
            if (expandStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (expandStatus == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Set on configuration changes; onPause resets it to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        wasPaused = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info state, the refresh flags and the title so onCreate can rebuild the
     * dialogs and the controls.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the track info item
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save the track info scroll position
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio and cache services and registers the four local receivers; onStop reverses
     * each step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Get the player type
        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested blocks a second bind between bindService and the connection callback;
        // onStop clears both flags.
        if (!serviceBound && !bindRequested) {
            // Bind to AudioService so it can be controlled, creating it if needed
            bindRequested = true;

            Intent startIntent = new Intent("com.zaltavio.Hi1Music.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.zaltavio.Hi1Music.extra.PLAYER_TYPE", 0);

            // BIND_AUTO_CREATE creates the service if it is not running; the serviceConnection
            // callback then wires it up.
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // Only cacheBound is checked, so a start before the first connection arrives requests
            // another bind.
            cacheBindRequested = true;
            bindService(new Intent("com.zaltavio.Hi1Music.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // The receivers are registered on the local broadcast manager. They are
            // unregistered and nulled in onStop, so the next onStart registers fresh ones.
            IntentFilter filter = new IntentFilter("com.zaltavio.Hi1Music.broadcast.STATE_CHANGED");
            filter.addAction("com.zaltavio.Hi1Music.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zaltavio.Hi1Music.broadcast.POSITION_CHANGED");
            filter.addAction("com.zaltavio.Hi1Music.broadcast.TRACK_CHANGED");
            filter.addAction("com.zaltavio.Hi1Music.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zaltavio.Hi1Music.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zaltavio.Hi1Music.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zaltavio.Hi1Music.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zaltavio.Hi1Music.Audio530178.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zaltavio.Hi1Music.Audio530178.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zaltavio.Hi1Music.Audio530178.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zaltavio.Hi1Music.Audio530178.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zaltavio.Hi1Music.Audio530178.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Update the UI now
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is busy, stops the cache sync, unbinds both
     * services and unregisters every receiver.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable == true && Audio530178_PlaylistManager.isSavingOrExpanding(this) == false) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still pending counts too, so a connection that has not arrived yet is also
        // released.
        if (serviceBound || bindRequested) {
            // Stop receiving callbacks from AudioService, or a connection not yet delivered
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The title view and seek bar are looked up again next time, since refreshPlaybackUi and
        // setTrackTitle find them when null.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int primaryTextColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(primaryTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Sets the primary color, given or derived from the toolbar theme when color is -1, and a
     * secondary color from the theme, then tints every control. Inactive mode indicators use the
     * secondary color and active ones the primary.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // If the theme attribute does not resolve, primaryColor keeps its earlier value.
            if (theme != 0) {
                color = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, theme));
                primaryColor = color;
            }
        }
        else {
            primaryColor = color;
        }

        // Without a toolbar theme the secondary color equals the primary.
        secondaryColor = primaryColor;
        int primaryTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (primaryTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeColor(this, primaryTheme), primaryColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(getShuffleMode() == Playlist.ShuffleMode.SHUFFLE ? primaryColor : secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(getRepeatMode() == Playlist.RepeatMode.OFF ? secondaryColor : primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * True only for a non-null path that differs from the last failing one. Example: lastBadHtml
     * "x" and path "y" give true; a null path gives false.
     */
    private boolean differsFromLastBad(String path) {
        boolean result = false;

        if (path != null) {
            String badPath = lastBadHtml;
            if (path.equals(badPath) == false) {
                result = true;
            }
        }
        return result;
    }

    /**
     * False when no cache service is bound or the name is empty; otherwise checks the file at the
     * path the cache service builds from the name.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Sets an empty list with the stored modes as the manager's current playlist, then asks the
     * manager to build the full list from the resource arrays and save it; the result arrives as
     * PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        // Declare expansion files, titles and descriptions
        Intent expandIntent = new Intent("com.zaltavio.Hi1Music.Audio530178.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio530178_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio530178/playlist_970677_821325_530178";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio530178_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.zaltavio.Hi1Music.PlaylistManager.extra.FILES_RES_ID", R.array.Audio530178_track_files);
        expandIntent.putExtra("com.zaltavio.Hi1Music.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio530178_track_titles);
        expandIntent.putExtra("com.zaltavio.Hi1Music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio530178_track_descriptions);
        expandIntent.putExtra("com.zaltavio.Hi1Music.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio530178_track_types);
        expandIntent.putExtra("com.zaltavio.Hi1Music.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.zaltavio.Hi1Music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * Negative indices from the adapter are ignored.
     */
    @Override
    public void onItemClick(int itemIndex) {
        if ((itemIndex < 0)) {
            return;
        }
        playTrackAt(itemIndex);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Only cleared on cache disconnect in the shown code.
     */
    private AudioCacheInterface activeLoadTask;
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    /**
     * On connection, switches the cache service to the shared "audio_cache.dat", merges this
     * activity's own cache file into it and starts a sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            AudioCacheService cacheService = audioCacheService;
            String newFilename = "audio_cache.dat";
            if (newFilename.length() > 0) {
                // When another cache file is in use it is registered and saved under its own name
                // before switching; with no name known the switch passes true instead, and with no
                // cache loaded false.
                if (cacheService.cache != null) {
                    if (!newFilename.equals(cacheService.currentFilename)) {
                        if (cacheService.currentFilename != null &&
                            cacheService.currentFilename.length() > 0) {
                            AudioCacheService.registerCache(cacheService.currentFilename, cacheService.cache);
                            cacheService.save(cacheService.currentFilename);
                            cacheService.selectCache(newFilename, false);
                        }
                        else {
                            cacheService.selectCache(newFilename, true);
                        }
                    }
                }
                else {
                    cacheService.selectCache(newFilename, false);
                }
            }

            // Merge the activity's own cache file into the shared one
            // The old per-activity cache file is merged into the shared one and deleted. This is
            // skipped once it is known to be missing, or when it is the file in use.
            String legacyFilename = "Audio530178_cache.dat";
            if (legacyFilename.length() > 0) {
                // The merge is skipped once the old file is known to be missing, or when it is the
                // file now in use.
                if (AudioCacheService.isMarkedNotFound(cacheService, legacyFilename) == false) {
                    if (!legacyFilename.equals(cacheService.currentFilename)) {
                        Intent i = new Intent(cacheService, AudioCacheLoader.class);
                        i.putExtra("com.zaltavio.Hi1Music.extra.FILENAME", legacyFilename);
                        i.putExtra("com.zaltavio.Hi1Music.extra.MERGE_AND_DELETE", true);
                        cacheService.startService(i);
                    }
                }
            }

            // Runs once the cache service is known, so its item states match files and the player.
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag and load task are cleared; audioCacheService keeps its last
            // reference.
            cacheBound = false;
            activeLoadTask = null;
        }
    };

    /**
     * Brings the cache's item states in step with the files and the player.
     */
    private void syncCache() {
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.outer = Audio530178.this;
        cacheSyncTask.execute();
    }

    /**
     * False whenever the service or the playlist is missing.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = false;

        if ((audioService != null) && (playlist != null)) {
            Playlist service = audioService.getPlaylist();
            result = playlist.isSamePlaylist(service);
        }
        return result;
    }

    // Audio service
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle; saved with the instance state and compared with the
     * no_track text to decide whether a title may be replaced.
     */
    private String statusText;
    /**
     * Colors used before applyThemeColors succeeds in resolving the theme.
     */
    private int secondaryColor = -536870913;
    private int primaryColor = -536870913;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioService audioService;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * One toast is reused, so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private Toast toast = null;
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * serviceBound is true between connect and disconnect or onStop.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    private boolean wasPaused;
    private boolean timeVisible = false;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * Created with the activity on its thread, so posted runnables run there.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;
    /**
     * This activity's list; after binding it may be the very object the service holds, so changes
     * to it reach the service.
     */
    private Playlist playlist;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * None of these flags change in the shown code, so all context-menu entries they gate are
     * offered.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Set from the launching intent; played and reset to -1 once both a playlist and a service
     * exist.
     */
    private int autoPlayTrack = -1;

    // Blinks the current time while playback is paused
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Asks the manager to load the saved list; maxAge goes to the manager unchanged, and the
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent playlistLoadIntent = new Intent("com.zaltavio.Hi1Music.Audio530178.PlaylistManager.action.LOAD", null, this, Audio530178_PlaylistManager.class);
        playlistLoadIntent.putExtra("com.zaltavio.Hi1Music.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        playlistLoadIntent.putExtra("com.zaltavio.Hi1Music.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(playlistLoadIntent);
    }

    /**
     * Moves this list's selection to the row, then has the service play it from the start. The
     * item is read from the adapter's list, so nothing plays if the adapter is missing or the row
     * is empty. Without a service bound only the selection changes.
     */
    private void playTrackAt(int itemIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }

        // Get the item the user tapped on
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = null;
        if (adapter != null && adapter.playlist != null) {
            item = adapter.playlist.getItem(itemIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setResumeEnabled(false);

            // Create a play intent
            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.zaltavio.Hi1Music.extra.TRACK_INDEX", itemIndex);
            startService(i);

            // Cleared so refreshPlaybackUi replaces the title with the service's text.
            trackTitleView = null;

            // Bind to the audio service
            if (!serviceBound) {
                bindRequested = true;
                bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service when it plays this
     * list; otherwise shows a disabled, zeroed "no track" state.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only if the title view has not been
                    // found yet, no title is known, or it shows "no track".
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // Update the total time view
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormat.format(totalTime));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    // Resume playback progress updates
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // Each user drag step seeks the player at once when it plays this list; the time
                // label follows the thumb even when it does not.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Not playing this list: everything is zeroed, blinking stops and the rows are redrawn
            // without a play state.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopBlinking();

            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Publishes this list as the manager's current playlist before starting the SAVE action, since
     * the manager saves that static list.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent("com.zaltavio.Hi1Music.Audio530178.PlaylistManager.action.SAVE", null, this, Audio530178_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.zaltavio.Hi1Music.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio530178_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    // Hands the given playlist to the audio service, keeping the service's current track if possible
    private void syncServicePlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist otherList = audioService.getPlaylist();

            if (otherList != null) {
                Playlist.compareEnabled();

                // Determine if this activity's list is equal to the service list
                Playlist current = playlist;
                boolean equal = true;
                if (current != otherList) {
                    // Field-by-field comparison of this activity's list with the service's; a null
                    // list here is never equal.
                    if (current == null
                        || !ObjectUtils.equal(otherList.name, current.name)
                        || !ObjectUtils.equal(otherList.id, current.id)
                        || !ObjectUtils.equal(otherList.source, current.source)
                        || !ObjectUtils.equal(otherList.folder, current.folder)
                        || !ObjectUtils.equal(otherList.shuffleMode, current.shuffleMode)
                        || !ObjectUtils.equal(otherList.category, current.category)
                        || !ObjectUtils.equal(otherList.repeatMode, current.repeatMode)
                        || !ObjectUtils.equal(otherList.ownerClassName, current.ownerClassName)
                        || !ObjectUtils.equal(otherList.items, current.items)
                        || !ObjectUtils.equal(otherList.order, current.order)) {
                        equal = false;
                    }
                }

                if (!equal) {
                    // A differing list that is not the same playlist belongs to another owner, so
                    // the service keeps playing it.
                    if (!otherList.isSamePlaylist(newList)) {
                        return;
                    }

                    // Keep the service list's current track, or find the track that is actually
                    // playing in the new list
                    int selectedTrack = otherList.getCurrentIndex();
                    // Example: the service is on index 3 but that item is no longer what plays;
                    // the playing item is searched for in the new list, first by equals and then
                    // by URI ignoring case, and index 5 is used if found there.
                    if (selectedTrack == -1 || !AudioItem.isSame(otherList.getItem(selectedTrack), audioService.getCurrentItem())) {
                        selectedTrack = -1;
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            if (newList.items != null) {
                                int size = newList.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (playingItem.equals(newList.items.get(i))) {
                                        selectedTrack = i;
                                        break;
                                    }
                                }
                            }
                            if (selectedTrack == -1) {
                                String playingUri = playingItem.uri;
                                if (newList.items != null && playingUri != null) {
                                    int size = newList.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (playingUri.equalsIgnoreCase(newList.items.get(i).uri)) {
                                            selectedTrack = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // When no match is found the new list keeps its own current index.
                    if (newList.isValidIndex(selectedTrack)) {
                        newList.setCurrentIndex(selectedTrack);
                    }
                }
                // The new list takes over the service's playback state so the rows show it.
                newList.state = audioService.getState();
            }

            // Re-initialize the audio service with the replacement list
            audioService.setPlaylist(newList);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Creates the adapter on first use or swaps in the current list, scrolls to the saved
     * position, then handles a requested auto-play.
     */
    private void refreshPlaylistAdapter() {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to the last scroll position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play runs only if the service is stopped, or paused on another list; either
                // way the request is consumed.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // With neither a track index nor a pending request there is nothing to play.
                if (!autoPlayPending) {
                    return;
                }
                boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * The running flag keeps a second call from scheduling a second blink loop.
     */
    private void startBlinking() {
        if (blinkController != null) {
            BlinkController controller = blinkController;
            if (!controller.running) {
                controller.handler.postDelayed(controller.runnable, controller.delayMillis);
                controller.running = true;
            }
        }
    }

    private void stopBlinking() {
        // Needs the current time view, so a call before that view has been found leaves the loop
        // running.
        if (blinkController != null && currentTimeView != null) {
            BlinkController controller = blinkController;
            controller.handler.removeCallbacks(controller.runnable);
            controller.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored name, defaulting to OFF; valueOf throws if the stored text names no mode.
     * The playlist, service and OFF fallbacks apply only when preferences are unavailable.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String stringRepeatMode = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(stringRepeatMode);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String stringMode = prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(stringMode);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored; -1, when no row is fully visible, is stored
            // as 0.
            int scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollPosition == -1) {
                scrollPosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor e = prefs.edit();
                if (e != null) {
                    e.putInt("listIndex", scrollPosition);
                    if (playlist != null) {
                        e.putString("playerState", playlist.state.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    /**
     * The pause button is shown only while playing this activity's list; in every other case the
     * play button is shown.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean preferPauseButton = false;
        if (isPlaying) {
            if (isPlayingCurrentPlaylist()) {
                preferPauseButton = true;
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (preferPauseButton) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (preferPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The text views are looked up on first use and cached; a missing view makes the call do
     * nothing.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setTrackTitle(String text) {
        // The text is recorded even when the view cannot be found, so it is still saved and
        // compared.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Without a TelephonyManager the device is treated as having phone service.
     */
    private boolean hasPhoneService() {
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telManager == null) {
            return true;
        }
        return (telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * On connection, refreshes the controls, restarts blinking if paused, agrees on one playlist
     * object with the service and plays any requested track.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null && isPlayingCurrentPlaylist()
                && audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();

                // A service holding the same list gives this activity its copy; a service with no
                // or an empty list takes this one; a different non-empty list leaves both as they
                // are.
                if (serviceList != null && serviceList.size() != 0) {
                    // The service already has this playlist, so use the service's copy
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.resumePosition = 0;
                        audioService.setResumeEnabled(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                else {
                    // The service doesn't have a playlist yet, so initialize it with our list
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setResumeEnabled(false);
                }

                // The requested start track wins over a pending play of track 0; both are cleared
                // once played.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * With the menu item ready the progress view expands now; otherwise the request is remembered
     * for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean startLater;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startLater = false;
        }
        else {
            startLater = true;
        }
        startProgressWhenReady = startLater;
    }

    /**
     * Collapses the progress view if the item exists and cancels any remembered request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }
}
