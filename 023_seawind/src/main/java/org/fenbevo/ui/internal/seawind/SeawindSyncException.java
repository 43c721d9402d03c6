/*
 * IOException for sync failures that carries both a message and its cause.
 */
package org.fenbevo.ui.internal.seawind;

import java.io.IOException;

public class SeawindSyncException extends IOException {

    private static final long serialVersionUID = -2680012534522070493L;

    public SeawindSyncException(String message, Throwable cause) {
        super(message, cause);
    }

}
