package org.fenbevo.ui.internal.mapshot;

import org.eclipse.draw2d.Cursors;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.ImageTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.fenbevo.gef.IGraphicalViewer;
import org.fenbevo.gef.event.MouseEvent;
import org.fenbevo.gef.part.IPart;
import org.fenbevo.gef.service.IFeedback;
import org.fenbevo.gef.service.IFeedbackService;
import org.fenbevo.gef.service.IRectangleProvider;
import org.fenbevo.gef.tool.AbstractTool;
import org.fenbevo.gef.tool.ITool;
import org.fenbevo.ui.mindmap.IMindMapViewer;
import org.fenbevo.ui.mindmap.MindMapImageExporter;
import org.fenbevo.ui.mindmap.MindMapViewerExportSourceProvider;

/**
 * The map shot: a press outside the area drags out a new one (MapShotAreaCreateTool), a press in
 * it moves it (MapShotAreaMoveTool) and a press on a handle resizes it (MapShotAreaResizeTool);
 * each hands back to this tool. Under the area, Copy puts its image on the clipboard, Save writes
 * it to a PNG file, and Cancel ends the map shot.
 */
public class MapShotTool extends AbstractTool {

    private static final String CONTEXT_ID = "org.fenbevo.ui.context.mapShot"; //$NON-NLS-1$

    private static final String CREATE_TOOL = "org.fenbevo.ui.tool.mapShot.create"; //$NON-NLS-1$

    private static final String MOVE_TOOL = "org.fenbevo.ui.tool.mapShot.move"; //$NON-NLS-1$

    private static final String RESIZE_TOOL = "org.fenbevo.ui.tool.mapShot.resize"; //$NON-NLS-1$

    private final Rectangle copyArea = new Rectangle();

    private MapShotTemporaryStorage temporaryStorage;

    private CopyAreaFeedback feedback;

    public MapShotTool() {
        setContextId(CONTEXT_ID);
    }

    @Override
    public IGraphicalViewer getTargetViewer() {
        return (IGraphicalViewer) super.getTargetViewer();
    }

    public MapShotTemporaryStorage getTemporaryStorage() {
        if (temporaryStorage == null)
            temporaryStorage = new MapShotTemporaryStorage(getTargetViewer());
        return temporaryStorage;
    }

    /**
     * The area in the coordinates of the contents; empty while there is none.
     */
    public Rectangle getCopyArea() {
        return copyArea;
    }

    public IFeedback getFeedback() {
        return feedback;
    }

    /**
     * Takes the area that the create tool dragged out; an empty one is refused and the earlier
     * area stays.
     */
    @Override
    protected void onActivated(ITool prevTool) {
        if (prevTool instanceof MapShotAreaCreateTool) {
            Rectangle result = ((MapShotAreaCreateTool) prevTool).getResult();
            if (!result.isEmpty())
                copyArea.setBounds(result);
            if (copyArea.isEmpty())
                getTemporaryStorage().clear();
            else
                showFeedback();
        }
    }

    /**
     * The area goes when another than a map shot tool takes over.
     */
    @Override
    protected void onDeactivated(ITool nextTool) {
        if (nextTool != null && CONTEXT_ID.equals(nextTool.getContextId()))
            return;
        hideFeedback();
        if (temporaryStorage != null)
            temporaryStorage.clear();
        copyArea.setBounds(new Rectangle());
    }

    private void showFeedback() {
        IFeedbackService service = (IFeedbackService) getTargetViewer().getService(
                IFeedbackService.class);
        if (service == null)
            return;
        if (feedback == null) {
            feedback = new CopyAreaFeedback(getTemporaryStorage());
            feedback.setBoundsProvider(new IRectangleProvider() {
                public Rectangle getRectangle() {
                    return copyArea;
                }
            });
            service.addFeedback(feedback);
        }
        feedback.update();
        feedback.updateButtons();
    }

