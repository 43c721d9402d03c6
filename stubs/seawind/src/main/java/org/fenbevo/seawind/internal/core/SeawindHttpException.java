// Host stand-in: the cloud client of org.fenbevo.seawind.internal.core (not served anywhere).
package org.fenbevo.seawind.internal.core;

import org.fenbevo.core.net.http.HttpException;
import org.json.JSONObject;

/**
 * An error reply of the cloud service: the HTTP code, a sub-code (4301 storage full, 4032 cloud
 * not activated) and the reply's additional data (never null).
 */
public class SeawindHttpException extends HttpException {

    private static final long serialVersionUID = 1L;

    private final int subCode;

    private final JSONObject additionalData;

    public SeawindHttpException(HttpException cause, int subCode, String error, String message,
            JSONObject additionalData) {
        super(cause.getRequest(), cause.getCode(), message == null ? cause.getStatus() : message,
                cause);
        this.subCode = subCode;
        this.additionalData = additionalData == null ? new JSONObject() : additionalData;
    }

    public int getSubCode() {
        return subCode;
    }

    public JSONObject getAdditionalData() {
        return additionalData;
    }

}
