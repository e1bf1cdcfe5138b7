/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread. It records
 * progress as a PlaylistManagerStatus in a field and in one private SharedPreferences key, so
 * other components can poll it through the static helpers. The playlist the activity uses lives in
 * a static field: a successful load or expand replaces it, and a save writes whatever it holds.
 * Each outcome goes out as a local broadcast with file name, playlist id or status extras. A
 * cancel intent is handled in onStartCommand before it is queued, and marks the running loader and
 * expander cancelled so the worker reports the cancellation.
 */
package com.pridetix.dj.kemarin.seventen;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio478526_PlaylistManager extends IntentService {
	/**
	 * Preferences file holding the single "STATUS" entry written by setStatus.
	 */
	private static final String PREFS_NAME = 
		"com.pridetix.dj.kemarin.seventen.Audio478526.PlaylistManager";
	private static final String ACTION_LOAD = 
		"com.pridetix.dj.kemarin.seventen.Audio478526.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = 
		"com.pridetix.dj.kemarin.seventen.Audio478526.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = 
		"com.pridetix.dj.kemarin.seventen.Audio478526.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = 
		"com.pridetix.dj.kemarin.seventen.Audio478526.PlaylistManager.action.CANCEL";
	/**
	 * Actions of the local broadcasts sent through broadcastManager; the ERROR broadcast always
	 * carries EXTRA_STATUS.
	 */
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = 
		"com.pridetix.dj.kemarin.seventen.Audio478526.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = 
		"com.pridetix.dj.kemarin.seventen.Audio478526.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = 
		"com.pridetix.dj.kemarin.seventen.Audio478526.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = 
		"com.pridetix.dj.kemarin.seventen.Audio478526.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_ERROR = 
		"com.pridetix.dj.kemarin.seventen.Audio478526.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME = 
		"com.pridetix.dj.kemarin.seventen.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = 
		"com.pridetix.dj.kemarin.seventen.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = 
		"com.pridetix.dj.kemarin.seventen.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = 
		"com.pridetix.dj.kemarin.seventen.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = 
		"com.pridetix.dj.kemarin.seventen.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = 
		"com.pridetix.dj.kemarin.seventen.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
		"com.pridetix.dj.kemarin.seventen.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = 
		"com.pridetix.dj.kemarin.seventen.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
		"com.pridetix.dj.kemarin.seventen.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static, so it outlives each service instance and can be read through getCurrentPlaylist
	 * while the service is stopped.
	 */
	private static Playlist currentPlaylist = null;

	public Audio478526_PlaylistManager() {
		// Names the worker thread that runs onHandleIntent, one intent at a time.
		super("Audio478526_PlaylistManager");
	}

	// Reads the last status persisted by the service.
	static PlaylistManagerStatus getStatus(final ContextWrapper context) {
		final SharedPreferences settings = 
			context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// Without a stored entry the answer is UNKNOWN; the stored string is turned back into a
		// constant with valueOf, which throws IllegalArgumentException for a name that matches no
		// constant.
		return settings != null && settings.contains("STATUS") ? 
			PlaylistManagerStatus.valueOf(settings.getString("STATUS", 
			PlaylistManagerStatus.UNKNOWN.name())) : PlaylistManagerStatus.UNKNOWN;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Prefix shared by the action and broadcast constants; the EXTRA_ constants use a different
	 * prefix.
	 */
	public static String getActionPrefix() {
		return "com.pridetix.dj.kemarin.seventen.Audio478526.PlaylistManager.";
	}

	// Loads the given file, whatever its age.
	static Intent createLoadIntent(final Context parent, final String filename) {
		final Intent loadIntent = 
			new Intent(ACTION_LOAD, null, parent, 
			Audio478526_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A zero maximum age turns off the staleness check in loadPlaylist; an intent without this
		// extra gets one day instead.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	static boolean expandingInProgress(final ContextWrapper parent) {
		return getStatus(parent) == PlaylistManagerStatus.EXPANDING;
	}

	static boolean loadingOrExpandingInProgress(
			final ContextWrapper context) {
		final PlaylistManagerStatus status = 
			getStatus(context);
		return status == PlaylistManagerStatus.LOADING || 
			status == PlaylistManagerStatus.EXPANDING;
	}

	// The playlist shared with the activity; replaced after each load or expand.
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isSaving(final ContextWrapper context) {
		final PlaylistManagerStatus status = 
			getStatus(context);
		// Also true while EXPANDING, since an expand may end with a save.
		return status == PlaylistManagerStatus.SAVING || 
			status == PlaylistManagerStatus.EXPANDING;
	}

	private Playlist loadPlaylist(final String filename, 
			final long maxAgeMillis) {
		Playlist loadedPlaylist = null;

		// A fresh loader per call, kept in the field so onStartCommand and onDestroy can cancel it
		// from the main thread.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the read, so the time spent reading does not count toward the
				// file's age.
				final long currentTimeMillis = 
					System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed read leaves nothing to load.
				if (loader.isCancelled() || 
						loader.hasFailed()) {
					// A cancelled read returns null without changing status; onHandleIntent then
					// reports CANCELLED_LOADING.
					if (loader.hasFailed()) {
						setStatus(PlaylistManagerStatus.ERROR_LOADING);
					}
					return loadedPlaylist;
				}
				// Age of the saved playlist
				final long age = currentTimeMillis - 
					loader.timestamp;
				// A maximum age of zero or less accepts a file of any age.
				if (maxAgeMillis > 0L && (age < 
						0L || age > maxAgeMillis)) {
					setStatus(PlaylistManagerStatus.STALE);
					return loadedPlaylist;
				}
				loadedPlaylist = loader.getPlaylist(this);
				// Update our status
				setStatus(PlaylistManagerStatus.FRESH);
				// AudioService is told before onHandleIntent publishes the playlist and broadcasts
				// it.
				AudioService.onPlaylistLoaded(loadedPlaylist);
			} catch (final FileNotFoundException e) {
				// file not found
				setStatus(PlaylistManagerStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistManagerStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		// An empty or missing name is rejected before any loader is created.
		if (playlist == null || 
				filename == null || "".equals(filename)) {
			setStatus(PlaylistManagerStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistManagerStatus.SAVING);
		// A new loader wrapping the playlist replaces the field, so onDestroy sees SAVING and
		// leaves it running.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		// Now save it
		try {
			// On success the status becomes SAVED and the file name is broadcast; an IOException
			// leads to ERROR_SAVING and an error broadcast instead.
			loader.save(this, filename);
			setStatus(PlaylistManagerStatus.SAVED);
			final Intent playlistSavedBroadcastIntent = 
				new Intent();
			playlistSavedBroadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
			playlistSavedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			playlistSavedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(playlistSavedBroadcastIntent);
		} catch (final IOException ioe) {
			ioe.printStackTrace();
			// tell the user
			setStatus(PlaylistManagerStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(final PlaylistManagerStatus newStatus) {
		// The field is set first because broadcastError reads it; commit writes synchronously, so
		// pollers see the new status once this returns.
		status = newStatus;
		final SharedPreferences settings = 
			getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor settingsEditor = settings.edit();
			if (settingsEditor != null) {
				settingsEditor.putString("STATUS", newStatus.name());
				settingsEditor.commit();
			}
		}
	}

	private void broadcastError(final String filename, 
			final String playlistId) {
		final Intent errorBroadcastIntent = 
			new Intent();
		errorBroadcastIntent.setAction(ACTION_BROADCAST_ERROR);
		errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status the caller set just before, for example ERROR_SAVING or
		// CANCELLED_EXPANDING.
		errorBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorBroadcastIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent reaches onHandleIntent, which sends every broadcast through
		// it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// A cancel request stops the running loader and expander.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not interrupted when the service is destroyed.
		if (status != PlaylistManagerStatus.SAVING && 
				loader != null && 
				(loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String actionCode = intent.getAction();
			if (ACTION_LOAD.equals(actionCode)) {
				// LOADING is stored before validation, so a bad file name moves straight from
				// LOADING to ERROR_LOADING.
				setStatus(PlaylistManagerStatus.LOADING);
				final String filename = 
					intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = 
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
					DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist loadedPlaylist = 
					loadPlaylist(filename, maxAgeMillis);
				// Cancellation is checked after the load returns and wins over a playlist that was
				// loaded anyway.
				if (this.cancelled || (loader != null && loader.isCancelled()) 
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Success: the loaded playlist becomes the shared one, and its id and file name
				// are broadcast.
				if (loadedPlaylist != null) {
					if (loadedPlaylist != null) {
						final Intent intentBroadcast = 
							new Intent();
						intentBroadcast.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
						intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

						setCurrentPlaylist(loadedPlaylist);
						intentBroadcast.putExtra(EXTRA_FILENAME, 
							filename);
						intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, 
							loadedPlaylist.id);
						broadcastManager.sendBroadcast(intentBroadcast);
					}
					return;
				}
				// Nothing was loaded; tell the subscribers why.
				final Intent intentBroadcast = 
					new Intent();
				intentBroadcast.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
				intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

				// The status extra is the one loadPlaylist left behind, such as STALE, NOT_FOUND
				// or ERROR_LOADING.
				intentBroadcast.putExtra(EXTRA_STATUS, status.name());
				intentBroadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intentBroadcast);
			} else if (ACTION_EXPAND.equals(actionCode)) {
				setStatus(PlaylistManagerStatus.EXPANDING);
				// First get the currently active playlist
				Playlist expandedPlaylist = null;
				// Expansion works on the shared playlist, so a load or an earlier
				// setCurrentPlaylist must come first.
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Each id defaults to 0; all four must name string-array resources, since
				// getStringArray throws Resources.NotFoundException for an id it cannot find.
				final int filesResId = 
					intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = 
					intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = 
					intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = 
					intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filenameToSaveTo = 
					intent.getStringExtra(EXTRA_FILENAME);
				// An empty name turns the save off; a missing name still leaves the flag on, and
				// savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = 
					"".equals(filenameToSaveTo) ? 
					false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
					false);
				if (this.cancelled) {
					setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
					broadcastError(null, 
						playlist.id);
					return;
				} else if (playlist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						// The expander copies the playlist's id, title and metadata, then builds a
						// new playlist from the four arrays; the field lets a cancel reach it.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander == null) {
							expandedPlaylist = null;
						} else {
							expander.type = playlist.type;
							expander.description = playlist.description;
							expander.category = playlist.category;
							expander.flags = playlist.flags;
							expander.className = playlist.className;
							expandedPlaylist = 
								expander.addTracks(
									resources.getStringArray(filesResId), 
									resources.getStringArray(titlesResId), 
									resources.getStringArray(descriptionsResId), 
									resources.getStringArray(trackTypesResId))
									.build();
						}
					}
				}
				// Checked after build returns, so a cancellation during expansion drops the
				// result.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
					broadcastError(null, 
						playlist.id);
					return;
				}
				if (expandedPlaylist != null) {
					// Order: AudioService first, then the shared field and the broadcast, then an
					// optional save, whose status SAVING then SAVED replaces EXPANDED.
					setStatus(PlaylistManagerStatus.EXPANDED);
					// The service gets the expanded copy, which also becomes the shared one.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						final Intent intentBroadcast = 
							new Intent();
						intentBroadcast.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
						intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

						setCurrentPlaylist(expandedPlaylist);
						intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, 
							expandedPlaylist.id);
						broadcastManager.sendBroadcast(intentBroadcast);
					}
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, 
								filenameToSaveTo);
					}
				} else {
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null, 
						playlist.id);
				}
			} else if (ACTION_SAVE.equals(actionCode)) {
				// Do a save as requested
				setStatus(PlaylistManagerStatus.SAVING);
				// Saves the shared playlist; if none is set, savePlaylist reports ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String saveFilename = 
					intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, saveFilename);
			} else if (ACTION_CANCEL.equals(actionCode)) {
				// The cancel work was already done in onStartCommand.
				return;
			}
		}
	}

	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile PlaylistManagerStatus status = 
		PlaylistManagerStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	private volatile boolean cancelled;
}
