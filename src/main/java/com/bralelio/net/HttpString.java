/*
 * Sends a non-blank string as a UTF-8 request body labelled as JSON.
 */
package com.bralelio.net;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;

public class HttpString implements Content {

    private final String requestData;

    public HttpString(final String requestData) {
        // Rejects null with NullPointerException and whitespace-only text with
        // IllegalArgumentException at construction, so the body is never blank.
        Validator.throwIfEmptyOrNull("request data on post", requestData);
        this.requestData = requestData;
    }

    @Override
    public String getContentType() {
        // Always reports the builder's JSON type, whatever the string holds.
        return RequestBuilder.APPLICATION_JSON;
    }

    @Override
    public HttpEntity getEntityData() throws UnsupportedEncodingException {
        return new StringEntity(requestData, "UTF-8");
    }

 
}
