/*
 * Contract for request bodies: each implementation supplies the Content-Type header value and the
 * HttpClient entity that carries the data.
 */
package com.bralelio.net;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;

public interface Content {

    /**
     * @return Content type header.
     */
    String getContentType();

    /**
     * @return Content.
     */
    HttpEntity getEntityData() throws IOException, UnsupportedEncodingException;

}
