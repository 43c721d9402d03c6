/*
 * Shows the current cloud folder as two stacked gallery viewers inside one scrolled form: a folder
 * section and a map section that share one SpaceCollaborativeEngine. doCreateControl builds both
 * sections and hides their own scroll bars so the outer form does the scrolling. On every resize,
 * each section's width hint is set from the form's client area before the form reflows. The viewer
 * last clicked is the current viewer and is handed to the dashboard context as its selection
 * provider. Selection events from either viewer are kept in one field, which refresh reapplies to
 * the current viewer after resorting both viewers by the persisted sort type.
 */
package org.fenbevo.ui.internal.seawind.dashboard;

import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.fenbevo.gef.ui.internal.SpaceCollaborativeEngine;
import org.fenbevo.seawind.internal.core.SeawindFolder;
import org.fenbevo.ui.forms.WidgetFactory;
import org.fenbevo.ui.gallery.GalleryViewer;
import org.fenbevo.ui.internal.dashboard.pages.IDashboardContext;
import org.fenbevo.ui.internal.seawind.SeawindFolderManager;
import org.fenbevo.ui.internal.seawind.SeawindLibrary;
import org.fenbevo.ui.views.Page;

public class CloudMapFolderGridPage extends Page {

    private IDashboardContext context;

    private SeawindLibrary library;

    private ScrolledForm container;

    private CloudFolderPageSection folderSection;

    private CloudMapPageSection mapSection;

    /**
     * Viewer that has focus and serves as the context's selection provider; it starts as the map
     * viewer and is set to null when the form is disposed.
     */
    private GalleryViewer currentViewer;

    /**
     * Last non-null selection reported by either viewer's listener; refresh reapplies it to
     * currentViewer.
     */
    private ISelection selection;

    public CloudMapFolderGridPage(IDashboardContext context,
            SeawindLibrary library) {
        super();
        this.context = context;
        this.library = library;
    }

    @Override
    public Control doCreateControl(Composite parent) {
        // The form is created and hooked before the sections, because both sections are built
        // inside the form's body.
        this.container = createContainer(parent, SWT.WRAP);
        // Each resize of the form recomputes the sections' width hints through relayout.
        hookControl(container);
        container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        container.setBackground(parent.getBackground());
        container.setForeground(parent.getForeground());
        Composite content = container.getBody();

        // A single engine instance is shared by both sections.
        SpaceCollaborativeEngine spaceCollaborativeEngine = new SpaceCollaborativeEngine();
        folderSection = new CloudFolderPageSection(context, library, content,
                spaceCollaborativeEngine);
        mapSection = new CloudMapPageSection(context, library, content,
                spaceCollaborativeEngine);

        // The inner canvases never scroll; the surrounding ScrolledForm scrolls the whole page
        // instead.
        hookNestedViewerControl(folderSection.getViewer());
        hookNestedViewerControl(mapSection.getViewer());

        // The map viewer is the initial focus and selection provider until the user clicks the
        // folder section.
        currentViewer = mapSection.getViewer();
        context.setSelectionProvider(currentViewer);

        //Redirect child's selection to current page
        folderSection.getViewer()
                .addSelectionChangedListener(new ISelectionChangedListener() {
                    @Override
                    public void selectionChanged(SelectionChangedEvent event) {
                        ISelection sel = event.getSelection();
                        // Null selections are ignored, so the last real selection is kept.
                        if (sel != null) {
                            selection = sel;
                        }
                    }
                });

        mapSection.getViewer()
                .addSelectionChangedListener(new ISelectionChangedListener() {
                    @Override
                    public void selectionChanged(SelectionChangedEvent event) {
                        ISelection sel = event.getSelection();
                        if (sel != null) {
                            selection = sel;
                        }
                    }
                });

        // A mouse-down on either section moves focus to that section's viewer.
        mapSection.getControl().addMouseListener(new MouseAdapter() {
            public void mouseDown(MouseEvent e) {
                setViewerFocus(mapSection.getViewer());
            }
        });

        folderSection.getControl().addMouseListener(new MouseAdapter() {
            public void mouseDown(MouseEvent e) {
                setViewerFocus(folderSection.getViewer());
            }
        });
        // Clearing currentViewer on dispose makes getAdapter fall back to the superclass and makes
        // refresh skip reapplying the selection.
        container.addDisposeListener(new DisposeListener() {

            @Override
            public void widgetDisposed(DisposeEvent e) {
                currentViewer = null;
            }
        });

        // Applies the persisted sort order to both viewers before the control is returned.
        refresh();
        return container;
    }

    /**
     * Does nothing when the viewer is already current or is null. Otherwise it empties the
     * previous viewer's selection so only one section shows a selection, then registers the new
     * viewer with the context.
     */
    private void setViewerFocus(GalleryViewer viewer) {
        if (currentViewer == viewer || viewer == null)
            return;
        if (currentViewer != null)
            currentViewer.setSelection(StructuredSelection.EMPTY);
        currentViewer = viewer;
        context.setSelectionProvider(currentViewer);

    }

