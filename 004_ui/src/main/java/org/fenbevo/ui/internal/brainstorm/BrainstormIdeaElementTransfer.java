/*
 * Singleton drag-and-drop transfer for brainstorm idea elements. It registers its own format and
 * keeps the last array passed to javaToNative, which can be read back through getObjectsDraged.
 */
package org.fenbevo.ui.internal.brainstorm;

import org.eclipse.swt.dnd.TransferData;
import org.fenbevo.ui.internal.dnd.MindMapElementTransfer;

public class BrainstormIdeaElementTransfer extends MindMapElementTransfer {

    private static final BrainstormIdeaElementTransfer instance = new BrainstormIdeaElementTransfer();

    /**
     * The name includes the load time and the instance's hash, so it differs between runs. The
     * instance must be declared above this line, or hashCode would be called on null.
     */
    private static final String TYPE_NAME = "brainstorm-idea-element-transfer-format:" + System.currentTimeMillis() //$NON-NLS-1$
            + ":" + instance.hashCode();//$NON-NLS-1$

    private static final int TYPE_ID = registerType(TYPE_NAME);

    private Object[] objectsDraged;

    protected int[] getTypeIds() {
        return new int[] { TYPE_ID };
    }

    protected String[] getTypeNames() {
        return new String[] { TYPE_NAME };
    }

    private BrainstormIdeaElementTransfer() {
    }

    /**
     * Returns the singleton instance.
     */
    public static BrainstormIdeaElementTransfer getInstance() {
        return instance;
    }

    public void javaToNative(Object object, TransferData transferData) {
        super.javaToNative(object, transferData);
        if (object instanceof Object[]) {
            // Kept only for array input; other objects leave the previous array in place.
            this.objectsDraged = (Object[]) object;
        }
    }

    public Object[] getObjectsDraged() {
        return objectsDraged;
    }

}
