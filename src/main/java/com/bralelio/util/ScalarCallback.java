package com.bralelio.util;

/**
 * A base class for callbacks for Bralelio scalar operations. An instance can be supplied to
 * an asynchronous operation; {@link #onSuccess(Object)} is called when the operation succeeds,
 * and {@link #onFailure(Throwable)} is called when an operation fails.
 *
 * A specialized callback for scalar operations.
 *
 * @param <T> operation result type
 */
public abstract class ScalarCallback<T> extends BralelioCallback<T> { }
