/*
 * Each instance runs once, as AsyncTask requires, and keeps its callback until the result is
 * delivered.
 */
package com.quamefen.dangdutkoplofullalbum;

import android.os.AsyncTask;

import java.io.File;

/*
 *	Deletes files off the main thread and tells the callback, on the main thread, whether all
 *	of them were deleted.
 * */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
	private final DeleteFileCallback callback;

	public DeleteFileTask(DeleteFileCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean deleted = true;
		for (String path : paths) {
			// &= does not short-circuit, so every path is tried even after one fails; with no
			// paths the result is true.
			deleted &= new File(path).delete();
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		callback.onResult(deleted);
	}
}
