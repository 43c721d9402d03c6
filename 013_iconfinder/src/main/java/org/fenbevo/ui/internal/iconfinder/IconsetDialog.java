/*
 * Shows a borderless popup with icons from the same iconset as a given icon, read from cached
 * details for the current search session, plus a link that promotes that iconset to a full search.
 * The constructor registers a listener with IconfinderCore for the session. Events from it are
 * posted to the UI thread and either refresh one gallery item or call updateAll, which swaps the
 * stack layout from the loading page to the content page. createDialogArea builds both pages, the
 * gallery viewer and its drag source, and uses getIcons to pick the first page. close removes the
 * listener the constructor added.
 */
package org.fenbevo.ui.internal.iconfinder;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fenbevo.verify.ui.VerifyUI20141031;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.jface.dialogs.PopupDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.json.JSONObject;
import org.fenbevo.gef.EditDomain;
import org.fenbevo.gef.util.Properties;
import org.fenbevo.ui.gallery.GalleryLayout;
import org.fenbevo.ui.gallery.GalleryNavigablePolicy;
import org.fenbevo.ui.gallery.GallerySelectTool;
import org.fenbevo.ui.gallery.GalleryViewer;
import org.fenbevo.ui.internal.iconfinder.model.Icon;
import org.fenbevo.ui.internal.iconfinder.model.Iconset;
import org.fenbevo.ui.resources.ColorUtils;

@SuppressWarnings("restriction")
public class IconsetDialog extends PopupDialog {

    /**
     * Children of contentContainer, whose StackLayout shows one of them at a time; updateAll later
     * switches topControl from loadingPage to contentPage.
     */
    private Composite loadingPage;
    private Composite contentPage;
    private Composite contentContainer;

    /**
     * Stays empty until getIcons has read the iconset details and sets the iconset name.
     */
    private Label iconsetNameLabel;

    private GalleryViewer viewer;

    /**
     * The icon whose iconset is shown; its id names the details file that getIcons reads.
     */
    private Icon icon;
    /**
     * Stays null until getIcons has read the details file; the view-all link passes it on as it
     * stands.
     */
    private String iconsetIdentifier;

    private IconfinderContainer root;
    private IconfinderListener iconfinderListener;

    /**
     * Anchor set by the open overloads; while null, getInitialLocation falls back to PopupDialog's
     * default placement.
     */
    private Rectangle aroundBounds = null;

    /**
     * Filled lazily from super, so controls added here keep their own foreground colour instead of
     * the one PopupDialog applies.
     */
    private List<Control> foregroundColorExclusions;
    private LocalResourceManager localResourceManager;

    public IconsetDialog(Shell parent, IconfinderContainer root, Icon icon) {
        // The popup takes focus on open, persists neither size nor location, and shows no menu,
        // title or info text; taking focus is what lets the Deactivate listener close it when the
        // user clicks elsewhere.
        super(parent, SWT.NO_TRIM, true, false, false, false, false, null, null);
        this.root = root;
        this.icon = icon;
        this.iconfinderListener = new IconfinderListener() {

            @Override
            public void handlerIconfinderEvent(final IconfinderEvent event) {
                // viewer is null until createDialogArea runs, so events that arrive earlier are
                // dropped; disposed controls are skipped as well.
                if (viewer != null) {
                    final Control control = viewer.getControl();
                    if (control == null || control.isDisposed())
                        return;
                    // asyncExec runs the refresh on the UI thread; disposal is checked again
                    // inside because the popup may close between posting and running.
                    control.getDisplay().asyncExec(new Runnable() {

                        @Override
                        public void run() {
                            if (control.isDisposed())
                                return;
                            // 1: a single icon changed, 2: the iconset details are ready
                            if (event.getType() == 1) {
                                updateItem((Icon) event.getSource());
                            } else if (event.getType() == 2) {
                                updateAll();
                            }
                        }
                    });
                }
            }
        };

        // Registered under the session id; close removes it under the same id.
        IconfinderCore.getInstance().addIconfinderListener(
                root.getSearchIconSessionId(), this.iconfinderListener);
    }

