/*
 * Holds audio cache entries keyed by download address in insertion order, capped at size entries.
 * Adding past the cap evicts the lowest-priority other entry and deletes its file in the
 * background, reporting through mapListener. Setters create an empty entry for an unknown address,
 * while getters answer with an empty item they do not store. save and load share one binary
 * layout: a count, then for each entry the address, path, cached flag, priority and state name.
 */
package com.bramemex.dancemonkeytonesandi;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps download addresses to cached files, keeping at most size entries
 */

public class AudioCacheMap
{
	public interface CacheMapListener
	{
		void onDeleteResult(String from,String to,boolean success);
	} // CacheMapListener

	public static final AudioCacheMap EMPTY=new AudioCacheMap(0,null);

	private final int size;
	private final Map<String,CacheItem> items=new LinkedHashMap<String,CacheItem> ();
	public AudioCacheApi.StatusListener statusListener;
	public CacheMapListener mapListener;

	public AudioCacheMap(int size,CacheMapListener mapListener)
	{
		this.size=size;
		this.mapListener=mapListener;
	} // AudioCacheMap

	/**
	 * Get-or-create used by the setters: an unknown address gets an empty entry through add, which
	 * can evict another entry.
	 */
	private CacheItem item(String downloadUrl)
	{
		CacheItem item;
		item=items.get(downloadUrl);
		if (item==null)
		{
			item=CacheItem.empty();
			add(downloadUrl,item);
		} // unknown entry
		return item;
	} // item

	private void add(String downloadUrl,CacheItem item)
	{
		String lowest;
		items.put(downloadUrl,item);
		// One entry is dropped per add, and the new entry is never the one chosen. Example: size 2
		// with A (priority 3) and B (1), adding C (0) drops B. With size 0, the single newest
		// entry stays.
		if (items.size()>size)
		{
			lowest=null;
			for (Map.Entry<String,CacheItem> entry : items.entrySet())
			{
				// Strict < keeps the first entry met among equal priorities, so ties evict the one
				// earliest in iteration order.
				if ((!entry.getKey().equals(downloadUrl))&&((lowest==null)||(entry.getValue().priority<items.get(lowest).priority)))
					{ lowest=entry.getKey(); }
			} // each entry
			if (lowest!=null)
				{ drop(lowest); }
		} // past the size
	} // add

	private void drop(final String downloadUrl)
	{
		final CacheItem item;
		item=items.remove(downloadUrl);
		// Only entries marked cached with a non-empty path have a file to delete, and the entry is
		// already out of the map when the result comes back.
		if ((item.cached)&&(item.path.length()>0))
		{
			new FileDeleter(new FileDeleter.FileDeleteListener()
			{
				@Override
				public void onDeleteResult(boolean deleted)
				{
					// mapListener is read when the delete result arrives, not when the drop began.
					if (mapListener!=null)
						{ mapListener.onDeleteResult(downloadUrl,item.path,deleted); }
				} // onDeleteResult
			}).execute(item.path);
		} // cached file
	} // drop

	public final synchronized CacheItem getItem(String downloadUrl)
	{
		// The empty item for an unknown address is not stored, so changing it leaves the map as it
		// was.
		return (items.containsKey(downloadUrl)?items.get(downloadUrl):CacheItem.empty());
	} // getItem

	public final synchronized void setState(String downloadUrl,CacheItem.CacheState state)
	{
		item(downloadUrl).state=state;
		if (statusListener!=null)
			{ statusListener.onStatusChanged(downloadUrl,state); }
	} // setState

	public final synchronized void setPriority(String downloadUrl,int priority)
	{
		item(downloadUrl).priority=priority;
	} // setPriority

	public final synchronized void setPriorityAndState(String downloadUrl,int priority,CacheItem.CacheState state)
	{
		item(downloadUrl).priority=priority;
		// Java monitors are reentrant, so this nested synchronized call proceeds and the status
		// listener runs while the lock is held.
		setState(downloadUrl,state);
	} // setPriorityAndState

