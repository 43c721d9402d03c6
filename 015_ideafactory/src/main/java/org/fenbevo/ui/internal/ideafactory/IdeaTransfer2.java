/*
 * Carries arrays of idea strings through SWT drag and drop or the clipboard under a type
 * registered once per class load. The native payload is only the bytes of the type name. The ideas
 * themselves stay in this singleton's list, so nativeToJava can return them only when the native
 * side holds this type's data. The transfer also remembers the viewer a drag began in.
 */
package org.fenbevo.ui.internal.ideafactory;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.TransferData;

public class IdeaTransfer2 extends ByteArrayTransfer {

    /**
     * Declared before TYPE_NAME because that initializer calls instance.hashCode(), and static
     * fields initialize in source order.
     */
    private static final IdeaTransfer2 instance = new IdeaTransfer2();

    private static final String TYPE_NAME = "idea-transfer-format:" //$NON-NLS-1$
            + System.currentTimeMillis() + ":" + instance.hashCode(); //$NON-NLS-1$

    private static final int TYPE_ID = registerType(TYPE_NAME);

    private List<String> ideas = new ArrayList<String>();

    private IdeaFactoryViewer sourceViewer;

    private IdeaTransfer2() {
    }

    public static IdeaTransfer2 getInstance() {
        return instance;
    }

    protected int[] getTypeIds() {
        return new int[] { TYPE_ID };
    }

    protected String[] getTypeNames() {
        return new String[] { TYPE_NAME };
    }

    /**
     * Stores the ideas first and writes native data only when at least one idea was given.
     */
    public void javaToNative(Object object, TransferData transferData) {
        setIdeas(object);

        if (ideas.size() != 0) {
            byte[] check = TYPE_NAME.getBytes();
            super.javaToNative(check, transferData);
        }
    }

    /**
     * Returns an array built from the stored ideas, or null when no native data came or no ideas
     * are stored.
     */
    public Object nativeToJava(TransferData transferData) {
        Object object = super.nativeToJava(transferData);
        if (object == null) {
            return null;
        } else if (ideas.size() == 0) {
            return null;
        } else {
            return ideas.toArray(new String[0]);
        }
    }

    /**
     * Any input other than a String[] just empties the list.
     */
    private void setIdeas(Object object) {
        ideas.clear();
        if (object instanceof String[]) {
            for (String idea : (String[]) object) {
                ideas.add(idea);
            }
        }
    }

    protected boolean validate(Object object) {
        return this.checkType(object);
    }

    /**
     * Only a non-empty String[] is valid.
     */
    private boolean checkType(Object object) {
        if (object instanceof String[]) {
            return ((String[]) object).length > 0 ? true : false;
        }
        return false;
    }

    public void setSourceViewer(IdeaFactoryViewer sourceViewer) {
        this.sourceViewer = sourceViewer;
    }

    public IdeaFactoryViewer getSourceViewer() {
        return this.sourceViewer;
    }
}
