/*
 * Holds one record of a named collection as a string-keyed map and keeps it in step with a remote
 * appdata endpoint built from the client's host, app key and collection name. The blocking load,
 * save and fetchOne build a request through the factory, check its status with
 * throwIfNotOkResponse, and replace the map with the response body through refresh, so they mutate
 * and return this same object. Each callback variant runs its blocking twin inside a NetworkTask.
 * Nested JSON is turned into Maps and Lists by fromJsonObject and fromJsonArray and back by
 * toJson, toJsonObj and toJsonArr. The same JSON form is used to write the entity to a file and
 * read it back.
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

public class EntityDict implements Persistable<EntityDict>,
		Entity<EntityDict> {

	/**
	 * Client and factory stay null and name unset; getBaseurl needs the client, so this form suits
	 * only map and file work.
	 */
	protected EntityDict() {
		this.client = null;
		this.rbfactory = null;
	}

	/**
	 * Only the top level of the map is copied; nested Maps and Lists, the client and the factory
	 * are shared with the source.
	 */
	public EntityDict(EntityDict e) {
		this.name = e.name;
		this.client = e.client;
		this.rbfactory = e.rbfactory;
		this.map = new HashMap<String, Object>(e.map);
	}

	public EntityDict(KCSClient client, String name) {
		this(client, name, new RequestBuilderFactory());
	}

	protected EntityDict(KCSClient client, String name,
			RequestBuilderFactory rbfactory) {
		this.client = client;
		this.name = name;
		this.rbfactory = rbfactory;
	}

	/**
	 * Unlike refresh, values are stored as they come from the JSON, so nested JSONObject and
	 * JSONArray values are not turned into Maps and Lists.
	 */
	protected static EntityDict deserialize(KCSClient client, JSONObject json,
			String collectionName) {
		EntityDict entity = new EntityDict(client, collectionName);
		for (Iterator i = json.keys(); i.hasNext();) {
			String key = (String) i.next();
			try {
				entity.putProperty(key, json.get(key));
			} catch (JSONException e) {
				throw new RuntimeException(e);
			}
		}
		return entity;
	}

	@Override
	public void delete(String entityId) throws BralelioException {
		String url = String.format("%s/%s", getBaseurl(), entityId);
		Response resp = this.rbfactory.create(RequestBuilder.DELETE, client, url)
				.makeRequest();

		// Only 204 counts as success for a delete, whereas throwIfNotOkResponse accepts 200 and
		// 201.
		if (resp.getStatusCode() != 204)
			throw new BralelioException("bralelio service error: failed to delete "
					+ entityId);
	}

	@Override
	public void delete(final String entityId, ScalarCallback<Void> callback) {
		new NetworkTask<Void>(callback) {

			@Override
			public Void perform() throws BralelioException {
				delete(entityId);
				return null;
			}
		}.execute();
	}

	@Override
	public void deleteAll() throws BralelioException {
		// One delete request is sent per listed entity; a failure stops the loop and leaves the
		// rest in place.
		Iterator entities = this.client.collection(this.name).all().iterator();

		while (entities.hasNext()) {
			this.delete(((EntityDict) entities.next()).getId());
		}
	}

	@Override
	public void fetchOne(EntityDict query, ScalarCallback<EntityDict> callback) {
		this.fetchOne(new JSONObject(query.map), callback);
	}

	protected EntityDict fetchOne(JSONObject query) throws BralelioException {
		String url = getBaseurl();
		RequestBuilder builder = this.rbfactory.create(RequestBuilder.GET,
				this.client, url);
		// The whole query travels as a single "query" parameter holding the JSON text, and the
		// server does the matching.
		builder.addParam("query", query.toString());
		ScalarResponse resp = (ScalarResponse) builder.makeRequest();
		throwIfNotOkResponse(resp);
		JSONArray matches = resp.getJsonArray();
		// No match is an error, and when several match only the first is kept.
		if (matches.length() == 0) {
			throw new BralelioException("bralelio service error: no entity matches " + query);
		}
		this.refresh(matches.optJSONObject(0));
		return this;
	}

	protected void fetchOne(final JSONObject query,
			ScalarCallback<EntityDict> callback) {
		new NetworkTask<EntityDict>(callback) {

			@Override
			public EntityDict perform() throws BralelioException {
				return fetchOne(query);
			}
			
		}.execute();
	}

	@Override
	public void findBy(String field, boolean val,
			ScalarCallback<EntityDict> callback) {
		JSONObject query = new JsonObjectWrapper().put(field, val);
		this.fetchOne(query, callback);
	}

	@Override
	public void findBy(String field, char val,
			ScalarCallback<EntityDict> callback) {
		// Boxed, so the char is matched as the text it is saved as, not as a number.
		JSONObject query = new JsonObjectWrapper().put(field, (Object) val);
		this.fetchOne(query, callback);
	}

	@Override
	public void findBy(String field, Date val,
			ScalarCallback<EntityDict> callback) {
		JsonObjectWrapper query = new JsonObjectWrapper().put(field, val);
		this.fetchOne(query, callback);

	}

	@Override
	public void findBy(String field, double val,
			ScalarCallback<EntityDict> callback) {
		JSONObject query = new JsonObjectWrapper().put(field, val);
		this.fetchOne(query, callback);
	}

	@Override
	public void findBy(String field, int val, ScalarCallback<EntityDict> callback) {
		JSONObject query = new JsonObjectWrapper().put(field, val);
		this.fetchOne(query, callback);
	}

	@Override
	public void findBy(String field, String val,
			ScalarCallback<EntityDict> callback) {
		JsonObjectWrapper query = new JsonObjectWrapper().put(field, val);
		this.fetchOne(query, callback);
	}

	/**
	 * Gives "<host>/appdata/<app key>/<collection name>", which the per-entity calls extend with
	 * "/<id>".
	 */
	protected String getBaseurl() {
		String appKey = this.client.settings().getString(
				BralelioSettings.Option.APP_KEY);
		String baseUrl = this.client.httpsHostPortUrl();
		return String.format("%s/appdata/%s/%s", baseUrl, appKey, this.name);
	}

	@Override
	public String getId() {
		// The "_id" value must be a String, or the cast fails.
		return this.map.containsKey("_id") ? (String) this.getProperty("_id")
				: null;
	}

	@Override
	public Object getProperty(String key) {
		return this.map.get(key);
	}

	@Override
	public EntityDict load(String entityId) throws BralelioException {
		String url = String.format("%s/%s", getBaseurl(), entityId);
		ScalarResponse resp = (ScalarResponse) this.rbfactory.create(
				RequestBuilder.GET, client, url).makeRequest();
		throwIfNotOkResponse(resp);
		this.refresh(resp.getJsonObject());
		return this;

	}

	@Override
	public void load(final String entityId, ScalarCallback<EntityDict> callback) {
		new NetworkTask<EntityDict>(callback) {
			@Override
			public EntityDict perform() throws BralelioException {
				return load(entityId);
			}

		}.execute();
	}

	@Override
	public void putProperty(String key, Object property) {
		this.map.put(key, property);
	}

	protected EntityDict readEntityFromDisk(File src) throws BralelioException,
			IOException {

		FileInputStream fis = new FileInputStream(src);
		// The buffer is sized from the file length in one go and filled by a single read call.
		byte[] data = new byte[(int) src.length()];
		BufferedInputStream bis = new BufferedInputStream(fis);

		try {
			bis.read(data);
		} finally {
			bis.close();
		}
		// An empty file leaves the current properties as they were and is not an error.
		if (data.length != 0) {

			try {
				JSONTokener t = new JSONTokener(new String(data));
				// The top-level JSON value must be an object, or the cast fails.
				this.refresh((JSONObject) t.nextValue());
			} catch (JSONException e) {
				throw new BralelioException("bad json cached: " + e.getClass()
						+ " " + e.getMessage());
			}
		}

		return this;
	}

	protected void refresh(JSONObject json) {
		// The map is cleared first, so a conversion error leaves the entity with no properties.
		this.map.clear();
		try {
			Map<String, Object> newMap = fromJsonObject(json);
			this.map.putAll(newMap);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	/*
	 * deserialize JSONSerialized entity from arrays to java.util. and scalars
	 */
	@SuppressWarnings("unchecked")
	protected List<Object> fromJsonArray(JSONArray root) throws JSONException {
		List<Object> rtnlist = new ArrayList<Object>();

		for (int i = 0; i < root.length(); i++) {
			Object partial = root.get(i);
			// Objects are checked before arrays; anything else, such as strings, numbers or
			// JSONObject.NULL, is kept as get returned it.
			if (root.optJSONObject(i) != null)
				partial = this.fromJsonObject(root.optJSONObject(i));
			else if (root.optJSONArray(i) != null) {
				partial = this.fromJsonArray(root.optJSONArray(i));
			}
			rtnlist.add(partial);
		}

		return rtnlist;
	}

	@SuppressWarnings("unchecked")
	protected Map<String, Object> fromJsonObject(JSONObject root)
			throws JSONException {
		Map<String, Object> rtn = new HashMap<String, Object>();

		for (Iterator<String> i = root.keys(); i.hasNext();) {
			String k = i.next();
			Object ent = root.get(k);
			if (root.optJSONObject(k) != null) {
				ent = this.fromJsonObject(root.optJSONObject(k));
			} else if (root.optJSONArray(k) != null) {
				ent = this.fromJsonArray(root.optJSONArray(k));
			}
			rtn.put(k, ent);
		}
		return rtn;
	}

	@Override
	public EntityDict save() throws BralelioException {
		RequestBuilder req;
		// Without an id the entity is created by POST to the collection; with one it is replaced
		// by PUT to its own URL. The response then refreshes the map, so an id the server assigns
		// makes the next save a PUT.
		if (this.getId() == null || this.getId().equals("")) {
			req = this.rbfactory.create(RequestBuilder.POST, client,
					this.getBaseurl());
		} else {
			String url = String.format("%s/%s", getBaseurl(), this.getId());
			req = this.rbfactory.create(RequestBuilder.PUT, client, url);
		}
		try {
			req.setRequestData(this.toJson());
		} catch (JSONException e) {
			throw new BralelioException(e.getMessage());
		}
		ScalarResponse resp = (ScalarResponse) req.makeRequest();
		throwIfNotOkResponse(resp);
		this.refresh(resp.getJsonObject());

		return this;
	}

	@Override
	public void save(ScalarCallback<EntityDict> callback) {
		new NetworkTask<EntityDict>(callback) {

			@Override
			public EntityDict perform() throws BralelioException {
				return save();
			}
			
		}.execute();
	}

	/**
	 * 401 becomes NotAuthorizedException, 200 and 201 pass, and any other code becomes a
	 * BralelioException carrying the server's error text.
	 */
	private void throwIfNotOkResponse(Response resp) throws BralelioException {
		if (resp.getStatusCode() == 401) {
			throw new NotAuthorizedException("user "
					+ this.client.getCurrentUser().getUsername()
					+ " not authorized, check secret password");
		} else if (resp.getStatusCode() == 200 || resp.getStatusCode() == 201) {
			// ok
		} else {
			throw new BralelioException("bralelio service error: "
					+ resp.getErrorText());
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected JSONObject toJsonObj(Map<String, Object> p) throws JSONException {
		JsonObjectWrapper rtnObj = new JsonObjectWrapper();
		for (Object key : p.keySet()) {
			Object curVal = p.get(key);
			if (curVal instanceof Map)
				curVal = toJsonObj((Map) curVal);
			else if (curVal instanceof List)
				curVal = toJsonArr((List) curVal);

			rtnObj.put((String) key, curVal);
		}
		return rtnObj;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected JSONArray toJsonArr(List<Object> p) throws JSONException {
		JSONArray rtnArr = new JSONArray();
		for (Object current : p) {
			Object curVal = current;
			if (current instanceof Map)
				curVal = toJsonObj((Map) current);
			else if (current instanceof List)
				curVal = toJsonArr((List) current);
			rtnArr.put(curVal);
		}
		return rtnArr;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected JSONObject toJson() throws JSONException {
		// Converted values are written back into this entity's own map, so after the call nested
		// Maps and Lists in it are JSONObject and JSONArray values.
		for (Object key : this.map.keySet()) {
			Object curVal = this.map.get(key);
			if (curVal instanceof Map)
				curVal = toJsonObj((Map) curVal);
			else if (curVal instanceof List)
				curVal = toJsonArr((List) curVal);

			this.map.put((String) key, curVal);
		}
		JSONObject json = new JSONObject(this.map);
		return json;
	}

	protected void writeEntityToDisk(File dest) throws IOException {
		FileOutputStream fos = new FileOutputStream(dest);
		BufferedOutputStream bos = new BufferedOutputStream(fos);

		try {
			// Bytes use the platform default charset, which matches the new String(data) decoding
			// in readEntityFromDisk on the same platform.
			bos.write(this.toJson().toString().getBytes());
		} catch (JSONException e) {
			throw new IOException(e.getMessage());
		} finally {
			bos.close();
		}
	}

	/**
	 * Property store that refresh replaces, toJson converts and the file methods write and read.
	 */
	private Map<String, Object> map = new HashMap<String, Object>();

	/**
	 * Collection name, appended as the last path segment by getBaseurl.
	 */
	private String name;

	protected final KCSClient client;

	/**
	 * Every request goes through this factory, so a subclass can supply its own request builders
	 * through the protected constructor.
	 */
	protected final RequestBuilderFactory rbfactory;
}