    /**
     * Creates the form with its own WidgetFactory, which lives exactly as long as the form because
     * the form's dispose listener disposes it.
     */
    private ScrolledForm createContainer(Composite parent, int style) {
        WidgetFactory factory = new WidgetFactory(parent.getDisplay());

        ScrolledForm container = factory.createScrolledForm(parent);
        configureContainer(container);

        container.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                factory.dispose();
            }
        });
        return container;
    }

    private void configureContainer(ScrolledForm container) {
        container.getBody().setLayout(createFormLayout());
        container.setMinWidth(1);
    }

    /**
     * Single column with no margins or vertical spacing, so the two sections stack edge to edge in
     * the body.
     */
    private Layout createFormLayout() {
        GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.verticalSpacing = 0;
        return layout;
    }

    private void hookControl(Control control) {
        control.addListener(SWT.Resize, new Listener() {
            public void handleEvent(Event event) {
                relayout();
            }
        });
    }

    /**
     * Gives both sections the form's current client width, then reflows with true so cached sizes
     * are recomputed with the new hints.
     */
    private void relayout() {
        int width = container.getClientArea().width;
        resetWidth(width, folderSection.getControl());
        resetWidth(width, mapSection.getControl());
        container.reflow(true);
    }

    /**
     * Only controls whose layout data is GridData are changed, and their parent must use a
     * GridLayout or the cast throws. Example: client width 800 with marginWidth 0 and marginLeft
     * and marginRight of 5 gives a widthHint of 790.
     */
    private void resetWidth(int width, Control control) {
        Object ld = control.getLayoutData();
        if (ld instanceof GridData) {
            GridData gd = ((GridData) ld);

            GridLayout gl = (GridLayout) control.getParent().getLayout();
            // fit the control into the parent's width minus its margins
            gd.widthHint = width - 2 * gl.marginWidth - gl.marginLeft
                    - gl.marginRight;
        }
    }

    /**
     * Turns off scrolling on the viewer's draw2d canvas and also disables and hides both of its
     * SWT scroll bars.
     */
    private void hookNestedViewerControl(final GalleryViewer viewer) {
        viewer.getCanvas().setScrollBarVisibility(FigureCanvas.NEVER);
        ScrollBar hBar = viewer.getCanvas().getHorizontalBar();
        hBar.setEnabled(false);
        hBar.setVisible(false);
        ScrollBar vBar = viewer.getCanvas().getVerticalBar();
        vBar.setEnabled(false);
        vBar.setVisible(false);
    }

    /**
     * Reloads inputs through update(null), then refresh reapplies the sort order and the stored
     * selection.
     */
    @Override
    public void update() {
        update(null);
        refresh();
    }

    @Override
    public void update(Object[] elements) {
        // A null array means a full reload: both sections get the SeawindFolder for the manager's
        // current folder path, and the form reflows to the new content size. Otherwise only the
        // given elements are updated in both viewers, and the input stays unchanged.
        if (elements == null) {
            SeawindFolderManager sfm = this.library.getSeawindFolderManager();
            String currentFolderPath = sfm.getCurrentFolderPath();
            SeawindFolder folder = sfm.getSeawindFolder(currentFolderPath);
            mapSection.setInput(folder);
            folderSection.setInput(folder);

            container.reflow(true);
        } else {
            mapSection.getViewer().update(elements);
            folderSection.getViewer().update(elements);
        }
    }

    @Override
    public void refresh() {
        // The sections exist only after doCreateControl, so refresh does nothing before then.
        if (folderSection == null || mapSection == null)
            return;
        // An unset or empty persisted sort type falls back to the key "by_modification_time_desc".
        String type = context.getPersistedState("sort_type"); //$NON-NLS-1$
        if (null == type || "".equals(type)) //$NON-NLS-1$
            type = "by_modification_time_desc"; //$NON-NLS-1$
        // Both viewers get the same comparator type, so the two sections sort alike.
        folderSection.getViewer()
                .setComparator(CloudComparator.getComparatorAsType(type));
        mapSection.getViewer()
                .setComparator(CloudComparator.getComparatorAsType(type));
        folderSection.getViewer().refresh();
        mapSection.getViewer().refresh();

        // The stored selection may have come from either viewer, but it is reapplied only to the
        // focused one.
        if (null != selection && null != currentViewer) {
            currentViewer.setSelection(selection);
        }
    }

    /**
     * Resolves against the current viewer first: the viewer itself if it is of the requested type,
     * otherwise whatever the viewer adapts to. It falls back to Page's adapter when there is no
     * current viewer or neither yields a result.
     */
    @Override
    public <T> T getAdapter(Class<T> adapter) {
        if (currentViewer != null) {
            if (adapter.isAssignableFrom(currentViewer.getClass())) {
                return adapter.cast(currentViewer);
            }
            T obj = (T) currentViewer.getAdapter(adapter);
            if (obj != null) {
                return obj;
            }
        }
        return super.getAdapter(adapter);
    }

}
