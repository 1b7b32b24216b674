/*
 * Methods that touch items synchronize on the map. Writers create a default item through item(),
 * while readers fall back to CacheItem.empty(). setFlag and mergeFrom end in trim, which walks the
 * LinkedHashMap from the front, so insertion order stands for cache age and a newly flagged item
 * is moved to the end. Each deletion clears the flag, sets the item READY through setStatus and is
 * reported to the CacheMapListener; either listener may be null and is checked first. read
 * rebuilds items in file order, so a write followed by a read keeps that order.
 */
package com.pridaRa;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Scanner;

/**
 * The items of one cache file, keyed by uri, the cached ones in the order they were cached. It
 * holds at most capacity cached files: past it, the oldest cached file is deleted and reported to
 * the listener. The cache file is a JSON array with one object per item.
 */
public class AudioCacheMap
{
	/**
	 * A map with no room, which stands for no cache.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public interface CacheMapListener
	{
		void onFileDeleted(String fromUri, String file, boolean success);
	}

	CacheMapListener listener;
	AudioCacheControl.CacheStatusListener statusListener;
	private final int capacity;
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

	public AudioCacheMap(int capacity, CacheMapListener listener)
	{
		this.capacity = capacity;
		this.listener = listener;
	}

	public synchronized boolean contains(String fromUri)
	{
		return items.containsKey(fromUri);
	}

	public synchronized CacheItem getItem(String fromUri)
	{
		CacheItem item = items.get(fromUri);
		// An unknown uri gets a new empty item that is not stored, so lookups never grow the map
		// and changes to the result are lost.
		return (item != null) ? item : CacheItem.empty();
	}

	public synchronized boolean isCached(String fromUri)
	{
		return getItem(fromUri).flag;
	}

	public synchronized String getPath(String fromUri)
	{
		return getItem(fromUri).path;
	}

	public synchronized void setPath(String fromUri, String path)
	{
		item(fromUri).path = path;
	}

	public String getFileName(String fromUri)
	{
		return new File(getPath(fromUri)).getName();
	}

	public String getDirectory()
	{
		// Rebuilt on every call from the external storage root the platform reports at that
		// moment.
		return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
	}

	/**
	 * A path in the cache directory named after the uri's last segment, that neither an existing
	 * file nor another item uses.
	 */
	public synchronized String createPath(String fromUri)
	{
		// Example: a uri ending in /song.mp3 gives song.mp3, and a uri with no path segments falls
		// back to audio.
		String name = Uri.parse(fromUri).getLastPathSegment();
		if (name == null || name.length() == 0)
		{
			name = "audio";
		}
		File file = new File(getDirectory(), name);
		// The counter prefixes the name: if song.mp3 is taken, 1_song.mp3 is tried, then
		// 2_song.mp3, until a name is free both on disk and among other items.
		for (int i = 1; file.exists() || isPathUsed(fromUri, file.getPath()); i++)
		{
			file = new File(getDirectory(), i + "_" + name);
		}
		return file.getPath();
	}

