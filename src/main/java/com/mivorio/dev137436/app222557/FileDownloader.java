/*
 * Downloads one URL per queued intent to a file or directory, reporting each stage through local
 * broadcasts. Downloads run one at a time on the IntentService worker thread: onHandleIntent reads
 * the extras, downloadFile connects through HttpHelper, and ProgressListener sends progress
 * broadcasts and reports the cancel flag during the transfer. Cancel intents are handled at once
 * in onStartCommand on the main thread. They are matched against the volatile fromUri and
 * timestamp of the current download, and they set the cancelled flags that the worker thread
 * reads. Every broadcast copies the extras of the request intent, so receivers can tell which
 * request it concerns.
 */
package com.mivorio.dev137436.app222557;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	
    private final static String PACKAGE = "com.mivorio.dev137436.app222557";
    
    /*
     * Actions
     */
    public final static String ACTION_CANCEL = PACKAGE + ".FileDownloader.action.CANCEL";
    
    /*
     * Broadcasts
     */
    public final static String BROADCAST_CANCELLED = PACKAGE + ".FileDownloader.broadcast.CANCELLED";
    public final static String BROADCAST_DOWNLOADING = PACKAGE + ".FileDownloader.broadcast.DOWNLOADING";
    public final static String BROADCAST_DOWNLOADED = PACKAGE + ".FileDownloader.broadcast.DOWNLOADED";
    public final static String BROADCAST_PROGRESS = PACKAGE + ".FileDownloader.broadcast.PROGRESS";
    public final static String BROADCAST_ERROR = PACKAGE + ".FileDownloader.broadcast.ERROR";
    
    /*
     * Parameters
     */
    private final static String PARAM_FROM_URI = "FROM_URI";
    private final static String PARAM_TO_PATH = "TO_PATH";
    private final static String PARAM_ACCEPT_HEADER = "ACCEPT_HEADER";
    private final static String PARAM_UNACCEPTABLE_MIME_TYPES = "UNACCEPTABLE_MIME_TYPES";
    private final static String PARAM_OVERWRITE = "OVERWRITE";
    
    /*
     * Intent Extras
     */
    public final static String EXTRA_FROM_URI = PACKAGE + ".extra." + PARAM_FROM_URI;
    public final static String EXTRA_TO_PATH = PACKAGE + ".extra." + PARAM_TO_PATH;
    public final static String EXTRA_ACCEPT_HEADER = PACKAGE + ".extra." + PARAM_ACCEPT_HEADER;
	public final static String EXTRA_UNACCEPTABLE_MIME_TYPES = PACKAGE + ".extra." + PARAM_UNACCEPTABLE_MIME_TYPES;
	public final static String EXTRA_OVERWRITE = PACKAGE + ".extra." + PARAM_OVERWRITE;
    public final static String EXTRA_ERROR_MESSAGE = PACKAGE + ".extra.ERROR_MESSAGE";
    public final static String EXTRA_PROGRESS_BYTES = PACKAGE + ".extra.PROGRESS_BYTES";
    public final static String EXTRA_TOTAL_BYTES = PACKAGE + ".extra.TOTAL_BYTES";
    /**
     * Supplied by the caller; it lets a cancel intent skip a download that started after the
     * cancel was issued.
     */
    public final static String EXTRA_TIMESTAMP = PACKAGE + ".extra.TIMESTAMP";
    
    /**
     * Set by a matching cancel or by onDestroy, cleared as each download starts, and read by
     * onHandleIntent after downloadFile returns.
     */
    private volatile boolean cancelled = false;
	/**
	 * Describe the download most recently started in onHandleIntent; onStartCommand reads them on
	 * the main thread to decide whether a cancel applies.
	 */
	private volatile String fromUri;
	private volatile long timestamp;
	/**
	 * Set in onCreate, which runs before any intent arrives; every broadcast helper depends on it.
	 */
	LocalBroadcastManager broadcastManager;
	/**
	 * Replaced for each download in downloadFile, so a cancel reaches only the transfer in
	 * progress.
	 */
	ProgressListener listener;

    /**
     * Per-download callback handed to HttpHelper.download; its own cancelled flag is set from
     * outside by onStartCommand and onDestroy.
     */
    final class ProgressListener implements HttpHelper.ProgressCallback {
    	
    	volatile boolean cancelled;

    	private String fromUri;
    	private Intent originalIntent;
    	/**
    	 * Stays 0 until setTotalBytes is called, so earlier progress broadcasts report a total of
    	 * 0.
    	 */
    	private long totalBytes;

    	
    	ProgressListener(String fromUri, Intent originalIntent) {
    		this.fromUri = fromUri;
    		this.originalIntent = originalIntent;
    	}
    	
		@Override
		public final boolean isCancelled(long progress) {
			// No progress broadcast is sent once cancelled; the flag is returned either way.
			if (!cancelled)
				broadcastProgress(fromUri, progress, totalBytes, originalIntent);
			return cancelled;
		}
		
		@Override
		public final int getChunkSize() {
			// Uses 5% of the total, but never less than 2 MiB (2,097,152 bytes). A 100 MiB file
			// gives 5,242,880 bytes, a 10 MiB file gives 524,288 and so 2,097,152, and an unknown
			// total of 0 also gives 2 MiB.
			return Math.max((int)(totalBytes * 0.05), 2048 * 1024);
		}
		
		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}
    	
    }
	
	public FileDownloader() {
		// The name is used for the worker thread.
		super(FileDownloader.class.getSimpleName());
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {

		// A cancel was acted on in onStartCommand; queued here it is no download.
		if (ACTION_CANCEL.equals(intent.getAction()))
			return;

		/*
		 * Get parameters.
		 */
		cancelled = false;
		// Stored in fields rather than locals so that onStartCommand can match cancel intents
		// against this download.
		fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Overwrites by default when the extra is absent.
		final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
		
		/*
		 * Check parameters.
		 */
		if (fromUri == null || toPath == null) {
			// fromUri may still be null here, and then the error broadcast carries a null
			// FROM_URI.
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		/*
		 * Download the file, then notify listener(s).
		 */
		File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
		
		// The cancel check comes first, so a transfer that was cancelled reports CANCELLED even
		// though downloadFile returned a file. A null result without a cancel means downloadFile
		// has already broadcast the error.
		if (cancelled)
			broadcastCancelled(fromUri, intent);
		else if (toFile != null)
			broadcastDownloaded(fromUri, toFile.getAbsolutePath(), intent);
		
	}
	
    /**
     * Callback for receiving intents destined for this service.
     */
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {

		// onStartCommand runs on the main thread while onHandleIntent may be busy, so a cancel
		// takes effect during the transfer instead of waiting in the queue.
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL)) {
				String cancelFromUri = intent.getStringExtra(EXTRA_FROM_URI);
				long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
				boolean forThisTask = true;
				// The check applies only when both timestamps are set. For example, with a current
				// download at 1000, a cancel stamped 900 is ignored, while a cancel at 1000 or
				// 1200 applies.
				if (cancelTimestamp != 0 && timestamp != 0)
					forThisTask = (cancelTimestamp >= timestamp);
				// A cancel without FROM_URI stops whatever is running; an empty URI never matches;
				// any other URI must equal the current one.
				if (cancelFromUri == null || (cancelFromUri.length() > 0 && cancelFromUri.equals(fromUri) && forThisTask)) {
					cancelled = true;
					if (listener != null)
						listener.cancelled = true;
					// onHandleIntent broadcasts CANCELLED again when the download returns, so
					// receivers may see it twice. Queued downloads still run; the service stops
					// itself once its queue is empty.
					broadcastCancelled(fromUri, intent);
				}
			}
		}

		// The cancel intent is still queued by the superclass; onHandleIntent discards it.
		return super.onStartCommand(intent, flags, startId);
	}
    
	@Override
	public void onDestroy() {

		// Destroying the service stops a running transfer through the same flags a cancel uses.
		cancelled = true;
		if (listener != null)
			listener.cancelled = true;

		super.onDestroy();
	}
	
	/**
	 * Returns the destination file after a transfer, or the existing file when overwriting is off.
	 * Returns null after broadcasting an I/O error. Throws IllegalArgumentException when a
	 * directory path is given and no filename can be guessed.
	 */
	private File downloadFile(final String fromUri, final String toPath,
			final String acceptHeader, final Collection<String> unacceptableMimeTypes,
			final boolean overwrite, final Intent originalIntent) {
		
		if (fromUri == null || toPath == null) 
			return null;
		
		/*
		 * Determine the final destination file.
		 */
		File destFile = new File(toPath);
		// For a directory, the filename is guessed from the URL alone, since no content
		// disposition or MIME type is passed.
		if (destFile.isDirectory()) {
			String filename = URLUtil.guessFileName(fromUri, null, null);
			if (filename == null) {
				String errorMessage = getString(R.string.unable_to_determine_filename);
				throw new IllegalArgumentException(errorMessage);
			}
			destFile = new File(destFile, filename);
		}
		
		/*
		 * If the caller doesn't want us to overwrite an existing file,
		 * and we find one, return it. 
		 */
		if (!overwrite && destFile.exists())
			return destFile;
		
		/*
		 * Keep Wi-Fi awake while downloading.
		 */
    	WifiManager manager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    	// Keeps the Wi-Fi radio in full mode for the length of the transfer.
    	WifiManager.WifiLock wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
    	try {
        	if (wifiLock != null) {
        		// Without reference counting, the single release in the finally block undoes the
        		// acquire.
        		wifiLock.setReferenceCounted(false);
        		try {
        			// If acquiring throws, the download still goes ahead, just without the lock.
        			wifiLock.acquire();
        		} catch (UnsupportedOperationException e) {
        			e.printStackTrace();
        		}
        	}

        	/*
        	 * Download the file.
        	 */
        	broadcastDownloading(fromUri, destFile.getAbsolutePath(), originalIntent);
        	
        	// Takes a copy of the request intent so that progress broadcasts carry its extras.
        	listener = new ProgressListener(fromUri, new Intent(originalIntent));
        	if (fromUri == null)
        		throw new IllegalArgumentException("spec cannot be null");
			HttpURLConnection connection = HttpHelper.connect(fromUri, acceptHeader, 30000, 60000);
			if (connection != null) {
				/*
				 * Before actually performing the download, check the MIME type...
				 */
				if (unacceptableMimeTypes != null) {
					// FileNotFoundException is an IOException, so the catch below turns this
					// rejection into an ERROR broadcast with this message.
					if (HttpHelper.isUnacceptableType(connection, unacceptableMimeTypes)) {
						connection.disconnect();
						throw new FileNotFoundException("Unacceptable content-type.");
					}
				}
				// The listener is consulted during the transfer, which is how a cancel reaches it.
				HttpHelper.download(connection, destFile, listener);
			}

			// The file is also returned when the transfer was cancelled; onHandleIntent sorts that
			// case out through the cancelled flag.
			return destFile;
				
		} catch (IOException e) {
			e.printStackTrace();
			// The message can be null for exceptions without one.
			broadcastError(fromUri, e.getMessage(), originalIntent);
		} finally {
        	// Runs on success, error or exception, so the lock never outlives the download.
        	if (wifiLock != null) {
        		if (wifiLock.isHeld())
        			wifiLock.release();
        	}
		}

		return null;
	}
	
    /**
     * Like the other broadcast helpers, it copies all extras of the original intent first, then
     * overwrites FROM_URI with the given value. For a cancel, that value is the URI of the current
     * download.
     */
    private void broadcastCancelled(String fromUri, Intent originalIntent) {

        Intent statusIntent = new Intent();
        statusIntent.setAction(BROADCAST_CANCELLED);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
        	statusIntent.putExtras(originalIntent);
        statusIntent.putExtra(EXTRA_FROM_URI, fromUri);
        
        broadcastManager.sendBroadcast(statusIntent);
    }
	
    private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent) {
    	
        Intent statusIntent = new Intent();
        statusIntent.setAction(BROADCAST_DOWNLOADING);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
        	statusIntent.putExtras(originalIntent);
        statusIntent.putExtra(EXTRA_FROM_URI, fromUri);
        statusIntent.putExtra(EXTRA_TO_PATH, toPath);

        
        broadcastManager.sendBroadcast(statusIntent);
    }
    
    private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {
            	
        Intent statusIntent = new Intent();
        statusIntent.setAction(BROADCAST_DOWNLOADED);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
        	statusIntent.putExtras(originalIntent);
        statusIntent.putExtra(EXTRA_FROM_URI, fromUri);
        statusIntent.putExtra(EXTRA_TO_PATH, toPath);

        broadcastManager.sendBroadcast(statusIntent);
    }
        
     private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
            	
         Intent statusIntent = new Intent();
         statusIntent.setAction(BROADCAST_ERROR);
         statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
         if (originalIntent != null)
         	statusIntent.putExtras(originalIntent);
         statusIntent.putExtra(EXTRA_FROM_URI, fromUri);
         statusIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);

         broadcastManager.sendBroadcast(statusIntent);
     }

     /**
      * Sent from ProgressListener.isCancelled each time HttpHelper reports progress.
      */
     private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
     	
         Intent statusIntent = new Intent();
         statusIntent.setAction(BROADCAST_PROGRESS);
         statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
         if (originalIntent != null)
         	statusIntent.putExtras(originalIntent);
         statusIntent.putExtra(EXTRA_FROM_URI, fromUri);
         statusIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
         statusIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        
         broadcastManager.sendBroadcast(statusIntent);
     }
    
}
