package com.quamefen.dangdutkoplofullalbum;

import android.os.AsyncTask;

/**
 * Base of the track-info fetchers; a screen keeps the running one to cancel it.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
