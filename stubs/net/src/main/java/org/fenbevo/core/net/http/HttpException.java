// Host stand-in: the network layer of org.fenbevo.core.net.
package org.fenbevo.core.net.http;

import java.io.IOException;

/**
 * A request that failed: an HTTP status of 400 or more, or a code under 100 when no response came.
 */
public class HttpException extends IOException {

    private static final long serialVersionUID = 1L;

    private final HttpRequest request;

    private final int code;

    private final String status;

    public HttpException(HttpRequest request, int code, String status, Throwable cause) {
        super(code + " " + status, cause); //$NON-NLS-1$
        this.request = request;
        this.code = code;
        this.status = status;
    }

    public HttpRequest getRequest() {
        return request;
    }

    public int getCode() {
        return code;
    }

    public String getStatus() {
        return status;
    }

}
