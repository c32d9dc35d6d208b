/*
 * Records a finished download as DOWNLOADED with its path in a cache map. It uses the registered
 * map, or else loads that map's file into a fresh one, then saves it back unless the service is
 * being destroyed. Runs in the foreground with the saver's notification and reports SAVED,
 * CANCELLED or ERROR as a local broadcast carrying the request's extras.
 */
package com.bramemex.dancemonkeytonesandi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a download in a cache that is not the current one, and saves that cache
 */

public class AudioCacheUpdater extends IntentService
{
	private volatile boolean cancelled;

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	} // AudioCacheUpdater

	@Override
	public void onDestroy()
	{
		cancelled=true;
		super.onDestroy();
	} // onDestroy

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename,key,action;
		AudioCacheMap cacheMap;
		startForeground(R.id.audio_cache_notification,AudioCacheSaver.workNotification(this));
		// Reads AUDIO_CACHE_FILENAME, not the FILENAME extra that the loader and saver use.
		filename=intent.getStringExtra("com.bramemex.dancemonkeytonesandi.extra.AUDIO_CACHE_FILENAME");
		key=intent.getStringExtra("com.bramemex.dancemonkeytonesandi.extra.KEY");
		cacheMap=AudioCacheService.getCacheMap(filename);
		try
		{
			if (cacheMap==null)
			{
				// This map is built only for this update and is not registered, so the change
				// reaches the rest of the app through the saved file.
				cacheMap=new AudioCacheMap(AudioCacheService.getDefaultCacheSize(),null);
				try
					{ cacheMap.load(this,filename); }
				catch (FileNotFoundException e)
					{ } // a cache not saved yet starts empty
			} // map not registered
			// Path and cached flag are set before setState, so when setState notifies a listener
			// the entry is already complete.
			cacheMap.setPath(key,intent.getStringExtra("com.bramemex.dancemonkeytonesandi.extra.PATH"));
			cacheMap.setCached(key,true);
			cacheMap.setState(key,CacheItem.CacheState.DOWNLOADED);
			// A registered map keeps the in-memory change even when cancelled; only the save is
			// skipped.
			if (cancelled)
			{
				action="com.bramemex.dancemonkeytonesandi.AudioCacheUpdater.broadcast.CANCELLED";
			} // stopped while updating
			else
			{
				cacheMap.save(this,filename);
				action="com.bramemex.dancemonkeytonesandi.AudioCacheUpdater.broadcast.SAVED";
			} // saved
		}
		catch (IOException e)
			{ action="com.bramemex.dancemonkeytonesandi.AudioCacheUpdater.broadcast.ERROR"; }
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
		stopForeground(true);
	} // onHandleIntent
} // AudioCacheUpdater
