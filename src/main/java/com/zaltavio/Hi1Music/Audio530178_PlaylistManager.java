/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts whose actions start with
 * getActionPrefix(). A cancel request is handled in onStartCommand on the main thread while a job
 * may still be running, so the fields shared with onHandleIntent are volatile. Each status change
 * is also committed to SharedPreferences, so the static getStatus/is* helpers can read progress
 * from any context without a service instance. The static currentPlaylist holds the last playlist
 * that loaded or expanded successfully, and EXPAND and SAVE both work from it.
 */
package com.zaltavio.Hi1Music;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio530178_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives any single service instance; only a successful LOAD or EXPAND, or
	 * setCurrentPlaylist, replaces it.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * In-memory copy of the status last passed to setStatus; broadcasts read it to fill their
	 * STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.File playlistLoader;
	private volatile Playlist.Expander playlistExpander;
	/**
	 * Set only by a CANCEL intent and checked between steps of LOAD and EXPAND.
	 */
	private volatile boolean cancelled;
	
	private static final String prefName = "com.zaltavio.Hi1Music.Audio530178.PlaylistManager";
	
	public Audio530178_PlaylistManager() {
		super("Audio530178_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, because that check only runs
	 * when the age limit is greater than 0.
	 */
	static Intent createLoadIntent(Context c, String fileName) {
		Intent intent = new Intent("com.zaltavio.Hi1Music.Audio530178.PlaylistManager.action.LOAD", null, c, Audio530178_PlaylistManager.class);
		intent.putExtra("com.zaltavio.Hi1Music.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.zaltavio.Hi1Music.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null on any failure, with the reason left in the status. If the loader is cancelled
	 * or ends in FAILED, no status is set here, so the status stays whatever the caller set
	 * (LOADING for the LOAD action).
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.File();
        try {
        	if (playlistLoader != null) {
            	// Taken before the load so the file's age is measured from when the request began.
            	long now = System.currentTimeMillis();
            	playlistLoader.load(this, fileName);
                if (!playlistLoader.isCancelled()
                		&& (playlistLoader.state != Playlist.File.State.FAILED)) {
                	long age = now - playlistLoader.timestamp;
                	// A negative age means the stored timestamp lies in the future, and that is
                	// treated as stale too. Example: with a one-day limit, a file saved 25 hours
                	// ago gives an age above 86400000 ms and becomes STALE.
                	if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                		setStatus(PlaylistStatus.STALE);
                	} else {
                		playlist = new Playlist(playlistLoader, this, (byte) 0);
                		setStatus(PlaylistStatus.FRESH);
                		AudioService.onPlaylistLoaded(playlist);
                	}
                }
            }
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
        return playlist;
	}
	
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// valueOf round-trips the name() written by setStatus; a stored string that names
				// no constant would throw IllegalArgumentException.
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return "com.zaltavio.Hi1Music.Audio530178.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	/**
	 * A null playlist, or a null or empty file name, skips the write and falls through to
	 * ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if ((playlist != null)
			&& (fileName != null)
			&& (!"".equals(fileName))) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.File(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.state = Playlist.File.State.SAVING;
				DataOutputStream dos = null;
				try {
					dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
					playlistLoader.write(dos);
					playlistLoader.state = Playlist.File.State.DONE;
				} catch (IOException e) {
					playlistLoader.state = Playlist.File.State.FAILED;
					throw e;
				} finally {
					if (dos != null) {
						// The nested finally makes sure the stream is closed even if flushing the
						// buffered data throws.
						try {
							dos.flush();
						} finally {
							dos.close();
						}
					}
				}
				setStatus(PlaylistStatus.SAVED);
                Intent localIntent = new Intent();
                localIntent.setAction(Audio530178_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra("com.zaltavio.Hi1Music.PlaylistManager.extra.FILENAME", fileName);
                broadcastManager.sendBroadcast(localIntent);
                // Returns early so a successful save does not reach the error path below.
                return;
			} catch (IOException e) {
                e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * commit writes synchronously, so when this returns, other threads calling getStatus already
	 * see the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(prefName, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("STATUS", status.name());
				ed.commit();
			}
		}
		
	}
	/**
	 * Callers set the failure status first, because this method copies the current status into the
	 * STATUS extra.
	 */
	private void broadcastError(String fileName, String currentPlaylistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zaltavio.Hi1Music.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			intent.putExtra("com.zaltavio.Hi1Music.PlaylistManager.extra.FILENAME", fileName);
		}
		if (currentPlaylistId != null) {
			intent.putExtra("com.zaltavio.Hi1Music.PlaylistManager.extra.PLAYLIST_ID", currentPlaylistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		return (getStatus(cw) == PlaylistStatus.EXPANDING);		
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return ((status == PlaylistStatus.LOADING)
			|| (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return ((status == PlaylistStatus.SAVING)
			|| (status == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is not marked cancelled, so destroying the service does not abandon a
		// file write.
		if ((status != PlaylistStatus.SAVING)
			&& (playlistLoader != null)
			&& ((playlistLoader.state == Playlist.File.State.LOADING)
				|| (playlistLoader.state == Playlist.File.State.SAVING))) {
			playlistLoader.state = Playlist.File.State.CANCELLED;
		}
		if ((playlistExpander != null)
			&& ((playlistExpander.state == Playlist.Expander.State.PENDING)
				|| (playlistExpander.state == Playlist.Expander.State.RUNNING))) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action;
		// This runs on the main thread ahead of the worker queue, so a cancel reaches a job that
		// is already running. The intent is still passed to super and queued, where onHandleIntent
		// ignores it.
		if ((intent != null)
			&& (action = intent.getAction()) != null
			&& ("com.zaltavio.Hi1Music.Audio530178.PlaylistManager.action.CANCEL".equals(action))) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.File.State.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
			
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String fileName;
            Intent localIntent;
            long maxAgeMillisecs;
			String currentPlaylistId;
			int filesResId;
			int titlesResId;
			int descriptionsResId;
			int trackTypesResId;
			boolean saveAfterExpanding;
            Playlist playlist = null;
			String action = intent.getAction();
			if ("com.zaltavio.Hi1Music.Audio530178.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				fileName = intent.getStringExtra("com.zaltavio.Hi1Music.PlaylistManager.extra.FILENAME");
				// Without the extra, a file older than a day is treated as stale.
				maxAgeMillisecs = intent.getLongExtra("com.zaltavio.Hi1Music.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if ((fileName == null) || ("".equals(fileName))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					playlist = loadPlaylist(fileName, maxAgeMillisecs);
					// Cancellation is checked before the null result, so a cancelled load reports
					// CANCELLED_LOADING instead of PLAYLIST_NOT_LOADED.
					if ((cancelled || (playlistLoader != null) && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist == null) {
						// The STATUS extra tells receivers why nothing loaded: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING if the loader was cancelled or failed.
						localIntent = new Intent();
	                    localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
	                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    localIntent.putExtra("com.zaltavio.Hi1Music.PlaylistManager.extra.STATUS", status.name());
	                    localIntent.putExtra("com.zaltavio.Hi1Music.PlaylistManager.extra.FILENAME", fileName);
	                    broadcastManager.sendBroadcast(localIntent);	
					} else if (playlist != null) {
						localIntent = new Intent();
	                    localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
	                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    // Assigned before the broadcast, so receivers that call getCurrentPlaylist
	                    // get the new playlist.
	                    currentPlaylist = playlist;
	                    localIntent.putExtra("com.zaltavio.Hi1Music.PlaylistManager.extra.FILENAME", fileName);
	                    localIntent.putExtra("com.zaltavio.Hi1Music.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		                broadcastManager.sendBroadcast(localIntent);
					}
				}	
			} else if ("com.zaltavio.Hi1Music.Audio530178.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					currentPlaylistId = oldPlaylist.id;
					// All four array ids must be real resources; getStringArray throws
					// Resources.NotFoundException for the default 0.
					filesResId = intent.getIntExtra("com.zaltavio.Hi1Music.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra("com.zaltavio.Hi1Music.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResId = intent.getIntExtra("com.zaltavio.Hi1Music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResId = intent.getIntExtra("com.zaltavio.Hi1Music.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					fileName = intent.getStringExtra("com.zaltavio.Hi1Music.PlaylistManager.extra.FILENAME");
					
					// A null file name passes this check, because "".equals(null) is false;
					// savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = (!"".equals(fileName)
						&& intent.getBooleanExtra("com.zaltavio.Hi1Music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							// Keeps the old playlist's id and version and copies its title,
							// description, genre and artwork, so only the track list comes from
							// the resource arrays.
							playlistExpander = new Playlist.Expander(oldPlaylist.id, oldPlaylist.version);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								playlistExpander.title = oldPlaylist.title;
								playlistExpander.description = oldPlaylist.description;
								playlistExpander.genre = oldPlaylist.genre;
								playlistExpander.artwork = oldPlaylist.artwork;
								playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService learns that the old playlist is being replaced before
						// currentPlaylist is switched to the expanded one.
						AudioService.onPlaylistReplaced(oldPlaylist);
						if (playlist != null) {
							localIntent = new Intent();
		                    localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
		                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                    currentPlaylist = playlist;
		                    localIntent.putExtra("com.zaltavio.Hi1Music.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			                broadcastManager.sendBroadcast(localIntent);
						}
		                if (saveAfterExpanding) {
			                // Saves only after the EXPANDED broadcast, so a save failure is
			                // reported separately and does not undo the expansion.
			                savePlaylist(playlist, fileName);
		                }
					}
				}			
			} else if ("com.zaltavio.Hi1Music.Audio530178.PlaylistManager.action.SAVE".equals(action)) {
				// Always saves currentPlaylist; whatever playlist the intent refers to is not
				// read.
				setStatus(PlaylistStatus.SAVING);
				fileName = intent.getStringExtra("com.zaltavio.Hi1Music.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, fileName);
			} else if ("com.zaltavio.Hi1Music.Audio530178.PlaylistManager.action.CANCEL".equals(action)) {
				// do nothing
			}
		}
	}
}