    private void hideFeedback() {
        IGraphicalViewer viewer = getTargetViewer();
        IFeedbackService service = viewer == null ? null
                : (IFeedbackService) viewer.getService(IFeedbackService.class);
        if (feedback != null && service != null)
            service.removeFeedback(feedback);
        feedback = null;
    }

    /**
     * The point of the contents in the coordinates of the feedback and skylight layers.
     */
    private Point toLayer(Point point) {
        return getTargetViewer().getZoomManager().getScaled(point);
    }

    private int getOrientation(Point point) {
        return feedback == null ? PositionConstants.NONE : feedback.getOrientation(toLayer(point));
    }

    @Override
    protected boolean handleMouseDown(MouseEvent me) {
        if (!me.leftOrRight)
            return false;
        String button = getTemporaryStorage().findButton(toLayer(me.cursorLocation));
        if ("Cancel".equals(button)) { //$NON-NLS-1$
            finish();
        } else if ("Save".equals(button)) { //$NON-NLS-1$
            FileDialog dialog = new FileDialog(getTargetViewer().getControl().getShell(),
                    SWT.SAVE);
            dialog.setFilterExtensions(new String[] { "*.png" }); //$NON-NLS-1$
            dialog.setOverwrite(true);
            String path = dialog.open();
            if (path != null)
                save(path);
        } else if ("Copy".equals(button)) { //$NON-NLS-1$
            copy();
        } else {
            String tool;
            if (getOrientation(me.cursorLocation) != PositionConstants.NONE) {
                tool = RESIZE_TOOL;
            } else if (feedback != null && copyArea.contains(me.cursorLocation)) {
                tool = MOVE_TOOL;
            } else {
                tool = CREATE_TOOL;
                hideFeedback();
                getTemporaryStorage().hideButtons();
            }
            getDomain().setActiveTool(tool);
            // the press goes on to the tool that takes the drag
            getDomain().handleMouseDown(me, getTargetViewer());
        }
        return true;
    }

    @Override
    protected boolean handleMouseMove(MouseEvent me) {
        getTemporaryStorage().findButton(toLayer(me.cursorLocation));
        return false;
    }

    @Override
    public Cursor getCurrentCursor(Point pos, IPart host) {
        int orientation = getOrientation(pos);
        if (orientation != PositionConstants.NONE)
            return Cursors.getDirectionalCursor(orientation);
        return feedback != null && copyArea.contains(pos) ? Cursors.SIZEALL : Cursors.CROSS;
    }

    /**
     * Puts the image of the area on the clipboard and ends the map shot.
     */
    private void copy() {
        Image image = createImage();
        Clipboard clipboard = new Clipboard(Display.getCurrent());
        try {
            clipboard.setContents(new Object[] { image.getImageData() },
                    new Transfer[] { ImageTransfer.getInstance() });
        } finally {
            clipboard.dispose();
            image.dispose();
        }
        finish();
    }

    /**
     * Writes the image of the area to the file as PNG and ends the map shot.
     */
    public void save(String path) {
        Image image = createImage();
        try {
            ImageLoader loader = new ImageLoader();
            loader.data = new ImageData[] { image.getImageData() };
            loader.save(path, SWT.IMAGE_PNG);
        } finally {
            image.dispose();
        }
        finish();
    }

    /**
     * The map in the area, drawn as the image export draws it.
     */
    private Image createImage() {
        final Rectangle area = copyArea.getCopy();
        MindMapImageExporter exporter = new MindMapImageExporter(Display.getCurrent());
        exporter.setSourceProvider(new MindMapViewerExportSourceProvider(
                (IMindMapViewer) getTargetViewer(), 0) {
            public Rectangle getSourceArea() {
                return area;
            }
        });
        exporter.setResize(1, area.width, area.height);
        Image image = exporter.createImage();
        exporter.export(image);
        return image;
    }

    private void finish() {
        getDomain().setActiveTool(getDomain().getDefaultToolType());
    }

}
