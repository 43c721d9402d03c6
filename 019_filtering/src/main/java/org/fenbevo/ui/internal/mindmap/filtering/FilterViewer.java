package org.fenbevo.ui.internal.mindmap.filtering;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.HyperlinkGroup;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;
import org.eclipse.ui.part.PageBook;
import org.fenbevo.gef.IGraphicalViewer;
import org.fenbevo.ui.forms.WidgetFactory;

/**
 * Shows filter sections for one contributing graphical viewer. A page book switches between a "no
 * content" message and a content page, which is built on the first non-null viewer.
 */
public class FilterViewer implements IPropertyFilterListener {

    private static final int PAGE_NO_CONTENT = 0;

    private static final int PAGE_CONTENT = 1;

    private IGraphicalViewer contributingViewer = null;

    private WidgetFactory factory;

    private PageBook pageBook;

    private Composite emptyPage;

    private Composite contentPage;

    private Control showAllControl;

    private ScrolledForm contentForm;

    /**
     * Controls only the in-page Show All hyperlink. When false, showAllControl stays null and only
     * the container's action reflects the filter state.
     */
    private boolean showToolBar;

    private List<FilterSection> sections;

    private IFilterViewerContainer container;

    private FilterService filterService;

    /**
     * True while a deferred service lookup and relayout is queued. Several viewer changes before
     * it runs collapse into one run.
     */
    private boolean schedulingReflow = false;

    public FilterViewer(boolean showToolBar) {
        this.showToolBar = showToolBar;
    }

    public IFilterViewerContainer getContainer() {
        return container;
    }

    public void setContainer(IFilterViewerContainer container) {
        this.container = container;
    }

    /**
     * Sections must be added before the content page is first shown. Later sections get no
     * control, because createContentPage runs only once.
     */
    public void addSection(FilterSection section) {
        if (sections == null)
            sections = new ArrayList<FilterSection>();
        sections.add(section);
        section.setContainer(this);
    }

    public void createControl(Composite parent) {
        factory = new WidgetFactory(parent.getDisplay());
        factory.getHyperlinkGroup().setHyperlinkUnderlineMode(
                HyperlinkGroup.UNDERLINE_HOVER);

        pageBook = new PageBook(parent, SWT.NONE);
        pageBook.setBackground(parent.getDisplay().getSystemColor(
                SWT.COLOR_LIST_BACKGROUND));
        // Disposing the page book frees the factory and nulls pageBook, so a queued reflow or
        // showPage afterwards skips the widgets.
        pageBook.addDisposeListener(new DisposeListener() {

            public void widgetDisposed(DisposeEvent e) {
                handleDispose();
            }
        });

        createEmptyPage(pageBook);
        pageBook.showPage(emptyPage);
    }

    private void createEmptyPage(Composite parent) {
        emptyPage = new Composite(parent, SWT.NONE);
        emptyPage.setBackground(parent.getBackground());
        FillLayout layout = new FillLayout();
        layout.marginWidth = 10;
        layout.marginHeight = 10;
        emptyPage.setLayout(layout);
        Label label = new Label(emptyPage, SWT.WRAP);
        label.setBackground(emptyPage.getBackground());
        label.setText(Messages.NoContent_message);
        // The Color is an allocated resource, so it is freed together with the label.
        Color fg = new Color(parent.getDisplay(), 64, 64, 64);
        label.setForeground(fg);
        label.addDisposeListener(new DisposeListener() {

            public void widgetDisposed(DisposeEvent e) {
                fg.dispose();
            }
        });
    }

    private void createContentPage(Composite parent) {
        contentPage = factory.createComposite(parent, SWT.NO_FOCUS);
        GridLayout glayout = new GridLayout();
        glayout.marginWidth = 0;
        glayout.marginHeight = 0;
        glayout.horizontalSpacing = 0;
        glayout.verticalSpacing = 0;
        contentPage.setLayout(glayout);
        if (showToolBar)
            createToolBar(contentPage);

        contentForm = factory.createScrolledForm(contentPage);
        contentForm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        Composite body = contentForm.getBody();
        TableWrapLayout tlayout = new TableWrapLayout();
        tlayout.verticalSpacing = 15;
        body.setLayout(tlayout);

        if (sections != null) {
            for (FilterSection section : sections) {
                section.createSectionControl(body, factory);
                section.getControl().setLayoutData(new TableWrapData(
                        TableWrapData.FILL_GRAB, TableWrapData.TOP));
            }
        }

        // Sync the Show All state with the filters the sections already carry.
        updateControls();
    }

