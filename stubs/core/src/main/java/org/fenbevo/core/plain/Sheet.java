// Host stand-in: the workbook model of org.fenbevo.core.
package org.fenbevo.core.plain;

import org.fenbevo.core.ISheet;
import org.fenbevo.core.ITopic;

public class Sheet extends WorkbookElement implements ISheet {

    private final Topic rootTopic;

    Sheet(Workbook workbook, String id, Topic rootTopic) {
        super(workbook, id);
        this.rootTopic = rootTopic;
        rootTopic.setRootOf(this);
    }

    public ITopic getRootTopic() {
        return rootTopic;
    }

    public boolean isOrphan() {
        return !workbook.getSheets().contains(this);
    }

    @Override
    public String toString() {
        return "Sheet(" + getTitleText() + ")"; //$NON-NLS-1$ //$NON-NLS-2$
    }

}
