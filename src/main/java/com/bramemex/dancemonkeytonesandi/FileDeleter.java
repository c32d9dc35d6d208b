package com.bramemex.dancemonkeytonesandi;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and tells the listener on it
 */

public class FileDeleter extends AsyncTask<String,Void,Boolean>
{
	public interface FileDeleteListener
	{
		void onDeleteResult(boolean deleted);
	} // FileDeleteListener

	private final FileDeleteListener listener;

	public FileDeleter(FileDeleteListener listener)
	{
		this.listener=listener;
	} // FileDeleter

	@Override
	protected Boolean doInBackground(String... paths)
	{
		// Only the first path is deleted; the result is true only when that file was removed.
		return new File(paths[0]).delete();
	} // doInBackground

	@Override
	protected void onPostExecute(Boolean deleted)
	{
		// onPostExecute runs on the main thread.
		listener.onDeleteResult(deleted);
	} // onPostExecute
} // FileDeleter
