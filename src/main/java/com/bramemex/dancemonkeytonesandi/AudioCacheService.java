/*
 * Keeps an index from download URLs to locally cached audio files and drives downloads,
 * persistence and cleanup of that index. It does this by starting helper services: a downloader,
 * and a saver, loader and updater for the index file. Requests arrive either as intents in
 * onStartCommand or as direct calls on the instance that onBind wraps. Results come back as local
 * broadcasts, which four inner receivers registered in onCreate turn into map updates and this
 * service's own broadcasts. Shared string fields serialize saving and loading, so a load asked for
 * during a save waits until the save ends. A pending-URI set and a download counter keep the
 * service in the foreground until every download it dispatched has reported back.
 */
package com.bramemex.dancemonkeytonesandi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Caches online media
 */

public class AudioCacheService extends Service implements AudioCacheApi
{
	/**
	 * Actions this service sends through the local broadcast manager; each outgoing intent also
	 * carries CATEGORY_DEFAULT, so receiver filters should include that category.
	 */
	private static final String BCAST_CONFIG_STATUSCHANGE="com.bramemex.dancemonkeytonesandi.AudioCache.broadcast.STATUS_CHANGE";
	private static final String BCAST_CONFIG_DOWNLOADED="com.bramemex.dancemonkeytonesandi.AudioCache.broadcast.DOWNLOADED";
	private static final String BCAST_CONFIG_DOWNLOADING="com.bramemex.dancemonkeytonesandi.AudioCache.broadcast.DOWNLOADING";
	private static final String BCAST_CONFIG_ALREADYINCACHE="com.bramemex.dancemonkeytonesandi.AudioCache.broadcast.ALREADY_IN_CACHE";
	private static final String BCAST_CONFIG_ERROR="com.bramemex.dancemonkeytonesandi.AudioCache.broadcast.ERROR";
	private static final String BCAST_CONFIG_DELETED="com.bramemex.dancemonkeytonesandi.AudioCache.broadcast.DELETED";
	private static final String BCAST_CONFIG_SAVED="com.bramemex.dancemonkeytonesandi.AudioCache.broadcast.SAVED";
	private static final String BCAST_CONFIG_LOADED="com.bramemex.dancemonkeytonesandi.AudioCache.broadcast.LOADED";
	private static final String BCAST_CONFIG_CANCELLED="com.bramemex.dancemonkeytonesandi.AudioCache.broadcast.CANCELLED";

	/**
	 * Size handed to every AudioCacheMap this service creates, and returned by
	 * getDefaultCacheSize.
	 */
	private static final int DEFAULT_CACHE_SIZE=1024;

	/**
	 * Name of the private SharedPreferences file used by markNotFound.
	 */
	private static final String PREFERENCES_NAMESPACE="AudioCacheService";
	/**
	 * Key prefix for not-found flags; the stored key is this prefix followed by the cache file
	 * name, so "a.cache" becomes "notfound_a.cache".
	 */
	private static final String PREFERENCES_NOTFOUND="notfound_";

	/**
	 * Process-wide registry of cache maps keyed by cache file name, created lazily by
	 * registerCacheMap as a ConcurrentHashMap. startSaver puts the map here and passes only the
	 * file name in its intent, so the map stays reachable by name even after this instance drops
	 * its own reference.
	 */
	private static Map<String,AudioCacheMap> sCacheMaps;

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	LocalBroadcastManager broadcastManager;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Cache file name that the active cacheMap belongs to; stays empty until switchCache sets it.
	 * It is the fallback name for SAVE_CACHE and LOAD_CACHE intents, and it is stamped on every
	 * download request so that results can be matched to it.
	 */
	String currentFilename="";
	/**
	 * Name of the save in progress, or empty when idle; startSaver ignores a second request for
	 * the same name while it is set.
	 */
	private String savingFilename;
	/**
	 * Name of the load in progress, or empty when idle; startLoader ignores a repeat request for
	 * the same name, and loader results for other names are mostly ignored.
	 */
	private String loadingFilename;
	/**
	 * Load requested while a save was running; the saver receiver starts it once that save
	 * succeeds, is cancelled or fails. Only the latest request is kept.
	 */
	private String queuedFilename="";
	/**
	 * Number of startForegroundWith calls not yet matched by finishDownload; the service leaves
	 * the foreground when it drops to zero.
	 */
	private int activeDownloads;
	/**
	 * Created lazily and set back to null when emptied, so null means nothing is pending.
	 */
	private Set<String> pendingDownloads; // URI's that we're expecting broadcasts for
	/**
	 * lastChangedTime and lastSavedTime are wall-clock milliseconds; hasChanged compares them to
	 * decide whether the map needs saving.
	 */
	private long lastChangedTime;
	private long lastSavedTime;
	private AudioCacheApi.StatusListener listener;
	/**
	 * Turns delete results reported by the map into a DELETED broadcast, or into an ERROR
	 * broadcast that carries the target path.
	 */
	private AudioCacheMap.CacheMapListener mapCallback=new AudioCacheMap.CacheMapListener ()
	{
		@Override
		public final void onDeleteResult(String from,String to,boolean success)
		{
			if (success)
				{ broadcastDeleted(from,to); }
			else
				{ broadcastErrorMessage(from,getString(R.string.unable_to_delete_file,to)); }
		}
	}; // mapCallback
	/**
	 * The active map; switchCache and mergeAndDelete replace it, and onDestroy sets it to null,
	 * which turns the item accessors below into no-ops.
	 */
	AudioCacheMap cacheMap=new AudioCacheMap(DEFAULT_CACHE_SIZE,mapCallback);
	/**
	 * Hooked onto every map this service adopts, so any item state change marks the cache dirty,
	 * is rebroadcast as STATUS_CHANGE and is forwarded to listener when one is set.
	 */
	private AudioCacheApi.StatusListener itemListener=new AudioCacheApi.StatusListener ()
	{
		@Override
		public final void onStatusChanged(String filename,CacheItem.CacheState state)
		{
			// Marking first means a save started from a later finishDownload or onDestroy sees
			// this change.
			markChanged();
			broadcastStatus(filename,state);
			if (listener!=null)
				{ listener.onStatusChanged(filename,state); }
		} // onStatusChanged
	}; // itemListener

// Lifecycle
	static int getDefaultCacheSize()
	{
		return DEFAULT_CACHE_SIZE;
	} // getDefaultCacheSize

	@Override
	public IBinder onBind(Intent intent)
	{
		// The binder wraps this instance, so bound clients call the AudioCacheApi methods directly
		// on the service.
		return new ServiceBinder<> (this);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind, rather than onBind again, when clients
		// bind after all of them have unbound.
		return true; // allow rebinding
	} // onUnbind