	private boolean isPathUsed(String fromUri, String path)
	{
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			// The uri's own item is skipped, so its current path does not count as taken by
			// another item.
			if (!entry.getKey().equals(fromUri) && path.equals(entry.getValue().path))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Only a change of status reaches the status listener.
	 */
	public synchronized void setStatus(String fromUri, CacheItem.Status status)
	{
		CacheItem item = item(fromUri);
		if (item.status != status)
		{
			item.status = status;
			if (statusListener != null)
			{
				statusListener.onStatusChanged(fromUri, status);
			}
		}
	}

	public synchronized void setProgress(String fromUri, int pctProgress)
	{
		item(fromUri).progress = pctProgress;
	}

	public synchronized void setState(String fromUri, int pctProgress, CacheItem.Status status)
	{
		// Progress is set before status, so a status listener called from setStatus already sees
		// the new progress.
		setProgress(fromUri, pctProgress);
		setStatus(fromUri, status);
	}

	/**
	 * Flagging an item as cached makes it the newest cached one.
	 */
	public synchronized void setFlag(String fromUri, boolean flag)
	{
		CacheItem item = item(fromUri);
		// LinkedHashMap.put keeps the place of a key already present, so the item is removed and
		// put back to move it to the end, the newest place; re-flagging an item already cached
		// leaves its place.
		if (flag && !item.flag)
		{
			items.remove(fromUri);
			items.put(fromUri, item);
		}
		item.flag = flag;
		// Runs also when the flag is cleared, where the count only drops and nothing is deleted.
		trim();
	}

	/**
	 * Adds the items of the other map that this one lacks or holds uncached.
	 */
	public synchronized void mergeFrom(AudioCacheMap other)
	{
		// Locks this map, then the other, for the whole copy.
		synchronized (other)
		{
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
			{
				CacheItem theirs = entry.getValue();
				// Example: a uri uncached in both maps keeps this map's item, a uri cached there
				// but uncached here takes theirs, and a uri cached here keeps ours.
				if (!isCached(entry.getKey()) && (theirs.flag || !contains(entry.getKey())))
				{
					// A copy is stored, so later changes to either map do not reach the other.
					CacheItem item = new CacheItem();
					item.path = theirs.path;
					item.status = theirs.status;
					item.progress = theirs.progress;
					item.flag = theirs.flag;
					// For a uri already present, put replaces the value in its old place; only an
					// absent uri goes to the end.
					items.put(entry.getKey(), item);
				}
			}
		}
		trim();
	}

	private CacheItem item(String fromUri)
	{
		CacheItem item = items.get(fromUri);
		if (item == null)
		{
			item = new CacheItem();
			items.put(fromUri, item);
		}
		return item;
	}

	/**
	 * Deletes the oldest cached files while there are more than capacity.
	 */
	private void trim()
	{
		// Counts first so the second loop knows how many to drop. Example: capacity 2 and cached
		// A, B, C in that order give 3; A's file is deleted, the count falls to 2 and the loop
		// stops before B.
		int cached = 0;
		for (CacheItem item : items.values())
		{
			if (item.flag) cached++;
		}
		// Only flags and status change while iterating, never keys, so the entry iteration stays
		// valid.
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			if (cached <= capacity) break;
			CacheItem item = entry.getValue();
			if (item.flag)
			{
				cached--;
				item.flag = false;
				// The flag is cleared whether or not the delete succeeds; the outcome only reaches
				// the listener.
				boolean success = new File(item.path).delete();
				setStatus(entry.getKey(), CacheItem.Status.READY);
				if (listener != null)
				{
					listener.onFileDeleted(entry.getKey(), item.path, success);
				}
			}
		}
	}

	public synchronized void write(File file) throws IOException
	{
		// Items are written in map order, which read keeps.
		JSONArray array = new JSONArray();
		try
		{
			for (Map.Entry<String, CacheItem> entry : items.entrySet())
			{
				CacheItem item = entry.getValue();
				array.put(new JSONObject().put("uri", entry.getKey()).put("path", item.path)
						.put("status", item.status.name()).put("progress", item.progress).put("flag", item.flag));
			}
		}
		catch (JSONException e)
		{
			// JSON errors become IOException so callers handle a single exception type.
			throw new IOException(e);
		}
		// FileOutputStream truncates the file, and the finally block closes it even when the write
		// fails.
		OutputStream out = new FileOutputStream(file);
		try
		{
			out.write(array.toString().getBytes("UTF-8"));
		}
		finally
		{
			out.close();
		}
	}

	/**
	 * Reads a cache file into a new map of the default capacity.
	 */
	public static AudioCacheMap read(File file) throws IOException
	{
		// With a null listener, later trims on a read map report no deletions; statusListener also
		// starts null.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		InputStream in = new FileInputStream(file);
		try
		{
			// \A matches only at the start of input, so next returns the whole file as one token;
			// an empty file throws NoSuchElementException.
			JSONArray array = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
			for (int i = 0; i < array.length(); i++)
			{
				JSONObject object = array.getJSONObject(i);
				// Going through item() means a uri that appears twice ends as one item holding the
				// later object's values.
				CacheItem item = map.item(object.getString("uri"));
				item.path = object.getString("path");
				// valueOf throws IllegalArgumentException for a name that is not a Status, which
				// is caught below together with the JSON errors.
				item.status = CacheItem.Status.valueOf(object.getString("status"));
				item.progress = object.getInt("progress");
				item.flag = object.getBoolean("flag");
			}
		}
		catch (JSONException | NoSuchElementException | IllegalArgumentException e)
		{
			throw new IOException(e);
		}
		finally
		{
			in.close();
		}
		return map;
	}
}
