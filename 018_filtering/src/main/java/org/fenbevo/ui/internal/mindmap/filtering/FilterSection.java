/*
 * Base class for the sections of a filter viewer. Each section builds a titled section containing
 * an optional message and a check list. It keeps the checks in step with a PropertyFilter, which
 * the subclass finds on the contributing viewer. refresh resolves that filter, moves the listener
 * to it and fills the list from getAllPropertyFilters. Checking or unchecking a row adds or
 * removes that element in the filter, and filterChanged re-derives the checks from the filter's
 * set. Disposing the section drops the listener.
 */
package org.fenbevo.ui.internal.mindmap.filtering;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;
import org.fenbevo.gef.IGraphicalViewer;
import org.fenbevo.ui.forms.WidgetFactory;

/**
 * A section of a FilterViewer: a message and a check list of the properties (e.g. marker ids) that
 * the contributing viewer's sheet uses. A checked property is one the section's filter lets pass.
 */
public abstract class FilterSection implements IPropertyFilterListener {

    /**
     * Style bits added to those of the check list.
     */
    private final int listStyle;

    /**
     * The style is read through getSectionStyle only when the control is created, so changing it
     * afterwards does not affect an existing section.
     */
    private int sectionStyle = Section.TITLE_BAR;

    /**
     * A title set before createSectionControl is kept here and applied when the section is made.
     */
    private String title = null;

    private FilterViewer container = null;

    private IGraphicalViewer contributingViewer = null;

    /**
     * The filter this section listens to. It is null while there is no contributing viewer or the
     * subclass finds none.
     */
    private PropertyFilter filter = null;

    private Section section = null;

    private CheckboxTableViewer list = null;

    public FilterSection() {
        this(0);
    }

    public FilterSection(int listStyle) {
        this.listStyle = listStyle;
    }

    public void setTitle(String title) {
        this.title = title;
        if (section != null && !section.isDisposed())
            section.setText(title);
    }

    public void setContainer(FilterViewer container) {
        this.container = container;
    }

    public Control getControl() {
        return section;
    }

    public StructuredViewer getList() {
        return list;
    }

    public IGraphicalViewer getContributingViewer() {
        return contributingViewer;
    }

    public void setContributingViewer(IGraphicalViewer contributingViewer) {
        this.contributingViewer = contributingViewer;
        // Setting the viewer refreshes at once, which moves the listener to the new viewer's
        // filter even before any control exists.
        refresh();
    }

    protected int getSectionStyle() {
        return sectionStyle;
    }

    public void setSectionStyle(int sectionStyle) {
        this.sectionStyle = sectionStyle;
    }

    public void createSectionControl(Composite parent, WidgetFactory factory) {
        section = factory.createSection(parent, getSectionStyle());
        if (title != null)
            section.setText(title);
        Composite client = factory.createComposite(section);
        client.setLayout(new TableWrapLayout());
        createMessagePart(client, factory, getMessage(), false);
        list = CheckboxTableViewer.newCheckList(client, listStyle);
        factory.adapt(list.getControl(), false, false);
        list.getControl().setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB));
        // The input is an Object array, and the array content provider shows each element as one
        // row.
        list.setContentProvider(ArrayContentProvider.getInstance());
        list.setLabelProvider(new LabelProvider() {
            public Image getImage(Object element) {
                return getPropertyFilterImage(element);
            }

            public String getText(Object element) {
                return getPropertyFilterText(element);
            }
        });
        list.addCheckStateListener(new ICheckStateListener() {
            public void checkStateChanged(CheckStateChangedEvent event) {
                // With no filter, a check changes only how the row looks. The rows are re-derived
                // from a filter only on a later refresh.
                if (filter == null)
                    return;
                if (event.getChecked())
                    filter.addPropertyFilter(event.getElement());
                else
                    filter.removePropertyFilter(event.getElement());
            }
        });
        section.setClient(client);
        // On dispose, the section's listener is removed from the filter.
        section.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                handleDispose();
            }
        });
    }

    /**
     * A null message makes no part. With parseTags the message is form text whose hyperlinks go to
     * handleMessageHyperlink.
     */
    protected void createMessagePart(Composite parent, WidgetFactory factory, String message,
            boolean parseTags) {
        if (message == null)
            return;
        FormText text = factory.createFormText(parent, false);
        // The last argument, false, leaves URLs as plain text.
        text.setText(message, parseTags, false);
        text.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB));
        text.addHyperlinkListener(new HyperlinkAdapter() {
            public void linkActivated(HyperlinkEvent e) {
                handleMessageHyperlink(e);
            }
        });
    }

    /**
     * The default does nothing; subclasses whose message has links override this.
     */
    protected void handleMessageHyperlink(HyperlinkEvent e) {
    }

    protected String getMessage() {
        return null;
    }

    protected Image getPropertyFilterImage(Object element) {
        return null;
    }

    protected String getPropertyFilterText(Object element) {
        // Rows show the element's toString, or "null" for a null element.
        return String.valueOf(element);
    }

    protected void handleDispose() {
        setFilter(null);
    }

    /**
     * Follows the contributing viewer's filter and lists the properties its sheet uses.
     */
    public void refresh() {
        // The filter is resolved even when no list exists yet, so hasFilter and removeFilter act
        // on the current viewer before the control is made.
        setFilter(contributingViewer == null ? null : findFilter(contributingViewer));
        // Returns early if createSectionControl has not run yet or the list was disposed.
        if (list == null || list.getControl().isDisposed())
            return;
        list.setInput(contributingViewer == null ? new Object[0]
                : getAllPropertyFilters(contributingViewer));
        // Only elements that are in the filter's set are checked. An element of the set that is
        // absent from the list is not shown.
        updateCheckedElements();
        if (container != null)
            container.reflow();
    }

    private void setFilter(PropertyFilter newFilter) {
        // Skipping an unchanged filter keeps the listener from being removed and added again.
        if (newFilter == filter)
            return;
        if (filter != null)
            filter.removePropertyFilterListener(this);
        filter = newFilter;
        if (filter != null)
            filter.addPropertyFilterListener(this);
    }

    /**
     * The argument is ignored, and the rows are rechecked from the filter this section follows.
     */
    public void filterChanged(PropertyFilter filter) {
        updateCheckedElements();
    }

    private void updateCheckedElements() {
        if (list != null && !list.getControl().isDisposed())
            list.setCheckedElements(filter == null ? new Object[0]
                    : filter.getPropertyFilters().toArray());
    }

    public boolean hasFilter() {
        return filter != null && filter.hasFilter();
    }

    public void removeFilter() {
        // Without a filter, there is nothing to clear.
        if (filter != null)
            filter.removeAllPropertyFilters();
    }

    /**
     * Returns the filter of the given viewer that this section edits, or null if there is none.
     */
    protected abstract PropertyFilter findFilter(IGraphicalViewer viewer);

    /**
     * Returns every element the list offers for the viewer; the result becomes the list's input.
     */
    protected abstract Object[] getAllPropertyFilters(IGraphicalViewer viewer);

}
