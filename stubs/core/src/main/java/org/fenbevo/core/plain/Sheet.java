// Host stand-in: the workbook model of org.fenbevo.core.
package org.fenbevo.core.plain;

import org.fenbevo.core.ISheet;
import org.fenbevo.core.ITopic;
import org.fenbevo.core.IWorkbook;
import org.fenbevo.core.event.ICoreEventSource;
import org.fenbevo.core.event.ICoreEventSupport;

public class Sheet implements ISheet, ICoreEventSource {

    private final Workbook workbook;

    private final String id;

    private final Topic rootTopic;

    private String title = null;

    Sheet(Workbook workbook, String id, Topic rootTopic) {
        this.workbook = workbook;
        this.id = id;
        this.rootTopic = rootTopic;
        rootTopic.setRootOf(this);
    }

    public String getId() {
        return id;
    }

    public ITopic getRootTopic() {
        return rootTopic;
    }

    public IWorkbook getOwnedWorkbook() {
        return workbook;
    }

    public boolean isOrphan() {
        return !workbook.getSheets().contains(this);
    }

    public ICoreEventSupport getCoreEventSupport() {
        return workbook.getCoreEventSupport();
    }

    public <T> T getAdapter(Class<T> adapter) {
        if (adapter.isInstance(this))
            return adapter.cast(this);
        if (adapter == ICoreEventSupport.class)
            return adapter.cast(getCoreEventSupport());
        return null;
    }

    public String getTitleText() {
        return title == null ? "" : title; //$NON-NLS-1$
    }

    public void setTitleText(String titleText) {
        String oldTitle = this.title;
        if (oldTitle == null ? titleText == null : oldTitle.equals(titleText))
            return;
        this.title = titleText;
        getCoreEventSupport().dispatchValueChange(this, "titleText", //$NON-NLS-1$
                oldTitle, titleText);
    }

    public boolean hasTitle() {
        return title != null;
    }

    @Override
    public String toString() {
        return "Sheet(" + getTitleText() + ")"; //$NON-NLS-1$ //$NON-NLS-2$
    }

}
