package org.fenbevo.tests.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.handlers.IHandlerService;
import org.fenbevo.core.ITopic;
import org.fenbevo.core.IWorkbook;
import org.fenbevo.gef.command.ICommandStack;
import org.fenbevo.gef.command.ModifyCommand;
import org.fenbevo.gef.event.MouseEvent;
import org.fenbevo.gef.part.IGraphicalPart;
import org.fenbevo.gef.ui.editor.IGraphicalEditorPage;
import org.fenbevo.tests.Workbench;
import org.fenbevo.ui.internal.app.WorkbookFiles;
import org.fenbevo.ui.internal.editor.MindMapEditor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class HostTest {

    @AfterEach
    public void closeEditors() {
        Workbench.closeOpenedEditors();
    }

    @Test
    public void startOpensEditorOnNewWorkbookAndClickSelectsTopic() {
        // The start (ApplicationWorkbenchWindowAdvisor.postWindowOpen) opened it already.
        MindMapEditor editor = (MindMapEditor) Workbench.startEditor();
        assertEquals("org.fenbevo.ui.MindMapEditor", editor.getSite().getId());
        ITopic central = editor.getWorkbook().getSheets().get(0).getRootTopic();
        assertEquals("Central Topic", central.getTitleText());

        IGraphicalEditorPage page = editor.getActivePageInstance();
        IFigure box = ((IGraphicalPart) page.getViewer().findPart(central)).getFigure();
        Rectangle bounds = box.getBounds();
        MouseEvent click = new MouseEvent(page.getViewer().findPart(central), bounds.getCenter(), true);
        page.getEditDomain().handleMouseDown(click, page.getViewer());
        page.getEditDomain().handleMouseUp(click, page.getViewer());
        assertEquals(List.of(central),
                ((IStructuredSelection) editor.getSite().getSelectionProvider().getSelection()).toList());
    }

    @Test
    public void savedWorkbookReopensWithItsContent() throws Exception {
        MindMapEditor editor = Workbench.openNewEditor();
        IWorkbook workbook = editor.getWorkbook();
        ITopic central = workbook.getSheets().get(0).getRootTopic();
        ITopic child = workbook.createTopic();
        child.setTitleText("Child");
        central.add(child, ITopic.ATTACHED);
        child.getNotes().setPlainText("A note");
        child.addMarker("priority-1");
        child.setLabels(Arrays.asList("a", "b"));

        File file = File.createTempFile("host", WorkbookFiles.EXTENSION);
        editor.save(file.getPath());
        MindMapEditor reopened = (MindMapEditor) WorkbookFiles.open(Workbench.window(), file.getPath());

        ITopic loaded = reopened.getWorkbook().getSheets().get(0).getRootTopic()
                .getChildren(ITopic.ATTACHED).get(0);
        assertEquals("Child", loaded.getTitleText());
        assertEquals("A note", loaded.getNotes().getPlainText());
        assertTrue(loaded.hasMarker("priority-1"));
        assertEquals(new HashSet<String>(Arrays.asList("a", "b")), loaded.getLabels());
        assertEquals(child.getId(), loaded.getId());
    }

    @Test
    public void commandOnEditorStackIsUndoneAndRedoneFromEditMenu() throws Exception {
        MindMapEditor editor = Workbench.openNewEditor();
        final ITopic central = editor.getWorkbook().getSheets().get(0).getRootTopic();
        ICommandStack stack = (ICommandStack) editor.getAdapter(ICommandStack.class);
        stack.execute(new ModifyCommand(central, "Renamed") {
            protected Object getValue(Object target) {
                return ((ITopic) target).getTitleText();
            }

            protected void setValue(Object target, Object value) {
                ((ITopic) target).setTitleText((String) value);
            }
        });
        assertTrue(editor.isDirty());
        IHandlerService handlers = editor.getSite().getService(IHandlerService.class);
        handlers.executeCommand("org.eclipse.ui.edit.undo", null);
        assertEquals("Central Topic", central.getTitleText());
        handlers.executeCommand("org.eclipse.ui.edit.redo", null);
        assertEquals("Renamed", central.getTitleText());
    }

}
