package com.bralelio.net;

import com.bralelio.exception.BralelioException;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * Provides access to HTTP response data: status and body.
 */
public class Response {

    protected final HttpResponse httpResponse;

    protected Response(final HttpResponse httpResponse) {
        this.httpResponse = httpResponse;
    }

    public int getStatusCode() {
        return httpResponse.getStatusLine().getStatusCode();
    }

    public String getStatusText() {
        return httpResponse.getStatusLine().getReasonPhrase();
    }

    /**
     * The body of a reply, which for an error holds the server's error text.
     */
    public String getErrorText() throws BralelioException {
        return readStringData();
    }

    /**
     * Returns null when the response has no entity. Reading consumes a streamed entity, so only
     * the first call sees the body.
     */
    protected String readStringData() throws BralelioException {
        if (this.httpResponse.getEntity() == null) {
            return null;
        }
        try {
            // "UTF-8" applies only when the entity declares no charset of its own.
            return EntityUtils.toString(this.httpResponse.getEntity(), "UTF-8");
        } catch (Exception e) {
            throw RequestBuilder.requestFailed("io exception", e);
        }
    }
}
