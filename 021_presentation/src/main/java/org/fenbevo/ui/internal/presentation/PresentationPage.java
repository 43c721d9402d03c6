/*
 * Builds one presentation page. The constructor makes a presentation viewer with the window's
 * properties, an edit domain whose select tool is PresentationSelectTool, and a
 * NavigationHistoryService, and it adds the two navigate actions when the properties hold an
 * action registry. createControl comes next: it makes the viewer's control, sets the map as input
 * and starts with the light off. The select tool asks the viewer's PresentationMenuService first
 * about each mouse event and tooltip, so the control panel takes what it handles and the map gets
 * the rest.
 */
package org.fenbevo.ui.internal.presentation;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.fenbevo.gef.EditDomain;
import org.fenbevo.gef.GEF;
import org.fenbevo.gef.IGraphicalViewer;
import org.fenbevo.gef.event.MouseDragEvent;
import org.fenbevo.gef.event.MouseEvent;
import org.fenbevo.gef.part.IPart;
import org.fenbevo.gef.ui.actions.IActionRegistry;
import org.fenbevo.gef.util.Properties;
import org.fenbevo.ui.internal.tools.MindMapSelectTool;
import org.fenbevo.ui.mindmap.IMindMap;

/**
 * A page of the presentation window: a presentation viewer on one mind map, with the window's
 * properties, the navigation history and a select tool that gives the control panel
 * (PresentationMenuService) the mouse first.
 */
public class PresentationPage implements IPresentationPage {

    /**
     * Hands each mouse event to the viewer's control panel first; what the panel leaves goes to
     * the mind map.
     */
    private static class PresentationSelectTool extends MindMapSelectTool {

        /**
         * Null when the tool has no target viewer or the viewer has no menu service; every handler
         * then falls straight through to the mind map tool.
         */
        private PresentationMenuService getMenuService() {
            return getTargetViewer() == null ? null
                    : (PresentationMenuService) getTargetViewer()
                            .getService(PresentationMenuService.class);
        }

        @Override
        protected boolean handleMouseMove(MouseEvent me) {
            PresentationMenuService menu = getMenuService();
            if (menu != null)
                menu.handleMouseMove(me);
            // Moves go to the panel and then always to the map as well, so hover feedback works in
            // both.
            return super.handleMouseMove(me);
        }

        @Override
        public boolean handleMouseDown(MouseEvent me) {
            PresentationMenuService menu = getMenuService();
            // Short-circuit: when the panel takes the press, the map's select tool never sees it.
            return (menu != null && menu.handleMouseDown(me)) || super.handleMouseDown(me);
        }

        @Override
        protected boolean handleMouseDrag(MouseDragEvent me) {
            PresentationMenuService menu = getMenuService();
            return (menu != null && menu.handleMouseDrag(me)) || super.handleMouseDrag(me);
        }

        @Override
        public boolean handleMouseUp(MouseEvent me) {
            PresentationMenuService menu = getMenuService();
            return (menu != null && menu.handleMouseUp(me)) || super.handleMouseUp(me);
        }

        @Override
        protected boolean handleMouseDoubleClick(MouseEvent me) {
            PresentationMenuService menu = getMenuService();
            return (menu != null && menu.handleMouseDoubleClick(me))
                    || super.handleMouseDoubleClick(me);
        }

        @Override
        public IFigure getToolTip(IPart part, Point location) {
            PresentationMenuService menu = getMenuService();
            IFigure tip = menu == null ? null : menu.getToolTip(location);
            // The panel's tip wins; outside the panel the map part's own tip is used.
            return tip != null ? tip : super.getToolTip(part, location);
        }

    }

    private final IMindMap mindMap;

    private final PresentationViewer viewer;

    public PresentationPage(AbstractPresentationWindows window, IMindMap mindMap,
            Properties properties) {
        this.mindMap = mindMap;
        this.viewer = new PresentationViewer();
        viewer.setProperties(properties);
        EditDomain domain = new EditDomain();
        domain.installTool(GEF.TOOL_SELECT, new PresentationSelectTool());
        viewer.setEditDomain(domain);
        viewer.installService(NavigationHistoryService.class, new NavigationHistoryService(viewer));
        // The registry is read from the window's properties under "actions"; both navigate actions
        // act on the window's current page when run, not on this page.
        IActionRegistry actions = (IActionRegistry) properties.get("actions"); //$NON-NLS-1$
        if (actions != null) {
            actions.addAction(new NavigationHistoryService.NavigateAction(window, false));
            actions.addAction(new NavigationHistoryService.NavigateAction(window, true));
        }
    }

    public void createControl(Composite parent) {
        viewer.createControl(parent);
        viewer.setInput(mindMap);
        // Pages start with the light off, on black.
        turnLight(false);
    }

    public Control getControl() {
        return viewer.getControl();
    }

    public IGraphicalViewer getViewer() {
        return viewer;
    }

    public IMindMap getInput() {
        return mindMap;
    }

    /**
     * Light on shows the map on white, light off on black.
     */
    public void turnLight(boolean on) {
        Control control = viewer.getControl();
        // Skipped before createControl and after the control is disposed.
        if (control != null && !control.isDisposed())
            control.setBackground(control.getDisplay().getSystemColor(
                    on ? SWT.COLOR_WHITE : SWT.COLOR_BLACK));
    }

    public void dispose() {
        // Only the navigation service is removed; the viewer itself is not disposed here.
        viewer.uninstallService(NavigationHistoryService.class);
    }

}
