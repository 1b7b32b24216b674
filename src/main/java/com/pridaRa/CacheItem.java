/*
 * A mutable record with public fields. A new item is READY, at progress 0 and not cached.
 */
package com.pridaRa;

/**
 * One item of an AudioCacheMap: where the file of a uri is kept, its download status and
 * progress, and whether the file is cached.
 */
public class CacheItem
{
	public enum Status
	{
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	public String path = "";
	public Status status = Status.READY;
	public int progress;
	/**
	 * Set while the file is cached.
	 */
	public boolean flag;

	public static CacheItem empty()
	{
		// Returns a new instance on each call, so a caller changing it never touches a map.
		return new CacheItem();
	}
}
