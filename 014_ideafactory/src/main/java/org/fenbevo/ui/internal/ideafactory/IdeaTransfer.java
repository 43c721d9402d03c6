package org.fenbevo.ui.internal.ideafactory;

import org.fenbevo.ui.internal.dnd.MindMapElementTransfer;

/**
 * Single-instance transfer of idea elements dragged out of an idea factory viewer onto a map: an
 * Object[] of ITopicExtensionElement[], kept in memory as the host's element transfer keeps its
 * elements.
 */
public class IdeaTransfer extends MindMapElementTransfer {

    private static final IdeaTransfer instance = new IdeaTransfer();

    private static final String TYPE_NAME = "idea-element-transfer-format:" //$NON-NLS-1$
            + System.currentTimeMillis() + ":" + instance.hashCode(); //$NON-NLS-1$

    private static final int TYPE_ID = registerType(TYPE_NAME);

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

}
