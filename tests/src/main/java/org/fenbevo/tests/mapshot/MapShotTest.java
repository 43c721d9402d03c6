/*
 * Drives the map shot tool of a newly opened mind map editor with synthetic SWT mouse events on
 * the viewer's canvas, then checks the copy area, the size label and buttons on the skylight
 * layer, and the image that is copied or saved. openEditor records the central topic's absolute
 * box and the feedback layer's child count before each test, and closeEditors closes every opened
 * editor afterwards. mouse, drag and click build press, move and release sequences, while skylight
 * and shown look up figures on the skylight layer. assertArea and assertEnded compare the tool and
 * the layers against what each step should leave.
 */
package org.fenbevo.tests.mapshot;

import static org.fenbevo.tests.styleeditor.StyleFixtures.behindGate;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.ImageTransfer;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.handlers.IHandlerService;
import org.fenbevo.gef.EditDomain;
import org.fenbevo.gef.GEF;
import org.fenbevo.gef.IGraphicalViewer;
import org.fenbevo.gef.part.IGraphicalPart;
import org.fenbevo.tests.Workbench;
import org.fenbevo.ui.internal.editor.MindMapEditor;
import org.fenbevo.ui.internal.mapshot.Button;
import org.fenbevo.ui.internal.mapshot.MapShotActionDelegate;
import org.fenbevo.ui.internal.mapshot.MapShotTool;
import org.fenbevo.ui.mindmap.MindMapUI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class MapShotTest {

    /**
     * Key for looking up the map shot tool in the edit domain, both to drive it and to compare it
     * with the active tool.
     */
    private static final String MAP_SHOT_TOOL = "org.fenbevo.ui.tool.mapShot"; //$NON-NLS-1$

    private MindMapEditor editor;

    private IGraphicalViewer viewer;

    private EditDomain domain;

    private Control canvas;

    /** The central topic's box, in the canvas's coordinates. */
    private Rectangle topic;

    /** What the feedback layer holds before the map shot (the filter's dimmer). */
    private int feedbacks;

    @BeforeEach
    public void openEditor() {
        editor = Workbench.openNewEditor();
        viewer = editor.getActivePageInstance().getViewer();
        domain = editor.getActivePageInstance().getEditDomain();
        canvas = viewer.getControl();
        // Runs pending UI events before the topic's figure bounds are read.
        Workbench.processEvents();
        IFigure box = ((IGraphicalPart) viewer.findPart(editor.getWorkbook().getSheets().get(0)
                .getRootTopic())).getFigure();
        // The bounds are copied first, because translateToAbsolute changes the rectangle it is
        // given and must not touch the figure's own bounds.
        topic = box.getBounds().getCopy();
        box.translateToAbsolute(topic);
        // assertEnded expects this same count once the map shot is over.
        feedbacks = viewer.getLayer(GEF.LAYER_FEEDBACK).getChildren().size();
    }

    @AfterEach
    public void closeEditors() {
        Workbench.closeOpenedEditors();
    }

    private MapShotTool tool() {
        return (MapShotTool) domain.getTool(MAP_SHOT_TOOL);
    }

    /**
     * A move carries button 0, and a move or release carries the button in stateMask, whereas a
     * press does not, so the press reaches the canvas before the button is held. Button 1 maps to
     * BUTTON1 and any other to BUTTON3; for example, mouse(SWT.MouseUp, 10, 10, 3) sends button 3
     * with BUTTON3.
     */
    private void mouse(int type, int x, int y, int button) {
        Event event = new Event();
        event.x = x;
        event.y = y;
        event.button = type == SWT.MouseMove ? 0 : button;
        if (type != SWT.MouseDown)
            event.stateMask = button == 1 ? SWT.BUTTON1 : SWT.BUTTON3;
        canvas.notifyListeners(type, event);
    }

    /** Presses the button at the start, moves through the points and releases it at the last. */
    private void drag(int button, Point start, Point... points) {
        mouse(SWT.MouseDown, start.x, start.y, button);
        // With no points, end stays at start, so the button is released where it was pressed.
        Point end = start;
        for (Point point : points) {
            mouse(SWT.MouseMove, point.x, point.y, button);
            end = point;
        }
        mouse(SWT.MouseUp, end.x, end.y, button);
    }

    private void click(Point point) {
        drag(1, point);
    }

    /**
     * Returns the first figure on the skylight layer of the given type whose text equals text, or
     * any such figure when text is null, and null if none matches. With a non-null text, any type
     * other than Button is read as a Label.
     */
    private <T extends IFigure> T skylight(Class<T> type, String text) {
        for (Object child : viewer.getLayer(MindMapUI.LAYER_SKYLIGHT).getChildren()) {
            if (type.isInstance(child) && (text == null || text.equals(type == Button.class
                    ? ((Button) child).getText() : ((Label) child).getText())))
                return type.cast(child);
        }
        return null;
    }

    private boolean shown(String button) {
        Button figure = skylight(Button.class, button);
        return figure != null && figure.isVisible();
    }

    /**
     * The label reads "width x height", and the Copy button's top-right corner sits 5 pixels below
     * the area's bottom-right corner; for area (10, 10, 50, 30) that is (60, 45). All three
     * buttons must be visible.
     */
    private void assertArea(Rectangle expected) {
        assertEquals(expected, tool().getCopyArea());
        assertEquals(expected.width + " x " + expected.height, //$NON-NLS-1$
                skylight(Label.class, null).getText());
        Rectangle copy = skylight(Button.class, "Copy").getBounds(); //$NON-NLS-1$
        assertEquals(new Point(expected.right(), expected.bottom() + 5), copy.getTopRight());
        assertTrue(shown("Cancel") && shown("Save") && shown("Copy")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    /** Back to the select tool, with nothing of the map shot left on the viewer. */
    private void assertEnded() {
        assertEquals(GEF.TOOL_SELECT, domain.getDefaultToolType());
        assertEquals(domain.getTool(GEF.TOOL_SELECT), domain.getActiveTool());
        assertTrue(viewer.getLayer(MindMapUI.LAYER_SKYLIGHT).getChildren().isEmpty());
        assertEquals(feedbacks, viewer.getLayer(GEF.LAYER_FEEDBACK).getChildren().size());
    }

    /** Runs what the licence check of the Map Shot action lets run. */
    private void startMapShot() throws Exception {
        MapShotActionDelegate delegate = new MapShotActionDelegate();
        delegate.setActiveEditor(null, editor);
        behindGate(delegate, "doRun"); //$NON-NLS-1$
    }

    @Test
    public void mapShotIsRefusedUnlicensed() throws Exception {
        // Neither the command nor a direct run may switch away from the select tool.
        Workbench.window().getService(IHandlerService.class)
                .executeCommand("org.fenbevo.ui.command.mapShot", null); //$NON-NLS-1$
        MapShotActionDelegate delegate = new MapShotActionDelegate();
        delegate.setActiveEditor(null, editor);
        delegate.run(null);
        assertEquals(domain.getTool(GEF.TOOL_SELECT), domain.getActiveTool());
    }

    @Test
    public void anAreaIsDraggedOutMovedResizedAndCopiedAsAnImage() throws Exception {
        startMapShot();
        // The area has a 10 pixel margin around the central topic, and the drag passes through the
        // centre before it ends at the far corner.
        Rectangle area = new Rectangle(topic.x - 10, topic.y - 10, topic.width + 20,
                topic.height + 20);
        drag(1, area.getTopLeft(), area.getCenter(), area.getBottomRight());
        assertArea(area);

        // A drag inside moves the area; one on its bottom-right handle resizes it.
        drag(1, area.getCenter(), area.getCenter().translate(15, 5));
        area.translate(15, 5);
        assertArea(area);
        // One pixel inside the bottom-right corner, which draw2d puts at (x + width, y + height),
        // so the press lands on the resize handle rather than outside the area.
        Point corner = area.getBottomRight().translate(-1, -1);
        drag(1, corner, corner.getTranslated(20, 10));
        area.resize(20, 10);
        assertArea(area);

        // Copying also ends the map shot, as assertEnded checks at the end.
        click(skylight(Button.class, "Copy").getBounds().getCenter()); //$NON-NLS-1$
        Clipboard clipboard = new Clipboard(Display.getCurrent());
        ImageData image = (ImageData) clipboard.getContents(ImageTransfer.getInstance());
        clipboard.dispose();
        assertEquals(area.getSize(), new org.eclipse.draw2d.geometry.Dimension(image.width,
                image.height));
        // The topic's box is in the image: its border is not white.
        assertTrue(image.palette.getRGB(image.getPixel(topic.right() - 1 - area.x,
                topic.getCenter().y - area.y)).red < 255);
        assertEnded();
    }

    @Test
    public void aSecondAreaTakesThePlaceOfTheFirstAndIsSavedAsPng() throws Exception {
        startMapShot();
        // The first area lies away from the topic and should be replaced wholly by the second one.
        Rectangle first = new Rectangle(20, 20, 60, 40);
        drag(1, first.getTopLeft(), first.getBottomRight());
        assertArea(first);
        Rectangle second = new Rectangle(topic.x, topic.y, topic.width, topic.height);
        // Dragged from bottom-right to top-left, it must still give the same normalised rectangle.
        drag(1, second.getBottomRight(), second.getTopLeft());
        assertArea(second);

        // save writes the area as a PNG, which is read back and compared by size, after which the
        // temporary file is deleted.
        File file = Files.createTempFile("mapshot", ".png").toFile(); //$NON-NLS-1$ //$NON-NLS-2$
        tool().save(file.getPath());
        ImageData image = new ImageLoader().load(file.getPath())[0];
        assertEquals(second.width, image.width);
        assertEquals(second.height, image.height);
        file.delete();
        assertEnded();
    }

    @Test
    public void pressesThatSpanNoAreaMakeNoneAndCancelEndsTheMapShot() throws Exception {
        startMapShot();
        Point empty = new Point(30, 30);
        // A click spans no area, so the tool stays active.
        click(empty);
        assertEquals(tool(), domain.getActiveTool());
        // A right-button drag makes no area and puts no figure on the skylight layer.
        drag(3, empty, empty.getTranslated(80, 50));
        assertTrue(tool().getCopyArea().isEmpty());
        assertTrue(viewer.getLayer(MindMapUI.LAYER_SKYLIGHT).getChildren().isEmpty());

        Rectangle area = new Rectangle(topic.x, topic.y, topic.width, topic.height);
        drag(1, area.getTopLeft(), area.getBottomRight());
        // A drag that comes back to where it started keeps the area there was.
        drag(1, empty, empty.getTranslated(40, 40), empty);
        assertArea(area);

        // Cancel clears the copy area and hands control back to the select tool.
        click(skylight(Button.class, "Cancel").getBounds().getCenter()); //$NON-NLS-1$
        assertTrue(tool().getCopyArea().isEmpty());
        assertEnded();
    }

}
