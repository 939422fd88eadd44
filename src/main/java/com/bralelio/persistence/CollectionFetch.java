/*
 * Declares a filterable view over a remote collection of EntityDict records. Callers first shape a
 * query, either by replacing it whole with setQuery or by adding criteria one at a time, then
 * retrieve data. Each retrieval exists as a blocking call that throws BralelioException and as a
 * variant that reports through a callback.
 */
package com.bralelio.persistence;

import com.bralelio.exception.BralelioException;
import com.bralelio.persistence.query.JsonGroupBy;
import com.bralelio.persistence.query.Query;
import com.bralelio.util.ListCallback;
import com.bralelio.util.ScalarCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public interface CollectionFetch<T extends Entity<T>> {
	
	// methods needed for query
	public void setQuery(Query sq);
    /**
     * Each overload takes a field, a constraint and a typed value; criteria add up until
     * clearFilterCriteria is called.
     */
    public void addFilterCriteria(String field, String constraint, boolean value);
    public void addFilterCriteria(String field, String constraint, char value);
    public void addFilterCriteria(String field, String constraint, Date value);
    public void addFilterCriteria(String field, String constraint, double value);
    public void addFilterCriteria(String field, String constraint, int value);
    public void addFilterCriteria(String field, String constraint, String value);
    public void clearFilterCriteria();

    // methods for retrieving data
    public ArrayList<EntityDict> all() throws BralelioException;    
    public void all(ListCallback<EntityDict> callback);    
    public List<EntityDict> fetch() throws BralelioException;
    public void fetch(ListCallback<EntityDict> callback);
    public void avg(JsonGroupBy groupBy, ScalarCallback<JSONObject> callback);    	
    public Integer count() throws BralelioException;    
    public void count(ScalarCallback<Integer> callback);
}
