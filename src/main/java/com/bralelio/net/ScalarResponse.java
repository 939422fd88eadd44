package com.bralelio.net;

import com.bralelio.exception.BralelioException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.stream.Collectors;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Returns HTTP response data for a query returning a scalar or array that's associated with a Bralelio collection.
 */
public class ScalarResponse extends Response {

    public ScalarResponse(final HttpResponse httpResponse) {
        super(httpResponse);
    }

    /**
     * <p>
     * Returns the HTTP response data for a request returning a scalar column or aggregated function.
     * </p>
     *
     * @return	scalar result for an aggregated count() request
     *
     */
    public Integer getInteger()  throws BralelioException {
        // A body like 42 parses to an Integer. A fraction, a number outside int range or any
        // non-number makes this cast throw ClassCastException.
        return (Integer) getObject();
    }

    /**
     * <p>
     * Returns the HTTP response data as a JSONArray.
     * </p>
     *
     * @return	array for a batch or count() request
     *
     */
    public JSONArray getJsonArray() throws BralelioException {
        return (JSONArray) getObject();
    }

    /**
     * <p>
     * Returns the HTTP response data as a JSONObject.
     * </p>
     *
     * @return	JSONObject for a CRUD() request
     *
     */
    public JSONObject getJsonObject() throws BralelioException {
        return (JSONObject) getObject();
    }

    /**
     * <p>
     * Returns an Object containing the result of a request.
     * </p>
     *
     * @return	either a JSONobject or Array based on the content returned
     *
     */
    public Object getObject() throws BralelioException  {

        final String string = readStringData();
        // An empty body is not null. It reaches the tokener, which throws a JSONException reported
        // as "bad json response".
        if (string == null) {
            return null;
        }
        
        try {
            //the returned object can be an array or an object
            if ( string.startsWith( "{" ) ) {
                return  new JSONObject(string);
            } else {
                // Leading whitespace fails the "{" test, but the tokener still parses the value.
                // For example, "[1,2]" gives a JSONArray.
                JSONTokener tokener = new JSONTokener(string);
                return tokener.nextValue();
            }
        } catch (JSONException je) {
            throw RequestBuilder.requestFailed("bad json response", je);
        }
    }

    /**
     * <p>
     * Returns the HTTP response data of the request.
     * </p>
     *
     * @return	String representing the response
     *
     */
    public String getText()  throws BralelioException {
        // Calls the Response version on purpose. That version honours the entity's declared
        // charset, unlike the override below.
        return super.readStringData();
    }

    protected String readStringData() throws BralelioException {
        if (this.httpResponse.getEntity() == null) {
            return null;
        }

        try {
            // Always decoded as UTF-8. Lines are rejoined with "\n", so "\r\n" endings become "\n"
            // and a final newline is dropped.
            return new BufferedReader(new InputStreamReader(this.httpResponse.getEntity().getContent(), "UTF-8"), 8192)
                    .lines().collect(Collectors.joining("\n"));
        } catch (Exception e) {
            throw RequestBuilder.requestFailed("io exception", e);
        }
    }


}
