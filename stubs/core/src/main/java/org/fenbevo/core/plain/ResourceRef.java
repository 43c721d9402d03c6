// Host stand-in: the workbook model of org.fenbevo.core.
package org.fenbevo.core.plain;

import org.fenbevo.core.IResourceRef;

public class ResourceRef implements IResourceRef {

    private final String type;

    private final String resourceId;

    ResourceRef(String type, String resourceId) {
        this.type = type;
        this.resourceId = resourceId;
    }

    public String getType() {
        return type;
    }

    public String getResourceId() {
        return resourceId;
    }

}
