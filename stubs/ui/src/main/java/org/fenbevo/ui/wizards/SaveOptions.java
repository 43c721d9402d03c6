// Host stand-in: the mind-map UI of org.fenbevo.ui.
package org.fenbevo.ui.wizards;

/**
 * The options of a save: the name proposed for the new workbook.
 */
public class SaveOptions {

    private final String proposalName;

    public SaveOptions(String proposalName) {
        this.proposalName = proposalName;
    }

    public String proposalName() {
        return proposalName;
    }

}