    @Override
    protected Point getInitialSize() {
        Point size = super.getInitialSize();
        // Whatever size the content asks for, the popup is at least 420 by 98 pixels.
        size.x = Math.max(size.x, 420);
        size.y = Math.max(size.y, 98);
        return size;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        this.contentContainer = new Composite(parent, SWT.NONE);
        // Images and colours from this manager are released when contentContainer is disposed, so
        // the label provider and the link colour need no manual disposal.
        localResourceManager = new LocalResourceManager(
                JFaceResources.getResources(), this.contentContainer);
        this.contentContainer.setLayoutData(
                new GridData(SWT.FILL, SWT.FILL, true, true));
        StackLayout layout = new StackLayout();
        this.contentContainer.setLayout(layout);

        loadingPage = new Composite(contentContainer, SWT.NONE);
        loadingPage.setLayout(new GridLayout());
        loadingPage.setLayoutData(
                new GridData(SWT.CENTER, SWT.CENTER, true, true));
        Label loadingLabel = new Label(loadingPage, SWT.NONE);
        loadingLabel.setLayoutData(
                new GridData(SWT.CENTER, SWT.CENTER, true, true));
        loadingLabel.setText(Messages.Iconfinder_LoadingState_label);

        contentPage = new Composite(this.contentContainer, SWT.NONE);
        GridLayout gridLayout = new GridLayout();
        gridLayout.marginHeight = 5;
        gridLayout.verticalSpacing = 0;
        contentPage.setLayout(gridLayout);
        contentPage
                .setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        this.iconsetNameLabel = new Label(contentPage, SWT.NONE);
        this.iconsetNameLabel
                .setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, true, true));

        Composite viewerContainer = new Composite(this.contentPage, SWT.NONE);
        // Two columns: the gallery strip on the left and the view-all link on the right.
        GridLayout viewerLayout = new GridLayout(2, false);
        viewerLayout.marginHeight = 0;
        viewerLayout.marginTop = 0;
        viewerContainer.setLayout(viewerLayout);
        viewerContainer.setLayoutData(
                new GridData(SWT.FILL, SWT.FILL, true, true));

        viewer = new GalleryViewer();
        configrateViewer(viewer);
        viewer.addOpenListener(new IOpenListener() {

            @Override
            public void open(OpenEvent event) {
            }
        });

        Control control = viewer.createControl(viewerContainer);
        control.setLayoutData(
                new GridData(SWT.FILL, SWT.CENTER, true, true));

        final Label viewAllLabel = new Label(viewerContainer, SWT.NONE);
        viewAllLabel.setLayoutData(
                new GridData(SWT.END, SWT.CENTER, true, true));
        // Excluded so the link keeps its blue foreground when PopupDialog colours the other
        // controls.
        getForegroundColorExclusions().add(viewAllLabel);
        viewAllLabel.addMouseTrackListener(new MouseTrackListener() {

            @Override
            public void mouseHover(MouseEvent e) {
            }

            @Override
            public void mouseExit(MouseEvent e) {
                viewAllLabel.setCursor(null);

            }

            @Override
            public void mouseEnter(MouseEvent e) {

                viewAllLabel.setCursor(viewAllLabel.getDisplay()
                        .getSystemCursor(SWT.CURSOR_HAND));

            }
        });
        viewAllLabel.setForeground(
                (Color) localResourceManager.get(ColorUtils.toDescriptor("#4A90E2"))); //$NON-NLS-1$
        viewAllLabel.setText(Messages.Iconfinder_ViewAll_ForIconset_label);
        viewAllLabel.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseDown(MouseEvent e) {
                // Makes the iconset the current search and then closes the popup.
                root.promoteToSearchIconset(iconsetIdentifier);
                IconsetDialog.this.close();
            }
        });

        createDragSource(control);
        // getIcons returns null when the details file is missing or unreadable; the loading page
        // then shows over an empty list until an iconset-ready event runs updateAll.
        List<Icon> icons = getIcons();
        if (icons != null) {
            viewer.setInput(icons);
            layout.topControl = contentPage;
        } else {
            viewer.setInput(Collections.EMPTY_LIST);
            layout.topControl = loadingPage;
        }
        // Close the popup once it loses focus.
        getShell().addListener(SWT.Deactivate, new Listener() {

            @Override
            public void handleEvent(Event event) {
                // Closing is deferred with asyncExec so the shell is not disposed while its own
                // Deactivate event is still being dispatched.
                getShell().getDisplay().asyncExec(new Runnable() {

                    @Override
                    public void run() {
                        close();
                    }
                });

            }
        });
        return this.contentContainer;
    }

    @SuppressWarnings("rawtypes")
    private void configrateViewer(GalleryViewer viewer) {

        // The select tool and navigable policy give the gallery selection and keyboard navigation,
        // which the drag source relies on through getSelection.
        EditDomain domain = new EditDomain();
        domain.installTool("select tool", //$NON-NLS-1$
                new GallerySelectTool());
        domain.installEditPolicy(
                "org.fenbevo.ui.gallery.editPolicy.navigable", //$NON-NLS-1$
                new GalleryNavigablePolicy());
        viewer.setEditDomain(domain);

        // These properties make a single horizontal row without wrapping, with titles hidden,
        // opening only on double click, and frames holding 41 by 41 content.
        Properties properties = viewer.getProperties();
        properties.set("org.fenbevo.ui.gallery.hideTitle", //$NON-NLS-1$
                Boolean.TRUE);
        properties.set("org.fenbevo.ui.gallery.wrap", Boolean.FALSE); //$NON-NLS-1$
        properties.set("org.fenbevo.ui.gallery.horizontal", //$NON-NLS-1$
                Boolean.TRUE);
        properties.set(
                "org.fenbevo.ui.gallery.singleClickToOpen", //$NON-NLS-1$
                Boolean.FALSE);
        properties.set("org.fenbevo.ui.gallery.solidFrames", //$NON-NLS-1$
                Boolean.TRUE);
        properties.set("org.fenbevo.ui.gallery.flatFrames", //$NON-NLS-1$
                Boolean.TRUE);
        properties.set("constrained", Boolean.TRUE); //$NON-NLS-1$
        properties.set("stretched", Boolean.FALSE); //$NON-NLS-1$
        properties.set("org.fenbevo.ui.gallery.layout", //$NON-NLS-1$
                new GalleryLayout(1, 1, 2, 2, new Insets(0)));
        properties.set("org.fenbevo.ui.gallery.frameContentSize", //$NON-NLS-1$
                new Dimension(41, 41));

        viewer.setContentProvider(new IStructuredContentProvider() {

            @Override
            public void inputChanged(Viewer viewer, Object oldInput,
                    Object newInput) {
            }

            @Override
            public void dispose() {
            }

            @SuppressWarnings("unchecked")
            @Override
            public Object[] getElements(Object inputElement) {
                // Any input other than a List yields null rather than an array.
                if (inputElement instanceof List<?>) {
                    List<Icon> icons = (List<Icon>) inputElement;
                    return icons.toArray();
                }
                return null;
            }
        });
        viewer.setLabelProvider(new LabelProvider() {
            @Override
            public Image getImage(Object element) {
                if (element instanceof Icon) {
                    Icon icon = (Icon) element;
                    // Previews come from the session's cache on disk; a missing file or a failed
                    // URL conversion falls back to super.getImage, which returns null for a plain
                    // LabelProvider.
                    File previewFile = IconfinderCore.getIconPreviewFile(
                            IconsetDialog.this.root.getSearchIconSessionId(),
                            icon.getIconId());
                    if (previewFile.exists()) {
                        URL url = null;
                        try {
                            url = previewFile.toURI().toURL();
                        } catch (MalformedURLException e) {
                            IconfinderActivator.log(e,
                                    "Failed to create url from file: " //$NON-NLS-1$
                                            + previewFile.getAbsolutePath());
                        }

                        if (url != null) {
                            ImageDescriptor imageDescriptor = ImageDescriptor
                                    .createFromURL(url);
                            // Created through localResourceManager so the image is disposed
                            // together with contentContainer.
                            return localResourceManager
                                    .createImage(imageDescriptor);
                        }
                    }
                }
                return super.getImage(element);
            }
        });
    }

    @Override
    public boolean close() {
        // The listener is removed before super.close disposes the shell, so no further refreshes
        // are queued for this dialog.
        IconfinderCore.getInstance().removeIconfinderListener(
                root.getSearchIconSessionId(), this.iconfinderListener);
        return super.close();
    }

    /**
     * The anchor must be stored before super.open, because getInitialLocation reads it while the
     * shell is being created.
     */
    public int open(Rectangle aroundBounds) {
        this.aroundBounds = aroundBounds;
        return super.open();
    }

    public int open(Point aroundLocation) {
        if (aroundLocation != null) {
            // A point becomes a 1 by 1 rectangle; a null point keeps whatever anchor was set
            // before, null by default.
            aroundBounds = new Rectangle(aroundLocation.x, aroundLocation.y, 1,
                    1);
        }
        return super.open();
    }

    private Point calcLocation(Rectangle aroundBounds, Point shellSize) {

        Point loc = new Point(aroundBounds.x, aroundBounds.y);

        // Centres the shell on the anchor's x: with x 500 and a shell width of 420, loc.x is 500 -
        // 210 = 290.
        loc.x = aroundBounds.x - shellSize.x / 2;

        Rectangle area = getShell().getDisplay().getClientArea();
        // Goes below the anchor unless that would pass the bottom of the display's client area:
        // with area y 0 and height 1080, anchor y 1000 and height 20, and shell height 98, 1000 +
        // 20 + 98 = 1118 > 1080, so loc.y = 1000 - 98 = 902.
        if (aroundBounds.y + aroundBounds.height + shellSize.y > area.y
                + area.height) {
            loc.y = aroundBounds.y - shellSize.y;
        } else {
            loc.y = aroundBounds.y + aroundBounds.height;
        }

        return loc;

    }

    @Override
    protected Point getInitialLocation(Point initialSize) {
        // Anchored placement applies only when one of the open overloads supplied an anchor.
        if (aroundBounds != null) {
            return calcLocation(aroundBounds, initialSize);
        }
        return super.getInitialLocation(initialSize);
    }

    @Override
    protected Color getBackground() {
        return Display.getCurrent().getSystemColor(SWT.COLOR_WHITE);
    }

    private void createDragSource(Control control) {
        // Only copy drops are offered, and the DragSource is disposed together with the gallery
        // control it is attached to.
        final DragSource dragSource = new DragSource(control, DND.DROP_COPY);
        control.addDisposeListener(new DisposeListener() {

            @Override
            public void widgetDisposed(DisposeEvent e) {
                dragSource.dispose();
            }
        });
        dragSource.setTransfer(new Transfer[] {
                IconfinderIconTransfer.getInstance() });
        dragSource.addDragListener(new DragSourceListener() {

            // Captured at dragStart and handed to the transfer in dragSetData, so the dragged
            // icons are the ones selected when the drag began.
            Icon[] selectedIcons;

            @Override
            public void dragSetData(DragSourceEvent event) {
                event.data = selectedIcons;
            }

            @Override
            public void dragStart(DragSourceEvent event) {

                selectedIcons = getSelectedIcons();
                // An empty selection cancels the drag.
                if (selectedIcons.length == 0)
                    event.doit = false;
            }

            private Icon[] getSelectedIcons() {
                List<Icon> icons = new ArrayList<Icon>();

                ISelection selection = IconsetDialog.this.viewer.getSelection();
                if (selection instanceof IStructuredSelection) {
                    IStructuredSelection ss = (IStructuredSelection) selection;
                    for (Object o : ss.toList()) {
                        if (o instanceof Icon) {

                            // One usage event is recorded for each selected Icon every time a drag
                            // starts.
                            VerifyUI20141031.getUsageDataCollector().trackEvent(
                                    "Iconfinder", "UseIcon"); //$NON-NLS-1$ //$NON-NLS-2$

                            icons.add((Icon) o);
                        }
                    }
                }

                return icons.toArray(new Icon[icons.size()]);
            }

            @Override
            public void dragFinished(DragSourceEvent event) {
            }
        });
    }

    /**
     * Refreshes the input item whose id matches the event's icon, which need not be the same
     * instance, so its label provider reloads a newly cached preview; only the first match is
     * updated.
     */
    private void updateItem(Icon element) {
        if (viewer == null)
            return;
        if (element == null)
            return;
        @SuppressWarnings("unchecked")
        List<Icon> input = (List<Icon>) viewer.getInput();
        if (input == null) {
            return;
        }
        for (Icon rightIcon : input) {
            if (rightIcon.getIconId() == element.getIconId()) {
                viewer.update(new Object[] { rightIcon });
                break;
            }
        }

    }

    private void updateAll() {
        // Switches to the content page even when getIcons returns null, in which case the viewer
        // keeps its empty input.
        StackLayout contentLayout = (StackLayout) this.contentContainer
                .getLayout();
        contentLayout.topControl = this.contentPage;
        List<Icon> icons = getIcons();
        if (icons != null) {
            viewer.setInput(icons);
        }
        // layout(true) drops cached sizes so the new name text and gallery items are measured
        // again.
        contentPage.layout(true);
        this.contentContainer.layout(true);
    }

    /**
     * Reads "<id>.json" from the session's details directory (icon 123 gives 123.json) and builds
     * an Iconset from its "iconset" object. As side effects it stores iconsetIdentifier and sets
     * the name label, so it may only run after createDialogArea has created that label. It then
     * asks IconfinderCore for the iconset's icons.
     */
    private List<Icon> getIcons() {
        String sessionId = root.getSearchIconSessionId();
        File detailsDir = IconfinderCore.getIconDetailsDirBasedOn(sessionId);
        int iconId = this.icon.getIconId();
        File iconDetailFile = new File(detailsDir, iconId + ".json"); //$NON-NLS-1$
        if (iconDetailFile.exists()) {
            JSONObject iconDetailObject = IconfinderCore
                    .readObject(iconDetailFile);
            if (iconDetailObject != null) {
                JSONObject iconsetObject = iconDetailObject
                        .optJSONObject("iconset"); //$NON-NLS-1$
                Iconset iconset = new Iconset(iconsetObject);
                this.iconsetIdentifier = iconset.getIdentifier();

                iconsetNameLabel.setText(iconset.getName());
                List<Icon> icons = IconfinderCore.getIcons(this.iconsetIdentifier,
                        5 + 1, sessionId);
                return icons;
            }
        }
        return null;
    }

    @Override
    protected List<Control> getForegroundColorExclusions() {
        // super is asked only once; later additions go to the same cached list.
        if (foregroundColorExclusions == null)
            foregroundColorExclusions = super.getForegroundColorExclusions();
        return foregroundColorExclusions;
    }
}
