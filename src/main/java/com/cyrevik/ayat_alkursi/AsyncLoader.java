package com.cyrevik.ayat_alkursi;

import android.os.AsyncTask;

/**
 * Base of the track-info lookups: loads one parameter off the main thread and hands the result to
 * its listener on the main thread. After cancel(true) the result is dropped (AsyncTask calls
 * onCancelled instead of onPostExecute), so no callback reaches a screen that stopped waiting.
 */
public abstract class AsyncLoader<P> extends AsyncTask<P, Void, Object> {

    @Override
    @SafeVarargs
    protected final Object doInBackground(P... params) {
        if (isCancelled()) {
            return null;
        }
        return load(params[0]);
    }

    @Override
    protected final void onPostExecute(Object result) {
        deliver(result);
    }

    /** Runs on a worker thread; returns what {@link #deliver} gets. */
    protected abstract Object load(P param);

    /** Runs on the main thread with the result of {@link #load}, unless cancelled. */
    protected abstract void deliver(Object result);
}
