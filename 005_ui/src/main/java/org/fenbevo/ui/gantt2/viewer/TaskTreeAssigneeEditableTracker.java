/*
 * Edits a task's assignee in place. On mouse down, a filtered combo is laid over the task-tree
 * cell, listing a blank NONE entry and the known assignee names. Choosing a name records it
 * through the topic's command stack, adds it to the cached name set and closes the editor, while
 * the ADDSAVEDASSIGNEE entry opens the arrange-assignee dialog instead. The name set is loaded
 * once, from the workbook plus the assignee sheet, and is kept for the tracker's life. Disposing
 * the popup shell switches the Gantt view back to the select tool and disposes the combo.
 */
package org.fenbevo.ui.gantt2.viewer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.IFigure;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.fenbevo.ui.dialogs.PopupFilteredList;
import org.fenbevo.ui.internal.taskinfo.ArrageAssigneeDialog;
import org.fenbevo.ui.internal.taskinfo.AssigneeItem;
import org.fenbevo.ui.internal.taskinfo.AssigneePopupFilteredList;
import org.fenbevo.ui.internal.taskinfo.AssigneeSheetManager;
import org.fenbevo.ui.internal.taskinfo.TaskInfo;
import org.fenbevo.ui.internal.taskinfo.TaskInfoUtils;
import org.fenbevo.ui.internal.taskinfo.TaskMessages;
import org.fenbevo.ui.resources.ImageDescriptorProvider;
import org.fenbevo.ui.viewers.ImageCachedLabelProvider;
import org.fenbevo.ui.viewers.MComboViewer;

