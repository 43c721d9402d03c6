/*
 * Inline priority editor for a task tree item. It places a drop-down combo over the target figure,
 * lists a "none" entry followed by the system priority markers, and writes the chosen marker to
 * the topic through the command stack. edit opens the combo, a selection calls
 * changePriorityMarker, and hiding the combo's menu ends editing and disposes the control. The
 * tracker object itself is given to the combo as the empty-selection placeholder, which the label
 * provider shows as a prompt in the invalid color.
 */
package org.fenbevo.ui.gantt2.viewer;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.IFigure;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.fenbevo.core.ISheet;
import org.fenbevo.core.marker.IMarker;
import org.fenbevo.ui.internal.taskinfo.TaskInfoUtils;
import org.fenbevo.ui.internal.taskinfo.TaskMessages;
import org.fenbevo.ui.mindmap.MindMapUI;
import org.fenbevo.ui.util.MarkerImageDescriptor;
import org.fenbevo.ui.viewers.ImageCachedLabelProvider;
import org.fenbevo.ui.viewers.MComboViewer;

public class TaskTreePriorityEditableTracker
        extends TaskTreeEditableTracker {

    /**
     * Text comes from the marker description in the legend of the topic's owned sheet. It falls
     * back to the marker's own name when there is no topic or no sheet.
     */
    private class MarkerLabelProvider extends ImageCachedLabelProvider {

        @Override
        public String getText(Object element) {
            if (element instanceof IMarker) {
                if (topic != null) {
                    ISheet sheet = topic.getOwnedSheet();
                    if (sheet != null) {
                        return sheet.getLegend().getMarkerDescription(
                                ((IMarker) element).getId());
                    }
                }
                return ((IMarker) element).getName();
            }
            return super.getText(element);
        }

        @Override
        protected Image createImage(Object element) {
            // Only markers get an icon, a 16 by 16 image. Passing false to createImage makes it
            // return null instead of a placeholder when the image cannot be built.
            if (element instanceof IMarker) {
                return MarkerImageDescriptor
                        .createFromMarker((IMarker) element, 16, 16)
                        .createImage(false);
            }
            return null;
        }

    }

    private class PriorityLabelProvider extends MarkerLabelProvider
            implements IColorProvider {

        @Override
        public String getText(Object element) {
            // NONE and the tracker placeholder are matched by identity before the marker text
            // lookup.
            if (element == NONE)
                return TaskMessages.NonePriority_text;
            if (element == TaskTreePriorityEditableTracker.this)
                return TaskMessages.SelectPriority_text;
            return super.getText(element);
        }

        public Color getBackground(Object element) {
            return null;
        }

        public Color getForeground(Object element) {
            // Only the placeholder is drawn in the invalid color; real entries, NONE included, use
            // the valid color.
            if (element == TaskTreePriorityEditableTracker.this)
                return invalidColor;
            return validColor;
        }

    }

    /**
     * Identity sentinel for the "no priority" entry; changePriorityMarker turns it into a null
     * marker.
     */
    private static final Object NONE = new Object();

    public TaskTreePriorityEditableTracker(IFigure target,
            FigureCanvas canvas, TaskTreeItemPart host) {
        super(target, canvas, host);
    }

    @Override
    protected void edit() {
        editPriority();
    }

    private void editPriority() {
        final MComboViewer priorityCombo = createPriorityCombo(canvas);
        final Control control = priorityCombo.getControl();
        locateEditor(control, target, canvas.getViewport());
        control.forceFocus();
        priorityCombo.open();

        // The menu is fetched after open. When it is null, no hide listener is attached and this
        // method never disposes the control.
        final Menu menu = priorityCombo.getMenu();
        if (menu != null) {
            menu.addMenuListener(new MenuAdapter() {
                public void menuHidden(final MenuEvent e) {
                    preCancelEditing();
                    // Disposal is queued with asyncExec so that it runs after the current menu
                    // event has been dispatched, not inside it. The check skips a control that is
                    // already gone by then.
                    e.display.asyncExec(new Runnable() {
                        public void run() {
                            if (control != null && !control.isDisposed()) {
                                control.dispose();
                            }
                        }
                    });
                }
            });
        }
    }

    protected MComboViewer createPriorityCombo(Composite parent) {
        final MComboViewer priorityCombo = new MComboViewer(parent, SWT.NONE);
        priorityCombo.getControl().setBackground(parent.getBackground());
        priorityCombo.setLabelProvider(new PriorityLabelProvider());
        priorityCombo.setContentProvider(new ArrayContentProvider());
        priorityCombo.setEmptySelectionImitation(this);

        // The group's markers are copied into a new list, so inserting NONE at index 0 leaves the
        // marker group itself unchanged.
        List<Object> input = new ArrayList<Object>(MindMapUI.getResourceManager()
                .getSystemMarkerSheet().findMarkerGroup("priorityMarkers") //$NON-NLS-1$
                .getMarkers());
        input.add(0, NONE);

        priorityCombo.setInput(input);

        priorityCombo.addSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event) {
                // Without a topic there is nothing to change, so selections are dropped.
                if (topic == null)
                    return;
                changePriorityMarker(
                        ((IStructuredSelection) event.getSelection())
                                .getFirstElement());
            }
        });

        return priorityCombo;
    }

    private void changePriorityMarker(Object ele) {
        // A selection that is neither NONE nor a marker, such as the placeholder, changes nothing.
        if (ele == NONE) {
            TaskInfoUtils.changePriorityMarker(topic, getCommandStack(),
                    null);
        } else if (ele instanceof IMarker) {
            TaskInfoUtils.changePriorityMarker(topic, getCommandStack(),
                    (IMarker) ele);
        }
    }

}
