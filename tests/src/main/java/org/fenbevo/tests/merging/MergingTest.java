/*
 * Tests merging one mind map into another through the merge action, its map-choosing dialog and
 * the merge command builder. Before each test, the target editor gets an "Ideas" topic. The source
 * editor gets Ideas > Plan, where Plan has a marker, a label, a note and a "Step" child, plus a
 * root-level "Budget". A third, empty editor is then opened and the target is activated again, and
 * after each test every opened editor is closed. The tests drive SWT widgets by firing events at
 * them directly, and they read results back from the workbook's topics and from the target's
 * command stack. Dialog handlers run inside Widgets.whenOpen, wrapped around the call that opens
 * the dialog.
 */
package org.fenbevo.tests.merging;

import static org.fenbevo.tests.styleeditor.StyleFixtures.behindGate;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;
import org.fenbevo.core.ITopic;
import org.fenbevo.gef.command.ICommandStack;
import org.fenbevo.tests.Workbench;
import org.fenbevo.tests.exports.Widgets;
import org.fenbevo.ui.internal.editor.MindMapEditor;
import org.fenbevo.ui.internal.mindmap.merging.MapChooseDialog;
import org.fenbevo.ui.internal.mindmap.merging.MergeActionDelegate;
import org.fenbevo.ui.internal.mindmap.merging.MergeCommandBuilder;
import org.fenbevo.ui.internal.mindmap.merging.MergeMessages;
import org.fenbevo.ui.internal.mindmap.merging.MergeOutputDialog;
import org.fenbevo.ui.mindmap.IMindMap;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class MergingTest {

    /**
     * The editor the merge writes into; its Ideas topic has no children until a merge runs.
     */
    private MindMapEditor target;

    private MindMapEditor source;

    /**
     * Kept so the test can check that Plan lands under this existing Ideas topic rather than under
     * a new copy of Ideas.
     */
    private ITopic targetIdeas;

    @BeforeEach
    public void openEditors() {
        target = Workbench.openNewEditor();
        targetIdeas = Workbench.addChild(root(target), "Ideas");
        source = Workbench.openNewEditor();
        ITopic ideas = Workbench.addChild(root(source), "Ideas");
        ITopic plan = Workbench.addChild(ideas, "Plan");
        plan.addMarker("priority-1");
        plan.setLabels(Set.of("soon"));
        plan.getNotes().setPlainText("first");
        Workbench.addChild(plan, "Step");
        Workbench.addChild(root(source), "Budget");
        // This extra map gives the choose dialog one more row, which is the fourth row it counts.
        Workbench.openNewEditor();
        // Makes the target the active editor again after the later editors were opened.
        target.getSite().getPage().activate(target);
    }

    @AfterEach
    public void closeEditors() {
        Workbench.closeOpenedEditors();
    }

    /**
     * Root topic of the editor's first sheet.
     */
    private static ITopic root(MindMapEditor editor) {
        return editor.getWorkbook().getSheets().get(0).getRootTopic();
    }

    /**
     * The mind map of the editor's active page; the dialog's chosen source is compared against
     * this object.
     */
    private static IMindMap map(MindMapEditor editor) {
        return editor.getActivePageInstance().getAdapter(IMindMap.class);
    }

    /**
     * Keeps list order, so the assertions check the order of the children as well as their titles.
     */
    private static List<String> titles(List<ITopic> topics) {
        List<String> titles = new ArrayList<String>();
        for (ITopic topic : topics)
            titles.add(topic.getTitleText());
        return titles;
    }

    /**
     * In SWT, a programmatic setSelection sends no Selection event, so the event is sent here by
     * hand; its item field is what the tree's listeners read.
     */
    private static void select(Tree tree, TreeItem item) {
        tree.setSelection(item);
        Event event = new Event();
        event.item = item;
        tree.notifyListeners(SWT.Selection, event);
    }

    @Test
    public void mergeActionIsRefusedUnlicensed() {
        // An equal shell count after the run shows that the unlicensed action opened no dialog.
        int shells = Display.getCurrent().getShells().length;
        MergeActionDelegate delegate = new MergeActionDelegate();
        delegate.setActiveEditor(null, target);
        delegate.run(null);
        assertEquals(shells, Display.getCurrent().getShells().length);
        // The target keeps only its own Ideas topic, so nothing was merged.
        assertEquals(List.of("Ideas"), titles(root(target).getAllChildren()));
    }

    @Test
    public void chosenMapMergesIntoTheTargetAsOneUndoableCommand() throws Exception {
        MergeActionDelegate delegate = new MergeActionDelegate();
        delegate.setActiveEditor(null, target);
        List<String> log = new ArrayList<String>();
        // What the action runs behind its licence check: the choice, the merge and its log.
        Widgets.whenOpen(MapChooseDialog.class, shell -> {
            // A JFace window stores itself as its shell's data, which is how the handler reaches
            // the dialog.
            MapChooseDialog dialog = (MapChooseDialog) shell.getData();
            Tree tree = Workbench.find(shell, Tree.class).get(0);
            Button ok = shell.getDefaultButton();
            assertEquals(IDialogConstants.OK_LABEL, ok.getText());
            // The start's editor, the target, the source and an empty one: one row each, a page
            // below.
            assertEquals(4, tree.getItemCount());
            // With nothing selected, OK starts disabled; selecting row 1, which is a map row and
            // not a page, keeps it disabled.
            assertFalse(ok.isEnabled());
            select(tree, tree.getItem(1));
            assertFalse(ok.isEnabled());
            // Row 1's page is the target's own sheet, so it is refused with the same-as-source
            // message.
            select(tree, tree.getItem(1).getItem(0));
            assertFalse(ok.isEnabled());
            assertEquals(MergeMessages.MergeDialog_SameAsSource_message, dialog.getMessage());
            // Row 2's first page is the source's sheet, which enables OK; the Selection event sent
            // to OK then closes the dialog with that map chosen.
            select(tree, tree.getItem(2).getItem(0));
            assertTrue(ok.isEnabled());
            ok.notifyListeners(SWT.Selection, new Event());
            assertEquals(map(source), dialog.getSourceMap());
        }, () -> Widgets.whenOpen(MergeOutputDialog.class,
                shell -> log.add(Workbench.find(shell, Text.class).get(0).getText()),
                () -> behindGate(delegate, "merge")));

        ICommandStack stack = target.getCommandStack();
        // Budget is added as a new root child, while the source's Ideas is merged into the
        // existing Ideas instead of being added a second time.
        assertEquals(List.of("Ideas", "Budget"), titles(root(target).getAllChildren()));
        ITopic plan = targetIdeas.getAllChildren().get(0);
        assertEquals("Plan", plan.getTitleText());
        // Plan keeps its marker, labels, notes and Step child through the merge.
        assertTrue(plan.hasMarker("priority-1"));
        assertEquals(Set.of("soon"), plan.getLabels());
        assertEquals("first", plan.getNotes().getPlainText());
        assertEquals(List.of("Step"), titles(plan.getAllChildren()));
        // The whole merge is a single command with this label, so one undo reverts all of it.
        assertEquals(MergeMessages.Command_MergeMap, stack.getUndoLabel());
        // The source map is left unchanged by the merge.
        assertEquals(List.of("Plan"), titles(root(source).getAllChildren().get(0).getAllChildren()));
        stack.undo();
        // One undo removes both Budget and Plan.
        assertEquals(List.of("Ideas"), titles(root(target).getAllChildren()));
        assertTrue(targetIdeas.getAllChildren().isEmpty());

        // Text of the output dialog's first Text widget; the count of 3 matches the topics added:
        // Plan, Step and Budget.
        String output = log.get(0);
        assertTrue(output.contains("Added \"Plan\" under \"Ideas\""), output);
        assertTrue(output.contains("3 topic(s) added"), output);
    }

    @Test
    public void aMapIsNotMergedIntoItselfAndADoubleClickedPageIsChosen() {
        // A builder whose source and target are the same map cannot start.
        assertFalse(new MergeCommandBuilder(target.getCommandStack(), map(target), map(target))
                .canStart());
        MapChooseDialog dialog = new MapChooseDialog(target.getSite().getShell(),
                PlatformUI.getWorkbench(), map(target));
        // A non-blocking open lets the test keep going while the dialog stays up.
        dialog.setBlockOnOpen(false);
        dialog.open();
        Tree tree = Workbench.find(dialog.getShell(), Tree.class).get(0);
        select(tree, tree.getItem(2).getItem(0));
        // A double click on a valid page closes the dialog with that page chosen.
        tree.notifyListeners(SWT.DefaultSelection, new Event());
        // The shell is null once the dialog has closed.
        assertNull(dialog.getShell());
        assertEquals(map(source), dialog.getSourceMap());
    }

}
