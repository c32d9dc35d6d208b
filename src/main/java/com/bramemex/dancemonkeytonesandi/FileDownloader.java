/*
 * Handles each download request on IntentService's single worker thread. It opens an HTTP
 * connection to FROM_URI, rejects listed MIME types, streams the body into TO_PATH and reports
 * through local broadcasts built by newBroadcast with the request's extras. A request sends
 * DOWNLOADING, then PROGRESS at most once per interval, then DOWNLOADED, CANCELLED or, for an
 * IOException, ERROR. Destroying the service sets cancelled, which stops the copy at its next
 * block.
 */
package com.bramemex.dancemonkeytonesandi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads a file over HTTP, one request at a time
 */

public class FileDownloader extends IntentService
{
	private static final long PROGRESS_INTERVAL=500; // milliseconds between PROGRESS broadcasts

	private LocalBroadcastManager broadcastManager;
	/**
	 * Written in onDestroy on the main thread and read in the copy loop on the worker thread;
	 * volatile makes the write visible there.
	 */
	private volatile boolean cancelled;

	public FileDownloader()
	{
		super("FileDownloader");
	} // FileDownloader

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager=LocalBroadcastManager.getInstance(this);
	} // onCreate

	@Override
	public void onDestroy()
	{
		cancelled=true;
		super.onDestroy();
	} // onDestroy

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fromUri,toPath,accept,mimeType;
		ArrayList<String> unacceptable;
		HttpURLConnection connection;
		InputStream in;
		OutputStream out;
		byte[] buffer;
		long totalBytes,progressBytes,lastProgress;
		int count;
		fromUri=intent.getStringExtra("com.bramemex.dancemonkeytonesandi.extra.FROM_URI");
		toPath=intent.getStringExtra("com.bramemex.dancemonkeytonesandi.extra.TO_PATH");
		accept=intent.getStringExtra("com.bramemex.dancemonkeytonesandi.extra.ACCEPT_HEADER");
		unacceptable=intent.getStringArrayListExtra("com.bramemex.dancemonkeytonesandi.extra.UNACCEPTABLE_MIME_TYPES");
		broadcastManager.sendBroadcast(newBroadcast("com.bramemex.dancemonkeytonesandi.FileDownloader.broadcast.DOWNLOADING",intent));
		connection=null;
		try
		{
			connection=(HttpURLConnection)new URL(fromUri).openConnection();
			// Without an ACCEPT_HEADER extra, the connection's default Accept is used.
			if (accept!=null)
				{ connection.setRequestProperty("Accept",accept); }
			// getInputStream sends the request, and an HTTP error status makes it throw an
			// IOException that ends in ERROR.
			in=connection.getInputStream();
			mimeType=connection.getContentType();
			if (mimeType!=null)
				{ mimeType=mimeType.split(";")[0].trim(); }
			if ((unacceptable!=null)&&(unacceptable.contains(mimeType)))
				{ throw new IOException("Unacceptable MIME type "+mimeType+" from "+fromUri); }
			// This is -1 when the server sends no length, and it goes out unchanged as
			// TOTAL_BYTES.
			totalBytes=connection.getContentLengthLong();
			progressBytes=0;
			// Starting at 0 makes the first block always report, since the clock is far past the
			// interval.
			lastProgress=0;
			buffer=new byte[16384];
			out=new FileOutputStream(toPath);
			try
			{
				// cancelled is checked before each read, so a stop takes effect within one 16 KB
				// block, and a read of -1 ends the loop at end of stream.
				while ((!cancelled)&&((count=in.read(buffer))>=0))
				{
					out.write(buffer,0,count);
					progressBytes+=count;
					// Example: with a block every 100 ms, PROGRESS goes out at the first block and
					// then about every fifth.
					if (System.currentTimeMillis()-lastProgress>=PROGRESS_INTERVAL)
					{
						lastProgress=System.currentTimeMillis();
						broadcastManager.sendBroadcast(newBroadcast("com.bramemex.dancemonkeytonesandi.FileDownloader.broadcast.PROGRESS",intent)
							.putExtra("com.bramemex.dancemonkeytonesandi.extra.PROGRESS_BYTES",progressBytes)
							.putExtra("com.bramemex.dancemonkeytonesandi.extra.TOTAL_BYTES",totalBytes));
					} // time for progress
				} // each block
			}
			finally
				{ out.close(); }
			if (cancelled)
			{
				// The partial file is removed on cancel as well as on IOException below.
				new File(toPath).delete();
				broadcastManager.sendBroadcast(newBroadcast("com.bramemex.dancemonkeytonesandi.FileDownloader.broadcast.CANCELLED",intent));
			} // stopped while downloading
			else
				{ broadcastManager.sendBroadcast(newBroadcast("com.bramemex.dancemonkeytonesandi.FileDownloader.broadcast.DOWNLOADED",intent)); }
		}
		catch (IOException e)
		{
			new File(toPath).delete();
			broadcastManager.sendBroadcast(newBroadcast("com.bramemex.dancemonkeytonesandi.FileDownloader.broadcast.ERROR",intent)
				.putExtra("com.bramemex.dancemonkeytonesandi.extra.ERROR_MESSAGE",e.getMessage()));
		}
		finally
		{
			// disconnect runs after success, cancel and error alike.
			if (connection!=null)
				{ connection.disconnect(); }
		}
	} // onHandleIntent

	/**
	 * Copies all the request's extras onto the result; callers then add PROGRESS or ERROR extras.
	 */
	private static Intent newBroadcast(String action,Intent request)
	{
		Intent intent;
		intent=new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		return intent;
	} // newBroadcast
} // FileDownloader
