// Host stand-in: the network layer of org.fenbevo.core.net.
package org.fenbevo.core.net.http;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * A JSON object as a UTF-8 body.
 */
public class JSONEntity extends HttpEntity {

    private final JSONObject object;

    public JSONEntity(JSONObject object) {
        this.object = object;
    }

    public void writeTo(OutputStream output) throws IOException {
        output.write(object.toString().getBytes(StandardCharsets.UTF_8));
    }

    public String getContentType() {
        return "application/json"; //$NON-NLS-1$
    }

}
