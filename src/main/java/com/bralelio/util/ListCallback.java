package com.bralelio.util;

import java.util.List;

/**
 * A base class for callbacks for Bralelio list operations. An instance can be supplied to
 * an asynchronous operation; {@link #onSuccess(java.util.List)} is called when the operation succeeds,
 * and {@link #onFailure(Throwable)} is called when an operation fails.
 *
 * A specialized callback for list operations.
 *
 * @param <T> operation result list element type
 */
public abstract class ListCallback<T> extends BralelioCallback<List<T>> {
}
