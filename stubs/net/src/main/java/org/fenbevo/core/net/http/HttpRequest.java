// Host stand-in: the network layer of org.fenbevo.core.net.
package org.fenbevo.core.net.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * One HTTP request through java.net: the body (or null), then the response body goes to the
 * handler. Statuses of 400 and more raise an HttpException; no response, or a failure while
 * reading it, raises one with code 0.
 */
public class HttpRequest {

    private final URL url;

    private final String method;

    private final Map<String, String> headers;

    private final HttpEntity body;

    private final IResponseHandler handler;

    private int statusCode;

    /**
     * @param headers
     *            request headers, or null
     * @param body
     *            the request body, or null
     * @param unused
     *            the host's request options; none are used here
     */
    public HttpRequest(URL url, String method, Map<String, String> headers, HttpEntity body,
            Object unused, IResponseHandler handler) {
        this.url = url;
        this.method = method;
        this.headers = headers;
        this.body = body;
        this.handler = handler;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void execute(IProgressMonitor monitor) throws HttpException, InterruptedException {
        HttpURLConnection connection;
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(method);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet())
                    connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", body.getContentType()); //$NON-NLS-1$
                OutputStream output = connection.getOutputStream();
                try {
                    body.writeTo(output);
                } finally {
                    output.close();
                }
            }
            statusCode = connection.getResponseCode();
        } catch (IOException e) {
            throw new HttpException(this, 0, e.getMessage(), e);
        }
        if (statusCode >= 400)
            throw new HttpException(this, statusCode, responseMessage(connection), null);
        final HttpURLConnection response = connection;
        if (handler == null)
            return;
        try {
            handler.handleResponseEntity(monitor, this, new HttpEntity() {
                public void writeTo(OutputStream output) throws IOException {
                    InputStream input = response.getInputStream();
                    try {
                        input.transferTo(output);
                    } finally {
                        input.close();
                    }
                }

                public String getContentType() {
                    return response.getContentType();
                }
            });
        } catch (HttpException e) {
            throw e;
        } catch (IOException e) {
            throw new HttpException(this, 0, e.getMessage(), e);
        }
    }

    private static String responseMessage(HttpURLConnection connection) {
        try {
            return connection.getResponseMessage();
        } catch (IOException e) {
            return null;
        }
    }

}
