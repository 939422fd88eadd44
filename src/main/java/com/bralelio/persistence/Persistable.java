package com.bralelio.persistence;

import com.bralelio.exception.BralelioException;
import com.bralelio.util.ScalarCallback;

/**
 * This provides the persistence capability for a {@link EntityDict}.
 */
public  interface Persistable<T> {
	
	public T save() throws BralelioException;

	
	/**
	 * Callback form of save(): the T result goes to the callback, not the return value.
	 */
	public void save(ScalarCallback<T> callback);
		
	
	public void delete(String id) throws BralelioException;

	
	/**
	 * Callback form of delete; Void means no value is passed on.
	 */
	public void delete(String id, ScalarCallback<Void> callback);
	
	
}