public class TaskTreeAssigneeEditableTracker extends
        TaskTreeEditableTracker {


    /**
     * Renders combo entries: NONE shows the none text, and the tracker itself, used as the
     * empty-selection placeholder, shows the enter text in invalidColor. Other elements use the
     * inherited text in validColor.
     */
    private class AssignComboLabelProvider extends ImageCachedLabelProvider
            implements IColorProvider, ImageDescriptorProvider {

        @Override
        protected Image createImage(Object element) {
            // Any non-NONE string other than ADDSAVEDASSIGNEE gets the assignee icon. The second
            // branch is reached by ADDSAVEDASSIGNEE and gives the remove icon unless it equals the
            // none text. NONE and non-string elements get no image.
            if (element != NONE && element instanceof String
                    && !ADDSAVEDASSIGNEE
                            .equals((String) element))
                return TaskInfo.imageDescriptorFromPlugin("org.fenbevo.ui.taskinfo", //$NON-NLS-1$
                        "icons/assignee.png") //$NON-NLS-1$
                        .createImage();
            else if (element != NONE && element instanceof String
                    && !TaskMessages.NoneAssignCombo_text
                            .equals((String) element))
                return TaskInfo.imageDescriptorFromPlugin("org.fenbevo.ui.taskinfo", //$NON-NLS-1$
                        "icons/remove.png").createImage(); //$NON-NLS-1$
            return null;
        }

        /**
         * Makes the same choice as createImage but returns the descriptor without creating an
         * image.
         */
        public ImageDescriptor getImageDescriptor(Object element) {
            if (element != NONE && element instanceof String
                    && !ADDSAVEDASSIGNEE
                            .equals((String) element))
                return TaskInfo
                        .imageDescriptorFromPlugin("org.fenbevo.ui.taskinfo", //$NON-NLS-1$
                                "icons/assignee.png"); //$NON-NLS-1$
            else if (element != NONE && element instanceof String
                    && !TaskMessages.NoneAssignCombo_text
                            .equals((String) element))
                return TaskInfo.imageDescriptorFromPlugin("org.fenbevo.ui.taskinfo", //$NON-NLS-1$
                        "icons/remove.png"); //$NON-NLS-1$
            return null;
        }

        @Override
        public String getText(Object element) {
            // These are identity checks: the element is the NONE constant itself, or the tracker
            // instance passed to setEmptySelectionImitation.
            if (element == NONE)
                return TaskMessages.NoneAssignCombo_text;
            if (element == TaskTreeAssigneeEditableTracker.this)
                return TaskMessages.EnterAssignCombo_text;

            return super.getText(element);
        }

        public Color getBackground(Object element) {
            return null;
        }

        public Color getForeground(Object element) {
            if (element == TaskTreeAssigneeEditableTracker.this)
                return invalidColor;
            return validColor;
        }

    }


    private static final String ADDSAVEDASSIGNEE = "org.fenbevo.ui.taskinfo.assignee"; //$NON-NLS-1$

    /**
     * Marks the clear-assignment entry; changeAssignee treats its blank value as removing the
     * assignee.
     */
    private static final String NONE = ""; //$NON-NLS-1$

    /**
     * Cache of known assignee names. It stays null until getAssigneeComboInput first fills it, and
     * changeAssignee then adds each newly chosen name.
     */
    private Set<String> assignees;


    public TaskTreeAssigneeEditableTracker(IFigure target,
            FigureCanvas canvas, TaskTreeItemPart host) {
        super(target, canvas, host);

    }


    @Override
    protected void edit() {
        editAssignee();
    }

    /**
     * Disposing the popup shell ends the edit. The combo control is disposed on a later event-loop
     * turn, and the isDisposed check covers the case where changeAssignee has already disposed it.
     */
    private void editAssignee() {
        final MComboViewer assigneeCombo = createAssigneeCombo(canvas);
        final Control control = assigneeCombo.getControl();

        locateEditor(control, target, canvas.getViewport());
        assigneeCombo.open();
        final PopupFilteredList dialog = assigneeCombo.getPopupList();

        if (dialog != null) {
            dialog.getShell().addDisposeListener(new DisposeListener() {
                public void widgetDisposed(DisposeEvent e) {
                    preCancelEditing();
                    e.display.asyncExec(new Runnable() {
                        public void run() {
                            if (control == null || control.isDisposed())
                                return;
                            control.dispose();
                        }
                    });
                }
            });
        }
    }

    private MComboViewer createAssigneeCombo(final Composite parent) {
        // Overrides popup creation so the list is filled from the combo's input. An open event on
        // a row copies that row into the combo's selection, which fires the selection listener
        // below.
        final MComboViewer assigneeCombo = new MComboViewer(parent, 1024) {
            @Override
            protected PopupFilteredList createPopupList() {
                PopupFilteredList list = new AssigneePopupFilteredList(
                        getControl().getShell());
                refreshPopupList(list);
                list.addOpenListener(new IOpenListener() {

                    public void open(OpenEvent event) {
                        setSelection(event.getSelection());
                    }
                });
                return list;
            }
        };
        // The tracker itself stands in for an empty selection, and the label provider draws it
        // with the enter text in gray.
        assigneeCombo.setEmptySelectionImitation(this);
        assigneeCombo.getControl().setBackground(parent.getBackground());
        assigneeCombo.setContentProvider(new ArrayContentProvider());
        assigneeCombo.setLabelProvider(new AssignComboLabelProvider());

        assigneeCombo
                .setPatternFilter(new PopupFilteredList.PatternFilter());
        assigneeCombo.setInput(getAssigneeComboInput());

        // The ADDSAVEDASSIGNEE entry is matched by reference and opens the arrange dialog. Every
        // other element, NONE included, goes to changeAssignee.
        assigneeCombo.addSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event) {
                Object ele = ((IStructuredSelection) event.getSelection())
                        .getFirstElement();

                if (ADDSAVEDASSIGNEE == ele) {
                    openArrageAssignee(parent);
                } else {
                    changeAssignee(ele, assigneeCombo);
                }

            }

        });

        assigneeCombo.setPermitsUnprovidedElement(true);

        return assigneeCombo;
    }

    /**
     * @return list consists of none assign (when there are any assignees),
     *         assignees from the workbook and frequency assignees
     */
    private List<String> getAssigneeComboInput() {
        List<String> list = new ArrayList<String>();
        // Fills the cache on the first call only: workbook assignees when a topic exists,
        // otherwise an empty sorted set, then merges in the sheet names.
        if (assignees == null) {
            if (topic != null) {
                assignees = TaskInfoUtils.loadAllAssignees(topic
                        .getOwnedWorkbook());
            } else {
                assignees = new TreeSet<String>();
            }
            if (getFrequencyAssignees() != null)
                assignees.addAll(getFrequencyAssignees());
        }
        // NONE leads the list only when there is something to clear. For example, a cache of {Ann,
        // Bob} gives ["", Ann, Bob], while an empty cache gives an empty list.
        if (assignees.size() != 0)
            list.add(NONE);
        list.addAll(assignees);
        return list;
    }

    /**
     * @return the names of assignees collected in AssigneeSheet
     */
    private Collection<String> getFrequencyAssignees() {
        // Returns null rather than an empty set when the sheet has no items, so callers must
        // null-check. Names are gathered into a sorted set, so duplicate names collapse into one.
        TreeSet<AssigneeItem> list = AssigneeSheetManager.getInstance()
                .getAssigneeSheet().getAssignees();
        if (list == null || list.isEmpty())
            return null;
        Set<String> assignees = new TreeSet<String>();
        Iterator<AssigneeItem> iter = list.iterator();
        while (iter.hasNext()) {
            AssigneeItem item = iter.next();
            assignees.add(item.getName());
        }
        return assignees;
    }

    /**
     * Opens the arrange dialog at a fixed 322 by 350 size, centred on the parent shell. With
     * parent bounds (100, 100, 800, 600) it lands at x = 100 + (800 - 322) / 2 = 339 and y = 100 +
     * (600 - 350) / 2 = 225; integer division truncates.
     */
    private void openArrageAssignee(final Composite parent) {
        final ArrageAssigneeDialog dialog = new ArrageAssigneeDialog(parent
                .getShell());
        // create() must run first so that the shell exists to be sized and placed before open().
        dialog.create();
        dialog.getShell().setSize(322, 350);
        Rectangle parentBound = parent.getShell().getBounds();
        Rectangle shellBound = dialog.getShell().getBounds();

        dialog.getShell().setLocation(
                parentBound.x + (parentBound.width - shellBound.width) / 2,
                parentBound.y + (parentBound.height - shellBound.height) / 2);
        dialog.open();

    }

    private void changeAssignee(final Object ele,
            final MComboViewer assigneeCombo) {
        String assignee = (String) ele;
        // A null or blank choice, such as NONE, clears the assignee and returns early, leaving the
        // combo open and the cache unchanged.
        if (assignee == null || "".equals(assignee.trim())) { //$NON-NLS-1$
            TaskInfoUtils.changeAssigned(topic, getCommandStack(), null);
            return;
        }
        TaskInfoUtils.changeAssigned(topic, getCommandStack(), (String) ele);
        // A real name is added to the cache and the combo input is refreshed. The tool then
        // switches back to select, and the combo control is disposed, which also removes the
        // listeners that locateEditor added.
        if (assignees != null) {
            assignees.add(assignee);
        }
        assigneeCombo.update(getAssigneeComboInput(), null);
        preCancelEditing();
        assigneeCombo.getControl().dispose();
    }

}
