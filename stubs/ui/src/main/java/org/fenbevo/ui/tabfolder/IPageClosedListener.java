// Host stand-in: the page-closed listener of the host's tab folders.
package org.fenbevo.ui.tabfolder;

/**
 * Told when a page of a multi-page part is closed; the page is the one the part gave out.
 */
public interface IPageClosedListener {

    void pageClosed(Object page);

}
