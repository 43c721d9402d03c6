// Host stand-in: a map template of the host's mind-map UI.
package org.fenbevo.ui.mindmap;

import java.net.URI;

/**
 * A workbook to start new maps from.
 */
public interface ITemplate {

    String getName();

    /**
     * @return where the template's workbook file is
     */
    URI getSourceWorkbookURI();

}
