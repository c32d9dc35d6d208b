/*
 * Writes the cache map registered under the FILENAME extra to the app file of that name, running
 * as a foreground service while it works. It announces SAVED, ERROR, or CANCELLED when no map is
 * registered, as a local broadcast with the request's extras. AudioCacheUpdater reuses
 * workNotification for its own foreground notice.
 */
package com.bramemex.dancemonkeytonesandi;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves a registered cache map to its app file
 */

public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	} // AudioCacheSaver

	static Notification workNotification(Context context)
	{
		return new NotificationCompat.Builder(context,"audio_cache")
			.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
			.setCategory(Notification.CATEGORY_SERVICE)
			.setSmallIcon(android.R.drawable.stat_notify_sync)
			.build();
	} // workNotification

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename,action;
		AudioCacheMap cacheMap;
		// Goes to the foreground before any file work. stopForeground(true) at the end removes the
		// notice, and the updater uses the same notification id.
		startForeground(R.id.audio_cache_notification,workNotification(this));
		filename=intent.getStringExtra("com.bramemex.dancemonkeytonesandi.extra.FILENAME");
		// The map is looked up again for each request, so one unregistered after the request was
		// queued is skipped rather than saved.
		cacheMap=AudioCacheService.getCacheMap(filename);
		if (cacheMap==null)
		{
			action="com.bramemex.dancemonkeytonesandi.AudioCacheSaver.broadcast.CANCELLED";
		} // map no longer registered
		else
		{
			try
			{
				cacheMap.save(this,filename);
				action="com.bramemex.dancemonkeytonesandi.AudioCacheSaver.broadcast.SAVED";
			}
			catch (IOException e)
				{ action="com.bramemex.dancemonkeytonesandi.AudioCacheSaver.broadcast.ERROR"; }
		} // map registered
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
		stopForeground(true);
	} // onHandleIntent
} // AudioCacheSaver
