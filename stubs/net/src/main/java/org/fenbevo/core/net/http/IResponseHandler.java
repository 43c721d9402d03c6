// Host stand-in: the network layer of org.fenbevo.core.net.
package org.fenbevo.core.net.http;

import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IResponseHandler {

    void handleResponseEntity(IProgressMonitor monitor, HttpRequest request, HttpEntity entity)
            throws InterruptedException, IOException;

}
