package org.fenbevo.ui.internal.ideafactory;

import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.TransferData;

/**
 * Single-instance transfer of idea elements dragged out of an idea factory viewer onto a map: an
 * Object[] of ITopicExtensionElement[]. The elements stay in this object, and only the type name
 * goes into the native data.
 */
public class IdeaTransfer extends ByteArrayTransfer {

    private static final IdeaTransfer instance = new IdeaTransfer();

    private static final String TYPE_NAME = "idea-element-transfer-format:" //$NON-NLS-1$
            + System.currentTimeMillis() + ":" + instance.hashCode(); //$NON-NLS-1$

    private static final int TYPE_ID = registerType(TYPE_NAME);

    private Object[] ideas = null;

    private IdeaTransfer() {
    }

    public static IdeaTransfer getInstance() {
        return instance;
    }

    protected int[] getTypeIds() {
        return new int[] { TYPE_ID };
    }

    protected String[] getTypeNames() {
        return new String[] { TYPE_NAME };
    }

    public void javaToNative(Object object, TransferData transferData) {
        if (!(object instanceof Object[]))
            return;
        ideas = (Object[]) object;
        super.javaToNative(TYPE_NAME.getBytes(), transferData);
    }

    /**
     * The ideas of the last javaToNative call.
     */
    public Object nativeToJava(TransferData transferData) {
        return isSupportedType(transferData) ? ideas : null;
    }

}
