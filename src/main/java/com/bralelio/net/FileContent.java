/*
 * Sends a FileBody as a raw, non-multipart request body, using the body's MIME type as
 * Content-Type.
 */
package com.bralelio.net;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.mime.content.FileBody;

public class FileContent implements Content {

    private final FileBody file;

    public FileContent(final FileBody file) {
        this.file = file;
    }

    @Override
    public String getContentType() {
        return file.getMimeType();
    }

    @Override
    public HttpEntity getEntityData() throws IOException {
        // Opens a new file stream on each call, sized by the FileBody's content length, so the
        // entity can be rebuilt.
        return new InputStreamEntity(file.getInputStream(), file.getContentLength());
    }


}