	@Override
	public void onCreate()
	{
		super.onCreate();
		IntentFilter filt;
		broadcastManager=LocalBroadcastManager.getInstance(this);
		notificationManager=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist only from Android O on; the id "audio_cache" must match the
		// one used in getNotificationBuilder. The channel is low importance, hidden on the lock
		// screen and has no badge, lights or vibration.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
		{
			NotificationChannel channel=new NotificationChannel("audio_cache",getString(R.string.audio_manager_notification_channel),NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// The shared EMPTY sentinel is also replaced, so the listener below is never attached to a
		// shared instance.
		if ((cacheMap==null)||(cacheMap==AudioCacheMap.EMPTY))
			{ cacheMap=new AudioCacheMap(DEFAULT_CACHE_SIZE,mapCallback); }
		cacheMap.statusListener=itemListener;
		// Each receiver is created and registered only when its field is null; onDestroy
		// unregisters it and sets the field back to null.
		if (downloaderReceiver==null)
		{
			filt=new IntentFilter("com.bramemex.dancemonkeytonesandi.FileDownloader.broadcast.DOWNLOADED");
			filt.addAction("com.bramemex.dancemonkeytonesandi.FileDownloader.broadcast.DOWNLOADING");
			filt.addAction("com.bramemex.dancemonkeytonesandi.FileDownloader.broadcast.PROGRESS");
			filt.addAction("com.bramemex.dancemonkeytonesandi.FileDownloader.broadcast.CANCELLED");
			filt.addAction("com.bramemex.dancemonkeytonesandi.FileDownloader.broadcast.ERROR");
			filt.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver=new FileDownloaderReceiver();
			if (downloaderReceiver!=null)
				{ broadcastManager.registerReceiver(downloaderReceiver,filt); }
		} // no downloaderReceiver
		if (saverReceiver==null)
		{
			filt=new IntentFilter("com.bramemex.dancemonkeytonesandi.AudioCacheSaver.broadcast.SAVED");
			filt.addAction("com.bramemex.dancemonkeytonesandi.AudioCacheSaver.broadcast.CANCELLED");
			filt.addAction("com.bramemex.dancemonkeytonesandi.AudioCacheSaver.broadcast.ERROR");
			filt.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver=new AudioCacheSaverReceiver();
			if (saverReceiver!=null)
			{
				broadcastManager.registerReceiver(saverReceiver,filt);
				// An empty savingFilename means no save is running, which the LOAD_CACHE branch of
				// onStartCommand checks.
				savingFilename="";
			}
		} // no saverReceiver
		if (loaderReceiver==null)
		{
			filt=new IntentFilter("com.bramemex.dancemonkeytonesandi.AudioCacheLoader.broadcast.LOADED");
			filt.addAction("com.bramemex.dancemonkeytonesandi.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filt.addAction("com.bramemex.dancemonkeytonesandi.AudioCacheLoader.broadcast.CANCELLED");
			filt.addAction("com.bramemex.dancemonkeytonesandi.AudioCacheLoader.broadcast.ERROR");
			filt.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver=new AudioCacheLoaderReceiver();
			if (loaderReceiver!=null)
			{
				broadcastManager.registerReceiver(loaderReceiver,filt);
				loadingFilename="";
			}
		} // no loaderReceiver
		if (updaterReceiver==null)
		{
			filt=new IntentFilter("com.bramemex.dancemonkeytonesandi.AudioCacheUpdater.broadcast.SAVED");
			filt.addAction("com.bramemex.dancemonkeytonesandi.AudioCacheUpdater.broadcast.CANCELLED");
			filt.addAction("com.bramemex.dancemonkeytonesandi.AudioCacheUpdater.broadcast.ERROR");
			filt.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver=new AudioCacheUpdaterReceiver();
			if (updaterReceiver!=null)
				{ broadcastManager.registerReceiver(updaterReceiver,filt); }
		} // no updaterReceiver
	} // onCreate

	@Override
	public void onDestroy()
	{
		// Receivers are unregistered first, so no result arriving after this point touches the map
		// that is being released.
		if (downloaderReceiver!=null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver=null;
		} // no downloaderReceiver
		if (saverReceiver!=null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver=null;
			savingFilename="";
		} // no saverReceiver
		if (loaderReceiver!=null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver=null;
			loadingFilename="";
		} // no loaderReceiver
		if (updaterReceiver!=null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver=null;
		} // no updaterReceiver
		// Starts a save of any unsaved changes under currentFilename. startSaver also puts the map
		// into the static registry, so that registry keeps a reference after cacheMap is cleared
		// below.
		saveIfChanged();
		// Detaching both listeners stops a map still held in the registry from calling back into
		// this destroyed instance.
		if (cacheMap!=null)
			{ cacheMap.statusListener=null; cacheMap.mapListener=null; }
		cacheMap=null;
		super.onDestroy();
	} // onDestroy

	@Override
	public int onStartCommand(Intent intent,int flags,int startId)
	{
		String action,filename,uri;
		PendingIntent pendingIntent;
		boolean overwrite,autoplay,onlyIfChanged;
		// The intent is dereferenced without a check; START_NOT_STICKY below means the system does
		// not restart the service with a null intent.
		action=intent.getAction();
		// START only gets the service created and running; no other work is done.
		if (action.equals("com.bramemex.dancemonkeytonesandi.AudioCache.action.START"))
		{
			/* do nothing */
		} // start
		else
		if (action.equals("com.bramemex.dancemonkeytonesandi.AudioCache.action.SAVE_CACHE"))
		{
			filename=intent.getStringExtra("com.bramemex.dancemonkeytonesandi.extra.FILENAME");
			// A missing or empty FILENAME falls back to currentFilename. If both are empty,
			// startSaver ignores the request.
			if (((filename==null)||(filename.length()==0))&&(currentFilename!=null)&&(currentFilename.length()>0))
				{ filename=currentFilename; }
			onlyIfChanged=intent.getBooleanExtra("com.bramemex.dancemonkeytonesandi.extra.ONLY_IF_CHANGED",false);
			// With ONLY_IF_CHANGED set, the save is skipped unless something changed after the
			// last successful save.
			if ((!onlyIfChanged)||(hasChanged()))
				{ saveCache(filename); }
		} // saveCache
		else
		if (action.equals("com.bramemex.dancemonkeytonesandi.AudioCache.action.LOAD_CACHE"))
		{
			filename=intent.getStringExtra("com.bramemex.dancemonkeytonesandi.extra.FILENAME");
			if (((filename==null)||(filename.length()==0))&&(currentFilename!=null)&&(currentFilename.length()>0))
				{ filename=currentFilename; }
			// A load must not overlap a save, so it is parked in queuedFilename and started by
			// AudioCacheSaverReceiver. A newer request overwrites an older queued one.
			if ((savingFilename!=null)&&(savingFilename.length()>0))
				{ queuedFilename=filename; }
			else
				{ startLoader(filename); }
		} // loadCache
		else
		if (action.equals("com.bramemex.dancemonkeytonesandi.AudioCache.action.SET_ITEM"))
		{
			// STATUS must be the exact name of a CacheState constant; Enum.valueOf throws on an
			// unknown name and on null.
			setItemState(intent.getStringExtra("com.bramemex.dancemonkeytonesandi.extra.FROM_URI"),CacheItem.CacheState.valueOf(intent.getStringExtra("com.bramemex.dancemonkeytonesandi.extra.STATUS")));
		} // setItem
		else
		if (action.equals("com.bramemex.dancemonkeytonesandi.AudioCache.action.DOWNLOAD"))
		{
			uri=intent.getStringExtra("com.bramemex.dancemonkeytonesandi.extra.FROM_URI");
			overwrite=intent.getBooleanExtra("com.bramemex.dancemonkeytonesandi.extra.OVERWRITE",false);
			autoplay=intent.getBooleanExtra("com.bramemex.dancemonkeytonesandi.extra.AUTOPLAY",false);
			// The optional PendingIntent is forwarded to the downloader and fired when the
			// download completes with AUTOPLAY set.
			pendingIntent=intent.getParcelableExtra("com.bramemex.dancemonkeytonesandi.extra.AUTOPLAY_INTENT");
			download(uri,overwrite,autoplay,pendingIntent);
		} // download
		else
		if (action.equals("com.bramemex.dancemonkeytonesandi.AudioCache.action.DELETE"))
		{
			uri=intent.getStringExtra("com.bramemex.dancemonkeytonesandi.extra.FROM_URI");
			deleteCachedFile(uri);
		} // delete
		return START_NOT_STICKY;
	} // onStartCommand

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	} // onTaskRemoved

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	} // onLowMemory

	/**
	 * Called both when a request is dispatched and when the downloader reports DOWNLOADING;
	 * because this is a set, a URI added twice is still one entry.
	 */
	private void addPendingDownload(String uri)
	{
		if (pendingDownloads==null)
			{ pendingDownloads=new android.support.v4.util.ArraySet<String> (); }
		pendingDownloads.add(uri);
	} // addPendingDownload

	/**
	 * Each call counts one download and must be matched by exactly one finishDownload. Reusing the
	 * same notification id replaces the visible notification rather than adding another.
	 */
	private void startForegroundWith(Notification notification)
	{
		activeDownloads++;
		startForeground(R.id.audio_download_notification,notification);
	} // startForegroundWith

	/**
	 * Clamped at zero, so extra calls cannot make the counter negative. When the last download
	 * ends, any unsaved changes are saved and the foreground notification is removed.
	 */
	private void finishDownload()
	{
		activeDownloads--;
		if (activeDownloads<=0)
		{
			activeDownloads=0;
			saveIfChanged();
			stopForeground(true);
		} // all done
	} // finishDownload

	/**
	 * Resetting to null when empty keeps isPending's null check sufficient.
	 */
	private void removePending(String uri)
	{
		if (pendingDownloads!=null)
			{ pendingDownloads.remove(uri); if (pendingDownloads.isEmpty()) { pendingDownloads=null; } }
	} // removePending

	/**
	 * A single builder is reused so that progress updates in FileDownloaderReceiver refresh one
	 * notification on the channel created in onCreate.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder==null)
		{
			notificationBuilder= new NotificationCompat.Builder(getApplicationContext(),"audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	} // getNotificationBuilder

	final boolean isPending(String uri)
	{
		return ((pendingDownloads!=null)&&(uri!=null)&&pendingDownloads.contains(uri));
	} // isPending

	/**
	 * Returns the text after the last '/' and falls back to '\\' only when there is no '/'. For
	 * example, "/data/files/song.mp3" gives "song.mp3", "a\\b.mp3" gives "b.mp3", a name without
	 * separators is returned unchanged, and null gives "".
	 */
	private static String getFileName(String path)
	{
		int ofs;
		if (path==null)
			{ return ""; }
		ofs=path.lastIndexOf('/');
		if (ofs<0)
			{ ofs=path.lastIndexOf('\\'); }
		if (ofs>=0)
			{ path=path.substring(ofs+1); }
		return path;
	} // getFileName

	private void markChanged()
	{
		lastChangedTime=System.currentTimeMillis();
	} // markChanged

	private void markSaved()
	{
		lastSavedTime=System.currentTimeMillis();
	} // markSaved

	/**
	 * Both times start at zero, so a fresh service reports no change until markChanged runs. The
	 * comparison is strict: a change stamped in the same millisecond as a save counts as saved.
	 */
	private boolean hasChanged()
	{
		return (lastChangedTime>lastSavedTime);
	} // hasChanged

	/**
	 * Does nothing when currentFilename is empty, because startSaver requires a name.
	 */
	private void saveIfChanged()
	{
		if (hasChanged())
		{
			startSaver(currentFilename,cacheMap);
		} // save required
	} // saveIfChanged

	/**
	 * Null or empty names are ignored; apply() commits the flag to the preferences file
	 * asynchronously.
	 */
	private static void markNotFound(Context ctx,String filename)
	{
		SharedPreferences prefs;
		SharedPreferences.Editor prefsEd;
		if ((filename!=null)&&(filename.length()>0))
		{
			prefs=ctx.getSharedPreferences(PREFERENCES_NAMESPACE,Context.MODE_PRIVATE);
			if (prefs!=null)
			{
				prefsEd=prefs.edit();
				if (prefsEd!=null)
					{ prefsEd.putBoolean(PREFERENCES_NOTFOUND+filename,true); prefsEd.apply(); }
			} // prefs
		} // filename has a value
	} // markNotFound

	/**
	 * Passing a null map removes the entry; empty names are ignored. The checks are needed because
	 * ConcurrentHashMap rejects null keys and values.
	 */
	public static void registerCacheMap(String filename,AudioCacheMap cacheMap)
	{
		if ((filename!=null)&&(filename.length()>0))
		{
			if (sCacheMaps==null)
				{ sCacheMaps=new ConcurrentHashMap<String,AudioCacheMap> (); }
			if (sCacheMaps!=null)
			{
				if (cacheMap!=null)
					{ sCacheMaps.put(filename,cacheMap); }
				else
					{ sCacheMaps.remove(filename); }
			} // cacheMaps is available
		} // filename has a value
	} // registerCacheMap

	/**
	 * Returns null for an empty name, for an unknown name, or before anything has been registered.
	 */
	public static AudioCacheMap getCacheMap(String filename)
	{
		if ((filename!=null)&&(filename.length()>0)&&(sCacheMaps!=null))
			{ return sCacheMaps.get(filename); }
		return null;
	} // getCacheMap

	/**
	 * Without an active map (after onDestroy) this returns CacheItem.empty() instead of null.
	 */
	public final CacheItem getCacheItem(String downloadUrl)
	{
		return ((cacheMap!=null)?cacheMap.getItem(downloadUrl):CacheItem.empty());
	} // getCacheItem

	/**
	 * This setter and the ones below delegate to the active map and silently do nothing once
	 * cacheMap is null.
	 */
	public final void setItemState(String downloadUrl,CacheItem.CacheState state)
	{
		if (cacheMap!=null)
			{ cacheMap.setState(downloadUrl,state); }
	} // setItemState

	public final void setItemPriority(String downloadUrl,int priority)
	{
		if (cacheMap!=null)
			{ cacheMap.setPriority(downloadUrl,priority); }
	} // setItemPriority

	public final void setItemPriorityAndState(String downloadUrl,int priority,CacheItem.CacheState state)
	{
		if (cacheMap!=null)
			{ cacheMap.setPriorityAndState(downloadUrl,priority,state); }
	} // setItemPriorityAndState

	public final void setItemFlag(String downloadUrl,boolean markFlag)
	{
		if (cacheMap!=null)
			{ cacheMap.setCached(downloadUrl,markFlag); }
	} // setItemFlag

	/**
	 * Without an active map these queries report false or an empty string.
	 */
	public final boolean hasItem(String downloadUrl)
	{
		return ((cacheMap!=null)?cacheMap.hasItem(downloadUrl):false);
	} // hasItem

	public final boolean isCached(String downloadUrl)
	{
		return ((cacheMap!=null)?cacheMap.isCached(downloadUrl):false);
	} // isCached

	public final String getCachedPath(String downloadUrl)
	{
		return ((cacheMap!=null)?cacheMap.getPath(downloadUrl):"");
	} // getCachedPath

	public final String getCachedFileName(String downloadUrl)
	{
		return ((cacheMap!=null)?cacheMap.getFileName(downloadUrl):"");
	} // getCachedFileName

	public final String getCacheDirectory()
	{
		return ((cacheMap!=null)?cacheMap.getDirectory():"");
	} // getCacheDirectory

	/**
	 * Returns true when the request is accepted: the URL is non-empty, the map marks it cached and
	 * NetworkChecker reports availability. It returns true even when the stored path is empty, in
	 * which case nothing else happens. An existing file is deleted asynchronously, and the map is
	 * updated only once the delete succeeds. A file that is already missing just has its entry
	 * reset at once, with no broadcast.
	 */
	public final boolean deleteCachedFile(final String downloadUrl)
	{
		String path;
		File file;
		FileDeleter deleter;
		if ((cacheMap!=null)&&(downloadUrl!=null)&&(downloadUrl.length()>0)&&NetworkChecker.isAvailable()&&(cacheMap.isCached(downloadUrl)))
		{
			path=cacheMap.getPath(downloadUrl);
			if ((path!=null)&&(path.length()>0))
			{
				file=new File(path);
				if (file.exists())
				{
					deleter=new FileDeleter(new FileDeleter.FileDeleteListener(){
						@Override
						public void onDeleteResult(boolean deleted)
						{
							if (deleted)
							{
								// After a successful delete the entry is kept but marked not
								// cached and READY, so a later download request fetches it again.
								cacheMap.setCached(downloadUrl,false);
								cacheMap.setState(downloadUrl,CacheItem.CacheState.READY);
								broadcastDeleted(downloadUrl,path);
							} // file was deleted
							else
							{
								broadcastErrorMessage(downloadUrl,getString(R.string.unable_to_delete_file,path));
							} // unable to delete file
						} // onDeleteResult
					}); // deleter
					deleter.execute(path);
				} // cached file exists
				else
				{
					cacheMap.setCached(downloadUrl,false);
					cacheMap.setState(downloadUrl,CacheItem.CacheState.READY);
				} // not already deleted
			} // path had a value
			return true;
		} // parameters check out
		else
		{
			return false;
		} // parameters fail
	} // deleteCachedFile

	/**
	 * Handles a map loaded with MERGE_AND_DELETE for another cache file name, taken from the
	 * registry. The loaded map gets this service's listeners and has merge called on it with the
	 * current map. It becomes the active map, registered under currentFilename. The old file is
	 * then deleted from private storage, flagged as not found and removed from the registry.
	 * Returns true only when a map was registered under that name and it is not the current one.
	 */
	private boolean mergeAndDelete(String filename)
	{
		File file;
		FileDeleter deleter;
		AudioCacheMap cacheMap;
		String path;
		if ((filename!=null)&&(filename.length()>0)&&(!filename.equals(currentFilename)))
		{
			cacheMap=getCacheMap(filename);
			if (cacheMap!=null)
			{
				cacheMap.mapListener=mapCallback;
				cacheMap.statusListener=itemListener;
				// Skips the merge when the two maps are the same object or there is no current map
				// to merge.
				if ((cacheMap!=this.cacheMap)&&(this.cacheMap!=null))
					{ cacheMap.merge(this.cacheMap); }
				this.cacheMap=cacheMap;
				registerCacheMap(currentFilename,this.cacheMap);
				file=getFileStreamPath(filename);
				path=file.getAbsolutePath();
				if (file.exists())
				{
					// The outcome of this delete is not acted on; the map switch above has already
					// happened.
					deleter=new FileDeleter(new FileDeleter.FileDeleteListener()
					{
						@Override
						public void onDeleteResult(boolean deleted)
						{
						} // onDeleteResult
					}); // deleter
					deleter.execute(path);
				} // cached file exists
				markNotFound(this,filename);
				registerCacheMap(filename,null);
				return true;
			} // map for filename has been loaded
		} // filename is not the current one
		return false;
	} // mergeAndDelete

	public final boolean queueDownload(String downloadUrl)
	{
		return download(downloadUrl,false,false,null);
	} // queueDownload

	/**
	 * Returns true when the URL is already pending, is already cached with its file present, or
	 * was handed to the downloader. Returns false for an empty URL, when there is no map, or when
	 * the network is unavailable.
	 */
	public final boolean download(String downloadUrl,boolean overwrite,boolean autoplay,PendingIntent pendingIntent)
	{
		Intent intent;
		ArrayList<String> incompatMimeTypes;
		String path;
		File file;
		// A duplicate request returns before startForegroundWith, so it does not inflate
		// activeDownloads.
		if (isPending(downloadUrl)) // already sent out a download request
			{ return true; }
		// The foreground starts before any check, so every early return below calls finishDownload
		// to balance it. A dispatched download is balanced later by one of the receivers.
		startForegroundWith(getNotificationBuilder().setContentText("").build());
		if ((cacheMap!=null)&&(downloadUrl!=null)&&(downloadUrl.length()>0))
		{
			// An entry marked cached whose file has gone missing falls through and is downloaded
			// again.
			if ((!overwrite)&&(cacheMap.isCached(downloadUrl)))
			{
				path=cacheMap.getPath(downloadUrl);
				file=new File(path);
				if (file.exists())
				{
					cacheMap.setState(downloadUrl,CacheItem.CacheState.READY);
					broadcastAlreadyInCache(downloadUrl,path);
					finishDownload();
					return true; // already in the cache
				} // cached file exists
			} // no overwrite
			if (!NetworkChecker.isAvailable())
				{ finishDownload(); return false; }
			// The entry is marked QUEUED and given a fresh path before dispatch, so TO_PATH below
			// reads the path that was just stored.
			cacheMap.setState(downloadUrl,CacheItem.CacheState.QUEUED);
			new File(cacheMap.getDirectory()).mkdirs();
			path=cacheMap.createPath(downloadUrl);
			cacheMap.setPath(downloadUrl,path);
			intent=new Intent(this,FileDownloader.class);
			intent.putExtra("com.bramemex.dancemonkeytonesandi.extra.FROM_URI",downloadUrl);
			intent.putExtra("com.bramemex.dancemonkeytonesandi.extra.TO_PATH",cacheMap.getPath(downloadUrl));
			intent.putExtra("com.bramemex.dancemonkeytonesandi.extra.ACCEPT_HEADER","audio/*");
			intent.putExtra("com.bramemex.dancemonkeytonesandi.extra.AUTOPLAY",autoplay);
			// Tags the request with the active cache file name; FileDownloaderReceiver compares it
			// with currentFilename to decide which cache the result belongs to.
			intent.putExtra("com.bramemex.dancemonkeytonesandi.extra.AUDIO_CACHE_FILENAME",currentFilename);
			intent.putExtra("com.bramemex.dancemonkeytonesandi.extra.TIMESTAMP",System.currentTimeMillis());
			if (pendingIntent!=null)
				{ intent.putExtra("com.bramemex.dancemonkeytonesandi.extra.AUTOPLAY_INTENT",pendingIntent); }
			// The downloader always receives OVERWRITE false; the overwrite argument here only
			// decides whether the cached-file check above is skipped.
			intent.putExtra("com.bramemex.dancemonkeytonesandi.extra.OVERWRITE",false);
			incompatMimeTypes=new ArrayList<String> ();
			incompatMimeTypes.add("text/html");
			intent.putStringArrayListExtra("com.bramemex.dancemonkeytonesandi.extra.UNACCEPTABLE_MIME_TYPES",incompatMimeTypes);
			startService(intent);
			addPendingDownload(downloadUrl);
			return true;
		} // parameters had values
		finishDownload();
		return false;
	} // download

	/**
	 * Ignores empty names, a null map, or a name already being saved. A different name starts a
	 * new save and replaces savingFilename, so results for the earlier save no longer match in
	 * AudioCacheSaverReceiver. The map is registered before the intent goes out, and the save
	 * starts as a foreground service.
	 */
	private void startSaver(String filename,AudioCacheMap cacheMap)
	{
		Intent intent;
		if ((filename!=null)&&(filename.length()>0)&&(cacheMap!=null)&&(!filename.equals(savingFilename)))
		{
			intent=new Intent(this,AudioCacheSaver.class);
			registerCacheMap(filename,cacheMap);
			intent.putExtra("com.bramemex.dancemonkeytonesandi.extra.FILENAME",filename);
			savingFilename=filename;
			ContextCompat.startForegroundService(this,intent);
		} // need to save
	} // startSaver

	/**
	 * Ignores empty names and a name already loading; if the name was the queued one, the queue is
	 * cleared.
	 */
	final void startLoader(String filename)
	{
		Intent intent;
		if ((filename!=null)&&(filename.length()>0)&&(!filename.equals(loadingFilename)))
		{
			intent=new Intent(this,AudioCacheLoader.class);
			intent.putExtra("com.bramemex.dancemonkeytonesandi.extra.FILENAME",filename);
			loadingFilename=filename;
			startService(intent);
			if (filename.equals(queuedFilename))
				{ queuedFilename=""; }
		} // need to load
	} // startLoader

	final void saveCache(String filename)
	{
		startSaver(filename,cacheMap);
	} // saveCache

	/**
	 * When nothing is registered under the name, an empty map is installed and registered, and a
	 * load is started to fill it. Otherwise the registered map is adopted, and with spawn set the
	 * previous map is merged into it first. In both cases currentFilename becomes the new name.
	 */
	final void switchCache(String filename,boolean spawn)
	{
		AudioCacheMap cacheMap;
		cacheMap=getCacheMap(filename);
		if (cacheMap==null)
		{
			this.cacheMap=new AudioCacheMap(DEFAULT_CACHE_SIZE,mapCallback);
			this.cacheMap.statusListener=itemListener;
			registerCacheMap(filename,this.cacheMap);
			startLoader(filename);
		} // no persisted map yet
		else
		{
			cacheMap.mapListener=mapCallback;
			cacheMap.statusListener=itemListener;
			if ((spawn)&&(this.cacheMap!=null)&&(cacheMap!=this.cacheMap))
				{ cacheMap.merge(this.cacheMap); }
			this.cacheMap=cacheMap;
		} // cacheMap is available
		currentFilename=filename;
	} // switchCache

	/**
	 * Like the other broadcast helpers below, this sends through LocalBroadcastManager, so only
	 * receivers in this process see it.
	 */
	final void broadcastLoaded(String filename)
	{
		Intent intent=new Intent();
		intent.setAction(BCAST_CONFIG_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bramemex.dancemonkeytonesandi.extra.FILENAME",filename);
		broadcastManager.sendBroadcast(intent);
	} // broadcastLoaded

	private void broadcastSaved(String filename)
	{
		Intent intent=new Intent();
		intent.setAction(BCAST_CONFIG_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bramemex.dancemonkeytonesandi.extra.FILENAME",filename);
		broadcastManager.sendBroadcast(intent);
	} // broadcastSaved

	/**
	 * Status goes out as the enum name under STATUS, and the URI goes under FILE rather than
	 * FROM_URI.
	 */
	final void broadcastStatus(String fromUri,CacheItem.CacheState status)
	{
		Intent intent=new Intent();
		intent.setAction(BCAST_CONFIG_STATUSCHANGE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bramemex.dancemonkeytonesandi.extra.STATUS",status.name());
		intent.putExtra("com.bramemex.dancemonkeytonesandi.extra.FILE",fromUri);
		broadcastManager.sendBroadcast(intent);
	} // broadcastStatus

	private void broadcastDownloading(String fromUri,String toPath)
	{
		Intent intent=new Intent();
		intent.setAction(BCAST_CONFIG_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bramemex.dancemonkeytonesandi.extra.FROM_URI",fromUri);
		intent.putExtra("com.bramemex.dancemonkeytonesandi.extra.TO_PATH",toPath);
		broadcastManager.sendBroadcast(intent);
	} // broadcastDownloading

	final void broadcastDownloaded(String fromUri,String toPath)
	{
		Intent intent=new Intent();
		intent.setAction(BCAST_CONFIG_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bramemex.dancemonkeytonesandi.extra.FROM_URI",fromUri);
		intent.putExtra("com.bramemex.dancemonkeytonesandi.extra.TO_PATH",toPath);
		broadcastManager.sendBroadcast(intent);
	} // broadcastDownloaded

	/**
	 * A generic error with an empty FILE and no ERROR_MESSAGE, used when no specific message is
	 * available.
	 */
	final void broadcastError()
	{
		Intent intent=new Intent();
		intent.setAction(BCAST_CONFIG_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bramemex.dancemonkeytonesandi.extra.FILE","");
		broadcastManager.sendBroadcast(intent);
	} // broadcastError

	final void broadcastErrorMessage(String fromFile,String message)
	{
		Intent intent=new Intent();
		intent.setAction(BCAST_CONFIG_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bramemex.dancemonkeytonesandi.extra.ERROR_MESSAGE",message);
		intent.putExtra("com.bramemex.dancemonkeytonesandi.extra.FILE",fromFile);
		broadcastManager.sendBroadcast(intent);
	} // broadcastErrorMessage

	final void broadcastDeleted(String fromUri,String toPath)
	{
		Intent intent=new Intent();
		intent.setAction(BCAST_CONFIG_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bramemex.dancemonkeytonesandi.extra.FROM_URI",fromUri);
		intent.putExtra("com.bramemex.dancemonkeytonesandi.extra.TO_PATH",toPath);
		broadcastManager.sendBroadcast(intent);
	} // broadcastDeleted

	private void broadcastAlreadyInCache(String fromUri,String toPath)
	{
		Intent intent=new Intent();
		intent.setAction(BCAST_CONFIG_ALREADYINCACHE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bramemex.dancemonkeytonesandi.extra.FROM_URI",fromUri);
		intent.putExtra("com.bramemex.dancemonkeytonesandi.extra.TO_PATH",toPath);
		broadcastManager.sendBroadcast(intent);
	} // broadcastAlreadyInCache

	final void broadcastCancelled(String filename)
	{
		Intent intent=new Intent();
		intent.setAction(BCAST_CONFIG_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bramemex.dancemonkeytonesandi.extra.FILENAME",filename);
		broadcastManager.sendBroadcast(intent);
	} // broadcastCancelled

	/**
	 * Used for downloads that finished for a cache file other than the active one. Every extra of
	 * the downloader's result, including AUTOPLAY and AUTOPLAY_INTENT, is copied first, then the
	 * cache name, KEY and PATH are set. Nothing happens if any of the three values is empty.
	 */
	private void startUpdater(String streamCacheName,String uri,String localPath,Intent sourceIntent)
	{
		Intent intent;
		if ((streamCacheName!=null)&&(streamCacheName.length()>0)&&(uri!=null)&&(uri.length()>0)&&(localPath!=null)&&(localPath.length()>0))
		{
			intent=new Intent("com.bramemex.dancemonkeytonesandi.AudioCacheUpdater.action.SET_DOWNLOADED",null,getApplicationContext(),AudioCacheUpdater.class);
			if (sourceIntent!=null)
			{
				intent.putExtras(sourceIntent.getExtras());
			} // source intent
			intent.putExtra("com.bramemex.dancemonkeytonesandi.extra.AUDIO_CACHE_FILENAME",streamCacheName);
			intent.putExtra("com.bramemex.dancemonkeytonesandi.extra.KEY",uri);
			intent.putExtra("com.bramemex.dancemonkeytonesandi.extra.PATH",localPath);
			ContextCompat.startForegroundService(this,intent);
		} // effective parameters
	} // startUpdater

/**
 * Received the result from a cache update
 */

	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		/**
		 * On SAVED, this fires the autoplay intent if one was requested and broadcasts DOWNLOADED.
		 * When the URI was pending, it is removed and one download count is released. CANCELLED
		 * and ERROR only release a pending URI, without broadcasting.
		 */
		@Override
		public void onReceive(Context context,Intent intent)
		{
			String action,uri,path;
			PendingIntent pendingIntent;
			boolean autoplay;
			action=intent.getAction();
			if ("com.bramemex.dancemonkeytonesandi.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				uri=intent.getStringExtra("com.bramemex.dancemonkeytonesandi.extra.KEY");
				if ((uri!=null)&&(uri.length()>0))
				{
					path=intent.getStringExtra("com.bramemex.dancemonkeytonesandi.extra.PATH");
					autoplay=intent.getBooleanExtra("com.bramemex.dancemonkeytonesandi.extra.AUTOPLAY",false);
					if (autoplay)
					{
						pendingIntent=intent.getParcelableExtra("com.bramemex.dancemonkeytonesandi.extra.AUTOPLAY_INTENT");
						if (pendingIntent!=null)
						{
							// A PendingIntent cancelled by its creator throws CanceledException,
							// which is swallowed so the remaining bookkeeping still runs.
							try
								{ pendingIntent.send(); }
							catch (PendingIntent.CanceledException e)
								{ }
						} // autoplay
					} // autoplay
					if (isPending(uri))
					{
						removePending(uri);
						broadcastDownloaded(uri,path);
						finishDownload();
					} // was pending
					else
					{
						broadcastDownloaded(uri,path);
					} // not pending
				} // parameters had values
			} // SAVED ACTION
			else
			if ("com.bramemex.dancemonkeytonesandi.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				uri=intent.getStringExtra("com.bramemex.dancemonkeytonesandi.extra.KEY");
				if ((uri!=null)&&(uri.length()>0)&&isPending(uri))
				{
					removePending(uri);
					finishDownload();
				} // was pending
			} // CANCELLED ACTION
			else
			if ("com.bramemex.dancemonkeytonesandi.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				uri=intent.getStringExtra("com.bramemex.dancemonkeytonesandi.extra.KEY");
				if ((uri!=null)&&(uri.length()>0)&&isPending(uri))
				{
					removePending(uri);
					finishDownload();
				} // was pending
			} // ERROR ACTION
		} // onReceive
	} // class AudioCacheUpdaterReceiver

/**
 * Received the result from a file download request
 */

	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		/**
		 * Every downloader result is handled when it was tagged with the current cache name, or
		 * when the active map already holds the URI. DOWNLOADED results tagged with another cache
		 * name are also passed to the updater.
		 */
		@Override
		public void onReceive(Context context,Intent intent)
		{
			String action,uri,localPath,filename,errorMessage;
			PendingIntent pendingIntent;
			long totalBytes,progressBytes;
			Notification notification;
			boolean autoplay,isCurrent,shouldFinish;
			action=intent.getAction();
			filename=intent.getStringExtra("com.bramemex.dancemonkeytonesandi.extra.AUDIO_CACHE_FILENAME");
			// A null or missing AUDIO_CACHE_FILENAME counts as not current.
			isCurrent=((filename!=null)&&(filename.equals(currentFilename)));
			if ("com.bramemex.dancemonkeytonesandi.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				uri=intent.getStringExtra("com.bramemex.dancemonkeytonesandi.extra.FROM_URI");
				if ((uri!=null)&&(uri.length()>0))
				{
					if ((isCurrent)||(cacheMap.hasItem(uri)))
					{
						localPath=intent.getStringExtra("com.bramemex.dancemonkeytonesandi.extra.TO_PATH");
						// Marks the file cached and DOWNLOADED; the state change reaches
						// itemListener, which marks the cache dirty for the next save.
						cacheMap.setCached(uri,true);
						cacheMap.setState(uri,CacheItem.CacheState.DOWNLOADED);
						autoplay=intent.getBooleanExtra("com.bramemex.dancemonkeytonesandi.extra.AUTOPLAY",false);
						if (autoplay)
						{
							pendingIntent=intent.getParcelableExtra("com.bramemex.dancemonkeytonesandi.extra.AUTOPLAY_INTENT");
							if (pendingIntent!=null)
							{
								try
									{ pendingIntent.send(); }
								catch (PendingIntent.CanceledException e)
									{ }
							} // autoplay
						} // autoplay
						// Computed before removePending clears the entry; a current-cache result
						// releases a count even when not pending, which finishDownload's clamp at
						// zero absorbs.
						shouldFinish=(isCurrent)||(isPending(uri));
						removePending(uri);
						broadcastDownloaded(uri,localPath);
						if (shouldFinish)
							{ finishDownload(); }
					} // current cache
					// A URI tagged with another cache name is sent to the updater even when the
					// active map also held it, so both caches record the download.
					if (!isCurrent)
					{
						localPath=intent.getStringExtra("com.bramemex.dancemonkeytonesandi.extra.TO_PATH");
						startUpdater(filename,uri,localPath,intent);
					} // not the current cache
				} // uri
			} // DOWNLOADED
			else
			if ("com.bramemex.dancemonkeytonesandi.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				uri=intent.getStringExtra("com.bramemex.dancemonkeytonesandi.extra.FROM_URI");
				if ((uri!=null)&&(uri.length()>0))
				{
					if ((isCurrent)||(cacheMap.hasItem(uri)))
					{
						localPath=intent.getStringExtra("com.bramemex.dancemonkeytonesandi.extra.TO_PATH");
						cacheMap.setState(uri,CacheItem.CacheState.DOWNLOADING);
						// A download that starts without having been requested here still becomes
						// pending, so its later result releases a foreground count.
						addPendingDownload(uri);
						broadcastDownloading(uri,localPath);
					} // current cache
				} // uri
			} // DOWNLOADING
			else
			if ("com.bramemex.dancemonkeytonesandi.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				uri=intent.getStringExtra("com.bramemex.dancemonkeytonesandi.extra.FROM_URI");
				if ((uri!=null)&&(uri.length()>0))
				{
					if ((isCurrent)||(cacheMap.hasItem(uri)))
					{
						// A missing TOTAL_BYTES defaults to 0, and setProgress(0, 0, false) shows
						// no progress bar. Sizes above Integer.MAX_VALUE bytes are truncated by
						// the int casts.
						progressBytes=intent.getLongExtra("com.bramemex.dancemonkeytonesandi.extra.PROGRESS_BYTES",0);
						totalBytes=intent.getLongExtra("com.bramemex.dancemonkeytonesandi.extra.TOTAL_BYTES",0);
						localPath=intent.getStringExtra("com.bramemex.dancemonkeytonesandi.extra.TO_PATH");
						// filename is reused here for the display name shown as the notification
						// text.
						filename=((localPath!=null)?getFileName(localPath):"");
						notification=getNotificationBuilder()
							.setContentText(filename)
							.setProgress((int)totalBytes,(int)progressBytes,false)
							.build();
						// Uses the same id as startForeground, so this updates the foreground
						// notification in place.
						notificationManager.notify(R.id.audio_download_notification,notification);
					} // current cache
				} // uri
			} // PROGRESS
			else
			if ("com.bramemex.dancemonkeytonesandi.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				uri=intent.getStringExtra("com.bramemex.dancemonkeytonesandi.extra.FROM_URI");
				if ((uri!=null)&&(uri.length()>0))
				{
					if ((isCurrent)||(cacheMap.hasItem(uri)))
					{
						// Cancellation is recorded in the map and releases a pending count, but
						// sends no broadcast of its own beyond the status change.
						cacheMap.setState(uri,CacheItem.CacheState.CANCELLED);
						shouldFinish=((isCurrent)||(isPending(uri)));
						if (shouldFinish)
						{
							removePending(uri);
							finishDownload();
						} // was pending
					} // current cache
				} // uri
			} // CANCELLED
			else
			if ("com.bramemex.dancemonkeytonesandi.FileDownloader.broadcast.ERROR".equals(action))
			{
				uri=intent.getStringExtra("com.bramemex.dancemonkeytonesandi.extra.FROM_URI");
				if ((uri!=null)&&(uri.length()>0))
				{
					if ((isCurrent)||(cacheMap.hasItem(uri)))
					{
						// If the downloader sent a message, the error goes out tied to the URI;
						// otherwise the generic error with an empty FILE is sent.
						cacheMap.setState(uri,CacheItem.CacheState.ERROR);
						errorMessage=intent.getStringExtra("com.bramemex.dancemonkeytonesandi.extra.ERROR_MESSAGE");
						if ((errorMessage!=null)&&(errorMessage.length()>0))
							{ broadcastErrorMessage(uri,errorMessage); }
						else
							{ broadcastError(); }
						shouldFinish=((isCurrent)||(isPending(uri)));
						if (shouldFinish)
						{
							removePending(uri);
							finishDownload();
						} // was pending
					} // current cache
				} // uri
			} // ERROR
		} // onReceive
	} // class FileDownloaderReceiver

/**
 * Receives status when the persistent cache is loaded
 */

	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		/**
		 * Load results for merge requests fold another cache into the active one. Other load
		 * results are acted on only when they concern the current or currently loading name;
		 * FILE_NOT_FOUND and ERROR for merge loads do not broadcast.
		 */
		@Override
		public void onReceive(Context context,Intent intent)
		{
			String filename,action;
			boolean isCurrent,mergeAndDelete;
			action=intent.getAction();
			if ("com.bramemex.dancemonkeytonesandi.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				filename=intent.getStringExtra("com.bramemex.dancemonkeytonesandi.extra.FILENAME");
				if ((filename!=null)&&(filename.length()>0))
				{
					mergeAndDelete=intent.getBooleanExtra("com.bramemex.dancemonkeytonesandi.extra.MERGE_AND_DELETE",false);
					if (mergeAndDelete)
					{
						// LOADED is broadcast and the cache marked dirty only when the merge
						// actually happened, so the merged result gets saved.
						if (mergeAndDelete(filename))
						{
							markChanged();
							broadcastLoaded(filename);
						} // deleted
					} // merge and delete
					else
					{
						// Accepts either name, so a reload of the active cache and a switch that
						// is still loading are both adopted.
						isCurrent=(filename.equals(currentFilename))||(filename.equals(loadingFilename));
						if (isCurrent)
						{
							// spawn set to true merges the previously active map into the loaded
							// one before it becomes active.
							switchCache(filename,true);
							if (filename.equals(queuedFilename))
								{ queuedFilename=""; }
							markChanged();
							broadcastLoaded(filename);
							loadingFilename="";
						} // is current filename
					} // not merge and delete
				} // filename
			} // LOADED ACTION
			else
			if ("com.bramemex.dancemonkeytonesandi.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				filename=intent.getStringExtra("com.bramemex.dancemonkeytonesandi.extra.FILENAME");
				if ((filename!=null)&&(filename.equals(loadingFilename)))
				{
					broadcastCancelled(filename);
					loadingFilename="";
				} // could be for the current loading file
			} // CANCELLED ACTION
			else
			if ("com.bramemex.dancemonkeytonesandi.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				filename=intent.getStringExtra("com.bramemex.dancemonkeytonesandi.extra.FILENAME");
				if (intent.getBooleanExtra("com.bramemex.dancemonkeytonesandi.extra.MERGE_AND_DELETE",false))
				{
					// For a merge load, a missing file is only flagged in preferences; nothing is
					// broadcast and loadingFilename is left as is.
					markNotFound(AudioCacheService.this,filename);
				} // merging

				else
				if ((filename!=null)&&(filename.equals(loadingFilename)))
				{
					broadcastError();
					loadingFilename="";
				} // could be for the current loading file
			} // FILE_NOT_FOUND ACTION
			else
			if ("com.bramemex.dancemonkeytonesandi.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				filename=intent.getStringExtra("com.bramemex.dancemonkeytonesandi.extra.FILENAME");
				if ((!intent.getBooleanExtra("com.bramemex.dancemonkeytonesandi.extra.MERGE_AND_DELETE",false))&&(filename!=null)&&(filename.equals(loadingFilename)))
				{
					broadcastError();
					loadingFilename="";
				} // could be for the current loading file
			} // ERROR ACTION
		} // onReceive
	} // class AudioCacheLoaderReceiver

/**
 * Receives status when the persistent cache is saved
 */

	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		/**
		 * Every outcome is ignored unless it matches savingFilename. Only SAVED calls markSaved,
		 * so after a cancelled or failed save hasChanged stays true. All three outcomes clear the
		 * save slot and start any queued load.
		 */
		@Override
		public void onReceive(Context context,Intent intent)
		{
			String filename,action;
			action=intent.getAction();
			if ("com.bramemex.dancemonkeytonesandi.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				filename=intent.getStringExtra("com.bramemex.dancemonkeytonesandi.extra.FILENAME");
				if ((filename!=null)&&(filename.equals(savingFilename)))
				{
					// Stamped on arrival of the result, so a change made while the save was
					// running but before this point counts as saved.
					markSaved();
					broadcastSaved(filename);
					savingFilename="";
					if ((queuedFilename!=null)&&(queuedFilename.length()>0))
					{
						// Clearing again after startLoader covers the case where startLoader
						// ignored the name because that load was already running.
						startLoader(queuedFilename);
						queuedFilename="";
					} // queued cache load
				} // could be for the current saving file
			} // SAVED ACTION
			else
			if ("com.bramemex.dancemonkeytonesandi.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				filename=intent.getStringExtra("com.bramemex.dancemonkeytonesandi.extra.FILENAME");
				if ((filename!=null)&&(filename.equals(savingFilename)))
				{
					broadcastCancelled(filename);
					savingFilename="";
					if ((queuedFilename!=null)&&(queuedFilename.length()>0))
					{
						startLoader(queuedFilename);
						queuedFilename="";
					} // queued cache load
				} // could be for the current saving file
			} // CANCELLED ACTION
			else
			if ("com.bramemex.dancemonkeytonesandi.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				filename=intent.getStringExtra("com.bramemex.dancemonkeytonesandi.extra.FILENAME");
				if ((filename!=null)&&(filename.equals(savingFilename)))
				{
					broadcastError();
					savingFilename="";
					if ((queuedFilename!=null)&&(queuedFilename.length()>0))
					{
						startLoader(queuedFilename);
						queuedFilename="";
					} // queued cache load
				} // could be for the current saving file
			} // ERROR ACTION
		} // onReceive
	} // class AudioCacheSaverReceiver
} // AudioCacheService
