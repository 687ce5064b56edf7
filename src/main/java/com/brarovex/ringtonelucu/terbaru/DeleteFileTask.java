/*
 * An AsyncTask that deletes each path in doInBackground and hands the combined result to the
 * callback in onPostExecute.
 */
package com.brarovex.ringtonelucu.terbaru;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread and tells its callback on the main thread whether
 * all of them were deleted.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteCallback {
		void onDeleted(boolean success);
	}

	private final DeleteCallback callback;

	public DeleteFileTask(final DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(final String... filePaths) {
		boolean deleted = true;
		for (final String filePath : filePaths) {
			// The &= keeps deleting after a failure, so one file that cannot be deleted makes the
			// result false without stopping the rest; no paths at all gives true.
			deleted &= new File(filePath).delete();
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(final Boolean deleted) {
		callback.onDeleted(deleted);
	}
}
