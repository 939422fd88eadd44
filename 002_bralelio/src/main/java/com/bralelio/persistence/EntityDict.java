package com.bralelio.persistence;

import com.bralelio.KCSClient;
import com.bralelio.BralelioSettings;
import com.bralelio.exception.BralelioException;
import com.bralelio.exception.NotAuthorizedException;
import com.bralelio.net.RequestBuilder;
import com.bralelio.net.RequestBuilderFactory;
import com.bralelio.net.Response;
import com.bralelio.net.ScalarResponse;
import com.bralelio.util.JsonObjectWrapper;
import com.bralelio.util.NetworkTask;
import com.bralelio.util.ScalarCallback;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * One record of a named collection, held as a key-to-value map. After refresh(), nested JSON
 * objects and arrays are Maps and Lists. Identity is the "_id" entry.
 */
public class EntityDict implements Persistable<EntityDict> , Entity<EntityDict> {

	protected final KCSClient knvy;    
    private Map<String, Object> map = new HashMap<String, Object>();
    private String name;
    protected final RequestBuilderFactory rbfactory;

    /**
     * Copies top-level keys only. Nested values stay JSONObject or JSONArray here, unlike
     * refresh(), which converts them to Maps and Lists.
     */
    protected static EntityDict deserialize(KCSClient knvy, JSONObject obj, String collName) {
        
    	EntityDict dict = new EntityDict(knvy, collName);
        Iterator<?> it = obj.keys();
        while (it.hasNext()) {
            // keys() yields only present keys, so get() is not expected to throw. The checked
            // exception is wrapped unchecked.
            String key = (String)it.next();
            try {
                dict.putProperty(key, obj.get(key));
            } catch (JSONException e) {
                // shouldn't happen
                throw new RuntimeException(e); 
            }
        }
        return dict;
    }  
    
    protected String getBaseurl() {
	    String appKey = knvy.settings().getString(BralelioSettings.Option.APP_KEY);
	    String hostPort = knvy.httpsHostPortUrl();
	    // The namespace here is always "appdata", whatever namespace the owning collection used.
	    return String.format("%s/appdata/%s/%s", hostPort, appKey, name);
    }    
    
    protected EntityDict() {
        // No client and no factory, so network and URL methods cannot work on an instance built
        // this way.
        knvy = null; rbfactory = null;
    }

    public EntityDict(EntityDict orig) {
        this.name = orig.name;
        this.knvy = orig.knvy;
        this.rbfactory = orig.rbfactory;
        // Shallow copy: the top-level map is new, but nested Maps and Lists are shared with orig.
        this.map = new HashMap<String, Object>(orig.map);
    }

    public EntityDict(KCSClient knvy, String name) {
    	this(knvy, name, new RequestBuilderFactory());
    }
    
    protected EntityDict(KCSClient knvy, String name, RequestBuilderFactory rbfactory) {
        this.knvy = knvy;
        this.name = name;
        this.rbfactory = rbfactory;
    }

    @Override
    public void delete(String idval) throws BralelioException {
        String url = String.format("%s/%s", getBaseurl(), idval);
        RequestBuilder rb = rbfactory.create(RequestBuilder.DELETE, knvy, url);
        Response r = rb.makeRequest();
        // Only 204 counts as success for delete, not the 200 or 201 accepted elsewhere.
        if (r.getStatusCode() != 204) {
            throw new BralelioException("bralelio service error: " + "failed to delete " + idval);
        }
    }

	@Override
	public void delete(final String idval, ScalarCallback<Void> callback) {
		
		NetworkTask<Void> network = new NetworkTask<Void>(callback) {
			
			@Override
			public Void perform() throws BralelioException {
				delete(idval);
				return null;
			}
		};
		network.execute();				
	}    
    
	@Override
	public void deleteAll() throws BralelioException {
		// Lists every record, then deletes each by id with one request per record. A failed delete
		// throws and leaves the remaining records.
		List<EntityDict> list = knvy.collection(name).all();
		for (EntityDict e: list) {
			delete(e.getId());
		}
	}    

	@Override
	public void fetchOne(EntityDict dict, ScalarCallback<EntityDict> callback) {
		// Every field of dict becomes an equality match in the server query.
		JSONObject jObj = new JSONObject(dict.map);
		fetchOne(jObj, callback);
	}
	
	protected EntityDict fetchOne(JSONObject jObj) throws BralelioException {
		
		RequestBuilder rb = rbfactory.create(RequestBuilder.GET, knvy, getBaseurl());
		// The match object is sent as JSON text in the "query" parameter, e.g. {"name":"x"}.
		rb.addParam("query", jObj.toString());
		ScalarResponse r = (ScalarResponse) rb.makeRequest();
		throwIfNotOkResponse(r);
		JSONObject j = r.getJsonObject();	
		// The reply replaces this object's fields. The method returns this, not a new record.
		refresh(j);
		return this;
	}
	
