/*
 * Manages dependency connections for the task bar viewer. Every connection is placed in the
 * dependencies layer, its figure gets the shared router when the view is added, and the router is
 * cleared when the view is removed. Models given as strings are treated as element ids and
 * resolved through the workbook reached from the root part before the part lookup.
 */
package org.fenbevo.ui.gantt2.viewer;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Layer;
import org.fenbevo.core.ISheet;
import org.fenbevo.core.ITopic;
import org.fenbevo.core.IWorkbook;
import org.fenbevo.gef.ILayerManager;
import org.fenbevo.gef.part.IPart;
import org.fenbevo.ui.gantt2.gefext.ConnectionManager;
import org.fenbevo.ui.gantt2.gefext.IConnection;
import org.fenbevo.ui.gantt2.gefext.IConnectionRouter;
import org.fenbevo.ui.mindmap.IConnectionPart;
import org.fenbevo.ui.mindmap.IMindMap;

public class DependencyConnectionManager extends ConnectionManager {

    private IConnectionRouter connectionRouter;

    public DependencyConnectionManager(IPart parent, ILayerManager layers,
            IConnectionRouter connectionRouter) {
        super(parent, layers);
        this.connectionRouter = connectionRouter;
    }

    protected Layer getConnectionLayer(IConnectionPart connection) {
        return getLayer(TaskBarViewer.LAYER_DEPENDENCIES);
    }

    /**
     * Tries the root part's adapters in turn: the workbook itself, then the owner workbook of a
     * topic, a sheet or a mind map's sheet. Returns null when none of them yields a workbook.
     */
    private IWorkbook getWorkbook() {
        IPart root = getParent().getSite().getRoot();
        IWorkbook workbook = (IWorkbook) root.getAdapter(IWorkbook.class);
        if (workbook == null) {
            ITopic topic = (ITopic) root.getAdapter(ITopic.class);
            if (topic != null)
                workbook = topic.getOwnedWorkbook();
        }
        if (workbook == null) {
            ISheet sheet = (ISheet) root.getAdapter(ISheet.class);
            if (sheet != null)
                workbook = sheet.getOwnedWorkbook();
        }
        if (workbook == null) {
            IMindMap mindmap = (IMindMap) root.getAdapter(IMindMap.class);
            if (mindmap != null)
                workbook = mindmap.getSheet().getOwnedWorkbook();
        }
        return workbook;
    }

    protected IPart findPart(Object model) {
        // With no workbook, the string itself is passed on to the lookup.
        if (model instanceof String) {
            IWorkbook workbook = getWorkbook();
            if (workbook != null) {
                model = workbook.getElementById((String) model);
            }
        }
        return super.findPart(model);
    }

    protected void addConnectionView(IConnectionPart connection) {
        super.addConnectionView(connection);
        IFigure figure = connection.getFigure();
        if (figure instanceof IConnection) {
            ((IConnection) figure).setConnectionRouter(connectionRouter);
        }
    }

    /**
     * The router is detached before the superclass removes the view, which reverses the order used
     * in addConnectionView.
     */
    protected void removeConnectionView(IConnectionPart connection) {
        IFigure figure = connection.getFigure();
        if (figure instanceof IConnection) {
            ((IConnection) figure).setConnectionRouter(null);
        }
        super.removeConnectionView(connection);
    }

}
