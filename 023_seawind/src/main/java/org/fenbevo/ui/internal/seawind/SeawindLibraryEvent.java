/*
 * Carries one library notification: the object that raised it, an int kind taken from the
 * constants below, and the affected object. Both are fixed at construction and only read
 * afterwards.
 */
package org.fenbevo.ui.internal.seawind;

import java.util.EventObject;

public class SeawindLibraryEvent extends EventObject {

    /**
     * The kind values are distinct powers of two (1, 2, 4, 8, 1024, 1048576), so no two share a
     * bit.
     */
    public static final int ADD = 1;
    public static final int REMOVE = 2;
    public static final int UPDATE = 4;
    public static final int ALL = 8;

    public static final int STATUS_CHANGE = 1024;
    public static final int GLOBAL_ERROR_STATUS_CHANGE = 1024 * 1024;

    private static final long serialVersionUID = 2923948545173828446L;

    private int type;

    private Object target;

    public SeawindLibraryEvent(Object source, int type, Object target) {
        super(source);
        this.type = type;
        this.target = target;
    }

    public Object getTarget() {
        return target;
    }

    public int getType() {
        return type;
    }

}
