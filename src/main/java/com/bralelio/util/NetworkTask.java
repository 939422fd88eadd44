package com.bralelio.util;

import android.os.AsyncTask;

import com.bralelio.exception.BralelioException;

import java.lang.ref.WeakReference;

/**
 * Runs perform() off the UI thread and reports to the callback in onPostExecute, on the UI thread.
 * A BralelioException goes to onFailure; other exceptions are not caught.
 */
public abstract class NetworkTask<T> extends AsyncTask<Void, Void, Void> {
    private final BralelioCallback<T> callback;
    private WeakReference<T> result;
    // Holds the result strongly until onPostExecute, so the weak reference is not cleared first.
    private T value;
    private BralelioException exception;

    public abstract T perform() throws BralelioException;

    public NetworkTask(BralelioCallback<T> callback){
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            result = new WeakReference<T>(value = perform());
        } catch (BralelioException e) {
            exception = e;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (exception != null || result == null) {
            callback.onFailure(exception);
        } else {
            callback.onSuccess(result.get());
        }
    }

}
