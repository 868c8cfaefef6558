/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a field
 * and in private SharedPreferences, so other components can poll it through the static is… helpers
 * without holding the service. The last loaded or expanded playlist sits in a static field shared
 * with callers, and EXPAND and SAVE work on that field, so a successful LOAD has to come first. A
 * CANCEL intent is acted on in onStartCommand on the main thread, where it flags the running
 * loader or expander while the worker is still busy.
 */
package com.mivorio.dev137436.app222557;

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

public class Radio87359_PlaylistManager extends IntentService {

	private static final String PREFS_NAME = "com.mivorio.dev137436.app222557.Radio87359.PlaylistManager";

	private static final String ACTION_LOAD = "com.mivorio.dev137436.app222557.Radio87359.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev137436.app222557.Radio87359.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev137436.app222557.Radio87359.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev137436.app222557.Radio87359.PlaylistManager.action.CANCEL";

	private static final String ACTION_PLAYLIST_LOADED_BROADCAST = "com.mivorio.dev137436.app222557.Radio87359.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED_BROADCAST = "com.mivorio.dev137436.app222557.Radio87359.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED_BROADCAST = "com.mivorio.dev137436.app222557.Radio87359.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED_BROADCAST = "com.mivorio.dev137436.app222557.Radio87359.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_ERROR_BROADCAST = "com.mivorio.dev137436.app222557.Radio87359.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev137436.app222557.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev137436.app222557.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev137436.app222557.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app222557.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev137436.app222557.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev137436.app222557.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app222557.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app222557.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app222557.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Process-wide playlist. It is set by the loaded and expanded broadcast helpers and by
	 * setLoadedPlaylist, and read by EXPAND and SAVE.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy read and cancel these from the main thread
	 * while onHandleIntent replaces them on the worker thread. The loader field is also reused for
	 * saving.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set by a CANCEL intent and never cleared within this service instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	
	public Radio87359_PlaylistManager() {
		super("Radio87359_PlaylistManager");
	}
	
