/*
 * Gets DeleteFileTask's answer on the main thread: true only if every file was deleted.
 */
package com.quamefen.dangdutkoplofullalbum;

public interface DeleteFileCallback {
	void onResult(boolean success);
}
