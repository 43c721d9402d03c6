// Host stand-in: the network layer of org.fenbevo.core.net.
package org.fenbevo.core.net.http;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The body of a request or response.
 */
public abstract class HttpEntity {

    public abstract void writeTo(OutputStream output) throws IOException;

    public abstract String getContentType();

}
