// Host stand-in: the workbook model of org.fenbevo.core.
package org.fenbevo.core;

/**
 * A failure of the workbook model, with a type code.
 */
public class CoreException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The data read is not a saved workbook.
     */
    public static final int INVALID_CONTENT = 1;

    /**
     * The workbook is encrypted, and the password is missing or wrong.
     */
    public static final int WRONG_PASSWORD = 2;

    private final int type;

    public CoreException(int type, String message) {
        this(type, message, null);
    }

    public CoreException(int type, String message, Throwable cause) {
        super(message, cause);
        this.type = type;
    }

    public int getType() {
        return type;
    }

}