	protected void fetchOne(final JSONObject jObj, ScalarCallback<EntityDict> callback) {
		
		NetworkTask<EntityDict> network = new NetworkTask<EntityDict>(callback) {
			
			@Override
			public EntityDict perform() throws BralelioException {
				return fetchOne(jObj);
			}
		};
		
		network.execute();		
	}
	

	// --------  fetch_one ... findBy -------------------
	
	@Override
	public void findBy(String key, boolean value, ScalarCallback<EntityDict> callback) {
		// Builds a one-field match, e.g. findBy("age", 30) queries {"age":30}.
		fetchOne(new JsonObjectWrapper().put(key, value), callback);	
	}
	
	@Override
	public void findBy(String key, char value, ScalarCallback<EntityDict> callback) {
		fetchOne(new JsonObjectWrapper().put(key, value), callback);		
	}
	

	@Override
	public void findBy(String key, Date value, ScalarCallback<EntityDict> callback) {
		fetchOne(new JsonObjectWrapper().put(key, value), callback);		
	}

	@Override
	public void findBy(String key, double value, ScalarCallback<EntityDict> callback) {
		fetchOne(new JsonObjectWrapper().put(key, value), callback);
	}
	

	@Override
	public void findBy(String key, int value, ScalarCallback<EntityDict> callback) {
		
		fetchOne(new JsonObjectWrapper().put(key, value), callback);		
	}

	@Override
	public void findBy(String key, String value, ScalarCallback<EntityDict> callback) {
		
		fetchOne(new JsonObjectWrapper().put(key, value), callback);		
	}	
	
    public String getId() {
        // Returns null when there is no "_id". A non-String "_id" fails the cast.
        if (map.containsKey("_id")) {
            return (String)getProperty("_id");
        } else {
            return null;
        }
    }
    
    public Object getProperty(String str) {
        return map.get(str);
    }

    @Override
    public EntityDict load(String idval) throws BralelioException {
        String url = String.format("%s/%s", getBaseurl(), idval);
        RequestBuilder rb = rbfactory.create(RequestBuilder.GET, knvy, url);
        ScalarResponse r = (ScalarResponse) rb.makeRequest();
        throwIfNotOkResponse(r);
        JSONObject j = r.getJsonObject();
        refresh(j);
        return this;
    }

	@Override
	public void load(final String idval, ScalarCallback<EntityDict> callback) {
	
		NetworkTask<EntityDict> network = new NetworkTask<EntityDict>(callback) {
			
			@Override
			public EntityDict perform() throws BralelioException {
				return load(idval);
			}
		};
		
		network.execute();
		
	}	
	

    public void putProperty(String key, Object value) {
        map.put(key, value);
    }

    protected EntityDict readEntityFromDisk(File f) throws BralelioException, IOException {
	    FileInputStream fstream = new FileInputStream(f);
	    // The buffer is sized to the whole file, with the length cast to int.
	    byte[] buffer = new byte[(int)f.length()];
	    BufferedInputStream bstream = new BufferedInputStream(fstream);
	    try {
	        bstream.read(buffer);
	    } finally {
	        bstream.close();
	    }
	    // Decoded with the platform default charset, the same one writeEntityToDisk encodes with.
	    String s = new String(buffer);
	    JSONObject j;
	    try {
	        JSONTokener tokener = new JSONTokener(s);
	        // A file holding a JSON array or another non-object value fails this cast with
	        // ClassCastException.
	        j = (JSONObject) tokener.nextValue();
	    } catch (JSONException e) {
	        throw new BralelioException("bad json cached: " + e.getClass() + " " + e.getMessage());
	    }
        refresh(j);
        return this;
    }

    
    protected void refresh(JSONObject j) {
        // Clearing first drops keys absent from j, so the map holds exactly the new contents.
        this.map.clear();
        try {
			Map<String, Object> map = fromJsonObject(j);
			this.map.putAll(map);
		} catch (JSONException e) {
			// should not happen
			throw new RuntimeException(e);
		}
    }    
    
