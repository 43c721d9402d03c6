/*
 * Passes dragged icons by keeping the Icon[] in the single shared instance. javaToNative stores
 * the array and writes only the type name's bytes to the platform, and nativeToJava returns the
 * stored array whenever the platform has any data for this type.
 */
package org.fenbevo.ui.internal.iconfinder;

import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.fenbevo.ui.internal.iconfinder.model.Icon;

/**
 * Carries the dragged icons (an Icon[]) within the program: the icons stay here while only the
 * type name passes through the platform.
 */
public class IconfinderIconTransfer extends ByteArrayTransfer {

    private static final String TYPE_NAME = "org.fenbevo.ui.iconfinder.icons"; //$NON-NLS-1$

    private static final int TYPE_ID = registerType(TYPE_NAME);

    private static final IconfinderIconTransfer INSTANCE = new IconfinderIconTransfer();

    private Icon[] icons;

    private IconfinderIconTransfer() {
    }

    public static Transfer getInstance() {
        return INSTANCE;
    }

    protected int[] getTypeIds() {
        return new int[] { TYPE_ID };
    }

    protected String[] getTypeNames() {
        return new String[] { TYPE_NAME };
    }

    public void javaToNative(Object object, TransferData transferData) {
        icons = (Icon[]) object;
        super.javaToNative(TYPE_NAME.getBytes(), transferData);
    }

    protected Object nativeToJava(TransferData transferData) {
        // Null when the platform has no data for this type; otherwise the icons of the last
        // javaToNative call, whatever the bytes are.
        return super.nativeToJava(transferData) == null ? null : icons;
    }

    protected boolean validate(Object object) {
        return object instanceof Icon[];
    }

}
