/*
 * Declares only a nested listener that is told of each new cache status of a uri.
 */
package com.pridaRa;

/**
 * What the cache service offers its clients: they bind to it and get it from the ServiceBinder.
 */
public interface AudioCacheControl
{
	interface CacheStatusListener
	{
		void onStatusChanged(String fromUri, CacheItem.Status status);
	}
}
