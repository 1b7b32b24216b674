/*
 * Handles one download per intent on the IntentService worker thread. It refuses an existing
 * target unless OVERWRITE is set and sends the optional Accept header. It rejects HTTP codes of
 * 400 and above and any content type listed in UNACCEPTABLE_MIME_TYPES, then streams the body to
 * the file in 64 KiB reads. Every broadcast is built by reply, and any IOException ends in a
 * single ERROR broadcast carrying its message.
 */
package com.pridaRa;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP into TO_PATH. It broadcasts DOWNLOADING, PROGRESS, then DOWNLOADED or
 * ERROR, each with the extras of its request.
 */
public class FileDownloader extends IntentService
{
	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		File file = new File(intent.getStringExtra("com.example.audioapp.extra.TO_PATH"));
		broadcast(intent, "DOWNLOADING");
		HttpURLConnection connection = null;
		OutputStream out = null;
		try
		{
			// This throws before out is opened, so the catch block leaves the existing file in
			// place.
			if (file.exists() && !intent.getBooleanExtra("com.example.audioapp.extra.OVERWRITE", false))
			{
				throw new IOException("File exists: " + file);
			}
			connection = (HttpURLConnection)new URL(intent.getStringExtra("com.example.audioapp.extra.FROM_URI")).openConnection();
			String accept = intent.getStringExtra("com.example.audioapp.extra.ACCEPT_HEADER");
			if (accept != null)
			{
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			if (code >= 400)
			{
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.example.audioapp.extra.UNACCEPTABLE_MIME_TYPES");
			// Only the media type is compared: text/html; charset=UTF-8 becomes text/html in lower
			// case, so the list must hold lower-case types.
			if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase()))
			{
				throw new IOException("Unacceptable content type: " + type);
			}
			// getContentLength gives -1 when the server sends no length, and that -1 goes out as
			// TOTAL_BYTES.
			long totalBytes = connection.getContentLength();
			InputStream in = connection.getInputStream();
			out = new FileOutputStream(file);
			byte[] buffer = new byte[65536];
			long bytes = 0;
			// Starting at 0 means the first chunk always triggers a PROGRESS broadcast.
			long reported = 0;
			for (int count; (count = in.read(buffer)) > 0; )
			{
				out.write(buffer, 0, count);
				bytes += count;
				// progress at most four times a second
				if (System.currentTimeMillis() - reported >= 250)
				{
					reported = System.currentTimeMillis();
					broadcastProgress(intent, bytes, totalBytes);
				}
			}
			in.close();
			out.close();
			// A final PROGRESS with the full count is sent even if one just went out, so receivers
			// always see the end total before DOWNLOADED.
			broadcastProgress(intent, bytes, totalBytes);
			broadcast(intent, "DOWNLOADED");
		}
		catch (IOException e)
		{
			// A non-null out means the file was opened, including when the failure came from
			// closing it after the last write.
			if (out != null)
			{
				// drop the part written
				try { out.close(); } catch (IOException ignored) { }
				file.delete();
			}
			Intent error = reply(intent, "ERROR");
			// getMessage may be null, and the extra then holds null.
			error.putExtra("com.example.audioapp.extra.ERROR_MESSAGE", e.getMessage());
			LocalBroadcastManager.getInstance(this).sendBroadcast(error);
		}
		finally
		{
			if (connection != null)
			{
				// Runs on success and failure alike, after the result broadcast.
				connection.disconnect();
			}
		}
	}

	private void broadcastProgress(Intent request, long bytes, long totalBytes)
	{
		Intent progress = reply(request, "PROGRESS");
		progress.putExtra("com.example.audioapp.extra.PROGRESS_BYTES", bytes);
		progress.putExtra("com.example.audioapp.extra.TOTAL_BYTES", totalBytes);
		LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
	}

	private void broadcast(Intent request, String result)
	{
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply(request, result));
	}

	/**
	 * Copying all request extras lets receivers match each reply to the request that caused it.
	 */
	private static Intent reply(Intent request, String result)
	{
		Intent intent = new Intent("com.example.audioapp.FileDownloader.broadcast." + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		return intent;
	}
}
