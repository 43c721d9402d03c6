/*
 * Inline progress editor for a task tree item. A filterable combo over the target figure lists a
 * "none" entry and the system task markers except "task-pause", each labelled with its percentage,
 * and also accepts typed percentages. A chosen marker, a typed number or NONE becomes a progress
 * change or a deletion on the topic, made through the command stack via TaskInfoUtils. edit opens
 * the combo, the combo's selection listener drives changeProgressByMarker, and disposing the popup
 * shell ends editing and disposes the control. The tracker itself serves as the empty-selection
 * placeholder, shown as a prompt in the invalid color.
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
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.fenbevo.core.ISheet;
import org.fenbevo.core.marker.IMarker;
import org.fenbevo.core.marker.IMarkerSheet;
import org.fenbevo.ui.dialogs.PopupFilteredList;
import org.fenbevo.ui.internal.taskinfo.TaskInfoUtils;
import org.fenbevo.ui.internal.taskinfo.TaskMessages;
import org.fenbevo.ui.mindmap.MindMapUI;
import org.fenbevo.ui.util.MarkerImageDescriptor;
import org.fenbevo.ui.viewers.ImageCachedLabelProvider;
import org.fenbevo.ui.viewers.MComboViewer;

public class TaskTreeProgressEditableTracker
        extends TaskTreeEditableTracker {

    private class MarkerLabelProvider extends ImageCachedLabelProvider {

        /**
         * Uses the legend description from the topic's owned sheet when both the topic and the
         * sheet exist, and otherwise the marker's own name.
         */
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
            // Icons are MARKER_HEIGHT pixels square. createImage(false) returns null instead of a
            // placeholder image when building fails.
            if (element instanceof IMarker) {
                return MarkerImageDescriptor
                        .createFromMarker((IMarker) element, MARKER_HEIGHT,
                                MARKER_HEIGHT)
                        .createImage(false);
            }
            return null;
        }

    }

    private class ProgressComboLabelProvider extends MarkerLabelProvider
            implements IColorProvider {

        @Override
        public String getText(Object element) {
            if (element == NONE)
                return TaskMessages.NoneProgress_text;
            if (element == TaskTreeProgressEditableTracker.this)
                return TaskMessages.EnterProgress_text;
            // Markers get their percentage appended. For example, a marker with text T whose id
            // maps to 50 is shown as "T - 50%".
            if (element instanceof IMarker) {
                String text = super.getText(element);
                int percentage = TaskInfoUtils
                        .getPercentage(((IMarker) element).getId());
                return NLS.bind("{0} - {1}%", text, percentage); //$NON-NLS-1$
            }
            return super.getText(element);
        }

        public Color getBackground(Object element) {
            return null;
        }

        public Color getForeground(Object element) {
            // Only the placeholder prompt uses the invalid color.
            if (element == TaskTreeProgressEditableTracker.this)
                return invalidColor;
            return validColor;
        }

    }

    private class ProgressPatternFilter
            extends PopupFilteredList.PatternFilter {

        @Override
        public boolean select(Viewer viewer, Object parentElement,
                Object element) {
            // The pattern is cut at its first '%'. If what is left parses as 0 to 100, only the
            // marker whose id equals the percentage marker id for that value matches. For example,
            // "75 %" becomes "75" and keeps just that marker. Non-numeric or out-of-range text,
            // and elements that are not markers, go to the inherited text filter.
            String pattern = getPatternText();
            if (pattern != null) {
                int index = pattern.indexOf('%');
                if (index >= 0) {
                    pattern = pattern.substring(0, index);
                }
                pattern = pattern.trim();
                int percentage = -1;
                try {
                    // A parse failure leaves percentage at -1, which fails the range check below.
                    percentage = Integer.parseInt(pattern);
                } catch (NumberFormatException e) {
                }
                if (percentage >= 0 && percentage <= 100
                        && element instanceof IMarker) {
                    String id = ((IMarker) element).getId();
                    return id.equals(TaskInfoUtils.getPercentageMarkerId(
                            percentage, true));
                }
            }
            return super.select(viewer, parentElement, element);
        }
    }

    /**
     * Identity sentinel for the "no progress" entry; selecting it deletes the progress.
     */
    private static final Object NONE = new Object();

    private static final int MARKER_HEIGHT = 16;

    /**
     * Built once per tracker by getDefaultProgressComboInput and reused by every later combo this
     * tracker creates.
     */
    private List<Object> defaultProgressComboInput = null;

    public TaskTreeProgressEditableTracker(IFigure target, FigureCanvas canvas,
            TaskTreeItemPart host) {
        super(target, canvas, host);
    }

    @Override
    protected void edit() {
        editProgress();
    }

    private void editProgress() {
        final MComboViewer progressCombo = createProgressCombo(canvas);
        final Control control = progressCombo.getControl();
        locateEditor(control, target, canvas.getViewport());
        control.forceFocus();
        progressCombo.open();

        // When the combo has no popup list, no dispose listener is added and this method never
        // disposes the control.
        PopupFilteredList popupList = progressCombo.getPopupList();
        if (popupList != null) {
            popupList.getShell().addDisposeListener(new DisposeListener() {
                public void widgetDisposed(DisposeEvent e) {
                    preCancelEditing();
                    // Disposal is deferred with asyncExec so that it runs after the shell's
                    // dispose handling. It is skipped if the control is already gone.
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

    private MComboViewer createProgressCombo(Composite parent) {
        MComboViewer progressCombo = new MComboViewer(parent, 1024);
        progressCombo.setEmptySelectionImitation(this);
        progressCombo.getControl().setBackground(parent.getBackground());
        progressCombo.setContentProvider(new ArrayContentProvider());
        progressCombo.setLabelProvider(new ProgressComboLabelProvider());
        // This filter lets typed numbers pick out the matching percentage marker in the popup.
        progressCombo.setPatternFilter(new ProgressPatternFilter());
        progressCombo.setInput(getDefaultProgressComboInput());

        progressCombo.addSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event) {
                if (topic == null)
                    return;
                changeProgressByMarker(
                        ((IStructuredSelection) event.getSelection())
                                .getFirstElement());
            }
        });
        // Selections outside the input list, such as a String or an Integer, are handled by the
        // last branch of changeProgressByMarker.
        progressCombo.setPermitsUnprovidedElement(true);
        return progressCombo;
    }

    private List<Object> getDefaultProgressComboInput() {
        // The group's markers are copied, so removing "task-pause" and inserting NONE at index 0
        // leave the marker group itself unchanged, and NONE is the first entry.
        if (defaultProgressComboInput == null) {
            IMarkerSheet sheet = MindMapUI.getResourceManager()
                    .getSystemMarkerSheet();
            defaultProgressComboInput = new ArrayList<Object>(sheet
                    .findMarkerGroup("taskMakers").getMarkers()); //$NON-NLS-1$
            defaultProgressComboInput
                    .remove(sheet.findMarker("task-pause")); //$NON-NLS-1$
            defaultProgressComboInput.add(0, NONE);
        }
        return defaultProgressComboInput;
    }

    private void changeProgressByMarker(Object selection) {
        if (selection == NONE) {
            deleteProgress();
        } else if (selection instanceof IMarker) {
            // A marker selection needs both a command stack and a topic. The marker's id gives the
            // percentage that is passed along with the marker.
            if (getCommandStack() == null || topic == null)
                return;
            IMarker marker = (IMarker) selection;
            String markerId = marker.getId();
            int percentage = TaskInfoUtils.getPercentage(markerId);
            changeProgress(percentage, marker);
        } else {
            // Any other selection, such as typed text or a number, goes through percentage
            // parsing.
            changeProgressByPercentage(selection);
        }
    }

    private void changeProgressByPercentage(Object selection) {
        if (selection instanceof String) {
            String string = (String) selection;
            // Text is cut at the first '%' and trimmed, so "30%" and " 30 " both give 30. Text
            // that does not parse is ignored and changes nothing.
            int i = string.indexOf('%');
            if (i >= 0) {
                string = string.substring(0, i);
            }
            string = string.trim();
            try {
                int percentage = Integer.parseInt(string);
                changeProgress(percentage);
            } catch (NumberFormatException e) {
            }
        } else if (selection instanceof Integer) {
            // An Integer is used as it is; this method does no range check.
            changeProgress(((Integer) selection).intValue());
        }
    }

    private void changeProgress(int value) {
        // Pairs the value with the percentage marker TaskInfoUtils finds for it, so a typed value
        // is stored with a marker, just as a chosen marker is.
        changeProgress(value, TaskInfoUtils
                .findPercentageMarker(value, true));
    }

    private void changeProgress(int value, IMarker marker) {
        TaskInfoUtils.changeProgress(topic, getCommandStack(), value, marker);
    }

    private void deleteProgress() {
        TaskInfoUtils.deleteProgress(topic, getCommandStack());
    }

}
