package com.bralelio.net;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;

/**
 * Content sent as a multipart entity with a single "data" part.
 */
public class Multipart implements Content {

    private final ContentBody data;
    // Shared by the Content-Type header and the body, so the server can find the parts.
    private final String boundary = UUID.randomUUID().toString();

    /**
     * Null is rejected here, so getEntityData always has its single "data" part to add.
     */
    public Multipart(final ContentBody data) {
        Validator.throwIfNull("multipart data", data);
        this.data = data;
    }

    @Override
    public String getContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    @Override
    public HttpEntity getEntityData() throws UnsupportedEncodingException {
        // The boundary must be the same field that getContentType reports; any other value would
        // leave the declared boundary absent from the body.
        MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, boundary, null);
        entity.addPart("data", data);
        return entity;
    }

   
}
