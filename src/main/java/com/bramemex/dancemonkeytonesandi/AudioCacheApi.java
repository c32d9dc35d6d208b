/*
 * Contract for reading and changing audio cache entries keyed by download address, finding cached
 * files, and starting downloads. StatusListener reports an entry's state changes.
 */
package com.bramemex.dancemonkeytonesandi;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio cache
 */

public interface AudioCacheApi
{
	interface StatusListener
	{
		/**
		 * AudioCacheMap.setState passes the entry's download address here as filename, together
		 * with the new state.
		 */
		void onStatusChanged(String filename,CacheItem.CacheState state);
	} // StatusListener

	CacheItem getCacheItem(String downloadUrl);
	void setItemState(String downloadUrl,CacheItem.CacheState state);
	void setItemPriority(String downloadUrl,int priority);
	void setItemPriorityAndState(String downloadUrl,int priority,CacheItem.CacheState state);
	void setItemFlag(String downloadUrl,boolean markFlag);
	boolean hasItem(String downloadUrl);
	boolean isCached(String downloadUrl);
	String getCachedPath(String downloadUrl);
	String getCachedFileName(String downloadUrl);
	String getCacheDirectory();
	boolean deleteCachedFile(String downloadUrl);
	boolean queueDownload(String downloadUrl);
	boolean download(String downloadUrl,boolean overwrite,boolean autoplay,PendingIntent pendingIntent);
} // AudioCacheApi
