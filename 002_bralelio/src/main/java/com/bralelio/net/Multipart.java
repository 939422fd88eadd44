package com.bralelio.net;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;

/**
 * Content sent as a multipart entity with a single "data" part.
 */
public class Multipart implements Content {

    private final ContentBody data;

    public Multipart(final ContentBody data) {
        Validator.throwIfNull("multipart data", data);
        this.data = data;
    }

    @Override
    public String getContentType() {
        return data.getMimeType();
    }

    @Override
    public HttpEntity getEntityData() throws UnsupportedEncodingException {
        MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        entity.addPart("data", data);
        return entity;
    }

   
}
