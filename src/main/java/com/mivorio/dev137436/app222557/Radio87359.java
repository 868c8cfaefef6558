/*
 * Shows a radio playlist in a RecyclerView and drives a bound AudioService. Play, pause, stop,
 * previous and next are sent as start-service intents, and the service's local broadcasts are
 * mirrored into the control bar: title, elapsed time, seek bar, play/pause buttons, and a time
 * display that blinks while paused. When the list is not expandable, it is built straight from
 * resource arrays; otherwise Radio87359_PlaylistManager loads, expands or saves it in the
 * background, passes the list through its static loaded-playlist slot, and reports back by
 * broadcast. A bound AudioCacheService keeps each track's cache state, and CacheSyncTask brings
 * that state in line with files on storage and with playback. Bindings and receivers are set up in
 * onStart and released in onStop, while context-menu actions cover track info dialogs, sound
 * settings behind permission prompts, sharing and downloads.
 */
package com.mivorio.dev137436.app222557;

import android.Manifest;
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
import android.content.res.AssetFileDescriptor;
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
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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

/**
 * Takes three kinds of callbacks: clicks from the control bar buttons, row taps from
 * AudioListAdapter, and row context menus, which onCreateTrackContextMenu builds and
 * onContextItemSelected answers.
 */
public class Radio87359 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener,
		AudioListAdapter.ContextMenuListener
{

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Each receiver field is null while unregistered; onStart registers it only when null, and
	 * onStop unregisters it and sets it back to null.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * The list on screen. It can stay null after onCreate while the playlist manager is still
	 * loading, and it is replaced whenever a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast brings
	 * a new list.
	 */
	private Playlist playlist;
	/**
	 * Set by the connection callback and cleared only in onDestroy, so it can still be non-null
	 * after onStop has unbound or after the service disconnected.
	 */
	private AudioService audioService;
	/**
	 * True from onServiceConnected until onStop or onServiceDisconnected; onStop unbinds only
	 * while it is true.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as a bind is requested, so onStart does not bind a second time while a
	 * connection is still pending; onStop clears it together with serviceBound.
	 */
	private boolean bindRequested = false;
	/**
	 * Each of these four flags gates both a context-menu entry added in onCreateTrackContextMenu
	 * and the matching group handled in onContextItemSelected.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = false;
	/**
	 * When false, onCreateOptionsMenu removes the share item from the options menu entirely.
	 */
	private boolean shareOnToolbar = false;
	/**
	 * Keeps the refresh item in the options menu; it is saved in the instance state and set
	 * whenever the list is expandable.
	 */
	private boolean needRefresh = false;
	private boolean playlistExpandable;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainedInstance;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a request to show refresh progress made before the menu existed;
	 * onCreateOptionsMenu shows the progress once the refresh item is found.
	 */
	private boolean progressWhenReady;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * The visibility the next blink tick applies to the elapsed-time view.
	 */
	private boolean titleBlinkVisible = false;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	/**
	 * Static, so one checker is shared by every instance of this screen.
	 */
	private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();
	private int toolbarColor;
	/**
	 * ARGB colours with alpha 0xDF on white, used until applyToolbarColor resolves the theme's
	 * colours.
	 */
	private int toolbarTextColor = 0xDFFFFFFF;
	private int toolbarTintColor = 0xDFFFFFFF;
	private static boolean enabled = true;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlaybackMode playerMode = PlaybackMode.STREAM;
	private SeekBar seekBar;
	/**
	 * One Toast is reused, so a new message replaces the text of the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private CacheManager cacheLoader;
	/**
	 * At most one sync runs at a time: startCacheSync cancels the previous task before starting
	 * another.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * The last text given to setTrackTitle. It is saved in the instance state and restored in
	 * onCreate, so the title survives recreation even before the service reconnects.
	 */
	private String statusText;
	/**
	 * Content view of dialog 2, inflated in onCreateDialog and refilled each time onPrepareDialog
	 * runs for that dialog.
	 */
	private View trackInfoView;
	/**
	 * Filled by setTrackInfo and read by onPrepareDialog(2); all of them go through the instance
	 * state so a reopened dialog shows the same text.
	 */
	int trackInfoScrollY;
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	/**
	 * The track whose info dialog 3 is looking up. It is saved as a parcelable so a lookup under
	 * way restarts after recreation.
	 */
	AudioItem pendingTrack;
	/**
	 * The running lookup; the progress dialog's cancel listener and onDestroy cancel it.
	 */
	MetadataTask trackInfoTask;
	/**
	 * A live stream whose uri equals this value is given empty info without a remote lookup. Being
	 * volatile, a write from any thread is seen by the UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * True while dialog 2 should be on screen; the dialog's OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * The app name's string resource for the share texts. -1 marks it as not yet resolved;
	 * onCreate fills it from AppInfo only in that case.
	 */
	int appStringRes = -1;
	/**
	 * A sound-setting request waiting for permission screens or dialogs; -1 in either field means
	 * there is none.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestTrack = -1;
	// toggles the visibility of the elapsed time while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// The timer can tick before setTimeText has found the view; those ticks are skipped.
			if (timeCurrentView != null)
			{
				if (titleBlinkVisible)
				{
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else
				{
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				// The flag flips after it is applied, so successive ticks alternate between
				// visible and invisible.
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});
	/**
	 * Created on the thread that builds the activity, so runnables posted from task callbacks run
	 * on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * display rotation when the activity was created
	 */
	private int displayRotation = -1;
	/**
	 * Pulls the position once a second and reposts itself only while the service reports playing,
	 * so pausing or stopping ends the loop on its own; updateNowPlaying starts it again.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int seekPosition = audioService.getPosition();
					// -1 means the service has no position, so the time is shown as 0:00.
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						setTimeText(TimeFormat.format(seekPosition));
					}
					else
					{
						seekBar.setProgress(seekPosition);
						setTimeText("0:00");
					}
					// The next tick is posted on whichever view is present, the seek bar if found,
					// otherwise the time text.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(this, 1000L);
					}
				}
				else
				{
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1)
					{
						setTimeText(TimeFormat.format(seekPosition));
					}
					else
					{
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						// setTimeText just above looked up timeCurrentView, so the tick is posted
						// on the view it updated.
						timeCurrentView.postDelayed(this, 1000L);
					}
				}
			}
		}
	};
	/**
	 * The list position to start once the service is connected, taken from the AutoPlayTrack
	 * intent extra; -1 means none.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Asks for track 0 to be played once service and list are ready; cleared after one use.
	 */
	private boolean autoPlayPending;
	/**
	 * Hands over the AudioService instance and reconciles the service's playlist with this
	 * screen's list.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{

		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder carries a reference to the service; get() can yield null, which later
			// code checks before use.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			// Called before the playlist reconciliation below, so the bar reflects whatever the
			// service was already doing.
			updateNowPlaying();
			// A connection to a paused service on this list resumes the blinking time.
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinkTimer != null)
				{
					blinkTimer.start();
				}
			}
			if (playlist != null && audioService != null)
			{
				// Get the service's current playlist; it is null or empty if
				// the service has none.
				Playlist serviceList = audioService.getPlaylist();
				// The service holds a non-empty list. Only when it is the same as ours is the
				// service's instance adopted, so both sides share one current index and state; a
				// different list is left alone.
				if (serviceList != null && serviceList.size() != 0)
				{
					if (playlist.isSameAs(serviceList))
					{
						playlist = serviceList;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(serviceList);
						}
					}
				}
				else
				{
					// The service has no list, so it is given ours, with the same player type and
					// auto-play settings as elsewhere.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// An explicit track from the launch intent wins over a pending request for track
				// 0; both are one-shot and cleared here.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else
				{
					// Reached only when no explicit track was requested.
					if (autoPlayPending)
					{
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps the old reference.
			serviceBound = false;
		}

	};
	/**
	 * Once bound, points the cache service at its files, merges this screen's cache file, and runs
	 * a first cache sync.
	 */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// The file names are fixed; loadMergeCache adds this screen's own cache data to the
			// current one.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadMergeCache("Radio87359_cache.dat");
			// The sync needs audioCacheService, which is why it runs here once the binding is
			// complete.
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			// Clears cacheLoader along with the flag; audioCacheService itself keeps its old
			// reference.
			cacheLoader = null;
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must be set before onStart registers the receivers and before onStop unregisters them.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio87359_activity_title);
		// The stub in audio_main is replaced by the radio controls; if inflation yields nothing,
		// the stub is hidden.
		ViewStub stub = ((ViewStub) findViewById(R.id.music_controls));
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps whatever id the inflated layout's root already has.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		// Buttons are looked up only if not already cached, and listeners are attached only if the
		// layout has them.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null)
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Row changes do not resize the RecyclerView, so it can skip relayout of itself.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appStringRes == -1)
		{
			appStringRes = AppInfo.getAppNameResId(this);
		}
		// True when a track info dialog was open or a lookup was pending at save time; it forces a
		// fresh playlist load below.
		boolean restoringTrackInfo = false;
		if (savedInstanceState != null)
		{
			// Keys here must match those written in onSaveInstanceState.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restoringTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null)
			{
				restoringTrackInfo = true;
			}
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");

			// the ScrollView has not yet been restored, so get the saved value
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Restores the bar's title right away, before the service reconnects.
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null)
		{
			// -1 means no track was requested.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// Cleared here; the connection callback and refreshList read it together with
		// autoPlayTrack.
		autoPlayPending = false;
		// While the manager is still loading or expanding, the list arrives later through
		// PlaylistManagerReceiver.
		boolean playlistLoading = Radio87359_PlaylistManager.isLoadingOrExpanding(this);
		if (playlistLoading == true)
		{
			// On a fresh start the flags are computed here; on recreation they were restored from
			// the saved state above.
			if (savedInstanceState == null)
			{
				// collect tracks from static lists
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio87359_track_types,
						R.array.Radio87359_track_files);
				// assume tracks have changed
				needRefresh = playlistExpandable;
				// Playlist is not yet available, will be in broadcast receiver
			}
			// Progress is shown only for an expansion, not for a plain load.
			if (Radio87359_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}
		else
		{
			// Not loading: an expandable list is requested from the manager, while a fixed list is
			// built here synchronously.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio87359_track_types,
					R.array.Radio87359_track_files);
			if (playlistExpandable)
			{
				// assume tracks have changed
				needRefresh = true;
				// This value is sent as the MAX_AGE extra. It is 0 when track info is being
				// restored, otherwise one day.
				long minAgeMillis = showingTrackInfo || restoringTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS;
				startPlaylistLoad(minAgeMillis);
			}
			else
			{
				// Builds the list from the parallel resource arrays of files, titles, descriptions
				// and types; the folder path is the asset folder that the info lookup also uses.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio87359/radio_playlist_4";
				expander = expander.fromResources(this, R.array.Radio87359_track_files, R.array.Radio87359_track_titles,
						R.array.Radio87359_track_descriptions, R.array.Radio87359_track_types);
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.playbackOrder = getPlaybackOrder();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();
				// Repeat always starts OFF, while the order comes from getPlaybackOrder, so a
				// saved shuffle choice carries over.
				playlist = expander.build();
				refreshList();
			}
		}
		// Volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// The current rotation is stored when a display is available; otherwise displayRotation
		// stays -1.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
		// -1 makes applyToolbarColor take the text colour from the toolbar theme.
		applyToolbarColor(-1);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Null or empty text is ignored.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			// The Toast is made once with empty text and then reused for every later message.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * statusText is stored even when the view cannot be found, so onSaveInstanceState still keeps
	 * the latest text.
	 */
	private void setTrackTitle(String text)
	{
		// Kept for onSaveInstanceState and for the Stopped and NOW_PLAYING_TEXT_CHANGED handling
		// in AudioServiceReceiver.
		statusText = text;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	private static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
		// A missing TelephonyManager counts as having telephony. PHONE_TYPE_NONE means the device
		// cannot make calls.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Before Android 6.0 writing system settings needs no runtime grant, so true is returned.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Maps a RingtoneManager type to its display name for the error toasts of setRingtoneFor.
	 */
	private String ringtoneTypeName(int ringtoneType)
	{
		int id = 0;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_ALARM:
			{
				id = R.string.alarm_sound;
				break;
			}

			case RingtoneManager.TYPE_RINGTONE:
			{
				id = R.string.ringtone;
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION:
			{
				id = R.string.notification_sound;
				break;
			}

			// Only the three types above are accepted; any other value throws.
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		return getString(id);
	}

	private void setTimeText(String timeString)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(timeString);
		}
	}

	/**
	 * Exactly one of play and pause ends up visible. Example: with showPause true but the service
	 * playing another playlist, isPlaying is false and the play button shows.
	 */
	private void updatePlayPauseButtons(boolean showPause)
	{
		// The pause button is shown only when playback is running and the service holds this
		// screen's list.
		boolean isPlaying = showPause && isPlayingThisPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (isPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (isPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Needs both a bound service and an adapter item at itemPosition; otherwise only the list's
	 * current index moves.
	 */
	private void playTrack(int itemPosition)
	{
		if (playlist != null)
		{
			// The index is set before the service gets the list, so the service starts from this
			// track.
			playlist.setCurrentIndex(itemPosition);
		}
		// The track is looked up through the adapter, so a position with no row plays nothing.
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem track = adapter != null ? adapter.getItem(itemPosition) : null;
		if (track != null && audioService != null)
		{
			// The service is given this list before the play intent, and the TRACK_INDEX extra
			// names the position.
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			// Starting the service as well as binding keeps playback running after onStop unbinds.
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.mivorio.dev137436.app222557.extra.TRACK_INDEX", itemPosition);
			startService(serviceIntent);
			// Clearing the cached view makes updateNowPlaying write the service's now-playing text
			// again.
			trackTitleView = null;
			// audioService can be non-null while unbound, after a disconnect; binding again gets
			// onServiceConnected, which refreshes the bar.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
			}
			else
			{
				updateNowPlaying();
			}
		}
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
	 * receiver start an expansion instead.
	 */
	private void startPlaylistLoad(long minAgeMillis)
	{
		Intent intent = new Intent("com.mivorio.dev137436.app222557.Radio87359.PlaylistManager.action.LOAD", null, this,
				Radio87359_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev137436.app222557.PlaylistManager.extra.FILENAME", "Radio87359_playlist.json");
		// The argument is sent as the MAX_AGE extra. Example: 0 from onCreate when restoring track
		// info, DAY_IN_MILLIS otherwise.
		intent.putExtra("com.mivorio.dev137436.app222557.PlaylistManager.extra.MAX_AGE_MILLISECS", minAgeMillis);
		startService(intent);
	}

	/**
	 * Shows the current list and then handles any pending auto-play. Rows are only redrawn when
	 * there is no view yet; auto-play waits for both a list and a service.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}
		// The first call creates the adapter; later calls only swap its list, so the adapter and
		// its callbacks stay the same.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio87359));
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		// Scroll and cache sync run for every list, even when no service is bound yet.
		restoreScrollPosition();
		startCacheSync();
		if (playlist != null && audioService != null)
		{
			// Precedence makes the test read stopped, or paused on another list. Example: the
			// service is playing another list, so neither holds and the requested track is dropped
			// unplayed.
			if (autoPlayTrack >= 0)
			{
				boolean onSameList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !onSameList)
				{
					playTrack(autoPlayTrack);
				}
				// Cleared whether or not the track was started, so a later refresh does not replay
				// it.
				autoPlayTrack = -1;
			}
			else
			{
				// Without an explicit track, a pending request starts track 0 under the same
				// stopped-or-paused-elsewhere rule.
				if (autoPlayPending)
				{
					boolean onSameList = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || audioService.isPaused() && !onSameList)
					{
						playTrack(0);
					}
				}
				else
				{
					// Nothing was pending, so the flag needs no reset.
					return;
				}
			}
			autoPlayPending = false;
		}
	}

	/** Checks the playlist's cache states against the disk and the player, replacing a check under way. */
	private void startCacheSync()
	{
		// Cancelling with interruption lets the loops in doInBackground stop at their next
		// isCancelled check.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
		}
		cacheTask = new CacheSyncTask();
		// The task reads everything through this reference, so it must be set before execute.
		cacheTask.radio = this;
		cacheTask.execute();
	}

	/**
	 * A named preferences file for play order and repeat, separate from the activity-private file
	 * that saveListPosition uses.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.mivorio.dev137436.app222557.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The saved preference wins. Without one, the order falls back to this screen's list, then the
	 * service, then SEQUENTIAL.
	 */
	private Playlist.PlaybackOrder getPlaybackOrder()
	{
		String savedOrder = getPrefs().getString("PLAYLIST_MODE", null);
		// Enum.valueOf throws for a saved name that is not a PlaybackOrder constant.
		Playlist.PlaybackOrder order = savedOrder != null ? Playlist.PlaybackOrder.valueOf(savedOrder) : null;
		// Example: no saved order and no list yet, but a bound service in SHUFFLE, gives SHUFFLE.
		if (order == null)
		{
			if (playlist != null)
			{
				order = playlist.playbackOrder;
			}
			else if (audioService != null)
			{
				order = audioService.getPlaybackOrder();
			}
			else
			{
				order = Playlist.PlaybackOrder.SEQUENTIAL;
			}
		}
		return order;
	}

	/**
	 * The order goes onto both this list and the service's list, which can be the same object, and
	 * is then persisted so getPlaybackOrder returns it later.
	 */
	private void setShuffleMode(Playlist.PlaybackOrder order, String message)
	{
		if (playlist != null)
		{
			playlist.playbackOrder = order;
		}
		// The service may hold another list or none; either way it gets the new order when
		// present.
		Playlist svc = null;
		if (audioService != null)
		{
			svc = audioService.getPlaylist();
		}
		if (svc != null)
		{
			svc.playbackOrder = order;
		}
		// commit writes synchronously on the UI thread, so the next getPlaybackOrder call already
		// reads the new value.
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString("PLAYLIST_MODE", order.name());
				ed.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * The repeat mode goes through the service's setter and onto this list, then is stored under
	 * REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString("REPEAT_MODE", repeatMode.name());
				ed.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected boolean isParentReachable()
	{
		return themeChecker.isTheme(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Stores the top fully visible row plus the list's player state and current index in the
	 * activity-private preferences.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION, when no row is completely visible (for example an empty list), is
			// stored as 0.
			if (firstVisibleIndex == RecyclerView.NO_POSITION)
			{
				firstVisibleIndex = 0;
			}
			// getPreferences is private to this activity, unlike the shared file from getPrefs.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null)
				{
					ed.putInt("listIndex", firstVisibleIndex);
					if (playlist != null)
					{
						ed.putString("playerState", playlist.playerState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	/**
	 * Scrolls to the stored row, or to row 0 when nothing was stored.
	 */
	private void restoreScrollPosition()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int firstVisibleIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(firstVisibleIndex);
			}
		}
	}

	/**
	 * Row taps play the tapped track.
	 */
	@Override
	public void onItemClick(int itemPosition)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (itemPosition < 0)
		{
			return;
		}
		playTrack(itemPosition);
		eventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * True whenever the service holds a list that isSameAs this one, whether it is playing, paused
	 * or stopped.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Refreshes the bar only while the service holds this list, and starts the once-a-second
	 * progress updater when it is playing.
	 */
	private void updateNowPlaying()
	{
		if (audioService != null && isPlayingThisPlaylist())
		{
			// Looked up here too, not only once stopped, so the bar follows the first track.
			if (seekBar == null)
			{
				seekBar = (SeekBar) findViewById(R.id.seekbar);
			}
			// Without a current track, the time reads 0:00 and the title is left as it is.
			if (audioService.hasCurrentTrack())
			{
				// The title is written only after playTrack or onStop have cleared the cached
				// view, so other status text is not overwritten on every call.
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				int seek = audioService.getPosition();
				setTimeText(seek != -1 ? TimeFormat.format(seek) : "0:00");
				// The first update runs one second from now; progressUpdater then reposts itself
				// while playing.
				if (audioService.isPlaying())
				{
					if (timeCurrentView != null)
					{
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
			else
			{
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Saves the scroll position and track on every pause, so restoreScrollPosition can bring them
	 * back.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		saveListPosition();
		retainedInstance = false;
	}

	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettings.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returning from that screen continues with the storage step only if the grant was given
		// and a request is still held.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				// Both fields must still be set; a cancelled dialog has already reset them to -1.
				if (pendingRequestCode != -1 && pendingRequestTrack != -1)
				{
					requestStoragePermission(pendingRequestCode, pendingRequestTrack);
				}
			}
			else
			{
				// Without the grant, the held request is dropped.
				pendingRequestCode = -1;
				pendingRequestTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * For an expandable list, restarting after a stop asks the manager again, based on the status
	 * it saved.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			// AdHelper's state is reset before the reload.
			AdHelper.reset();
			PlaylistStatus status = Radio87359_PlaylistManager.readStatus(this);
			// An expanded list is expanded again from resources. A saved list is reloaded only if
			// it is at most DAY_IN_MILLIS old.
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// load the previously saved playlist - if it is less than a day
				// old
				startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * The list goes to the manager through its static slot, and the intent carries only the file
	 * name, so the slot is filled before the service starts.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev137436.app222557.Radio87359.PlaylistManager.action.SAVE", null, this,
				Radio87359_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev137436.app222557.PlaylistManager.extra.FILENAME", "Radio87359_playlist.json");
		// Set before startService, so the manager can find the list when the intent arrives.
		Radio87359_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Expands the refresh item's action view if the menu exists; otherwise progressWhenReady
	 * records the request for onCreateOptionsMenu.
	 */
	private void showRefreshProgress()
	{
		boolean wait = refreshMenuItem != null;
		if (wait)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			wait = false;
		}
		else
		{
			wait = true;
		}
		// Example: with no menu yet, wait becomes true and is applied once the menu is created.
		progressWhenReady = wait;
	}

	/**
	 * Collapses the refresh progress and drops any request still waiting for the menu.
	 */
	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Marks that the activity is being recreated for a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Everything written here is read back in onCreate under the same keys.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingTrack != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is taken from the open dialog; otherwise the last saved value is not
		// written again.
		if (showingTrackInfo && trackInfoView != null)
		{
			View infoScrollView = trackInfoView.findViewById(R.id.scrollview);
			if (infoScrollView != null)
			{
				trackInfoScrollY = infoScrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.infoTitle);
		outState.putString("TrackInfoAlbum", this.infoAlbum);
		outState.putString("TrackInfoArtist", this.infoArtist);
		outState.putString("TrackInfoYear", this.infoYear);
		outState.putString("TrackInfoShoutcast", this.infoShoutcast);
		outState.putString("TrackInfoDescription", this.infoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * The list is saved only when the manager is not already saving or expanding, which would save
	 * it anyway.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		// Checked first, while playlist is still the list being shown.
		if (playlistExpandable && !Radio87359_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		// The cache sync stops with the screen; onStart and the cache connection start a new one.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Both flags are reset together, so the next onStart binds again.
		if (serviceBound)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Unbinding is skipped when bindService had failed, since cacheBound then stayed false.
		if (cacheBound)
		{
			unbindService(audioCacheServiceConnection);
			cacheBound = false;
		}
		if (audioCacheServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		// Dropping the cached views makes the next onStart look them up again and rewrite the
		// title through updateNowPlaying.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	/**
	 * Cancels a running info lookup and drops the service reference before the superclass tears
	 * down.
	 */
	@Override
	public void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Returns "radio_event".
	 */
	private static String eventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Fills the manager's static slot with a list holding only settings (path, order, repeat,
	 * owner), then asks the manager to fill it from the resource arrays and save it afterwards.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev137436.app222557.Radio87359.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio87359_PlaylistManager.class);
		// The same path and settings as the fixed list in onCreate, so an expanded list matches
		// one built from resources.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio87359/radio_playlist_4";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.playbackOrder = getPlaybackOrder();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		// The slot must be filled before startService, since the manager expands the list it finds
		// there.
		Radio87359_PlaylistManager.setLoadedPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev137436.app222557.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio87359_track_files);
		intent.putExtra("com.mivorio.dev137436.app222557.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio87359_track_titles);
		intent.putExtra("com.mivorio.dev137436.app222557.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio87359_track_descriptions);
		intent.putExtra("com.mivorio.dev137436.app222557.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio87359_track_types);
		intent.putExtra("com.mivorio.dev137436.app222557.PlaylistManager.extra.FILENAME", "Radio87359_playlist.json");
		// The manager saves after expanding, which is why the PLAYLIST_EXPANDED branch of the
		// receiver does not call savePlaylist.
		intent.putExtra("com.mivorio.dev137436.app222557.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Shown at once, or deferred until the menu is created.
		showRefreshProgress();
	}

	/**
	 * Places the share item and keeps the refresh item only for expandable lists, replaying any
	 * progress that was requested before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// With shareOnToolbar set, share is pinned to the toolbar with its own icon; otherwise the
		// item is removed.
		if (shareOnToolbar)
		{
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null)
				{
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// refreshMenuItem is kept only while the item is in the menu, so showRefreshProgress knows
		// whether it can expand it.
		if (needRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			// Applies progress requested earlier by onCreate or restored from the saved state.
			if (progressWhenReady)
			{
				showRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Dialog 2 shows track info and dialog 3 shows progress while the info is looked up; every
	 * other id goes to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			// The view is inflated once and reused, since onPrepareDialog refills it each time the
			// dialog is shown.
			case 2:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialogInterface, int which)
							{
								// OK and cancel both clear the flag, so a recreated activity does
								// not reopen the dialog.
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialogInterface)
							{
								showingTrackInfo = false;
							}
						}).create();
				break;
			}
			// An indeterminate spinner; the lookup itself starts in onPrepareDialog(3).
			case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the lookup and removes the dialog, so the next showDialog(3)
				// builds it afresh.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrack = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	/**
	 * For dialog 2 the fields are filled in; for dialog 3 the lookup is started.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// Each optional field shows its heading, divider and text together when non-empty and
		// hides all three otherwise; the title always shows, falling back to a "no title" string.
		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					titleText.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle
							: getString(R.string.track_has_no_title));
				}
				// Any of these views may be missing from the layout, so each is null-checked on
				// its own.
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (infoArtist != null && infoArtist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null)
					{
						artistText.setText(infoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (infoAlbum != null && infoAlbum.length() > 0)
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null)
					{
						albumText.setText(infoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (infoYear != null && infoYear.length() > 0)
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null)
					{
						yearText.setText(infoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (infoShoutcast != null && infoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setText(infoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (infoDescription != null && infoDescription.length() > 0)
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null)
					{
						descriptionText.setText(infoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The saved offset is applied only after layout, when the description
						// gives the view something to scroll.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// restore the scroll position once the layout is done
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						// Returns here after posting the scroll; without a description the method
						// ends at the later return.
						return;
					}
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
				return;
			}
		}
		else if (id == 3)
		{
			// Chooses a lookup by track kind: live stream, asset, or other uri.
			final AudioItem track = pendingTrack;
			if (track != null)
			{
				// Live streams ask the stream's server, except when the uri equals lastBadHtml;
				// such a stream gets empty info straight away.
				if (track.type.isLiveStream())
				{
					// Example: with lastBadHtml equal to track.uri, no task starts and the dialog
					// shows only title and description.
					if (differsFromLastBadHtml(track.uri))
					{
						pendingTrack = track;
						RemoteMetadataTask shoutcastTask = new RemoteMetadataTask(new Radio87359_StatusPageListener(this, track));
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[] { track.uri });
						return;
					}
					// TrackInfo.empty() makes setTrackInfo leave the server status out.
					showTrackInfo(track, TrackInfo.empty());
					return;
				}
				// Recorded so a recreation during the lookup starts it again.
				pendingTrack = track;
				TrackCallback tagListener = new Radio87359_TagCallback(this, track);
				// Asset tracks read tags from a file descriptor opened inside the APK.
				if (track.isAsset())
				{
					AssetMetadataTask assetTask = new AssetMetadataTask(tagListener);
					trackInfoTask = assetTask;
					try
					{
						String fileName = track.uri;
						// A dialog restored on recreation is prepared before the playlist loads
						// again; every list of this screen keeps its assets in its one folder.
						String folder = playlist != null ? playlist.folder : "Radio87359/radio_playlist_4";
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
						return;
					}
					catch (IOException e)
					{
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrack = null;
						if (handler != null)
						{
							handler.post(new Radio87359_ItemInfoFallback(this, track));
						}
						return;
					}
				}
				// Any other track is read from its uri by a background task.
				StreamMetadataTask remoteTask = new StreamMetadataTask(tagListener);
				trackInfoTask = remoteTask;
				remoteTask.execute(new String[] { track.uri });
				return;
			}
			// Without a pending track there is nothing to look up. Removal, with the "unable to get
			// track info" toast, is posted so the dialog is not removed while it is being prepared.
			if (handler != null)
			{
				handler.post(new Radio87359_TrackInfoFailure(this));
			}
		}
	}

	/**
	 * Dialog 2 is made once and then only refilled: a view left scrolled by an earlier track is put
	 * back at its top, since onPrepareDialog(2) scrolls it only when there is a description.
	 */
	void updateTrackInfoLayout()
	{
		if (trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				scrollView.scrollTo(0, 0);
			}
		}
	}

	/** The lookup is over: no task to cancel, and no track to ask about again after recreation. */
	void hideTrackInfoProgress()
	{
		trackInfoTask = null;
		pendingTrack = null;
	}

	/** New info shows from its top. */
	void refreshTrackInfoViews()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Ends a lookup: the task and pending track are cleared at once, and the dialog switch is
	 * posted to the handler, so callers on any thread get it on the UI thread.
	 */
	void showTrackInfo(final AudioItem track, final TrackInfo info)
	{
		trackInfoTask = null;
		pendingTrack = null;
		if (handler != null)
		{
			// Inside the runnable the progress dialog is removed first, then the fields are
			// filled, and only then is dialog 2 shown, which runs onPrepareDialog(2) on the new
			// values.
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Removing, rather than dismissing, means dialog 3 is rebuilt for the next
					// lookup.
					removeDialog(3);
					setTrackInfo(track, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					differsFromLastBadHtml(track.uri);
				}
			});
		}
	}

	/**
	 * Fills the info fields. Stream info adds the song title and a block of server status lines,
	 * while artist, album and year are always cleared, so those rows hide.
	 */
	private void setTrackInfo(AudioItem track, TrackInfo info)
	{
		String shoutcastText;
		// TrackInfo.empty() is compared by identity and acts as the "no stream info" marker.
		if (info != null && info != TrackInfo.empty())
		{
			// Example: track title "Station" and song "News" give "Station", a blank line, then
			// "News".
			String lineSeparator = System.getProperty("line.separator");
			infoTitle = info.getSongTitle().length() > 0
					? track.title + lineSeparator + lineSeparator + info.getSongTitle() : track.title;
			// A non-zero status reads as online, followed by current and unique listeners, peak,
			// maximum and bitrate, one per line.
			shoutcastText = new StringBuilder()
					.append(getString(info.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners),
							Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
		}
		else
		{
			infoTitle = track.title;
			shoutcastText = "";
		}
		// An empty string hides the server block in onPrepareDialog(2).
		infoShoutcast = shoutcastText;
		infoArtist = "";
		infoAlbum = "";
		infoYear = "";
		infoDescription = track.description;
	}

	/**
	 * Null urls count as not differing, so a live stream with no uri gets empty info without a
	 * lookup.
	 */
	private boolean differsFromLastBadHtml(String url)
	{
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Needs a bound cache service and a non-empty path; the service maps the cached name to a file
	 * path, which must exist.
	 */
	private boolean isCachedFileAvailable(String path)
	{
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getFilePath(path)).exists();
	}

	/**
	 * Hands a freshly loaded list to the service, carrying over the service's current track and
	 * player state when the service was playing an equivalent list.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			// Get the service's current playlist; it is null if the service
			// has none.
			Playlist serviceList = audioService.getPlaylist();
			// If the service has no list yet, it simply gets the new one below.
			if (serviceList != null)
			{
				Playlist.prepare();
				// Both callers set playlist to newPlaylist first, so this compares the service's
				// list with the new one.
				if (!serviceList.matches(playlist))
				{
					// A service list that neither matches nor isSameAs the new list belongs
					// elsewhere; the method returns and the service keeps it.
					if (!serviceList.isSameAs(newPlaylist))
					{
						return;
					}
					// The service's index is used only if it still points at the item the service
					// is playing.
					int serviceTrack = serviceList.getCurrentIndex();
					if (serviceTrack == -1
							|| !AudioItem.areSame(serviceList.getItem(serviceTrack), audioService.getCurrentItem()))
					{
						AudioItem track = audioService.getCurrentItem();
						if (track != null)
						{
							// The item is looked up in the new list, first by identity, then by
							// uri. Example: the service was on index 4, and the same uri sits at 6
							// in the new list, so 6 becomes current.
							serviceTrack = newPlaylist.indexOf(track);
							// see if the track uri matches
							if (serviceTrack == -1)
							{
								serviceTrack = newPlaylist.indexOfUri(track.uri);
							}
						}
						else
						{
							serviceTrack = -1;
						}
					}
					// An index that is not valid, such as -1 when the track is gone, leaves the
					// new list's current index as it was.
					if (newPlaylist.isValidIndex(serviceTrack))
					{
						newPlaylist.setCurrentIndex(serviceTrack);
					}
				}
				// Only this branch copies the service's state; a service with no list leaves the
				// new list's state unchanged.
				newPlaylist.playerState = audioService.getState();
			}
			// The player type is 3, the same value this screen passes as PLAYER_TYPE.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Control bar clicks: play, pause and stop go to the service, while previous and next either
	 * go to the service or only move this list's cursor.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			// Play first gives the service this list, then starts the current index, or 0 when
			// there is no list.
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					// The index comes from this list, so a track chosen with previous or next
					// while stopped is the one that plays.
					int track = playlist != null ? playlist.getCurrentIndex() : 0;
					serviceIntent.putExtra("com.mivorio.dev137436.app222557.extra.TRACK_INDEX", track);
					serviceIntent.putExtra("com.mivorio.dev137436.app222557.extra.PLAYER_TYPE", 3);
					startService(serviceIntent);
					eventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			}
			else if (id == R.id.prev)
			{
				// While the service is on this list, the service moves. Otherwise only the local
				// cursor steps back and the rows redraw to show it.
				if (isPlayingThisPlaylist())
				{
					Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(serviceIntent);
				}
				else
				{
					// With no list at all, there is nothing to step through, so an error toast
					// shows.
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// A toggle: SEQUENTIAL becomes SHUFFLE, and any other order becomes SEQUENTIAL.
				if (getPlaybackOrder() == Playlist.PlaybackOrder.SEQUENTIAL)
				{
					setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no list the cycle
				// starts from OFF.
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode)
				{
					case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
				}
			}
		}
	}

	/**
	 * handled marks items consumed here; anything else goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			// The scroll position is saved before the list is rebuilt, so refreshList can restore
			// it.
			case R.id.refresh:
			{
				saveListPosition();
				handled = true;
				expandPlaylist();
				eventName();
				getActivityTitleForAnalytics();
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				handled = true;
				break;
			}
			case R.id.goto_current_track:
			{
				handled = true;
				// -1 means no current track, so a toast shows instead of scrolling.
				if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				}
				else
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				break;
			}
			// The repeat items act only when a list exists, while the shuffle items act even with
			// none.
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			// Builds share text from the service's current track if there is one, otherwise from
			// this list's current item, and falls back to the app name.
			case R.id.share:
			{
				handled = true;
				String shareText = "";
				// hasCurrentTrack is checked against the service, whichever list it holds.
				if (audioService != null && audioService.hasCurrentTrack())
				{
					String trackTitle = audioService.getNowPlayingText();
					boolean hasTitle = trackTitle != null && trackTitle.length() > 0;
					if (hasTitle)
					{
						// The "no track" placeholder does not count as a title.
						hasTitle = !trackTitle.equals(getString(R.string.no_track));
					}
					if (hasTitle)
					{
						shareText = getString(R.string.listening_to, trackTitle);
					}
					// A shareable uri is appended after a space, or stands alone when there is no
					// title.
					AudioItem currentTrack = audioService.getCurrentItem();
					if (currentTrack != null && currentTrack.hasShareableUri())
					{
						if (shareText.length() > 0)
						{
							shareText = shareText + " ";
						}
						shareText = shareText + currentTrack.uri;
					}
				}
				else
				{
					// Without a service track, the list's current item is labelled by
					// buildTrackLabel.
					if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						AudioItem currentTrack = playlist.getCurrentItem();
						shareText = buildTrackLabel(currentTrack);
					}
				}

				// Example: no service and no current item give the listening_to text with the app
				// name.
				if (shareText.length() == 0)
				{
					shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appStringRes));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				break;
			}
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Builds the PendingIntent that the cache service fires to play a downloaded track. It carries
	 * the index, player type, playlist id, manager prefix, optional title, and a nested
	 * PendingIntent that reloads the saved list.
	 */
	private PendingIntent createPlayRequest(AudioItem track, int trackIndex)
	{
		// A fresh request code for each call keeps this PendingIntent from matching an earlier
		// one, which the system would otherwise reuse.
		int requestCode = IdGenerator.nextId();
		Playlist currentPlaylist = playlist;
		String title = track.title;
		Intent intent = new Intent("com.mivorio.dev137436.app222557.audio.action.PLAY", null, this, AudioService.class);
		intent.putExtra("com.mivorio.dev137436.app222557.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.mivorio.dev137436.app222557.extra.PLAYER_TYPE", 3);
		if (currentPlaylist != null)
		{
			intent.putExtra("com.mivorio.dev137436.app222557.extra.PLAYLIST_ID", currentPlaylist.id);
		}
		intent.putExtra("com.mivorio.dev137436.app222557.extra.PLAYLIST_MANAGER_PREFIX",
				Radio87359_PlaylistManager.getActionPrefix());
		if (title != null && !title.isEmpty())
		{
			intent.putExtra("com.mivorio.dev137436.app222557.extra.TITLE", title);
		}
		// The nested load intent gets its own fresh request code for the same reason.
		Intent loadIntent = Radio87359_PlaylistManager.createLoadIntent(this, "Radio87359_playlist.json");
		intent.putExtra("com.mivorio.dev137436.app222557.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
		// Flags 0 keep the default PendingIntent behaviour.
		return PendingIntent.getService(this, requestCode, intent, 0);
	}

	/**
	 * Formats a track for sharing. Example: title "T", artist "A" and year "1999", with no album,
	 * give "T (A, 1999)", then the uri if shareable; all of it goes inside the listening_to
	 * string.
	 */
	private String buildTrackLabel(AudioItem track)
	{
		String label = "";
		if (track != null)
		{
			if (track.title != null && track.title.length() > 0)
			{
				label = track.title;
				String artist = track.artist;
				String album = track.album;
				String year = track.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// The parentheses appear only if at least one of artist, album and year is
				// non-empty, and the parts present are joined by ", ".
				if (hasArtist || hasAlbum || hasYear)
				{
					label = label + " (";
					if (hasArtist)
					{
						label = label + artist;
						if (hasAlbum)
						{
							label = label + ", " + album;
						}
						if (hasYear)
						{
							label = label + ", " + year;
						}
					}
					else
					{
						if (hasAlbum)
						{
							label = label + album;
							if (hasYear)
							{
								label = label + ", " + year;
							}
						}
						else
						{
							if (hasYear)
							{
								label = label + year;
							}
						}
					}
					label = label + ")";
				}
				// Appended after a space, since the label already holds the title.
				if (track.hasShareableUri())
				{
					if (label.length() > 0)
					{
						label = label + " ";
					}
					label = label + track.uri;
				}
			}
			else
			{
				// With no title, the uri alone is used, or an empty label when there is no uri.
				if (track.uri != null && track.uri.length() > 0)
				{
					label = track.uri;
				}
			}
		}
		// Even an empty label is wrapped, so the result is the listening_to text.
		return getString(R.string.listening_to, label);
	}

	/**
	 * Yes and No share one listener, which tells them apart by the which argument.
	 */
	private void showChoiceDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener)
	{
		// The dialog is not managed by onCreateDialog, so it is not restored after recreation.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, clickListener)
				.setNegativeButton(android.R.string.no, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Holds the request, then asks the user to open the write-settings screen; onActivityResult
	 * continues from there.
	 */
	private void requestWriteSettings(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingRequestTrack = trackIndex;
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int which)
			{
				switch (which)
				{
					case Dialog.BUTTON_POSITIVE:
					{
						// Opens the system screen for this package with request code 50, which
						// onActivityResult looks for.
						Intent requestIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						requestIntent.setData(Uri.parse("package:com.mivorio.dev137436.app222557"));
						startActivityForResult(requestIntent, 50);
						break;
					}

					case Dialog.BUTTON_NEGATIVE:
					{
						pendingRequestCode = -1;
						pendingRequestTrack = -1;
						break;
					}

					default:
					{
						pendingRequestCode = -1;
						pendingRequestTrack = -1;
						break;
					}
				}
			}

		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialogInterface)
			{
				pendingRequestCode = -1;
				pendingRequestTrack = -1;
			}

		};
		int dialogMessageId = R.string.write_settings_permission_request;
		showChoiceDialog(getString(dialogMessageId), clickListener, cancelListener);
	}

	/**
	 * Holds the request and makes sure write-external-storage is granted, asking if needed; when
	 * already granted, the sound is set at once.
	 */
	private void requestStoragePermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingRequestTrack = trackIndex;
		int storagePermission = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The request code passed on is the same 1, 2 or 3 that onRequestPermissionsResult
		// switches on.
		if (storagePermission != PackageManager.PERMISSION_GRANTED)
		{
			// When the system says an explanation is due, a yes/no dialog comes first; otherwise
			// the permission is requested directly.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int which)
					{
						switch (which)
						{
							case Dialog.BUTTON_POSITIVE:
							{
								ActivityCompat.requestPermissions(Radio87359.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingRequestCode);
								break;
							}

							case Dialog.BUTTON_NEGATIVE:
							{
								pendingRequestCode = -1;
								pendingRequestTrack = -1;
								break;
							}

							default:
							{
								pendingRequestCode = -1;
								pendingRequestTrack = -1;
								break;
							}
						}
					}

				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						pendingRequestCode = -1;
						pendingRequestTrack = -1;
					}

				};
				int dialogMessageId = R.string.file_save_permission_request;
				showChoiceDialog(getString(dialogMessageId), clickListener, cancelListener);
			}
			else
			{
				// The answer arrives in onRequestPermissionsResult under requestCode.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else
		{
			// Codes 1, 2 and 3 select ringtone, notification sound and alarm sound.
			switch (requestCode)
			{
				case 1:
				{
					setRingtoneFor(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case 2:
				{
					setRingtoneFor(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case 3:
				{
					setRingtoneFor(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			// Cleared after a direct call, since no callback will clear them.
			pendingRequestCode = -1;
			pendingRequestTrack = -1;
		}
	}

	/**
	 * Checks in order that external storage is mounted, a list exists, the index is valid, the
	 * track is not a live stream and, for ringtones, that the device has telephony; the first
	 * failure shows its toast.
	 */
	private void setRingtoneFor(int trackIndex, int ringtoneType)
	{
		// The check is only on mount state; permissions were handled before this call.
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem track;
				if (playlist.isValidIndex(trackIndex))
				{
					track = playlist.getItem(trackIndex);
				}
				else
				{
					track = null;
				}
				if (track != null)
				{
					// A live stream cannot become a sound, so the toast names the sound type asked
					// for.
					if (track.type.isLiveStream())
					{
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					// Notification and alarm sounds are allowed without telephony; only the
					// ringtone is refused.
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// SetRingtoneService gets the track, this list's folder and the type; its
					// reply comes back to SetRingtoneReceiver.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev137436.app222557.SetRingtoneService.AUDIO_ITEM", track);
					intent.putExtra("com.mivorio.dev137436.app222557.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					intent.putExtra("com.mivorio.dev137436.app222557.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * The permission request carries only the code, so the track comes from pendingRequestTrack,
	 * which is cleared afterwards in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				// An empty result array, as when the request is interrupted, counts as denied.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFor(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFor(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFor(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// Also reached after the superclass handled another code.
		pendingRequestCode = -1;
		pendingRequestTrack = -1;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Item ids are list positions, set by onCreateTrackContextMenu. Group ids choose the
		// action.
		int selectedItem = item.getItemId();
		// -1 item ids go straight to the superclass.
		if (selectedItem != -1)
		{
			// Groups 1 to 3 set sounds, 4 shares, 6 shows info, 11 to 13 download or cancel, 14
			// and 15 play, 16 and 17 pause and stop, 18 releases the current track and 19 deletes
			// a cached file.
			switch (item.getGroupId())
			{
				case 1:
				{
					if (ringtoneEnabled)
					{
						// Write-settings access comes first; the storage step follows, directly or
						// after the settings screen.
						if (canWriteSettings())
						{
							requestStoragePermission(1, selectedItem);
						}
						else
						{
							requestWriteSettings(1, selectedItem);
						}
					}
					break;
				}

				case 2:
				{
					if (notificationSoundEnabled)
					{
						if (canWriteSettings())
						{
							requestStoragePermission(2, selectedItem);
						}
						else
						{
							requestWriteSettings(2, selectedItem);
						}
					}
					break;
				}
				case 3:
				{
					if (alarmSoundEnabled)
					{
						if (canWriteSettings())
						{
							requestStoragePermission(3, selectedItem);
						}
						else
						{
							requestWriteSettings(3, selectedItem);
						}
					}

					break;
				}
				// Shares the chosen row's label through a plain-text send intent.
				case 4:
				{
					if (shareEnabled)
					{
						Intent shareIntent = null;
						if (playlist != null)
						{
							AudioItem track = null;
							track = playlist.getItem(selectedItem);
							if (track != null)
							{
								String trackLabel = buildTrackLabel(track);
								if (trackLabel.length() == 0)
								{
									trackLabel = getString(R.string.listening_to,
											AppInfo.getAppName(this, appStringRes));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, trackLabel);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}
					break;
				}
				// Recorded in pendingTrack, then dialog 3 is shown, whose onPrepareDialog starts
				// the lookup for this track.
				case 6:
				{
					if (playlist != null)
					{
						AudioItem track = null;
						track = playlist.getItem(selectedItem);
						if (track != null)
						{
							pendingTrack = track;
							showDialog(3);
						}
					}
					break;
				}
				// Downloads a non-live, downloadable track and plays it once the download
				// completes, through the PendingIntent from createPlayRequest.
				case 11:
				{
					if (playlist != null)
					{
						AudioItem track = null;
						track = playlist.getItem(selectedItem);
						if (track != null)
						{
							// Live streams and non-downloadable tracks do nothing here.
							if (track.isDownloadable())
							{
								if (track.type.isLiveStream() == false)
								{
									PendingIntent playIntent = createPlayRequest(track, selectedItem);
									if (playIntent != null)
									{
										// A bound cache service is called directly; otherwise the
										// same request goes as a DOWNLOAD intent with AUTOPLAY
										// set.
										if (audioCacheService != null)
										{
											audioCacheService.startDownload(track.uri, false, true, playIntent);
										}
										else
										{
											// The application context keeps the service intent
											// from depending on this activity.
											Intent downloadIntent = new Intent(
													"com.mivorio.dev137436.app222557.AudioCache.action.DOWNLOAD", null,
													getApplicationContext(), AudioCacheService.class);
											downloadIntent.putExtra("com.mivorio.dev137436.app222557.extra.FROM_URI",
													track.uri);
											downloadIntent.putExtra("com.mivorio.dev137436.app222557.extra.AUTOPLAY",
													true);
											downloadIntent.putExtra(
													"com.mivorio.dev137436.app222557.extra.AUTOPLAY_INTENT", playIntent);
											startService(downloadIntent);
										}
										eventName();
										getActivityTitleForAnalytics();
									}
									else
									{
										Toast.makeText(this,
												R.string.error_unable_to_start_audio_service,
												Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					}
					break;
				}
				// Download only, with AUTOPLAY false, for the same kinds of track as group 11.
				case 12:
				{
					if (playlist != null)
					{
						AudioItem track = null;
						track = playlist.getItem(selectedItem);
						if (track != null)
						{
							if (track.isDownloadable())
							{
								if (track.type.isLiveStream() == false)
								{
									Intent intent = null;
									// Without a bound cache service, the DOWNLOAD intent starts
									// it.
									if (audioCacheService == null)
									{
										intent = new Intent("com.mivorio.dev137436.app222557.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.mivorio.dev137436.app222557.extra.FROM_URI", track.uri);
										intent.putExtra("com.mivorio.dev137436.app222557.extra.AUTOPLAY", false);
										startService(intent);
									}
									else
									{
										audioCacheService.downloadFile(track.uri);
									}
								}
							}
						}
					}
					break;
				}
				// Needs a bound cache service; otherwise the request is dropped.
				case 13:
				{
					if (playlist != null && audioCacheService != null)
					{
						AudioItem track = null;
						track = playlist.getItem(selectedItem);
						if (track != null)
						{
							audioCacheService.cancelDownload(track.uri);
						}
					}
					break;
				}
				// Both groups play the chosen row, the same as a tap.
				case 14:
				case 15:
				{
					playTrack(selectedItem);
					eventName();
					getActivityTitleForAnalytics();
					break;
				}
				// Pause and stop act only when the chosen row is the current track of the list the
				// service holds.
				case 16:
				{
					if (audioService != null)
					{
						if (playlist != null)
						{
							// isCurrentIndex is checked only after confirming the service holds
							// this list.
							boolean playingTrack = playlist.isSameAs(audioService.getPlaylist());
							if (playingTrack)
							{
								playingTrack = playlist.isCurrentIndex(selectedItem);
							}
							if (playingTrack)
							{
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this,
										audioService.getClass());
								startService(serviceIntent);
							}
						}
					}
					break;
				}
				case 17:
				{
					if (audioService != null)
					{
						if (playlist != null)
						{
							boolean playingTrack = playlist.isSameAs(audioService.getPlaylist());
							if (playingTrack)
							{
								playingTrack = playlist.isCurrentIndex(selectedItem);
							}
							if (playingTrack)
							{
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
										audioService.getClass());
								startService(serviceIntent);
							}
						}
					}
					break;
				}
				// isCurrentTrack ends up meaning that something changed. It is set when the
				// current track was released, or when a size was reset on a bound cache service,
				// and then the rows redraw.
				case 18:
				{
					if (audioService != null)
					{
						if (playlist != null)
						{
							boolean isCurrentTrack = false;
							// Only the current track on the service's list is released from the
							// player.
							if (playlist.isSameAs(audioService.getPlaylist()))
							{
								isCurrentTrack = playlist.isCurrentIndex(selectedItem);
							}
							if (isCurrentTrack)
							{
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								audioService.releaseCurrentTrack();
								if (audioCacheService != null)
								{
									audioCacheService.setItemSize(playlist.getUri(selectedItem), 0);
								}
								isCurrentTrack = true;
							}
							else
							{
								if (audioCacheService != null)
								{
									audioCacheService.setItemSize(playlist.getUri(selectedItem), 0);
									isCurrentTrack = true;
								}
							}
							// Example: the row is not current and no cache service is bound, so
							// nothing changes and no redraw follows.
							if (isCurrentTrack)
							{
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null)
								{
									adapter.notifyDataSetChanged();
								}
							}
						}
					}
					break;
				}
				// Deletes the cached file, either directly or with a DELETE intent that starts the
				// cache service.
				case 19:
				{
					if (playlist != null)
					{
						AudioItem track = null;
						track = playlist.getItem(selectedItem);
						if (track != null)
						{
							if (audioCacheService == null)
							{
								Intent intent = new Intent("com.mivorio.dev137436.app222557.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev137436.app222557.extra.FROM_URI", track.uri);
								startService(intent);
							}
							else
							{
								audioCacheService.deleteCachedFile(track.uri);
							}
						}
					}
					break;
				}
				// Unknown groups return the superclass's answer instead of true.
				default:
				{
					return super.onContextItemSelected(item);
				}
			}
		}
		else
		{
			return super.onContextItemSelected(item);
		}
		// Every known group reports the item as consumed, even when its action did nothing.
		return true;
	}

	/**
	 * Builds the row menu with the position as each item's id and the action as its group,
	 * matching onContextItemSelected.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				// Track info is offered only when the row has an item; the sound and share entries
				// depend only on their flags.
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs telephony, matching the check in setRingtoneFor.
			if (ringtoneEnabled && hasTelephony())
			{
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled)
			{
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled)
			{
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Read from a string-array resource.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio87359_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	/**
	 * -1 means no swatch colour; then only the text colours are updated.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int defaultColor)
	{
		// The swatch becomes the controls' background and is kept in toolbarColor.
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null)
			{
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(defaultColor);
	}

	/**
	 * -1 takes the text colour from the toolbar theme, if it resolves; any other value is used as
	 * given. The result tints the play, pause and stop icons and colours the title and time text.
	 */
	private void applyToolbarColor(int textColor)
	{
		// If the theme attribute does not resolve, toolbarTextColor keeps its previous value.
		if (textColor == -1)
		{
			int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				textColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeResId));
				toolbarTextColor = textColor;
			}
		}
		else
		{
			toolbarTextColor = textColor;
		}
		// The tint defaults to the text colour and is replaced by the theme's secondary colour
		// when the theme resolves.
		toolbarTintColor = toolbarTextColor;
		int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (themeResId != 0)
		{
			toolbarTintColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeResId), toolbarTextColor);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null)
		{
			playView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null)
		{
			pauseView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		// These locals shadow the cached fields of the same names, so the fields are not changed
		// here.
		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
		{
			trackTitleView.setTextColor(toolbarTextColor);
		}
		TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
		{
			timeCurrentView.setTextColor(toolbarTextColor);
		}
		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null)
		{
			stopView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Binds the audio service unless a bind is pending, registers the four receivers, binds the
	 * cache service, and refreshes the bar.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		playerMode = PodcastPreferences.getPlaybackMode(this);
		// The START intent binds with PLAYER_TYPE 3; BIND_AUTO_CREATE creates the service if it is
		// not running.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev137436.app222557.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev137436.app222557.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		// Receives the service's state, text, position, track and error broadcasts; all of them
		// are dropped unless the service holds this list.
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app222557.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev137436.app222557.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev137436.app222557.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev137436.app222557.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev137436.app222557.broadcast.ERROR");
			// The DEFAULT category is added to each filter; the local broadcasts sent to them must
			// carry a matching category to be received.
			intentFilter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev137436.app222557.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev137436.app222557.SetRingtoneService.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		// Listens for the manager's load, not-loaded, save, expand and error results.
		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev137436.app222557.Radio87359.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction(
					"com.mivorio.dev137436.app222557.Radio87359.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev137436.app222557.Radio87359.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction(
					"com.mivorio.dev137436.app222557.Radio87359.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev137436.app222557.Radio87359.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		// The cache service keeps each track's cache state; the rows show it.
		if (!cacheBound)
		{
			// cacheBound holds bindService's return value, so it is true once the bind was
			// accepted, before the connection arrives.
			cacheBound = bindService(new Intent("com.mivorio.dev137436.app222557.AudioCache.action.START", null, this,
					AudioCacheService.class), audioCacheServiceConnection, BIND_AUTO_CREATE);
		}
		// Status changes and cache loads from the cache service.
		if (audioCacheServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app222557.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev137436.app222557.AudioCache.broadcast.LOADED");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
		}
		// Runs after binding is requested; with the service not yet bound it does nothing, and the
		// connection callback runs it again.
		updateNowPlaying();
	}

	/**
	 * Local broadcasts stay within this app's process.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Applies playback broadcasts to the control bar and rows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		public AudioServiceReceiver()
		{
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Every action is filtered by isPlayingThisPlaylist before its branch runs.
			String action = intent.getAction();
			// ignore the message if we aren't playing this playlist
			if (!isPlayingThisPlaylist())
			{
				return;
			}
			if ("com.mivorio.dev137436.app222557.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.mivorio.dev137436.app222557.extra.STATE");
				intent.getIntExtra("com.mivorio.dev137436.app222557.extra.PLAYER_TYPE", 0);
				// The STATE extra must name an AudioService.PlaybackState constant. Enum.valueOf throws
				// for null or unknown names.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				// Each state sets the buttons, time display and blinking to match; afterwards the
				// rows redraw and the cache states are synced.
				switch (state)
				{
					// The seek bar is looked up here if needed, because a stop can arrive before
					// updateNowPlaying found it.
					case Stopped:
					{
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkTimer != null && timeCurrentView != null)
						{
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						// Example: a stale error text is cleared, but the "no track" text stays.
						if (statusText != null)
						{
							if (!statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
						}
						break;
					}
					// The title comes from the service, and the pause button shows while the track
					// loads.
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkTimer != null && timeCurrentView != null)
						{
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					}
					// updateNowPlaying restarts the once-a-second progress updater.
					case Playing:
					{
						updateNowPlaying();
						updatePlayPauseButtons(true);
						if (blinkTimer != null && timeCurrentView != null)
						{
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					}
					// The time display starts blinking until a later state stops it.
					case Paused:
					{
						updatePlayPauseButtons(false);
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
						break;
					}
				}
				// Rows show play and cache states, so they redraw and the sync updates those
				// states after any change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				startCacheSync();
			}
			else if ("com.mivorio.dev137436.app222557.broadcast.POSITION_CHANGED".equals(action))
			{
				// A missing SEEK_POSITION extra reads as 0, shown as the start.
				if (seekBar != null)
				{
					int seek = intent.getIntExtra("com.mivorio.dev137436.app222557.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seek);
					setTimeText(TimeFormat.format(seek));
				}
				else
				{
					int seek = intent.getIntExtra("com.mivorio.dev137436.app222557.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormat.format(seek));
				}
			}
			else if ("com.mivorio.dev137436.app222557.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Example: an empty text becomes the "no track" string. While stopped, a real
				// title becomes "" unless the bar already shows "no track".
				String text = intent.getStringExtra("com.mivorio.dev137436.app222557.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0)
				{
					// do not use empty string
					text = getString(R.string.no_track);
				}
				else
				{
					// prevent overriding an existing status message
					if (audioService != null)
					{
						// Checked on the service itself, not on the broadcast.
						AudioService.PlaybackState state = audioService.getState();
						if (state == AudioService.PlaybackState.Stopped)
						{
							// while stopped, clear any status text other than
							// the "no track" text
							if (statusText != null)
							{
								if (!statusText.equals(getString(R.string.no_track)))
								{
									text = "";
								}
							}
						}
					}
				}
				setTrackTitle(text);
			}
			else if ("com.mivorio.dev137436.app222557.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev137436.app222557.broadcast.ERROR".equals(action))
			{
				// A null message leaves the title as it is.
				String errorText = intent.getStringExtra("com.mivorio.dev137436.app222557.extra.ERROR_MESSAGE");
				if (errorText != null)
				{
					setTrackTitle(errorText);
				}
			}
		}
	}

	/**
	 * Keeps rows and cache states current as the cache service reports.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public AudioCacheServiceReceiver()
		{
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// A cache file just read may name files that are gone, so it is checked against the
			// disk; any other change is a track's new cache state, which its row shows.
			if ("com.mivorio.dev137436.app222557.AudioCache.broadcast.LOADED".equals(intent.getAction()))
			{
				startCacheSync();
			}
			else if (recyclerView.getAdapter() != null)
			{
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		}
	}

	/**
	 * Registered for the ringtone service's result and error actions; the shown handlers take no
	 * action on either.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		public SetRingtoneReceiver()
		{
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app222557.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev137436.app222557.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Receives the manager's results and installs new lists.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		public PlaylistManagerReceiver()
		{
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app222557.Radio87359.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before playlist is replaced, against the old list. It is true when the
				// service has no list or holds the same list; it is false when the service is
				// unbound or holds another list.
				boolean matchesCurrentList = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
				{
					matchesCurrentList = false;
				}
				// A newly loaded list always starts with repeat OFF, and the order comes from
				// getPlaybackOrder.
				Playlist.RepeatMode currentRepeat = Playlist.RepeatMode.OFF;
				Playlist.PlaybackOrder currentOrder = getPlaybackOrder();
				Playlist loadedList = Radio87359_PlaylistManager.getLoadedPlaylist();
				if (loadedList != null)
				{
					playlist = loadedList;
					playlist.repeatMode = currentRepeat;
					playlist.playbackOrder = currentOrder;
					syncServicePlaylist(playlist);
					refreshList();
					// The loaded list is saved again right away through the manager.
					savePlaylist();
					// The service is given the new list only if it was on the old one or had none.
					if (matchesCurrentList)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					// Refreshes the bar for the new list, and resumes blinking if the service is
					// paused on it.
					updateNowPlaying();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
					}
				}
			}
			else if ("com.mivorio.dev137436.app222557.Radio87359.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action))
			{
				// No saved list could be used, so the list is built from resources.
				expandPlaylist();
			}
			else if ("com.mivorio.dev137436.app222557.Radio87359.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action))
			{
				// The same steps as PLAYLIST_LOADED, except that saving is left to the manager,
				// which was asked to save after expanding.
				boolean matchesCurrentList = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
				{
					matchesCurrentList = false;
				}
				Playlist.RepeatMode currentRepeat = Playlist.RepeatMode.OFF;
				Playlist.PlaybackOrder currentOrder = getPlaybackOrder();
				Playlist loadedList = Radio87359_PlaylistManager.getLoadedPlaylist();
				if (loadedList != null)
				{
					playlist = loadedList;
					playlist.repeatMode = currentRepeat;
					playlist.playbackOrder = currentOrder;
					syncServicePlaylist(playlist);
					refreshList();
					if (matchesCurrentList)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The expansion is over, so the progress started by expandPlaylist is hidden.
				hideRefreshProgress();
			}
			else if ("com.mivorio.dev137436.app222557.Radio87359.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action))
			{
			}
			else if ("com.mivorio.dev137436.app222557.Radio87359.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The STATUS extra names a PlaylistStatus constant.
				String statusName = intent
						.getStringExtra("com.mivorio.dev137436.app222557.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// Enum.valueOf throws for a name that is not a constant; only ERROR_EXPANDING
					// has an effect here.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						case ERROR_EXPANDING:
						{
							hideRefreshProgress();
							break;
						}
						default:
						{
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Brings the cache state of the playlist's tracks in line with the files
	 * on storage and the service's playback state.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Outer activity, assigned by startCacheSync before execute; all fields are read through
		 * it.
		 */
		Radio87359 radio;

		/**
		 * Runs on a background thread and reads the activity's fields directly. It returns whether
		 * any cache state was changed, so onPostExecute knows to redraw.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist currentPlaylist = radio.playlist;
			boolean changed = false;
			// Without a list or a bound cache service, nothing is checked and false is returned.
			if (currentPlaylist != null && radio.audioCacheService != null)
			{
				boolean storageAvailable = CachePrefs.isCachingAllowed();
				boolean downloadAllowed = CachePrefs.isDownloadAllowed();
				// With an audio service, playback states are also synced; without one, only the
				// downloaded flags are.
				if (radio.audioService != null)
				{
					boolean playingThisList = radio.playlist.isSameAs(radio.audioService.getPlaylist());
					// When another list is playing, AudioItem.empty() is compared instead of the
					// service's item.
					AudioItem currentTrack = playingThisList ? radio.audioService.getCurrentItem() : AudioItem.empty();
					int count = radio.playlist.size();
					changed = false;
					// Each pass checks isCancelled, so a newer sync or onStop ends this one
					// between tracks.
					for (int index = 0; index < count && !isCancelled(); index++)
					{
						AudioItem track = radio.playlist.getItem(index);
						if (track != null)
						{
							String uri = track.uri;
							boolean isCurrent = track.isSameAs(currentTrack);
							if (radio.audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem = radio.audioCacheService.getItem(uri);
								// A downloaded flag whose file is gone, or set while caching is
								// not allowed, is cleared.
								if (cacheItem.downloaded)
								{
									if (!(storageAvailable && radio.isCachedFileAvailable(cacheItem.fileName)))
									{
										radio.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// State DOWNLOADED without the flag gets the flag if the file
									// exists; otherwise the state is reset to NONE.
									if (storageAvailable && radio.isCachedFileAvailable(cacheItem.fileName))
									{
										radio.audioCacheService.setItemFlag(uri, true);
									}
									else
									{
										radio.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// A queued track is downloaded only when downloads are allowed,
								// and only for downloadable non-live tracks.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
								{
									if (track.isDownloadable() && !track.type.isLiveStream())
									{
										radio.audioCacheService.downloadFile(track.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!playingThisList || !isCurrent))
								{
									// Example: row 2 still shows PLAYING but the service now plays
									// row 5, so row 2 becomes STOPPED.
									radio.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current row gets STREAMING or PLAYING while playing and PAUSED
							// while paused; any other state leaves it unchanged.
							if (playingThisList && isCurrent)
							{
								AudioCacheService service;
								CacheItem.CacheState newState;
								if (radio.audioService.isPlaying())
								{
									if (radio.audioService.isStreaming())
									{
										service = radio.audioCacheService;
										newState = CacheItem.CacheState.STREAMING;
									}
									else
									{
										service = radio.audioCacheService;
										newState = CacheItem.CacheState.PLAYING;
									}
								}
								else
								{
									// Neither playing nor paused, as when stopped or preparing, so
									// this row is skipped.
									if (!radio.audioService.isPaused())
									{
										continue;
									}
									service = radio.audioCacheService;
									newState = CacheItem.CacheState.PAUSED;
								}
								service.setItemState(uri, newState);
								changed = true;
							}
						}
					}
				}
				else
				{
					// With no audio service, only the downloaded flag and the DOWNLOADED state are
					// checked against the disk.
					int count = radio.playlist.size();
					changed = false;
					for (int index = 0; index < count && !isCancelled(); index++)
					{
						AudioItem track = radio.playlist.getItem(index);
						if (track != null)
						{
							String uri = track.uri;
							if (radio.audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem = radio.audioCacheService.getItem(uri);
								// A flag that matches an existing file needs no change, so the
								// loop moves on.
								if (cacheItem.downloaded)
								{
									if (storageAvailable && radio.isCachedFileAvailable(cacheItem.fileName))
									{
										continue;
									}
									radio.audioCacheService.setItemFlag(uri, false);
								}
								else
								{
									// Only rows whose state is DOWNLOADED are checked when the
									// flag is not set.
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (storageAvailable && radio.isCachedFileAvailable(cacheItem.fileName))
									{
										radio.audioCacheService.setItemFlag(uri, true);
									}
									else
									{
										radio.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			// Boxed to a Boolean for onPostExecute.
			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Runs on the UI thread once the task has finished.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			// Rows redraw only for a task that was not cancelled, that changed something, and
			// whose list view still exists.
			if (!isCancelled() && changed && radio.recyclerView != null)
			{
				RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