	public final synchronized void setCached(String downloadUrl,boolean cached)
	{
		item(downloadUrl).cached=cached;
	} // setCached

	public final synchronized boolean hasItem(String downloadUrl)
	{
		return items.containsKey(downloadUrl);
	} // hasItem

	public final synchronized boolean isCached(String downloadUrl)
	{
		return getItem(downloadUrl).cached;
	} // isCached

	public final synchronized String getPath(String downloadUrl)
	{
		return getItem(downloadUrl).path;
	} // getPath

	public final synchronized String getFileName(String downloadUrl)
	{
		// For an unknown address the path is empty, which gives an empty name.
		return new File(getPath(downloadUrl)).getName();
	} // getFileName

	/**
	 * Reads no map state, so it needs no lock.
	 */
	public final String getDirectory()
	{
		return Environment.getExternalStorageDirectory().getAbsolutePath()+"/Android/data/com.bramemex.dancemonkeytonesandi/cache";
	} // getDirectory

	public final synchronized String createPath(String downloadUrl)
	{
		String name,path;
		int count;
		// Names the file after the last segment of the address's path, or audio when there is
		// none. It then tries 1-, 2-, ... until the name is neither on disk nor held by an entry.
		// Example: if .../song.mp3 exists, the result is .../1-song.mp3.
		path=Uri.parse(downloadUrl).getPath();
		name=(((path!=null)&&(path.length()>0))?new File(path).getName():"audio");
		path=getDirectory()+"/"+name;
		for (count=1;(new File(path).exists())||(isUsed(path));count++)
			{ path=getDirectory()+"/"+count+"-"+name; }
		return path;
	} // createPath

	private boolean isUsed(String path)
	{
		for (CacheItem item : items.values())
		{
			if (path.equals(item.path))
				{ return true; }
		} // each entry
		return false;
	} // isUsed

	public final synchronized void setPath(String downloadUrl,String path)
	{
		item(downloadUrl).path=path;
	} // setPath

	public final synchronized void merge(AudioCacheMap other)
	{
		// Entries already present keep their own values. New ones go through add, so the cap still
		// applies, and the other map's CacheItem objects are put in as they are, without copying.
		for (Map.Entry<String,CacheItem> entry : other.items.entrySet())
		{
			if (!items.containsKey(entry.getKey()))
				{ add(entry.getKey(),entry.getValue()); }
		} // each entry of the other map
	} // merge

	public final synchronized void save(Context context,String filename) throws IOException
	{
		DataOutputStream out;
		out=new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename,Context.MODE_PRIVATE)));
		try
		{
			// The count comes first so load knows how many records to read, and the field order
			// below must match load's read order.
			out.writeInt(items.size());
			for (Map.Entry<String,CacheItem> entry : items.entrySet())
			{
				out.writeUTF(entry.getKey());
				// writeUTF throws NullPointerException on null, so an entry's path must not be
				// null when saving; CacheItem starts it as an empty string.
				out.writeUTF(entry.getValue().path);
				out.writeBoolean(entry.getValue().cached);
				out.writeInt(entry.getValue().priority);
				// State is stored by enum name, so renaming a CacheState constant makes valueOf in
				// load throw IllegalArgumentException for existing files.
				out.writeUTF(entry.getValue().state.name());
			} // each entry
		}
		finally
			{ out.close(); }
	} // save

	public final synchronized void load(Context context,String filename) throws IOException
	{
		DataInputStream in;
		CacheItem item;
		String downloadUrl;
		int count;
		in=new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
		try
		{
			// A count of zero or less reads as empty. Entries are added to what the map already
			// holds, through the cap. A truncated file throws EOFException and leaves the entries
			// read so far in place.
			for (count=in.readInt();count>0;count--)
			{
				downloadUrl=in.readUTF();
				item=CacheItem.empty();
				item.path=in.readUTF();
				item.cached=in.readBoolean();
				item.priority=in.readInt();
				item.state=CacheItem.CacheState.valueOf(in.readUTF());
				add(downloadUrl,item);
			} // each entry
		}
		finally
			{ in.close(); }
	} // load
} // AudioCacheMap
