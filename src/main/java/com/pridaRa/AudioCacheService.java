/*
 * Holds the in-memory audio cache map for the current cache file and coordinates four helper
 * services (downloader, loader, saver and updater) through local broadcasts. Commands arrive
 * either as intents in onStartCommand or as direct calls from clients bound through the binder.
 * Those commands change currentMap and start helper services, and each helper's reply comes back
 * through one of the four receivers registered in onCreate. Every status change in the current map
 * passes through mapStatusListener, which timestamps it so saves can be skipped when nothing
 * changed. A static registry keyed by cache file name shares maps outside this instance, and a
 * counter keeps the service in the foreground while downloads run.
 */
package com.pridaRa;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheControl
{
	/**
	 * Created in onCreate; every broadcast helper and receiver registration depends on it, so
	 * nothing here may broadcast before onCreate has run.
	 */
	LocalBroadcastManager broadcastManager;
	/**
	 * Name of the cache file the current map belongs to, or "" for none; SAVE_CACHE and LOAD_CACHE
	 * fall back to it and downloads are tagged with it.
	 */
	String currentFileName = "";
	/**
	 * Name of the load in progress; loadCache will not start a second load for the same name, and
	 * loader replies are matched against it. It is null until onCreate sets it to "".
	 */
	private String loadingFileName;
	/**
	 * A load deferred until the running save ends; each saver reply (saved, cancelled or error)
	 * starts it, and loadCache clears it when it starts that same name directly.
	 */
	private String queuedFileName = "";
	/**
	 * Name of the save in progress; blocks a duplicate save of the same name and filters saver
	 * replies, so a reply for any other name is ignored.
	 */
	private String savingFileName;
	/**
	 * Number of showForegroundNotification calls not yet balanced by finishDownload; the service
	 * leaves the foreground when it drops to zero.
	 */
	private int activeDownloads;
	/**
	 * URIs handed to the downloader; created lazily and set back to null once empty, so every
	 * reader must check for null.
	 */
	private Set<String> pendingDownloads;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Change tracking works as hasUnsavedChanges = lastChangeTime > lastSyncTime. Both start at 0,
	 * so nothing counts as unsaved until the first status change.
	 */
	private long lastSyncTime;
	/**
	 * Copied into lastSyncTime when the save succeeds. Example: a save starts at 100, a change
	 * happens at 150, and the reply arrives at 200; lastSyncTime becomes 100, which is below 150,
	 * so the change still counts as unsaved.
	 */
	private long savingStartTime;
	private long lastChangeTime;
	/**
	 * Static registry of maps by cache file name, shared with every caller of getCacheMap and
	 * registerCacheMap; created lazily as a ConcurrentHashMap.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * When non-null, it receives every status change after the local broadcast has been sent.
	 */
	private AudioCacheControl.CacheStatusListener externalListener;

	/**
	 * Attached to each map this service makes current; it turns a map's file deletion result into
	 * a DELETED broadcast on success or an ERROR broadcast on failure.
	 */
	private AudioCacheMap.CacheMapListener mapListener = new AudioCacheMap.CacheMapListener()
	{
		@Override
		public final void onFileDeleted(String fromUri, String file, boolean success)
		{
			if (success)
			{
				broadcastDeleted(fromUri, file);
			}
			else
			{
				broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, file));
			}
		}
	};

	/**
	 * Declared after mapListener because field initialisers run in order, so the listener is
	 * already assigned when it is passed here; the status listener is attached later, in onCreate.
	 */
	AudioCacheMap currentMap = new AudioCacheMap(defaultCacheSize(), mapListener);

	/**
	 * Routes map status changes: it stamps the change time first, so hasUnsavedChanges sees it,
	 * then sends the local broadcast, then calls the external listener.
	 */
	private AudioCacheControl.CacheStatusListener mapStatusListener = new AudioCacheControl.CacheStatusListener()
	{
		@Override
		public final void onStatusChanged(String fromUri, CacheItem.Status status)
		{
			markChanged();
			broadcastStatusChanged(fromUri, status);
			if (externalListener != null)
			{
				externalListener.onStatusChanged(fromUri, status);
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent)
	{
		// Bound clients get a binder wrapping this instance, so they call the AudioCacheControl
		// methods directly instead of sending intents.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks the system to call onRebind when clients bind again after all had
		// unbound.
		return true;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must be obtained before the receivers below are registered with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// set up the notification manager
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// create a notification channel for the service
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// The channel id "audio_cache" must match the id used in getNotificationBuilder, or
			// download notifications would have no channel on Android O and later.
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// a new empty cache if necessary
		if (currentMap == null || currentMap == AudioCacheMap.EMPTY)
		{
			// Swaps a missing map or the shared EMPTY map for a fresh one, so later set calls
			// write into a map owned by this service.
			currentMap = new AudioCacheMap(defaultCacheSize(), mapListener);
		}
		// Without this hook, status changes would not mark the cache as changed and would not be
		// broadcast.
		currentMap.statusListener = mapStatusListener;
		// register the local broadcast receivers
		if (downloaderReceiver == null)
		{
			// The receiver fields are null-checked so each receiver is registered only once;
			// onDestroy unregisters them and sets them back to null.
			IntentFilter iFilter = new IntentFilter("com.example.audioapp.FileDownloader.broadcast.DOWNLOADED");
			iFilter.addAction("com.example.audioapp.FileDownloader.broadcast.DOWNLOADING");
			iFilter.addAction("com.example.audioapp.FileDownloader.broadcast.PROGRESS");
			iFilter.addAction("com.example.audioapp.FileDownloader.broadcast.CANCELLED");
			iFilter.addAction("com.example.audioapp.FileDownloader.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				broadcastManager.registerReceiver(downloaderReceiver, iFilter);
			}
		}
		if (saverReceiver == null)
		{
			IntentFilter iFilter = new IntentFilter("com.example.audioapp.AudioCacheSaver.broadcast.SAVED");
			iFilter.addAction("com.example.audioapp.AudioCacheSaver.broadcast.CANCELLED");
			iFilter.addAction("com.example.audioapp.AudioCacheSaver.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				broadcastManager.registerReceiver(saverReceiver, iFilter);
				// "" means no save is in progress, so the first startSaving call for any name can
				// proceed.
				savingFileName = "";
			}
		}
		if (loaderReceiver == null)
		{
			IntentFilter iFilter = new IntentFilter("com.example.audioapp.AudioCacheLoader.broadcast.LOADED");
			iFilter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			iFilter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.CANCELLED");
			iFilter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				broadcastManager.registerReceiver(loaderReceiver, iFilter);
				// "" means no load is in progress, so the first loadCache call for any name can
				// proceed.
				loadingFileName = "";
			}
		}
		if (updaterReceiver == null)
		{
			IntentFilter iFilter = new IntentFilter("com.example.audioapp.AudioCacheUpdater.broadcast.SAVED");
			iFilter.addAction("com.example.audioapp.AudioCacheUpdater.broadcast.CANCELLED");
			iFilter.addAction("com.example.audioapp.AudioCacheUpdater.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
			{
				broadcastManager.registerReceiver(updaterReceiver, iFilter);
			}
		}
	}

	@Override
	public void onDestroy()
	{
		// All four receivers are unregistered before saveCurrentCache below, so this instance
		// never handles the reply to that last save and markSynced is not called for it.
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveCurrentCache();
		if (currentMap != null)
		{
			// Detaches this service from the map, which may still be held in the static registry
			// by startSaving, so the map no longer calls back into a destroyed service.
			currentMap.statusListener = null;
			currentMap.listener = null;
		}
		currentMap = null;
		super.onDestroy();
	}

	/**
	 * Called if we are low on memory
	 */
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	/**
	 * Called if the task is removed
	 * @param rootIntent the intent
	 */
	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Handles the actions sent to the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// equals is called on the action, so every intent sent to this service must carry one.
		final String action = intent.getAction();
		// START does nothing beyond creating the service, which runs onCreate.
		if (action.equals("com.example.audioapp.AudioCache.action.START"))
		{
		}
		else if (action.equals("com.example.audioapp.AudioCache.action.SAVE_CACHE"))
		{
			String fileName = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
			// A missing or empty name falls back to the current file. If both are empty,
			// startSaving rejects the empty name and nothing is saved.
			if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
			{
				fileName = currentFileName;
			}
			final boolean onlyIfChanged = intent.getBooleanExtra("com.example.audioapp.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED set, the save is skipped when no status change happened after
			// the start of the last confirmed save.
			if (onlyIfChanged)
			{
				if (hasUnsavedChanges())
				{
					saveCache(fileName);
				}
			}
			else
			{
				saveCache(fileName);
			}
		}
		else if (action.equals("com.example.audioapp.AudioCache.action.LOAD_CACHE"))
		{
			String fileName = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
			if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
			{
				fileName = currentFileName;
			}
			// A new name becomes current with its own map, so that its LOADED is applied.
			if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName))
			{
				// If no map is registered for the name, switchCache creates one and starts the
				// load itself; the loadCache call below then finds loadingFileName equal to the
				// name and starts nothing more.
				switchCache(fileName, false);
			}
			// Because currentFileName now equals the name, the loader's LOADED reply passes the
			// current-file check in AudioCacheLoaderReceiver.
			loadCache(fileName);
		}
		else if (action.equals("com.example.audioapp.AudioCache.action.SET_ITEM"))
		{
			// nothing to do
		}
		else if (action.equals("com.example.audioapp.AudioCache.action.DOWNLOAD"))
		{
			String fromUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.example.audioapp.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.audioapp.extra.AUTOPLAY_INTENT");
			// The boolean result of download is not reported back to the sender.
			download(fromUri, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals("com.example.audioapp.AudioCache.action.DELETE"))
		{
			String fromUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
			deleteItem(fromUri);
		}
		// Non-sticky, so the system does not recreate the service after killing it unless new
		// intents are waiting.
		return START_NOT_STICKY;
	}

	/**
	 * Merge the registered cache map of the given file into the current cache,
	 * delete that file and flag it as not found.
	 */
	private boolean mergeCache(String fileName)
	{
		// Applies only to a name other than the current file. The current map's items are merged
		// into the map registered for fileName, and that map then becomes current and is
		// registered under currentFileName. Example: with current "a" and merged "b", map b
		// receives a's items and is stored under "a", while "b" is deleted and unregistered.
		if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName))
		{
			// If nothing is registered for the name, the method returns false and changes nothing,
			// so the loader receiver sends no LOADED broadcast.
			AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
			if (map != null)
			{
				if (map != null)
				{
					// The adopted map must report to this service like any other current map.
					map.listener = mapListener;
					map.statusListener = mapStatusListener;
					if (map != currentMap && currentMap != null)
					{
						map.mergeFrom(currentMap);
					}
					currentMap = map;
					// map has been built and is now current
					AudioCacheService.registerCacheMap(currentFileName, currentMap);
				}
				// delete the merged cache file
				File file = this.getFileStreamPath(fileName);
				// getFileStreamPath resolves the name inside the app's private files directory.
				final String path = file.getAbsolutePath();
				// The deletion result is ignored; the not-found flag and the removal from the
				// registry below happen whether the file is deleted or not.
				final AsyncFileDeleter.DeleteCallback callback = new AsyncFileDeleter.DeleteCallback()
				{
					@Override
					public void onDeleted(boolean success)
					{
						// the result is not used
					}
				};
				// Deletion is started only for an existing file, and it runs asynchronously, so
				// the method returns before the file is gone.
				if (file.exists())
				{
					// delete the file
					final AsyncFileDeleter task = new AsyncFileDeleter(callback);
					task.execute(path);
				}
				// flag the merged cache file as not found and drop its map
				markNotFound(this, fileName);
				AudioCacheService.registerCacheMap(fileName, null);
				return true;
			}
		}
		return false;
	}

	/**
	 * Save the current cache if it has changed.
	 */
	private void saveCurrentCache()
	{
		// Saves under currentFileName only when a change is newer than the last sync; with an
		// empty name, startSaving does nothing.
		if (hasUnsavedChanges())
		{
			// save what we have
			startSaving(currentFileName, currentMap);
		}
	}

	/**
	 * Save the current cache map under the given file name.
	 * @param fileName filename for the map.
	 */
	void saveCache(String fileName)
	{
		// Unlike saveCurrentCache, this saves whether or not anything changed.
		startSaving(fileName, currentMap);
	}

	/**
	 * Start saving one of the cache maps.
	 * @param fileName filename for the map.
	 * @param map the map
	 */
	private void startSaving(String fileName, AudioCacheMap map)
	{
		// Rejects an empty name or a null map, and skips the save when one for the same name is
		// already running.
		if (fileName != null && fileName.length() > 0 && map != null)
		{
			if (!fileName.equals(savingFileName))
			{
				final Intent intent = new Intent(this, AudioCacheSaver.class);
				// Only the file name travels in the intent, so the map is registered under that
				// name before the saver starts.
				AudioCacheService.registerCacheMap(fileName, map);
				intent.putExtra("com.example.audioapp.extra.FILENAME", fileName);
				savingFileName = fileName;
				// Recorded for markSynced, so changes made while the save runs stay counted as
				// unsaved.
				savingStartTime = System.currentTimeMillis();
				// ContextCompat picks startForegroundService on Android O and later and
				// startService on earlier versions.
				ContextCompat.startForegroundService(this, intent);
			}
		}
	}

	/**
	 * Set the current cache map for the given cache file name
	 * @param fileName cache file name
	 * @param mergeIfNotNew whether to merge the current map into an already registered one
	 */
	void switchCache(String fileName, boolean mergeIfNotNew)
	{
		// For an unknown name, a fresh empty map is created, registered and loaded. For a known
		// name, listeners are attached and, if asked, the current map is merged into it first. In
		// both cases the name becomes current.
		AudioCacheMap map = getCacheMap(fileName);
		if (map == null)
		{
			// create a new map
			currentMap = new AudioCacheMap(defaultCacheSize(), mapListener);
			currentMap.statusListener = mapStatusListener;
			AudioCacheService.registerCacheMap(fileName, currentMap);
			loadCache(fileName);
		}
		else
		{
			map.listener = mapListener;
			map.statusListener = mapStatusListener;
			// The merge is skipped when the registered map is the current map itself, so a map is
			// never merged into itself.
			if (mergeIfNotNew)
			{
				if (currentMap != null && map != currentMap)
				{
					map.mergeFrom(currentMap);
				}
			}
			currentMap = map;
		}
		currentFileName = fileName;
	}

	/**
	 * Start loading a cache file.
	 */
	void loadCache(String fileName)
	{
		// Empty names are ignored, and a name already loading is not started again until the
		// loader replies.
		if (fileName != null && fileName.length() > 0)
		{
			if (!fileName.equals(loadingFileName))
			{
				final Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.example.audioapp.extra.FILENAME", fileName);
				loadingFileName = fileName;
				// Started as a plain service, not a foreground one, unlike the saver and updater.
				startService(intent);
				// if there is a load queued for this filename, clear it
				if (fileName.equals(queuedFileName))
				{
					// A direct load makes the deferred load of the same name redundant.
					queuedFileName = "";
				}
			}
		}
	}

	/**
	 * Queue a download of the given uri unless it is pending or already cached.
	 */
	public boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent)
	{
		// A URI already pending returns true at once and changes nothing, so repeated requests do
		// not start a second download.
		if (isPending(fromUri))
		{
			return true;
		}

		// A null or empty URI, or no current map, returns false.
		if (currentMap != null && fromUri != null && fromUri.length() > 0)
		{
			// overwrite only bypasses the reuse of an existing copy. A cached entry whose file is
			// missing falls through and is downloaded again.
			if (!overwrite && currentMap.isCached(fromUri))
			{
				String file = currentMap.getPath(fromUri);
				File f = new File(file);
				if (f.exists())
				{
					currentMap.setStatus(fromUri, CacheItem.Status.READY);
					broadcastAlreadyInCache(fromUri, file);
					return true;
				}
			}
			// Without a network connection nothing is queued and the result is false.
			if (NetworkChecker.isConnected())
			{
				// display a notification
				showForegroundNotification(getNotificationBuilder().setContentText("").build());
				// The foreground call above raised activeDownloads, so each queued download must
				// later reach finishDownload exactly once through a receiver.
				currentMap.setStatus(fromUri, CacheItem.Status.QUEUED);
				File file = new File(currentMap.getDirectory());
				// The result of mkdirs is ignored; an existing directory is fine.
				file.mkdirs();
				// The new path is stored in the map before the intent is built, and the intent
				// reads it back from the map.
				final String path = currentMap.createPath(fromUri);
				currentMap.setPath(fromUri, path);
				final Intent intent = new Intent(this, FileDownloader.class);
				// the from uri
				intent.putExtra("com.example.audioapp.extra.FROM_URI", fromUri);
				// the download file name
				intent.putExtra("com.example.audioapp.extra.TO_PATH", currentMap.getPath(fromUri));
				// accept any audio type
				intent.putExtra("com.example.audioapp.extra.ACCEPT_HEADER", "audio/*");
				// whether to autoplay
				intent.putExtra("com.example.audioapp.extra.AUTOPLAY", autoPlay);
				// save the cache filename so the download can be added to the correct cache map
				intent.putExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME", currentFileName);
				// download request time-stamp
				intent.putExtra("com.example.audioapp.extra.TIMESTAMP", System.currentTimeMillis());
				// if autoplay, provide the intent to notify when the item is downloaded
				if (autoPlayIntent != null)
				{
					intent.putExtra("com.example.audioapp.extra.AUTOPLAY_INTENT", autoPlayIntent);
				}
				// don't overwrite an existing file
				intent.putExtra("com.example.audioapp.extra.OVERWRITE", false);
				// don't accept this mime type
				ArrayList<String> types = new ArrayList<String>();
				// Rejecting HTML keeps an error page from being stored as audio.
				types.add("text/html");
				intent.putStringArrayListExtra("com.example.audioapp.extra.UNACCEPTABLE_MIME_TYPES", types);
				// start the download
				startService(intent);
				// Marked pending only after the downloader has been started; the receivers remove
				// the mark when the download finishes, is cancelled or fails.
				addPendingDownload(fromUri);
				return true;
			}
		}
		return false;
	}

	/**
	 * Queue a file for downloading without overwriting an existing file.
	 * @param fromUri uri of a file to download
	 * @return whether the download was queued or the file is already cached or pending.
	 */
	public boolean queueDownload(String fromUri)
	{
		// Same as download without overwrite or autoplay; true also when the item is already
		// pending or cached.
		return download(fromUri, false, false, null);
	}

	/**
	 * Set the progress of an item in the current cache - call saveCache() to persist
	 */
	public void setItemProgress(String fromUri, int pctProgress)
	{
		// Each item accessor below is a no-op, or returns false, "" or an empty item, when there
		// is no current map.
		if (currentMap != null)
		{
			currentMap.setProgress(fromUri, pctProgress);
		}
	}

	public void setItemState(String fromUri, int pctProgress, CacheItem.Status status)
	{
		if (currentMap != null)
		{
			currentMap.setState(fromUri, pctProgress, status);
		}
	}

	public void setItemStatus(String fromUri, CacheItem.Status status)
	{
		if (currentMap != null)
		{
			currentMap.setStatus(fromUri, status);
		}
	}

	public void setItemFlag(String fromUri, boolean isCustom)
	{
		if (currentMap != null)
		{
			currentMap.setFlag(fromUri, isCustom);
		}
	}

	public CacheItem getItem(String fromUri)
	{
		if (currentMap != null)
		{
			return currentMap.getItem(fromUri);
		}
		// Returns an empty item instead of null, so callers need no null check.
		return CacheItem.empty();
	}

	/**
	 * Delete a cached file
	 */
	public boolean deleteItem(final String fromUri)
	{
		// Proceeds only while NetworkChecker reports a connection, even though the deletion itself
		// is local.
		if (currentMap != null && fromUri != null && fromUri.length() > 0 && NetworkChecker.isConnected())
		{
			// Returns true for any cached item once deletion has been started or the map has been
			// corrected, before the asynchronous result is known.
			if (currentMap.isCached(fromUri))
			{
				final String file = currentMap.getPath(fromUri);
				if (file != null && file.length() > 0)
				{
					File f = new File(file);
					if (f.exists())
					{
						// On success, the flag is cleared and the status reset to READY so
						// download will queue the item again; on failure, an ERROR broadcast
						// carries the path.
						final AsyncFileDeleter.DeleteCallback callback = new AsyncFileDeleter.DeleteCallback()
						{
							@Override
							public void onDeleted(boolean success)
							{
								if (success)
								{
									currentMap.setFlag(fromUri, false);
									currentMap.setStatus(fromUri, CacheItem.Status.READY); // now can be queued again
									broadcastDeleted(fromUri, file);
								}
								else
								{
									broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, file));
								}
							}
						};
						// delete the file
						final AsyncFileDeleter task = new AsyncFileDeleter(callback);
						task.execute(file);
					}
					else
					{
						// we are out of sync so fix
						currentMap.setFlag(fromUri, false);
						// Here the map is corrected without any DELETED broadcast.
						currentMap.setStatus(fromUri, CacheItem.Status.READY); // now can be queued again
					}
				}
				return true;
			}
		}
		return false;
	}

	public boolean hasItem(String fromUri)
	{
		if (currentMap != null)
		{
			return currentMap.contains(fromUri);
		}
		return false;
	}

	public boolean isItemCached(String fromUri)
	{
		if (currentMap != null)
		{
			return currentMap.isCached(fromUri);
		}
		return false;
	}

	public String getItemPath(String fromUri)
	{
		if (currentMap != null)
		{
			return currentMap.getPath(fromUri);
		}
		return "";
	}

	/**
	 * Get the directory of the current cache
	 */
	public String getCacheDirectory()
	{
		if (currentMap != null)
		{
			return currentMap.getDirectory();
		}
		return "";
	}

	/**
	 * The cached file name for a particular uri.
	 */
	public String getItemFileName(String fromUri)
	{
		if (currentMap != null)
		{
			return currentMap.getFileName(fromUri);
		}
		return "";
	}

	private void startUpdater(String cacheFileName, String fromUri, String toPath, Intent intent)
	{
		// Needs a non-empty cache file name, URI and path; otherwise no updater starts.
		if (cacheFileName != null && !cacheFileName.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty())
		{
			// Hands the download result to the updater service for a cache file that is not
			// current.
			Intent newIntent = new Intent("com.example.audioapp.AudioCacheUpdater.action.SET_DOWNLOADED", null, this.getApplicationContext(), AudioCacheUpdater.class);
			if (intent != null)
			{
				// Copies every extra from the downloader's intent, including AUTOPLAY and
				// AUTOPLAY_INTENT, before the three extras below overwrite their own keys.
				newIntent.putExtras(intent.getExtras());
			}
			newIntent.putExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME", cacheFileName);
			newIntent.putExtra("com.example.audioapp.extra.KEY", fromUri);
			newIntent.putExtra("com.example.audioapp.extra.PATH", toPath);
			ContextCompat.startForegroundService(AudioCacheService.this, newIntent);
		}
	}

	void broadcastLoaded(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.example.audioapp.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.audioapp.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastCancelled(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.example.audioapp.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.audioapp.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.example.audioapp.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries an empty FILE extra, unlike broadcastErrorMessage, so receivers cannot tell
		// which item failed.
		intent.putExtra("com.example.audioapp.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastErrorMessage(String fromUri, String error)
	{
		Intent intent = new Intent();
		intent.setAction("com.example.audioapp.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.audioapp.extra.ERROR_MESSAGE", error);
		intent.putExtra("com.example.audioapp.extra.FILE", fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastDownloaded(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.example.audioapp.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.audioapp.extra.FROM_URI", fromUri);
		intent.putExtra("com.example.audioapp.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastDeleted(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.example.audioapp.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.audioapp.extra.FROM_URI", fromUri);
		intent.putExtra("com.example.audioapp.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastAlreadyInCache(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.example.audioapp.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.audioapp.extra.FROM_URI", fromUri);
		intent.putExtra("com.example.audioapp.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastStatusChanged(String fromUri, CacheItem.Status status)
	{
		Intent intent = new Intent();
		intent.setAction("com.example.audioapp.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is sent as its enum name, so receivers must convert it back with valueOf.
		intent.putExtra("com.example.audioapp.extra.STATUS", status.name());
		intent.putExtra("com.example.audioapp.extra.FILE", fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	private static String baseName(String path)
	{
		// A null path gives "", and a path with no separator is returned unchanged.
		if (path == null) return "";
		// A backslash is looked for only when there is no '/'. Example: "a\\b/c" gives "c", but
		// "a/b\\c" gives "b\\c".
		int slash = path.lastIndexOf('/');
		if (slash < 0) slash = path.lastIndexOf('\\');
		if (slash >= 0)
		{
			return path.substring(slash + 1);
		}
		return path;
	}

	private void addPendingDownload(String path)
	{
		if (pendingDownloads == null)
		{
			// Created on first use; as a set it ignores duplicate URIs.
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(path);
	}

	private void removePending(String fromUri)
	{
		if (pendingDownloads != null)
		{
			pendingDownloads.remove(fromUri);
			// Setting the set back to null when empty keeps isPending and the other readers on
			// their null check.
			if (pendingDownloads.isEmpty())
			{
				pendingDownloads = null;
			}
		}
	}

	boolean isPending(String fromUri)
	{
		// A null URI is never pending.
		return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
	}

	private void showForegroundNotification(Notification notification)
	{
		// Counts every call, even when the service is already in the foreground; each call
		// replaces the same notification id.
		activeDownloads++;
		// Put the service in the foreground.
		startForeground(R.id.audio_download_notification, notification);
	}

	private void finishDownload()
	{
		// Clamped at zero so extra finish calls cannot drive the count negative and leave the
		// service in the foreground.
		activeDownloads--;
		if (activeDownloads <= 0)
		{
			activeDownloads = 0;
			// Once the last download finishes, the cache is saved if it changed, and
			// stopForeground(true) also removes the notification.
			saveCurrentCache();
			stopForeground(true);
		}
	}

	private void markChanged()
	{
		lastChangeTime = System.currentTimeMillis();
	}

	private void markSynced()
	{
		// changes made after the save started may not be in it
		lastSyncTime = savingStartTime;
	}

	private boolean hasUnsavedChanges()
	{
		// Strictly greater, so a change made at the same millisecond as the sync point does not
		// count.
		return (lastChangeTime > lastSyncTime);
	}

	private NotificationCompat.Builder getNotificationBuilder()
	{
		// The builder is created once and reused, so text and progress set by a PROGRESS update
		// stay on it. download resets only the text to "".
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		public FileDownloaderReceiver()
		{
		}

		@Override
		public void onReceive(android.content.Context context, android.content.Intent intent)
		{
			// currentMapFile is true when the download was tagged with the current cache file
			// name. Each action below is handled only if that is true or the URI is already in the
			// current map.
			boolean currentMapFile = false;
			final String action = intent.getAction();

			String fileName = intent.getStringExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME");
			if (fileName != null && fileName.equals(currentFileName))
			{
				currentMapFile = true;
			}
			if ("com.example.audioapp.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
				// A DOWNLOADING reply also adds the URI to pending (duplicates are ignored), which
				// covers downloads that download() did not start in this instance.
				if (fromUri != null && fromUri.length() > 0 && (currentMapFile || currentMap.contains(fromUri)))
				{
					String toPath = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
					currentMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
					addPendingDownload(fromUri);
					broadcastDownloading(fromUri, toPath);
				}
			}
			if ("com.example.audioapp.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (currentMapFile || currentMap.contains(fromUri))
					{
						String toPath = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
						// The flag is set before the status, so the status change, which stamps
						// the change time and broadcasts, sees the item already flagged.
						currentMap.setFlag(fromUri, true);
						currentMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
						boolean autoPlay = intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false);
						if (autoPlay)
						{
							PendingIntent autoPlayIntent = intent.getParcelableExtra("com.example.audioapp.extra.AUTOPLAY_INTENT");
							if (autoPlayIntent != null)
							{
								try
								{
									// A cancelled PendingIntent is swallowed, so a failed autoplay
									// still completes the download.
									autoPlayIntent.send();
								}
								catch (PendingIntent.CanceledException cpe)
								{
									// ignore
								}
							}
						}
						// we should finish downloading and close the notification
						final boolean isPending = (currentMapFile || isPending(fromUri));
						// isPending is read before the removal, so finishDownload runs at most
						// once for this download.
						removePending(fromUri);
						broadcastDownloaded(fromUri, toPath);
						if (isPending)
						{
							finishDownload();
						}
					}
					// This can run even after the block above, when the URI is also in the current
					// map; a null fileName is rejected inside startUpdater.
					if (!currentMapFile)
					{
						String toPath = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
						startUpdater(fileName, fromUri, toPath, intent);
					}
				}
			}
			if ("com.example.audioapp.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (currentMapFile || currentMap.contains(fromUri)))
				{
					// Both byte counts default to 0 when the extras are missing.
					long downloadBytesRead = intent.getLongExtra("com.example.audioapp.extra.PROGRESS_BYTES", 0);
					long downloadFileSize = intent.getLongExtra("com.example.audioapp.extra.TOTAL_BYTES", 0);
					String toPath = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
					// Example: a toPath of "/cache/a/track.mp3" shows "track.mp3" as the
					// notification text.
					String toFilename = (toPath != null) ? baseName(toPath) : "";
					Notification notification = getNotificationBuilder()
							.setContentText(toFilename)
							.setProgress((int)downloadFileSize, (int)downloadBytesRead, false)
							.build();
					// Updates the existing foreground notification in place, under the id passed
					// to startForeground.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			if ("com.example.audioapp.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (currentMapFile || currentMap.contains(fromUri)))
				{
					currentMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
					// The download is finished only when it belongs to the current file or is
					// still pending, so activeDownloads is not lowered for downloads this instance
					// did not count.
					if (currentMapFile || isPending(fromUri))
					{
						removePending(fromUri);
						finishDownload();
					}
				}
			}
			if ("com.example.audioapp.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (currentMapFile || currentMap.contains(fromUri)))
				{
					currentMap.setStatus(fromUri, CacheItem.Status.ERROR);
					String message = intent.getStringExtra("com.example.audioapp.extra.ERROR_MESSAGE");
					// A message from the downloader is forwarded with the URI; without one, the
					// generic error with an empty FILE is sent.
					if (message != null && message.length() > 0)
					{
						Intent errorIntent = new Intent();
						errorIntent.setAction("com.example.audioapp.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.example.audioapp.extra.ERROR_MESSAGE", message);
						errorIntent.putExtra("com.example.audioapp.extra.FILE", fromUri);
						broadcastManager.sendBroadcast(errorIntent);
					}
					else
					{
						broadcastError();
					}
					if (currentMapFile || isPending(fromUri))
					{
						removePending(fromUri);
						finishDownload();
					}
				}
			}
		}
	}

	private void broadcastDownloading(String fromUri, String toPath)
	{
		final Intent intent = new Intent();
		intent.setAction("com.example.audioapp.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// the full URL of the file
		intent.putExtra("com.example.audioapp.extra.FROM_URI", fromUri);
		intent.putExtra("com.example.audioapp.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		public AudioCacheUpdaterReceiver()
		{
		}

		@Override
		public void onReceive(android.content.Context context, android.content.Intent intent)
		{
			final String action = intent.getAction();
			// SAVED always broadcasts DOWNLOADED, but it lowers the foreground count only for a
			// URI still pending.
			if ("com.example.audioapp.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.example.audioapp.extra.KEY");
				if (fromUri != null && fromUri.length() > 0)
				{
					String path = intent.getStringExtra("com.example.audioapp.extra.PATH");
					boolean autoPlay = intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false);
					if (autoPlay)
					{
						PendingIntent autoPlayIntent = intent.getParcelableExtra("com.example.audioapp.extra.AUTOPLAY_INTENT");
						if (autoPlayIntent != null)
						{
							try
							{
								autoPlayIntent.send();
							}
							catch (PendingIntent.CanceledException cpe)
							{
								// ignore
							}
						}
					}
					if (isPending(fromUri))
					{
						removePending(fromUri);
						broadcastDownloaded(fromUri, path);
						finishDownload();
					}
					else
					{
						broadcastDownloaded(fromUri, path);
					}
				}
			}
			else
			if ("com.example.audioapp.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.example.audioapp.extra.KEY");
				// Cancellation and errors from the updater are not broadcast; they only clear
				// pending state and finish the download.
				if (fromUri != null && fromUri.length() > 0 && isPending(fromUri))
				{
					removePending(fromUri);
					finishDownload();
				}
			}
			else
			if ("com.example.audioapp.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.example.audioapp.extra.KEY");
				if (fromUri != null && fromUri.length() > 0 && isPending(fromUri))
				{
					removePending(fromUri);
					finishDownload();
				}
			}
		}
	}

	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		public AudioCacheSaverReceiver()
		{
		}

		@Override
		public void onReceive(android.content.Context context, android.content.Intent intent)
		{
			final String action = intent.getAction();
			if ("com.example.audioapp.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String fileName = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
				// Replies for any name other than the save in progress are ignored.
				if (fileName != null && fileName.equals(savingFileName))
				{
					// Only a successful save moves the sync point, so after CANCELLED or ERROR the
					// changes stay unsaved and a later saveCurrentCache retries.
					markSynced();
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.example.audioapp.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.example.audioapp.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(savedIntent);
					// Cleared so a new save of the same name can start, then any deferred load
					// runs.
					savingFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0)
					{
						loadCache(queuedFileName);
						queuedFileName = "";
					}
				}
			}
			else if ("com.example.audioapp.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName))
				{
					broadcastCancelled(fileName);
					savingFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0)
					{
						loadCache(queuedFileName);
						queuedFileName = "";
					}
				}
			}
			else if ("com.example.audioapp.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName))
				{
					broadcastError();
					savingFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0)
					{
						loadCache(queuedFileName);
						queuedFileName = "";
					}
				}
			}
		}
	}

	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		public AudioCacheLoaderReceiver()
		{
		}

		@Override
		public void onReceive(android.content.Context context, android.content.Intent intent)
		{
			final String action = intent.getAction();
			if ("com.example.audioapp.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				// a cache merge is a special case
				String fileName = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
				// A merge reply concerns another cache file whose content is folded into the
				// current one, not the current file itself.
				final boolean merge = intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false);
				if (merge)
				{
					// LOADED is broadcast and the cache marked changed only when a map was
					// actually merged.
					if (mergeCache(fileName))
					{
						markChanged();
						broadcastLoaded(fileName);
					}
				}
				else if (fileName != null && fileName.length() > 0)
				{
					// A load reply for a name that is no longer current is ignored. For the
					// current name, switchCache with merge folds the current map into the
					// registered one, unless they are the same object.
					if (fileName.equals(currentFileName))
					{
						// new current file
						switchCache(fileName, true);
						if (fileName.equals(queuedFileName))
						{
							queuedFileName = "";
						}
						markChanged();
						broadcastLoaded(fileName);
						// Cleared last so another load of the same name can start.
						loadingFileName = "";
					}
				}
			}
			else
			if ("com.example.audioapp.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
				// Only the load in progress can be cancelled; a reply for any other name is
				// dropped.
				if (fileName != null && fileName.equals(loadingFileName))
				{
					broadcastCancelled(fileName);
					loadingFileName = "";
				}
			}
			else
			if ("com.example.audioapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String fileName = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
				final boolean merge = intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false);
				// A merge source that was not found is only flagged; no error is broadcast for it.
				if (merge)
				{
					markNotFound(AudioCacheService.this, fileName);
				}
				else if (fileName != null && fileName.equals(loadingFileName))
				{
					broadcastError();
					loadingFileName = "";
				}
			}
			else
			if ("com.example.audioapp.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
				final boolean merge = intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false);
				// Errors from merge loads are ignored silently.
				if (!merge && fileName != null && fileName.equals(loadingFileName))
				{
					broadcastError();
					loadingFileName = "";
				}
			}
		}
	}

	private static void markNotFound(Context context, String fileName)
	{
		// flag that this cache file was not found
		if (fileName != null && fileName.length() > 0)
		{
			// Static so it works with any context. Flags live in the private preferences file
			// "AudioCacheService".
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					// Example: the name "main.cache" sets the key "notfound_main.cache" to true.
					editor.putBoolean("notfound_" + fileName, true);
					// apply writes asynchronously and reports no failure.
					editor.apply();
				}
			}
		}
	}

	/**
	 * Capacity passed to every new map this service creates.
	 */
	static int defaultCacheSize()
	{
		// default capacity of a cache map
		return 1024;
	}

	/**
	 * Return the registered cache map for a cache file
	 * @param fileName the cache file name
	 */
	public static AudioCacheMap getCacheMap(String fileName)
	{
		// Returns null for a null or empty name, for an unknown name, or before anything has been
		// registered.
		if (fileName != null && fileName.length() > 0)
		{
			return (cacheMaps != null) ? cacheMaps.get(fileName) : null;
		}
		return null;
	}

	/**
	 * Register a map for a cache file, or remove the registration if the map is null
	 *
	 * @param fileName the cache file name
	 * @param map      the cache map
	 */
	public static void registerCacheMap(String fileName, AudioCacheMap map)
	{
		// A null or empty name is ignored, so nothing is registered or removed for it.
		if (fileName != null && fileName.length() > 0)
		{
			if (cacheMaps == null)
			{
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (cacheMaps != null)
			{
				// ConcurrentHashMap does not accept null values, so a null map removes the entry
				// instead of storing it.
				if (map != null)
				{
					cacheMaps.put(fileName, map);
				}
				else
				{
					cacheMaps.remove(fileName);
				}
			}
		}
	}
}
