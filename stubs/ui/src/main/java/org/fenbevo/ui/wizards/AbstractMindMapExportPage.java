// Host stand-in: the base of the pages of the host's mind-map export wizards.
package org.fenbevo.ui.wizards;

public abstract class AbstractMindMapExportPage extends AbstractExportPage {

    public AbstractMindMapExportPage(String pageName, String title) {
        super(pageName, title, null);
    }

}
