// Host stand-in: the workbook model of org.fenbevo.core.
package org.fenbevo.core.plain;

import org.fenbevo.core.IWorkbook;
import org.fenbevo.core.event.ICoreEventSource;
import org.fenbevo.core.event.ICoreEventSupport;

/**
 * What sheets and topics share: the owning workbook, the id, the title, the style and the
 * workbook's events.
 */
abstract class WorkbookElement implements ICoreEventSource {

    protected final Workbook workbook;

    private final String id;

    private String title = null;

    private String styleId = null;

    WorkbookElement(Workbook workbook, String id) {
        this.workbook = workbook;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public IWorkbook getOwnedWorkbook() {
        return workbook;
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

    public String getStyleId() {
        return styleId;
    }

    public void setStyleId(String styleId) {
        String oldStyleId = this.styleId;
        this.styleId = styleId;
        getCoreEventSupport().dispatchValueChange(this, "styleId", //$NON-NLS-1$
                oldStyleId, styleId);
    }

}
