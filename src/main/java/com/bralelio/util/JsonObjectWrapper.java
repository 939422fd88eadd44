/*
 * Subclass of the org.json JSONObject that overrides the typed getters and the put overloads so
 * that any checked JSONException is rethrown as the unchecked WrappedJsonException, which keeps
 * the original exception as its cause. Callers can then read and write fields without try/catch
 * blocks. The copying constructor fills a new wrapper from an existing JSONObject, key by key,
 * through the same overridden put.
 */
package com.bralelio.util;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSONObject whose accessors rethrow JSONException as an unchecked WrappedJsonException.
 */
public class JsonObjectWrapper extends JSONObject {
    public class WrappedJsonException extends RuntimeException {
        public WrappedJsonException(Throwable cause) {
            super(cause);
        }
    }
    public JsonObjectWrapper() {
        super();
    }
    /**
     * Walks the source's top-level keys and stores each value with put(String, Object). The catch
     * is needed because j is a plain JSONObject, whose get still throws the checked exception.
     */
    public JsonObjectWrapper(JSONObject j) {
        Iterator<String> iter = j.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            try {
                this.put(key, j.get(key));
            } catch (JSONException e) {
                throw new WrappedJsonException(e);
            }
        }
    }
    public Object get(String key){
        try{
            return super.get(key);
        } catch (JSONException e) {
            throw new WrappedJsonException(e);
        }
    }
    @Override
    public boolean getBoolean(String key){
        try{
            return super.getBoolean(key);
        } catch (JSONException e) {
            throw new WrappedJsonException(e);
        }
    }
    @Override
    public double getDouble(String key){
        try{
            return super.getDouble(key);
        } catch (JSONException e) {
            throw new WrappedJsonException(e);
        }
    }
    @Override
    public int getInt(String key){
        // For example, getInt("age") on an object without that key throws WrappedJsonException
        // instead of JSONException.
        try{
            return super.getInt(key);
        } catch (JSONException e) {
            throw new WrappedJsonException(e);
        }
    }
    @Override
    public JSONArray getJSONArray(String key){
        try{
            return super.getJSONArray(key);
        } catch (JSONException e) {
            throw new WrappedJsonException(e);
        }
    }
    @Override
    public JSONObject getJSONObject(String key){
        try{
            return super.getJSONObject(key);
        } catch (JSONException e) {
            throw new WrappedJsonException(e);
        }
    }
    @Override
    public long getLong(String key){
        try{
            return super.getLong(key);
        } catch (JSONException e) {
            throw new WrappedJsonException(e);
        }
    }
    @Override
    public String getString(String key){
        try{
            return super.getString(key);
        } catch (JSONException e) {
            throw new WrappedJsonException(e);
        }
    }

    /**
     * The primitive put overloads wrap the library's rejections in the same way, for example a NaN
     * or infinite double.
     */
    @Override
    public JSONObject put(String key, boolean val){
        try{
            return super.put(key, val);
        } catch (JSONException e) {
            throw new WrappedJsonException(e);
        }
    }
    @Override
    public JSONObject put(String key, double val){
        try{
            return super.put(key, val);
        } catch (JSONException e) {
            throw new WrappedJsonException(e);
        }
    }
    @Override
    public JSONObject put(String key, int val){
        try{
            return super.put(key, val);
        } catch (JSONException e) {
            throw new WrappedJsonException(e);
        }
    }
    @Override
    public JSONObject put(String key, long val){
        try{
            return super.put(key, val);
        } catch (JSONException e) {
            throw new WrappedJsonException(e);
        }
    }
    @Override
    public JsonObjectWrapper put(String key, Object val){
        try{
            // The cast works because JSONObject.put returns the receiver, and the receiver here is
            // this wrapper, so chained calls keep the wrapper type.
            return (JsonObjectWrapper) super.put(key, val);
        } catch (JSONException e) {
            throw new WrappedJsonException(e);
        }
    }
}
