// Host stand-in: the network layer of org.fenbevo.core.net.
package org.fenbevo.core.net.http;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Another entity's body under another content type.
 */
public class HttpEntityProxy extends HttpEntity {

    private final HttpEntity entity;

    private final String contentType;

    public HttpEntityProxy(HttpEntity entity, String contentType) {
        this.entity = entity;
        this.contentType = contentType;
    }

    public void writeTo(OutputStream output) throws IOException {
        entity.writeTo(output);
    }

    public String getContentType() {
        return contentType;
    }

}
