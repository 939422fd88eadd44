/*
 * Describes a single stored record that can be loaded by id, looked up by one constraint and
 * value, read and written as named properties, and cleared with deleteAll. Lookups come in
 * callback form, and load also has a blocking form that returns an EntityDict.
 */
package com.bralelio.persistence;

import com.bralelio.exception.BralelioException;
import com.bralelio.util.ScalarCallback;

import java.util.Date;

public interface Entity<T> {

	public void deleteAll() throws BralelioException;
	
    public void fetchOne(T dict, ScalarCallback<T> callback);
    public void findBy(String constraint, boolean value, ScalarCallback<T> callback);
    public void findBy(String constraint, char value, ScalarCallback<T> callback);
    public void findBy(String constraint, Date value, ScalarCallback<T> callback);
    public void findBy(String constraint, double value, ScalarCallback<T> callback);
    public void findBy(String constraint, int value, ScalarCallback<T> callback);
    public void findBy(String constraint, String value, ScalarCallback<T> callback);
    public String getId();
    public Object getProperty(String str);
    public EntityDict load(String idval) throws BralelioException;
    public void load(String idval, ScalarCallback<T> callback);
    public void putProperty(String key, Object value);    	
}