    private Control createToolBar(Composite parent) {
        Composite toolBar = factory.createComposite(parent, SWT.NO_FOCUS);
        TableWrapLayout tlayout = new TableWrapLayout();
        tlayout.horizontalSpacing = 10;
        tlayout.numColumns = 1;
        toolBar.setLayout(tlayout);

        showAllControl = createShowAllControl(toolBar);
        showAllControl.setLayoutData(new TableWrapData());

        return toolBar;
    }

    protected Control createShowAllControl(Composite parent) {
        String text = Messages.ShowAll_text;
        Hyperlink link = factory.createHyperlink(parent, text, SWT.NONE);
        link.setToolTipText(Messages.ShowAll_toolTip);

        link.addHyperlinkListener(new HyperlinkAdapter() {
            @Override
            public void linkActivated(HyperlinkEvent e) {
                handleShowAll();
            }
        });

        return link;
    }

    /**
     * Clears every section's filter. The enabled state follows through filterChanged from the
     * service.
     */
    public void handleShowAll() {
        if (sections == null)
            return;

        for (FilterSection section : sections) {
            section.removeFilter();
        }
    }

    protected void handleDispose() {
        if (factory != null) {
            factory.dispose();
            factory = null;
        }
        pageBook = null;
    }

    public Control getControl() {
        return pageBook;
    }

    public IGraphicalViewer getContributingViewer() {
        return contributingViewer;
    }

    public void setContributingViewer(IGraphicalViewer contributingViewer) {
        IGraphicalViewer oldViewer = this.contributingViewer;
        this.contributingViewer = contributingViewer;
        contributingViewerChanged(oldViewer, contributingViewer);
    }

    private void contributingViewerChanged(IGraphicalViewer oldViewer,
            IGraphicalViewer newViewer) {
        if (sections != null) {
            for (FilterSection section : sections) {
                section.setContributingViewer(newViewer);
            }
        }
        // The page switches immediately. The service lookup and layout wait for the async run.
        showPage(newViewer != null ? PAGE_CONTENT : PAGE_NO_CONTENT);

        if (schedulingReflow)
            return;

        // Display.getCurrent() is null off the UI thread, so this method must run on the UI
        // thread.
        Display.getCurrent().asyncExec(new Runnable() {
            public void run() {
                // Uses the viewer current at run time, not newViewer, so the last of several
                // queued changes wins.
                setFilterService(findFilterService(getContributingViewer()));
                if (contentPage != null && !contentPage.isDisposed()) {
                    contentPage.layout();
                }
                if (pageBook != null && !pageBook.isDisposed()) {
                    reflow();
                }
                schedulingReflow = false;
            }
        });
        // Set after posting, which is safe because the runnable only runs later on this same
        // thread.
        schedulingReflow = true;
    }

    /**
     * Unregister from the old service first so only one service ever notifies this viewer. The
     * state is refreshed even when the service is null.
     */
    private void setFilterService(FilterService service) {
        if (filterService != null) {
            filterService.removeFilterListener(this);
        }
        filterService = service;
        if (filterService != null) {
            filterService.addFilterListener(this);
        }
        updateControls();
    }

    private FilterService findFilterService(IGraphicalViewer viewer) {
        if (viewer == null)
            return null;

        return (FilterService) viewer.getService(FilterService.class);
    }

    private void updateControls() {
        boolean hasFilter = hasFilter();
        if (showAllControl != null && !showAllControl.isDisposed()) {
            if (showAllControl != null) {
                showAllControl.setEnabled(hasFilter);
                Display d = showAllControl.getDisplay();
                showAllControl.setForeground(hasFilter ? d
                        .getSystemColor(SWT.COLOR_LIST_FOREGROUND) : d
                        .getSystemColor(SWT.COLOR_GRAY));
            }
        }
        if (container != null) {
            container.updateActions(hasFilter);
        }
    }

    public void reflow() {
        if (contentForm != null && !contentForm.isDisposed()) {
            contentForm.reflow(true);
        }
    }

    /**
     * No sections, or none with a filter, means nothing to show all.
     */
    private boolean hasFilter() {
        if (sections == null || sections.isEmpty())
            return false;

        for (FilterSection section : sections) {
            if (section.hasFilter()) {
                return true;
            }
        }
        return false;
    }

    private void showPage(int pageId) {
        if (pageBook == null || pageBook.isDisposed())
            return;

        if (pageId == PAGE_CONTENT) {
            // First time content is needed: build it, then refresh the sections. They already hold
            // the new viewer, set by contributingViewerChanged.
            if (contentPage == null) {
                createContentPage(pageBook);
                if (sections != null) {
                    for (FilterSection section : sections) {
                        section.refresh();
                    }
                }
            }
            pageBook.showPage(contentPage);
        } else if (pageId == PAGE_NO_CONTENT) {
            pageBook.showPage(emptyPage);
        }
    }

    public void filterChanged(PropertyFilter filter) {
        updateControls();
    }

}
