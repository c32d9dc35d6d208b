/*
 * Runs on IntentService's worker thread. It reads a cache map from the app file named in the
 * FILENAME extra and registers it with AudioCacheService unless the service was destroyed
 * meanwhile. It then reports LOADED, CANCELLED, FILE_NOT_FOUND or ERROR as a local broadcast that
 * carries the request's extras.
 */
package com.bramemex.dancemonkeytonesandi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache map from its app file and registers it
 */

public class AudioCacheLoader extends IntentService
{
	/**
	 * Written by onDestroy on the main thread and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	} // AudioCacheLoader

	@Override
	public void onDestroy()
	{
		cancelled=true;
		super.onDestroy();
	} // onDestroy

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename,action;
		AudioCacheMap cacheMap;
		filename=intent.getStringExtra("com.bramemex.dancemonkeytonesandi.extra.FILENAME");
		// A fresh map is sized to the service default, and load adds each saved entry through the
		// cap. A file with more entries than that size is trimmed as it loads.
		cacheMap=new AudioCacheMap(AudioCacheService.getDefaultCacheSize(),null);
		try
		{
			cacheMap.load(this,filename);
			if (cancelled)
			{
				action="com.bramemex.dancemonkeytonesandi.AudioCacheLoader.broadcast.CANCELLED";
			} // stopped while loading
			else
			{
				AudioCacheService.registerCacheMap(filename,cacheMap);
				action="com.bramemex.dancemonkeytonesandi.AudioCacheLoader.broadcast.LOADED";
			} // loaded
		}
		catch (FileNotFoundException e)
			{ action="com.bramemex.dancemonkeytonesandi.AudioCacheLoader.broadcast.FILE_NOT_FOUND"; }
		catch (IOException e)
			{ action="com.bramemex.dancemonkeytonesandi.AudioCacheLoader.broadcast.ERROR"; }
		// putExtras copies the request's extras, so receivers can match the result to the FILENAME
		// they asked for.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	} // onHandleIntent
} // AudioCacheLoader
