/*
 * Wraps a caller-supplied stream and its declared length as a raw octet-stream request body.
 */
package com.bralelio.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.entity.InputStreamEntity;

public class ByteArrayContent implements Content {

    private final InputStream in;
    private final int length;
        

    public ByteArrayContent(final InputStream in, int length) {
        this.in = in;
        this.length = length;
    }

    @Override
    public String getContentType() {
        return "application/octet-stream";
    }

    @Override
    public HttpEntity getEntityData() throws IOException, UnsupportedEncodingException {
        // Every call wraps the same stream, so reading one entity consumes the data for any later
        // one; a negative length means unknown to InputStreamEntity.
        return new InputStreamEntity(in, length);
    }


}
