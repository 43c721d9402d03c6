// Host stand-in: the cloud client of org.fenbevo.seawind.internal.core (not served anywhere).
package org.fenbevo.seawind.internal.core;

/**
 * A leaf of the cloud folder tree: a workbook, named by its id.
 */
public class SeawindFile extends SPath {

    private final String identifier;

    public SeawindFile(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }

    @Override
    protected String getName() {
        return identifier;
    }

    @Override
    public boolean isContainer() {
        return false;
    }

}
