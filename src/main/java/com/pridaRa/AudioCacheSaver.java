/*
 * Each save runs on the IntentService worker thread after onCreate has put the service in the
 * foreground with a bare notification on the audio_cache channel. It looks up the map with
 * AudioCacheService.getCacheMap and writes it with AudioCacheMap.write, which holds the map's lock
 * while it serializes.
 */
package com.pridaRa;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to the app's file of that name and broadcasts
 * SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// started with startForegroundService
		startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download).build());
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
		String result = "ERROR";
		try
		{
			// With no registered map the result stays ERROR and the file is left untouched.
			if (map != null)
			{
				// The file is named like the key the map was registered under, inside the app's
				// private files directory.
				map.write(getFileStreamPath(fileName));
				result = "SAVED";
			}
		}
		catch (IOException e)
		{
			// reported as ERROR
		}
		Intent resultIntent = new Intent("com.example.audioapp.AudioCacheSaver.broadcast." + result);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra("com.example.audioapp.extra.FILENAME", fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
	}
}
