// Host stand-in: the host's popup list with a filter field, handing on to a JFace popup dialog.
package org.fenbevo.ui.dialogs;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.PopupDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ContentViewer;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;

/**
 * A popup with a filter field above a list. Typing filters the list through the pattern filter;
 * a double click or Enter on an element tells the open listeners of it and closes the popup.
 * Enter in the filter field opens the selected or first shown element, or, when unprovided
 * elements are permitted and nothing is shown, the typed text itself.
 */
public class PopupFilteredList extends PopupDialog {

    /**
     * Shows an element when its label text contains the typed pattern, case ignored. An empty
     * pattern shows every element.
     */
    public static class PatternFilter extends ViewerFilter {

        private String patternText = null;

        public void setPattern(String patternText) {
            this.patternText = patternText;
        }

        /**
         * @return the typed pattern, or <code>null</code> when nothing is typed
         */
        public String getPatternText() {
            return patternText;
        }

        @Override
        public boolean select(Viewer viewer, Object parentElement,
                Object element) {
            if (patternText == null || patternText.length() == 0)
                return true;

            String text = null;
            if (viewer instanceof ContentViewer) {
                IBaseLabelProvider labelProvider = ((ContentViewer) viewer)
                        .getLabelProvider();
                if (labelProvider instanceof ILabelProvider) {
                    text = ((ILabelProvider) labelProvider).getText(element);
                }
            }
            if (text == null)
                text = String.valueOf(element);
            return text.toLowerCase().contains(patternText.toLowerCase());
        }

    }

    /**
     * Hands on to the given label provider without disposing it with the popup, so one provider
     * can serve the popup and its owner.
     */
    private static class DelegatingLabelProvider extends LabelProvider
            implements IColorProvider {

        private final ILabelProvider delegate;

        DelegatingLabelProvider(ILabelProvider delegate) {
            this.delegate = delegate;
        }

        @Override
        public String getText(Object element) {
            return delegate == null ? String.valueOf(element)
                    : delegate.getText(element);
        }

        @Override
        public Image getImage(Object element) {
            return delegate == null ? null : delegate.getImage(element);
        }

        public Color getForeground(Object element) {
            return delegate instanceof IColorProvider ? ((IColorProvider) delegate)
                    .getForeground(element) : null;
        }

        public Color getBackground(Object element) {
            return delegate instanceof IColorProvider ? ((IColorProvider) delegate)
                    .getBackground(element) : null;
        }

    }

    private final List<IOpenListener> openListeners = new ArrayList<IOpenListener>();

    private IStructuredContentProvider contentProvider = ArrayContentProvider
            .getInstance();

    private ILabelProvider labelProvider = null;

    private Object input = null;

    private PatternFilter patternFilter = new PatternFilter();

    private ISelection selection = StructuredSelection.EMPTY;

    private boolean permitsUnprovidedElement = false;

    private Point location = null;

    private Text filterText;

    private TableViewer tableViewer;

    public PopupFilteredList(Shell parent) {
        super(parent, PopupDialog.INFOPOPUPRESIZE_SHELLSTYLE, true, false,
                false, false, false, null, null);
    }

    public void addOpenListener(IOpenListener listener) {
        if (!openListeners.contains(listener))
            openListeners.add(listener);
    }

    public void setContentProvider(IStructuredContentProvider contentProvider) {
        this.contentProvider = contentProvider;
        if (tableViewer != null)
            tableViewer.setContentProvider(contentProvider);
    }

    public void setLabelProvider(ILabelProvider labelProvider) {
        this.labelProvider = labelProvider;
        if (tableViewer != null)
            tableViewer.setLabelProvider(new DelegatingLabelProvider(
                    labelProvider));
    }

    public void setInput(Object input) {
        this.input = input;
        if (tableViewer != null)
            tableViewer.setInput(input);
    }

    public void setPatternFilter(PatternFilter patternFilter) {
        this.patternFilter = patternFilter == null ? new PatternFilter()
                : patternFilter;
        if (tableViewer != null)
            tableViewer.setFilters(this.patternFilter);
    }

