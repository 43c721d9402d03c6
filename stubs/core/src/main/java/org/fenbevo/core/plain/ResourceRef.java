// Host stand-in: the workbook model of org.fenbevo.core.
package org.fenbevo.core.plain;

import org.fenbevo.core.IResourceRef;

public class ResourceRef implements IResourceRef {

    private final String type;

    private final String resourceId;

    private final Workbook workbook;

    ResourceRef(Workbook workbook, String type, String resourceId) {
        this.workbook = workbook;
        this.type = type;
        this.resourceId = resourceId;
    }

    public String getType() {
        return type;
    }

    public String getResourceId() {
        return resourceId;
    }

    public Object getResource() {
        return "file-entry".equals(type) ? workbook.getManifest().getFileEntry(resourceId) //$NON-NLS-1$
                : null;
    }

}
