package com.bralelio.net;

import org.apache.http.HttpResponse;

/**
 * Provides access to HTTP response data.
 */
public class DefaultResponse extends Response {

    /**
     * Protected, so only this package or subclasses can create one.
     */
    protected DefaultResponse(final HttpResponse httpResponse) {
        super(httpResponse);
    }


}
