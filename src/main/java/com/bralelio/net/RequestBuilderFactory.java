/*
 * Creates a new RequestBuilder on each call, passing the method, client and URL through unchanged.
 */
package com.bralelio.net;

import com.bralelio.KCSClient;

public class RequestBuilderFactory {

    public RequestBuilder create(final RequestBuilder.Method method, KCSClient bralelioInstance, final String url) {
        return new RequestBuilder(method, bralelioInstance, url);
    }

}
