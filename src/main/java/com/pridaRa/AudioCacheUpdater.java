/*
 * Handles only the SET_DOWNLOADED action, on the worker thread, after onCreate has put the service
 * in the foreground. It picks a map and records the key's path, flag and status on it. It then
 * writes that map to the app file named by AUDIO_CACHE_FILENAME. Any other action, or a failure to
 * read or write, gives the ERROR broadcast.
 */
package com.pridaRa;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in the map of a cache file that is no longer current (the
 * registered one, else read from its file, else new), writes that file and broadcasts SAVED, or
 * ERROR, with the extras it got.
 */
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// started with startForegroundService
		startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download).build());
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String result = "ERROR";
		if ("com.example.audioapp.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
		{
			String fileName = intent.getStringExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME");
			String key = intent.getStringExtra("com.example.audioapp.extra.KEY");
			File file = getFileStreamPath(fileName);
			try
			{
				AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
				if (map == null)
				{
					// A registered map is changed in place. Otherwise the file is read, or a new
					// map of the default size is made when no file exists yet.
					map = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
				}
				map.setPath(key, intent.getStringExtra("com.example.audioapp.extra.PATH"));
				// setFlag makes the key the newest cached item and trims, which can delete the
				// oldest cached files of this map before DOWNLOADED is set.
				map.setFlag(key, true);
				map.setStatus(key, CacheItem.Status.DOWNLOADED);
				map.write(file);
				result = "SAVED";
			}
			catch (IOException e)
			{
				// reported as ERROR
			}
		}
		Intent resultIntent = new Intent("com.example.audioapp.AudioCacheUpdater.broadcast." + result);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// putExtras copies every extra of the request, so receivers get the key, path and file
		// name back.
		resultIntent.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
	}
}