	/**
	 * Every ACTION_ and broadcast string above begins with this prefix.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev137436.app222557.Radio87359.PlaylistManager.";
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Local broadcasts stay within this process; every broadcast helper below needs this
		// manager set first.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone during SAVING because savePlaylist reuses this field, so a save
		// in progress is not cancelled when the service is destroyed.
		if(status != PlaylistStatus.SAVING 
				&& loader != null 
				&& (loader.isPending() || loader.isRunning()))
			loader.cancelState = Playlist.PlaylistLoader.LoaderCancelState.CANCELLED;
		if(expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null) {
			return;
		}
		final String action = intent.getAction();
		if(ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// defaults to one day
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			// A missing or empty filename fails at once with ERROR_LOADING; when it is null the
			// error broadcast carries no filename extra.
			if(filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				final Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation takes priority over a result: a playlist that did load is still
				// dropped if CANCEL arrived meanwhile.
				if(cancelled 
						|| (loader != null && loader.isCancelled()) 
						|| (expander != null && expander.isCancelled())
						) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if(playlist != null) {
					broadcastPlaylistLoaded(filename, playlist);
				} else {
					// Reached with status NOT_FOUND, STALE or ERROR_LOADING from loadPlaylist, or
					// still LOADING when the loader failed without throwing; the status name
					// travels in the broadcast.
					broadcastPlaylistNotLoaded(filename);
				}
			}
		} else if(ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion needs a playlist already loaded in this process; without one it fails with
			// ERROR_EXPANDING and sends no filename or id.
			final Playlist current = loadedPlaylist;
			if(current == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = current.id;
			Playlist expanded = null;
			// All four resource-id extras must be supplied: a missing one reads as 0, for which
			// getStringArray throws Resources.NotFoundException.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
			boolean saveAfterExpanding = false;
			// A null filename also passes this test, so the flag is read; savePlaylist then
			// rejects the null name with ERROR_SAVING.
			if(!"".equals(saveFilename)) {
				saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			}
			if(cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, current.id);
				return;
			} else if(current != null) {
				final Resources res = getResources();
				if(res != null) {
					// The expander copies folder, load mode, playback order and repeat mode from
					// the current playlist, so the expanded playlist keeps those settings.
					expander = new Playlist.PlaylistExpander(current.id, current.playlistName);
					if(expander != null) {
						final String[] fileCodes = res.getStringArray(filesResId);
						final String[] titles = res.getStringArray(titlesResId);
						final String[] descrs = res.getStringArray(descriptionsResId);
						final String[] types = res.getStringArray(trackTypesResId);
						expander.path = current.folder;
						expander.loadMode = current.loadMode;
						expander.playbackOrder = current.playbackOrder;
						expander.repeatMode = current.repeatMode;
						expanded = expander.expand(fileCodes, titles, descrs, types).build();
					}
				}
			}
			
			// Checked before the result, so a playlist built after a CANCEL is discarded and
			// reported as CANCELLED_EXPANDING.
			if(expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if(expanded != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the pre-expansion playlist, and only then does the
				// broadcast swap loadedPlaylist to the expanded one.
				AudioService.onPlaylistExpanded(current);
				broadcastPlaylistExpanded(current, expanded);
				if(saveAfterExpanding) {
					// Saves the expanded playlist directly, replacing the loader field, and sends
					// its own saved or error broadcast.
					savePlaylist(expanded, saveFilename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if(ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever loadedPlaylist holds; a null playlist or filename ends in
			// ERROR_SAVING.
			savePlaylist(loadedPlaylist, filename);
		} else if(ACTION_CANCEL.equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			if(ACTION_CANCEL.equals(intent.getAction())) {
				// This runs on the main thread as soon as the intent arrives, so the worker sees
				// these flags while an earlier LOAD or EXPAND is still running. The CANCEL intent
				// is then queued as usual and does nothing in onHandleIntent.
				cancelled = true;
				if(loader != null) {
					loader.cancelState = Playlist.PlaylistLoader.LoaderCancelState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				// Requests the stop; onDestroy then cancels whatever is still pending.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// The timestamp is taken before loading, so the age runs from the file's creation
				// time to the start of this request.
				final long timestamp = System.currentTimeMillis();
				loader.load(this, filename);
				if(!loader.isCancelled()
						&& !loader.hasFailed()) {
					final long age = timestamp - loader.createdMillis;
					// A maxAge of 0 or less accepts any age, which is what createLoadIntent asks
					// for. With the one-day default, a file created 30 hours earlier gives an age
					// of 108,000,000 ms, which exceeds 86,400,000, so it is STALE. A negative age
					// is STALE too unless maxAge <= 0.
					if(maxAge <= 0L || (age >= 0L && age <= maxAge)) {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before its superclass IOException, so a missing
				// file is reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The save loader takes over the shared field; onDestroy recognises this case through
		// status SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if(loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * These static checks read the persisted status, so they work from any context without a
	 * reference to the service.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		final PlaylistStatus s = readStatus(ctx);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		final PlaylistStatus s = readStatus(ctx);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}
	
	private void saveStatus(String key, PlaylistStatus s) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(key, s.name());
				// commit writes synchronously, so a readStatus call from another component sees
				// the new value once setStatus returns.
				editor.commit();
			}
		}
	}
	
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Returns UNKNOWN when no status has been stored yet.
		if(prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	private void setStatus(PlaylistStatus s) {
		// The field feeds the broadcasts and onDestroy; the persisted copy feeds the static
		// readers.
		status = s;
		saveStatus("STATUS", s);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if(playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_LOADED_BROADCAST);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The static playlist is published here, so a successful load both stores it and
			// announces it.
			loadedPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_NOT_LOADED_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistExpanded(Playlist oldPlaylist, Playlist newPlaylist) {
		if(oldPlaylist != null) {
			final Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_EXPANDED_BROADCAST);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The expanded playlist replaces the old one only when an old one is passed, and the
			// broadcast carries the new id.
			loadedPlaylist = newPlaylist;
			intent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// One error action covers load, expand, save and cancel failures, so receivers tell them
		// apart by this status name.
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * Max age 0 turns off the freshness check, so a stored file of any age loads.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, ctx, Radio87359_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
}
