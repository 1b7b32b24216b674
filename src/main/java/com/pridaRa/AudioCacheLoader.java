/*
 * Handles one intent at a time on the IntentService worker thread. It parses the named app file
 * with AudioCacheMap.read and passes the map to AudioCacheService.registerCacheMap. It then sends
 * a local broadcast whose action ends in the outcome.
 */
package com.pridaRa;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's cache file FILENAME into a new map, registers it under that name and broadcasts
 * LOADED, FILE_NOT_FOUND or ERROR with FILENAME and the MERGE_AND_DELETE flag it was sent.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
		String result = "LOADED";
		try
		{
			// getFileStreamPath resolves the name inside the app's private files directory, and
			// the map is registered only if the whole file parses.
			AudioCacheService.registerCacheMap(fileName, AudioCacheMap.read(getFileStreamPath(fileName)));
		}
		catch (FileNotFoundException e)
		{
			// FileNotFoundException is caught before IOException, its superclass, so a missing
			// file is told apart from one that read fails to parse.
			result = "FILE_NOT_FOUND";
		}
		catch (IOException e)
		{
			result = "ERROR";
		}
		Intent resultIntent = new Intent("com.example.audioapp.AudioCacheLoader.broadcast." + result);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra("com.example.audioapp.extra.FILENAME", fileName);
		// The flag is only passed through to the receivers, false when the request lacked it.
		resultIntent.putExtra("com.example.audioapp.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
	}
}
