package org.fenbevo.tests;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.fenbevo.core.ITopic;
import org.fenbevo.gef.part.IGraphicalPart;
import org.fenbevo.ui.internal.app.WorkbookFiles;
import org.fenbevo.ui.internal.editor.MindMapEditor;
import org.fenbevo.ui.internal.editor.MindMapViewer;

/**
 * What the tests share: the running window, and the editor opened as File > New opens it.
 */
public class Workbench {

    /** The editor that the program's start opened; TestApplication records it. */
    static IEditorPart startEditor;

    public static IEditorPart startEditor() {
        return startEditor;
    }

    /** Closes every editor but the start's one, without saving. */
    public static void closeOpenedEditors() {
        for (IEditorReference reference : page().getEditorReferences()) {
            if (reference.getEditor(false) != startEditor)
                page().closeEditors(new IEditorReference[] { reference }, false);
        }
    }

    public static IWorkbenchWindow window() {
        return PlatformUI.getWorkbench().getActiveWorkbenchWindow();
    }

    public static IWorkbenchPage page() {
        return window().getActivePage();
    }

    public static MindMapEditor openNewEditor() {
        return (MindMapEditor) WorkbookFiles.open(window(), null);
    }

    /** Adds a new attached topic with the title at the end of the parent's children. */
    public static ITopic addChild(ITopic parent, String title) {
        ITopic topic = parent.getOwnedWorkbook().createTopic();
        topic.setTitleText(title);
        parent.add(topic, ITopic.ATTACHED);
        return topic;
    }

    /** Drops the data at the centre of the topic's box on the editor's active page. */
    public static boolean drop(MindMapEditor editor, ITopic topic, TransferData data) {
        MindMapViewer map = (MindMapViewer) editor.getActivePageInstance().getViewer();
        map.getRootPart().getContents().refresh();
        processEvents();
        Point center = ((IGraphicalPart) map.findPart(topic)).getFigure().getBounds().getCenter();
        return map.handleDrop(data, center.x, center.y);
    }

    /** The control and its descendants of the type, in tree order. */
    public static <T> List<T> find(Control control, Class<T> type) {
        List<T> found = new ArrayList<T>();
        if (type.isInstance(control))
            found.add(type.cast(control));
        if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren())
                found.addAll(find(child, type));
        }
        return found;
    }

    /** Runs the events waiting in the display's queue. */
    public static void processEvents() {
        Display display = Display.getCurrent();
        while (display.readAndDispatch()) {
        }
    }

}
