/*
 * Implements CollectionFetch over HTTP for one collection of a remote data service. Each read
 * builds a GET from the injected factory against the base URL or its _count or _group suffix,
 * checks the status with throwIfNotOK, and turns the JSON reply into EntityDict records or plain
 * values. The callback variants wrap the blocking ones in a NetworkTask.
 */
package com.bralelio.persistence;

import com.bralelio.KCSClient;
import com.bralelio.BralelioSettings;
import com.bralelio.exception.BralelioException;
import com.bralelio.exception.NotAuthorizedException;
import com.bralelio.net.RequestBuilder;
import com.bralelio.net.RequestBuilderFactory;
import com.bralelio.net.Response;
import com.bralelio.net.ScalarResponse;
import com.bralelio.persistence.query.JsonGroupBy;
import com.bralelio.persistence.query.Query;
import com.bralelio.persistence.query.SimpleQuery;
import com.bralelio.util.ListCallback;
import com.bralelio.util.NetworkTask;
import com.bralelio.util.ScalarCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EntityCollection implements CollectionFetch<EntityDict> {

    /**
     * Source of every RequestBuilder; the public constructors pass a new RequestBuilderFactory,
     * and the protected ones accept another.
     */
    private final RequestBuilderFactory rbfactory;
    private final String baseurl;
    private final KCSClient client;
    private final String collName;
    /**
     * Shared result buffer: all and fetch clear it and return it, so a list returned earlier is
     * emptied and refilled by the next all or fetch call on this instance.
     */
    private final ArrayList<EntityDict> list = new ArrayList<EntityDict>();
    /**
     * Filter state used only by fetch; all and count send no query parameters.
     */
    private Query query;
    
	public EntityCollection(KCSClient client, String namespace) {
		this(client, namespace, new SimpleQuery());
	}
	
	public EntityCollection(KCSClient client, String namespace, SimpleQuery query) {
		this(client, namespace, query, new RequestBuilderFactory());
	}
	
	protected EntityCollection(KCSClient client, String namespace, SimpleQuery query, RequestBuilderFactory rbfactory) {
		// The namespace argument becomes the collection name, and the URL namespace is fixed to
		// appdata: with host H, app key K and namespace books, the base URL is H/appdata/K/books.
		this(client, "appdata", namespace, query, rbfactory);
	}
	
    protected EntityCollection(KCSClient client, String namespace, String collName, SimpleQuery query, RequestBuilderFactory rbfactory) {
    	this.client = client;
    	this.collName = collName;
        String appKey = client.settings().getString(BralelioSettings.Option.APP_KEY);
        String hostPort = client.httpsHostPortUrl();
        baseurl = String.format("%s/%s/%s/%s", hostPort, namespace, appKey, collName);
        this.query = query;
        this.rbfactory = rbfactory;
    }

    @Override
    public void addFilterCriteria(String constraint, String criteria, boolean value) {
    	// Forwards to the current query; the criteria stay until clearFilterCriteria runs or
    	// setQuery replaces the query.
    	query.addCriteria(constraint, criteria, value);
    }

    @Override
    public void addFilterCriteria(String constraint, String criteria, char value) {
    	query.addCriteria(constraint, criteria, value);
    }

    @Override
    public void addFilterCriteria(String constraint, String criteria, Date value) {
    	query.addCriteria(constraint, criteria, value);
    }

    @Override
    public void addFilterCriteria(String constraint, String criteria, double value) {
    	query.addCriteria(constraint, criteria, value);
    }

    @Override
    public void addFilterCriteria(String constraint, String criteria, int value) {
        query.addCriteria(constraint, criteria, value);
    }

    @Override
    public void addFilterCriteria(String constraint, String criteria, String value) {
    	query.addCriteria(constraint, criteria, value);
    }

    @Override
    public ArrayList<EntityDict> all() throws BralelioException {
        // Cleared first so that records from an earlier all or fetch do not carry over.
        list.clear();
        // Uses the bare base URL without the query's parameters, so filter criteria do not narrow
        // this result.
        RequestBuilder rb = rbfactory.create(RequestBuilder.GET, client, baseurl);
        ScalarResponse r = (ScalarResponse) rb.makeRequest();
        throwIfNotOK(r);
        if (r == null) {
            return list;
        }
        try {
            JSONArray recs = r.getJsonArray();
            // Each array element is deserialized with the collection name; a non-object element
            // raises JSONException, which is reported as BralelioException, and the list keeps the
            // records added before it.
            for (int i = 0; i < recs.length(); i++) {
                JSONObject obj = recs.getJSONObject(i);
                EntityDict dict = EntityDict.deserialize(client, obj, collName);
                list.add(dict);
            }            
        }  
        catch(JSONException ex){
        	throw new BralelioException("io exception: " + ex.getClass().getName() + ": " + ex.getMessage());
        }
        return list;        
    }    
    
    @Override
    public void all(ListCallback<EntityDict> callback) {
    	
    	// The task's perform simply calls the blocking all(), so the callback receives the same
    	// shared list instance.
    	NetworkTask<List<EntityDict>> network = new NetworkTask<List<EntityDict>>(callback) {
			
			@Override
			public List<EntityDict> perform() throws BralelioException {
				return all();
			}
		};
		network.execute();
    }       
    
	@Override
	public void avg(JsonGroupBy groupBy, ScalarCallback<JSONObject> callback) {
		
		NetworkTask<JSONObject> network = new NetworkTask<JSONObject>(callback) {
			
			@Override
			public JSONObject perform() throws BralelioException {
				
				// Example: a base URL ending in books becomes one ending in books/_group, with the
				// JsonGroupBy text sent as the groupBy parameter.
				String url = String.format("%s/%s", baseurl, "_group");
				RequestBuilder rb = rbfactory.create(RequestBuilder.GET, client, url);
				rb.addParam("groupBy", groupBy.toString());
				ScalarResponse r = (ScalarResponse) rb.makeRequest();
				throwIfNotOK(r);
				// The reply object is returned as is; no averaging happens here, and this call has
				// no blocking form.
				JSONObject obj = r.getJsonObject();
				return obj;
			}
		};
		network.execute();		
	}    
    
    @Override
    public void clearFilterCriteria() {
        query.clear();
    }

    @Override
    public Integer count() throws BralelioException {
    
        // The reply is an object whose "count" field holds the total. A missing or non-integer
        // field becomes a BralelioException.
        String url = String.format("%s/%s", baseurl, "_count");
        RequestBuilder rb = rbfactory.create(RequestBuilder.GET, client, url);
        ScalarResponse r = (ScalarResponse) rb.makeRequest();
        throwIfNotOK(r);
        JSONObject j = r.getJsonObject();      
		try {
			return j.getInt("count");
		} catch (JSONException e) {
			throw new BralelioException("io exception: " + e.getClass().getName() + ": " + e.getMessage());
		}
    }    
    
    @Override
    public void count(ScalarCallback<Integer> callback) {
    	
    	NetworkTask<Integer> network = new NetworkTask<Integer>(callback) {
			
			@Override
			public Integer perform() throws BralelioException {
				return count();
			}
		};
		
		network.execute();
    }

    @Override
    public List<EntityDict> fetch() throws BralelioException {
        list.clear();
        String url = this.baseurl;
        RequestBuilder rb = rbfactory.create(RequestBuilder.GET, client, url);
        // Unlike all, this sends the query's parameters with the request, so criteria added
        // through addFilterCriteria narrow the result.
        rb.addParams(query.getParams());
        ScalarResponse r = (ScalarResponse) rb.makeRequest();
        throwIfNotOK(r);
        try {
            JSONArray recs = r.getJsonArray();
            for (int i = 0; i < recs.length(); i++) {
            	JSONObject obj = recs.getJSONObject(i);
                EntityDict dict = EntityDict.deserialize(client, obj, collName);
                list.add(dict);
            }            
        }  
        catch (JSONException ex){
        	throw new BralelioException("io exception: " + ex.getClass().getName() + ": " + ex.getMessage());
        }
        return list; 
    }   
    
    @Override
    public void fetch(ListCallback<EntityDict> callback) {
    
    	NetworkTask<List<EntityDict>> network = new NetworkTask<List<EntityDict>>(callback) {
			
			@Override
			public List<EntityDict> perform() throws BralelioException {
				return fetch();
			}
		};
		
		network.execute();
    }


    /**
     * Only 200 counts as success: 401 becomes NotAuthorizedException naming the current user, and
     * any other code, including 201 or 204, becomes BralelioException with the reply's error text.
     */
    private void throwIfNotOK(Response r) throws BralelioException {
        if (r.getStatusCode() == 401) {
            throw new NotAuthorizedException("user " + client.getCurrentUser().getUsername() + " not authorized, check secret password");
        } else if (r.getStatusCode() != 200) {
            throw new BralelioException("bralelio service error: " + r.getErrorText());
        }    
    }

	@Override
	public void setQuery(Query sq) {
        // Rejected early because the filter methods and fetch dereference the query without
        // checking it.
        if (sq == null) {
            throw new NullPointerException("query must not be null");
        }
        query = sq;
	}

}
