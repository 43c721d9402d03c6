/*
 * Defines the starting layout of a workbench perspective around the editor area. Outline and
 * overview go in a right-hand folder, with properties and markers in a folder beneath it.
 * Placeholder folders below, to the left and at the right centre stay empty until one of their
 * views is opened. Show-view shortcuts are also registered for the outline, properties and several
 * of the application's own views.
 */
package org.fenbevo.ui.internal.meggy;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.IPlaceholderFolderLayout;
import org.fenbevo.ui.internal.workbench.Util;

@Deprecated
public class MeggyPerspective implements IPerspectiveFactory {

    private static final String CONSOLE_VIEW_ID = "org.eclipse.ui.console.ConsoleView"; //$NON-NLS-1$
    private static final String OUTLINE_VIEW_ID = "org.eclipse.ui.views.ContentOutline"; //$NON-NLS-1$
    private static final String PROPERTIES_VIEW_ID = "org.eclipse.ui.views.PropertySheet"; //$NON-NLS-1$
    private static final String SEARCHWORKBOOK_VIEW_ID = "org.fenbevo.ui.SearchWorkbooksView"; //$NON-NLS-1$
    private static final String TASKINFO_VIEW_ID = "org.fenbevo.ui.TaskInfoView"; //$NON-NLS-1$
    private static final String GANTT_VIEW_ID = "org.fenbevo.ui.GanttView"; //$NON-NLS-1$
    private static final String GELLERY_VIEW_ID = "org.fenbevo.ui.GalleryView"; //$NON-NLS-1$

    private static final String LNS_VIEW_ID = "org.fenbevo.ui.LocalNetworkSharingView"; //$NON-NLS-1$

    /**
     * Ratio that leaves roughly 250 pixels for the right folder. With an initial window width of
     * 1000, it gives 1 - 250/1000 = 0.75, so the editor area keeps 75% and the folder gets about
     * 250 pixels.
     */
    protected float getRatio1() {
        return (float) (1.0 - 250.0 / Util.getInitialWindowSize().x);
    }

    /**
     * 
     * @see org.eclipse.ui.IPerspectiveFactory#createInitialLayout(org.eclipse.ui.IPageLayout)
     */
    public void createInitialLayout(IPageLayout layout) {
        // The order matters: bottomRight is anchored on the upRight folder by id, so that folder
        // must exist first. Each later folder splits the editor area as it stands after the
        // earlier ones.
        createUpRightLayout(layout);
        createBottomRightLayout(layout);
        createBottomLayout(layout);
        createLeftLayout(layout);
        createCenterRightLayout(layout);
        layout.addShowViewShortcut(OUTLINE_VIEW_ID);
        layout.addShowViewShortcut("org.fenbevo.ui.OverviewView"); //$NON-NLS-1$
        layout.addShowViewShortcut("org.fenbevo.ui.MarkerView"); //$NON-NLS-1$
        layout.addShowViewShortcut("org.fenbevo.ui.NotesView"); //$NON-NLS-1$
        layout.addShowViewShortcut("org.fenbevo.ui.StylesView"); //$NON-NLS-1$
        layout.addShowViewShortcut("org.fenbevo.ui.ThemesView"); //$NON-NLS-1$
        layout.addShowViewShortcut("org.fenbevo.ui.BrowserView"); //$NON-NLS-1$
        layout.addShowViewShortcut(PROPERTIES_VIEW_ID);
    }

    private void createUpRightLayout(IPageLayout layout) {
        // The id upRight is the anchor that createBottomRightLayout refers to. StylesView and
        // RevisionsView are placeholders here, so they appear in this folder only when opened.
        IFolderLayout folder = layout.createFolder("upRight", IPageLayout.RIGHT, //$NON-NLS-1$
                getRatio1(), layout.getEditorArea());
        folder.addView(OUTLINE_VIEW_ID);
        folder.addView("org.fenbevo.ui.OverviewView"); //$NON-NLS-1$
        folder.addPlaceholder("org.fenbevo.ui.StylesView"); //$NON-NLS-1$
        folder.addPlaceholder("org.fenbevo.ui.RevisionsView"); //$NON-NLS-1$
    }

    private void createBottomRightLayout(IPageLayout layout) {
        // Splits the upRight folder in half; properties and markers take the lower half.
        IFolderLayout folder = layout.createFolder("bottomRight", //$NON-NLS-1$
                IPageLayout.BOTTOM, 0.5f, "upRight"); //$NON-NLS-1$
        folder.addView(PROPERTIES_VIEW_ID);
        folder.addView("org.fenbevo.ui.MarkerView"); //$NON-NLS-1$
    }

    private void createBottomLayout(IPageLayout layout) {
        // With BOTTOM, the ratio is the upper part's share, so the editor area keeps 70% of its
        // height above this folder.
        IPlaceholderFolderLayout folder = layout.createPlaceholderFolder(
                "bottom", IPageLayout.BOTTOM, 0.7f, layout.getEditorArea()); //$NON-NLS-1$
        folder.addPlaceholder("org.fenbevo.ui.NotesView"); //$NON-NLS-1$
        folder.addPlaceholder("org.fenbevo.ui.ThemesView"); //$NON-NLS-1$
        folder.addPlaceholder(GANTT_VIEW_ID);
        folder.addPlaceholder(CONSOLE_VIEW_ID);
    }

    private void createLeftLayout(IPageLayout layout) {
        // With LEFT, the new folder gets 37% of the editor area's current width.
        IPlaceholderFolderLayout folder = layout.createPlaceholderFolder(
                "left", IPageLayout.LEFT, 0.37f, layout.getEditorArea()); //$NON-NLS-1$
        folder.addPlaceholder("org.fenbevo.ui.BrowserView"); //$NON-NLS-1$
        folder.addPlaceholder(LNS_VIEW_ID);
    }

    private void createCenterRightLayout(IPageLayout layout) {
        // With RIGHT, the editor area keeps 65% of its current width, and the folder takes the
        // rest on its right.
        IPlaceholderFolderLayout folder = layout.createPlaceholderFolder(
                "rightCenter", IPageLayout.RIGHT, 0.65f, //$NON-NLS-1$
                layout.getEditorArea());
        folder.addPlaceholder(SEARCHWORKBOOK_VIEW_ID);
        folder.addPlaceholder(TASKINFO_VIEW_ID);
        folder.addPlaceholder(GELLERY_VIEW_ID);
    }

}