    /**
     * Selects the element in the list when it is shown.
     */
    public void setSelection(ISelection selection) {
        this.selection = selection == null ? StructuredSelection.EMPTY
                : selection;
        if (tableViewer != null)
            tableViewer.setSelection(this.selection, true);
    }

    /**
     * Lets Enter in the filter field open the typed text when no element is shown.
     */
    public void setPermitsUnprovidedElement(boolean permits) {
        this.permitsUnprovidedElement = permits;
    }

    /**
     * Places the popup's top left corner at the display point; by default the popup goes where
     * JFace puts it.
     */
    public void setLocation(Point location) {
        this.location = location;
    }

    @Override
    protected Point getDefaultLocation(Point initialSize) {
        if (location != null)
            return location;
        return super.getDefaultLocation(initialSize);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite composite = (Composite) super.createDialogArea(parent);
        GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = 2;
        layout.marginHeight = 2;
        composite.setLayout(layout);

        filterText = new Text(composite, SWT.SINGLE | SWT.BORDER);
        filterText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
                false));
        filterText.addListener(SWT.Modify, new Listener() {
            public void handleEvent(Event event) {
                patternFilter.setPattern(filterText.getText());
                tableViewer.refresh();
                selectFirstShown();
            }
        });
        filterText.addListener(SWT.KeyDown, new Listener() {
            public void handleEvent(Event event) {
                if (event.keyCode == SWT.ARROW_DOWN) {
                    tableViewer.getTable().setFocus();
                    event.doit = false;
                }
            }
        });
        filterText.addListener(SWT.DefaultSelection, new Listener() {
            public void handleEvent(Event event) {
                openFromFilter();
            }
        });

        tableViewer = new TableViewer(composite, SWT.SINGLE | SWT.V_SCROLL
                | SWT.FULL_SELECTION);
        Table table = tableViewer.getTable();
        GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
        data.heightHint = table.getItemHeight() * 8;
        data.widthHint = 200;
        table.setLayoutData(data);
        tableViewer.setContentProvider(contentProvider);
        tableViewer.setLabelProvider(new DelegatingLabelProvider(labelProvider));
        tableViewer.setFilters(patternFilter);
        tableViewer.setInput(input);
        tableViewer.setSelection(selection, true);
        table.addListener(SWT.DefaultSelection, new Listener() {
            public void handleEvent(Event event) {
                ISelection sel = tableViewer.getSelection();
                if (!sel.isEmpty())
                    openAndClose(sel);
            }
        });
        table.addListener(SWT.MouseUp, new Listener() {
            public void handleEvent(Event event) {
                if (table.getItem(new Point(event.x, event.y)) != null) {
                    ISelection sel = tableViewer.getSelection();
                    if (!sel.isEmpty())
                        openAndClose(sel);
                }
            }
        });
        return composite;
    }

    @Override
    protected Control getFocusControl() {
        return filterText;
    }

    private void selectFirstShown() {
        Object first = tableViewer.getElementAt(0);
        tableViewer.setSelection(first == null ? StructuredSelection.EMPTY
                : new StructuredSelection(first), true);
    }

    private void openFromFilter() {
        IStructuredSelection sel = (IStructuredSelection) tableViewer
                .getSelection();
        if (sel.isEmpty()) {
            Object first = tableViewer.getElementAt(0);
            if (first != null) {
                sel = new StructuredSelection(first);
            } else if (permitsUnprovidedElement
                    && filterText.getText().length() > 0) {
                sel = new StructuredSelection(filterText.getText());
            }
        }
        if (!sel.isEmpty())
            openAndClose(sel);
    }

    private void openAndClose(ISelection sel) {
        fireOpen(sel);
        close();
    }

    /**
     * Tells every open listener that the selection was opened.
     */
    protected void fireOpen(ISelection sel) {
        OpenEvent event = new OpenEvent(tableViewer, sel);
        for (IOpenListener listener : new ArrayList<IOpenListener>(
                openListeners)) {
            listener.open(event);
        }
    }

}
