// Host stand-in: the host's transfer of mind-map elements within the program.
package org.fenbevo.ui.internal.dnd;

import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.TransferData;

/**
 * The elements stay in this object; only the transfer's type name goes into the native data, so
 * that a drop in this program finds them.
 */
public class MindMapElementTransfer extends ByteArrayTransfer {

    private static final String TYPE_NAME = "mind-map-element-transfer-format:" //$NON-NLS-1$
            + System.currentTimeMillis();

    private static final int TYPE_ID = registerType(TYPE_NAME);

    private Object[] elements = null;

    protected MindMapElementTransfer() {
    }

    protected int[] getTypeIds() {
        return new int[] { TYPE_ID };
    }

    protected String[] getTypeNames() {
        return new String[] { TYPE_NAME };
    }

    /**
     * Takes an Object[] of elements.
     */
    public void javaToNative(Object object, TransferData transferData) {
        if (!(object instanceof Object[]))
            return;
        elements = (Object[]) object;
        super.javaToNative(getTypeNames()[0].getBytes(), transferData);
    }

    public Object nativeToJava(TransferData transferData) {
        return isSupportedType(transferData) ? elements : null;
    }

}
