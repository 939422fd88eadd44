package com.bralelio.util;

/**
 * A base class for callbacks for Bralelio operations. An instance can be supplied to
 * an asynchronous operation; {@link #onSuccess(Object)} is called when the operation succeeds,
 * and {@link #onFailure(Throwable)} is called when an operation fails.
 *
 * @param <T> operation result type
 */
public abstract class BralelioCallback<T> {

    /**
     * Called when the operation begins.
     */
    public void onStart() {

    }

    /**
     * Called when the operation finishes.
     */
    public void onFinish() {

    }

    /**
     * Called when the operation succeeds.
     * @param t the operation result
     */
    public abstract void onSuccess(T t);

    /**
     * Called when the operation fails
     * @param exceptionFromServer the failure exception
     */
    public void onFailure(Throwable exceptionFromServer) {

    }
}
