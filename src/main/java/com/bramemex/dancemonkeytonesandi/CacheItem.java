package com.bramemex.dancemonkeytonesandi;

/**
 * One entry of the audio cache
 */

public class CacheItem
{
	public enum CacheState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	/**
	 * An empty path means no file, so drop deletes nothing.
	 */
	public String path="";
	public boolean cached;
	public int priority;
	public CacheState state=CacheState.READY;

	public static CacheItem empty()
	{
		return new CacheItem();
	} // empty
} // CacheItem