    @SuppressWarnings("unchecked")
    protected List<Object> fromJsonArray(JSONArray arr) throws JSONException {
        List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < arr.length(); i++) {
            Object val = arr.get(i);
            // Nested objects and arrays are converted recursively, so callers see only Map, List
            // and plain values.
            if (arr.optJSONObject(i) != null) {
                val = fromJsonObject(arr.optJSONObject(i));
            } else if (arr.optJSONArray(i) != null) {
                val = fromJsonArray(arr.optJSONArray(i));
            }
            list.add(val);
        }
        return list;
    }   
    
    @SuppressWarnings("unchecked")
    protected Map<String, Object> fromJsonObject(JSONObject j) throws JSONException {
        Map<String, Object> map = new HashMap<String, Object>();
        Iterator<?> it = j.keys();
        while (it.hasNext()) {
            String key = (String)it.next();
            Object obj = j.get(key);
            // Same recursive conversion as for arrays, applied to each key's value.
            if (j.optJSONObject(key) != null) {
                obj = fromJsonObject(j.optJSONObject(key));
            } else if (j.optJSONArray(key) != null) {
                obj = fromJsonArray(j.optJSONArray(key));
            }
            map.put(key, obj);
        }
        return map;
    }   
    
    
    // ----- saving entity
    
	public EntityDict save() throws BralelioException {	
		
        RequestBuilder rb;
        // A null or empty id means a new record, which is created with POST. Otherwise the record
        // at its id URL is replaced with PUT.
        if (getId() == null || getId().equals("")) {
            rb = rbfactory.create(RequestBuilder.POST, knvy, getBaseurl());
        } else {
            String url = String.format("%s/%s", getBaseurl(), getId());
            rb = rbfactory.create(RequestBuilder.PUT, knvy, url);
        }
        // set data
        try {
			rb.setRequestData(toJson());
		} catch (JSONException e) {
			throw new BralelioException(e.getMessage());
		}
        // get response
        ScalarResponse r = (ScalarResponse) rb.makeRequest();
        // Accepts 201 as well as 200, since a create may answer 201.
        throwIfNotOkResponse(r);
        JSONObject j = r.getJsonObject();
        // The reply, including any "_id" the server assigned, replaces local fields, so the next
        // save() uses PUT.
        refresh(j);         
        return this;
	}
	
	@Override
	public void save(ScalarCallback<EntityDict> callback) {
		
		NetworkTask<EntityDict> network = new NetworkTask<EntityDict>(callback) {
			
			@Override
			public EntityDict perform() throws BralelioException {
				return save();
			}
		};
		
		network.execute();
	}    
	
    private void throwIfNotOkResponse(Response r) throws BralelioException {
        if (r.getStatusCode() == 401) {
            // 401 becomes NotAuthorizedException. Any code other than 200 or 201 becomes a
            // BralelioException with the server's error text.
            throw new NotAuthorizedException("user " + knvy.getCurrentUser().getUsername() + " not authorized, check secret password");
        } else if (r.getStatusCode() != 200 && r.getStatusCode() != 201) {
            throw new BralelioException("bralelio service error: " + r.getErrorText());
        }       
    }
    
    @SuppressWarnings("unchecked")
    protected JSONObject toJsonObj(Map<String, Object> map) throws JSONException {
        JSONObject j = new JsonObjectWrapper();
        for (String key : map.keySet()){
            Object val = map.get(key);
            if (val instanceof Map) {
                val = toJsonObj((Map<String,Object>)val);
            } else if (val instanceof List) {
                val = toJsonArr((List<Object>)val);
            }
            j.put(key, val);
        }
        return j;
    }    
    
    @SuppressWarnings("unchecked")
    protected JSONArray toJsonArr(List<Object> arr) throws JSONException {
        JSONArray array = new JSONArray();
        for (Object obj : arr) {
            if (obj instanceof Map) {
                obj = toJsonObj((Map<String, Object>) obj);
            } else if (obj instanceof List) {
                obj = toJsonArr((List<Object>) obj);
            }
            array.put(obj);
        }
        return array;
    }    
    
    @SuppressWarnings("unchecked")    
	protected JSONObject toJson() throws JSONException {
        // update values to json values
        for(String key: map.keySet()) {
            Object val = map.get(key);
            if (val instanceof Map) {
                val = toJsonObj((Map<String,Object>) val);
            } else if (val instanceof List) {
                val = toJsonArr((List<Object>)val);
            }
            map.put(key, val);
        }
		return new JSONObject(map);
	}    

    protected void writeEntityToDisk(File f) throws IOException {
    	FileOutputStream fstream = new FileOutputStream(f);
	    BufferedOutputStream bstream = new BufferedOutputStream(fstream);
	    try {
	    	String str = toJson().toString();
	        // Encoded with the platform default charset, which readEntityFromDisk decodes with.
	        byte[] bytes = str.getBytes();
	        bstream.write(bytes);
	    }
	    catch (JSONException ex){
	    	throw new IOException(ex.getMessage());
	    }
	    finally {
	        // Closing the buffered stream flushes it and also closes the file stream.
	        bstream.close();
	    }
    }
}
