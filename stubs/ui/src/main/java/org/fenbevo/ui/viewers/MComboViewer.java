// Host stand-in: the host's combo viewer, a label that drops down a menu or a filtered popup list.
package org.fenbevo.ui.viewers;

import java.util.Collections;
import java.util.List;

import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Widget;
import org.fenbevo.ui.dialogs.PopupFilteredList;

/**
 * A single-choice viewer shown as a label with the chosen element's text and image. Clicking it,
 * or calling open, drops down the elements: as a menu, or, with the style bit 1 &lt;&lt; 10, as a
 * popup list with a filter field. Picking an element selects it and tells the selection listeners,
 * as does setSelection. With no selection the label shows the empty-selection imitation.
 */
public class MComboViewer extends StructuredViewer {

    /**
     * The style bit that asks for the filtered popup list instead of the menu.
     */
    private static final int FILTERED = 1 << 10;

    private final int style;

    private final CLabel control;

    private Object selection = null;

    private Object emptySelectionImitation = null;

    private PopupFilteredList.PatternFilter patternFilter = null;

    private boolean permitsUnprovidedElement = false;

    private PopupFilteredList popupList = null;

    private Menu menu = null;

    public MComboViewer(Composite parent, int style) {
        this.style = style;
        control = new CLabel(parent, SWT.NONE);
        hookControl(control);
        control.addListener(SWT.MouseDown, new Listener() {
            public void handleEvent(Event event) {
                open();
            }
        });
    }

    @Override
    public Control getControl() {
        return control;
    }

    /**
     * The element whose text and colours the label shows while nothing is selected.
     */
    public void setEmptySelectionImitation(Object element) {
        this.emptySelectionImitation = element;
        refreshControl();
    }

    public void setPatternFilter(PopupFilteredList.PatternFilter patternFilter) {
        this.patternFilter = patternFilter;
    }

    /**
     * Lets an element that is not among the input's elements, such as text typed in the popup's
     * filter field, become the selection.
     */
    public void setPermitsUnprovidedElement(boolean permits) {
        this.permitsUnprovidedElement = permits;
    }

    public void setHandleVerticalPaddings(int top, int bottom) {
        control.setTopMargin(top);
        control.setBottomMargin(bottom);
    }

    /**
     * @return the popup list opened last, or <code>null</code> when none is open
     */
    public PopupFilteredList getPopupList() {
        return popupList;
    }

    /**
     * @return the menu opened last, or <code>null</code> before the first one
     */
    public Menu getMenu() {
        return menu;
    }

    /**
     * Drops down the elements below the label.
     */
    public void open() {
        if (control.isDisposed())
            return;
        if ((style & FILTERED) != 0) {
            openPopupList();
        } else {
            openMenu();
        }
    }

    private void openPopupList() {
        if (popupList != null)
            return;
        final PopupFilteredList list = createPopupList();
        if (list == null)
            return;
        list.setLocation(control.toDisplay(0, control.getSize().y));
        popupList = list;
        list.open();
        if (list.getShell() != null) {
            list.getShell().addListener(SWT.Dispose, new Listener() {
                public void handleEvent(Event event) {
                    if (popupList == list)
                        popupList = null;
                }
            });
        } else {
            popupList = null;
        }
    }

    /**
     * Makes the popup list filled with this viewer's elements; picking one selects it.
     * Subclasses may make another kind of list and fill it with refreshPopupList.
     */
    protected PopupFilteredList createPopupList() {
        PopupFilteredList list = new PopupFilteredList(getControl().getShell());
        refreshPopupList(list);
        list.addOpenListener(new IOpenListener() {
            public void open(OpenEvent event) {
                setSelection(event.getSelection());
            }
        });
        return list;
    }

    /**
     * Gives the list this viewer's shown elements, label provider, pattern filter and selection.
     */
    protected void refreshPopupList(PopupFilteredList list) {
        IBaseLabelProvider labelProvider = getLabelProvider();
        list.setLabelProvider(labelProvider instanceof ILabelProvider ? (ILabelProvider) labelProvider
                : null);
        list.setInput(getFilteredChildren(getInput()));
        if (patternFilter != null)
            list.setPatternFilter(patternFilter);
        list.setPermitsUnprovidedElement(permitsUnprovidedElement);
        list.setSelection(getSelection());
    }

    private void openMenu() {
        if (menu != null && !menu.isDisposed())
            menu.dispose();
        menu = new Menu(control);
        for (final Object element : getFilteredChildren(getInput())) {
            MenuItem item = new MenuItem(menu, SWT.PUSH);
            item.setText(getText(element));
            if (getLabelProvider() instanceof ILabelProvider) {
                item.setImage(((ILabelProvider) getLabelProvider())
                        .getImage(element));
            }
            item.addListener(SWT.Selection, new Listener() {
                public void handleEvent(Event event) {
                    setSelection(new StructuredSelection(element));
                }
            });
        }
        menu.setLocation(control.toDisplay(0, control.getSize().y));
        menu.setVisible(true);
    }

    private String getText(Object element) {
        if (getLabelProvider() instanceof ILabelProvider) {
            String text = ((ILabelProvider) getLabelProvider()).getText(element);
            return text == null ? "" : text; //$NON-NLS-1$
        }
        return element == null ? "" : element.toString(); //$NON-NLS-1$
    }

    private boolean isProvided(Object element) {
        for (Object child : getFilteredChildren(getInput())) {
            if (equals(child, element))
                return true;
        }
        return false;
    }

    private void refreshControl() {
        if (control.isDisposed())
            return;
        Object shown = selection != null ? selection : emptySelectionImitation;
        if (shown == null) {
            control.setText(""); //$NON-NLS-1$
            control.setImage(null);
            return;
        }
        control.setText(getText(shown));
        if (getLabelProvider() instanceof ILabelProvider) {
            control.setImage(((ILabelProvider) getLabelProvider())
                    .getImage(shown));
        }
        if (getLabelProvider() instanceof IColorProvider) {
            control.setForeground(((IColorProvider) getLabelProvider())
                    .getForeground(shown));
        }
    }

    @Override
    protected void inputChanged(Object input, Object oldInput) {
        if (selection != null && !permitsUnprovidedElement
                && !isProvided(selection)) {
            selection = null;
        }
        refreshControl();
    }

    @Override
    protected Widget doFindInputItem(Object element) {
        return equals(element, getRoot()) ? control : null;
    }

    @Override
    protected Widget doFindItem(Object element) {
        return selection != null && equals(element, selection) ? control
                : null;
    }

    @Override
    protected void doUpdateItem(Widget item, Object element, boolean fullMap) {
        refreshControl();
    }

    @Override
    protected List getSelectionFromWidget() {
        return selection == null ? Collections.EMPTY_LIST : Collections
                .singletonList(selection);
    }

    @Override
    protected void internalRefresh(Object element) {
        refreshControl();
    }

    @Override
    public void reveal(Object element) {
    }

    @Override
    protected void setSelectionToWidget(List l, boolean reveal) {
        Object element = l == null || l.isEmpty() ? null : l.get(0);
        if (element != null && !permitsUnprovidedElement
                && !isProvided(element)) {
            element = null;
        }
        selection = element;
        refreshControl();
    }

}
