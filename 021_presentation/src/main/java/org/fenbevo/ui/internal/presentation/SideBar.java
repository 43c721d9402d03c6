/*
 * Builds the presentation window's side panel: a one-column stack of titled sections holding a
 * mind map outline tree, a marker and label filter, audio notes and a hide button. Clicking an
 * outline item makes the window show the page whose input sheet owns that item, then selects the
 * item's model in that page's viewer. Both the Escape key and the hide button run the window's
 * registered sidebar action. `setSelection` passes the current page's viewer to the filter and
 * audio notes viewers. `createControl` must run first, since until then `getControl` returns null
 * and `setSelection` has no viewers to update.
 */
package org.fenbevo.ui.internal.presentation;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.fenbevo.core.ISheet;
import org.fenbevo.core.ISheetComponent;
import org.fenbevo.core.IWorkbook;
import org.fenbevo.gef.part.IPart;
import org.fenbevo.gef.tree.TreeRootPart;
import org.fenbevo.ui.internal.audionotes.AudioNotesViewer;
import org.fenbevo.ui.internal.mindmap.filtering.FilterViewer;
import org.fenbevo.ui.internal.mindmap.filtering.LabelFilterSection;
import org.fenbevo.ui.internal.mindmap.filtering.MarkerFilterSection;
import org.fenbevo.ui.internal.outline.MindMapTreeViewer;
import org.fenbevo.ui.mindmap.MindMapUI;
import org.fenbevo.ui.resources.ColorUtils;
import org.fenbevo.ui.resources.FontUtils;

public class SideBar {

    public static final int PREF_WIDTH = 240;

    /**
     * Supplies the action registry, the source editor whose workbook feeds the outline, and the
     * pages used for navigation.
     */
    private PresentationWindow window;

    private Composite container;

    /**
     * Null until `createFilterPart` runs, which `setSelection` checks before use.
     */
    private FilterViewer filterViewer;

    /**
     * Null until `createAudioNotesPart` runs, and set back to null when the container is disposed,
     * so `setSelection` skips it afterwards.
     */
    private AudioNotesViewer audioNotesViewer;

    public SideBar(PresentationWindow window) {
        this.window = window;
    }

    @SuppressWarnings("restriction")
    public void createControl(Composite parent) {
        container = new Composite(parent, SWT.NONE);
        container.setBackground(ColorUtils.getColor("#CBCBCB")); //$NON-NLS-1$
        // Single column with a 7-pixel vertical gap, so each section sits below the one created
        // before it.
        GridLayout layout = new GridLayout(1, false);
        layout.horizontalSpacing = 0;
        layout.verticalSpacing = 7;
        container.setLayout(layout);

        // The order of these calls is the top-to-bottom order on screen: outline, filter, audio
        // notes, then the button bar.
        createOutlinePart(container);
        createFilterPart(container);
        createAudioNotesPart(container);
        createButtonBar(container);

        container.addTraverseListener(new TraverseListener() {
            public void keyTraversed(TraverseEvent e) {
                // Escape runs the same sidebar action as the hide button; setting `doit` to false
                // keeps SWT from also applying its default Escape traversal, and only when the
                // action exists.
                if (e.detail == SWT.TRAVERSE_ESCAPE) {
                    IAction action = window.getActionRegistry().getAction(
                            "org.fenbevo.ui.presentation.action.sideBar"); //$NON-NLS-1$
                    if (action != null) {
                        action.run();
                        e.doit = false;
                    }
                }
            }
        });
    }

    private void createButtonBar(Composite parent) {
        Composite buttonBar = new Composite(parent, SWT.NONE);
        buttonBar.setBackground(parent.getBackground());
        // Horizontally centred and aligned to the bottom of its cell; it grabs no space, so the
        // sections above take the spare height.
        buttonBar.setLayoutData(new GridData(SWT.CENTER, SWT.END, false,
                false));
        GridLayout layout = new GridLayout(1, false);
        layout.horizontalSpacing = 10;
        layout.marginHeight = 15;
        layout.marginWidth = 15;
        buttonBar.setLayout(layout);

        // Fully qualified because this package declares its own `Button` type, the one `Slider`
        // uses.
        org.eclipse.swt.widgets.Button closeButton = new org.eclipse.swt.widgets.Button(
                buttonBar, SWT.PUSH);
        closeButton.setText(PresentationMessages.HideSidebar_text);
        closeButton.setBackground(buttonBar.getBackground());
        closeButton.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                hideSidebar();
            }
        });
        GridData layoutData = new GridData(SWT.CENTER, SWT.CENTER, false, false);
        // Fixed 200-pixel width hint, so the button width does not follow the length of the
        // localized label.
        layoutData.widthHint = 200;
        closeButton.setLayoutData(layoutData);
    }

    /**
     * Looks up the sidebar action by the same id the Escape handler uses; if none is registered,
     * the click does nothing.
     */
    private void hideSidebar() {
        IAction action = window.getActionRegistry()
                .getAction("org.fenbevo.ui.presentation.action.sideBar"); //$NON-NLS-1$
        if (action != null) {
            action.run();
        }
    }

    private void createOutlinePart(Composite parent) {
        // Passing true and -1 makes the outline the section that grabs spare vertical space, with
        // no fixed height.
        Composite section = createTitledSection(parent,
                PresentationMessages.Outline_title, true, -1);
        MindMapTreeViewer outlineViewer = new MindMapTreeViewer();
        outlineViewer.getProperties().set("PROP_HEADER_VISIBLE", false); //$NON-NLS-1$
        outlineViewer.setPartFactory(MindMapUI.getMindMapTreePartFactory());
        outlineViewer.setRootPart(new TreeRootPart());
        // `SWT.SINGLE` limits the tree to one selected item at a time.
        outlineViewer.createControl(section, SWT.SINGLE);
        outlineViewer.setInput(window.getSourceEditor().getAdapter(
                IWorkbook.class));
        outlineViewer.getControl().setLayoutData(
                new GridData(SWT.FILL, SWT.FILL, true, true));
        outlineViewer.getControl().addListener(SWT.MouseDown, new Listener() {
            public void handleEvent(Event event) {
                Tree tree = outlineViewer.getTree();
                // `getItem(Point)` returns null when the press lands on empty tree space; those
                // presses, and items whose data is not an `IPart`, are ignored.
                TreeItem item = tree.getItem(new Point(event.x, event.y));
                if (item != null && item.getData() instanceof IPart) {
                    goToPart((IPart) item.getData());
                }
            }
        });
    }

    /**
     * Navigation takes two steps. First the page is switched to the part's sheet, then the part's
     * model is selected and revealed in whichever page is current after that switch. If no sheet
     * is found, nothing changes.
     */
    private void goToPart(IPart part) {
        ISheet sheet = findSheet(part);
        if (sheet == null)
            return;
        goToSheet(sheet);
        IPresentationPage page = window.getCurrentPage();
        if (page != null) {
            page.getViewer().setSelection(
                    new StructuredSelection(part.getModel()), true);
        }
    }

    private void goToSheet(ISheet sheet) {
        // Linear scan in page order; the first page whose input sheet equals `sheet` wins. If no
        // page matches, the current page stays as it is.
        for (int i = 0; i < window.getPageCount(); i++) {
            IPresentationPage page = window.getPage(i);
            if (sheet.equals(page.getInput().getSheet())) {
                window.setCurrentPage(i);
                return;
            }
        }
    }

    /**
     * Tries three sources in turn: a model that is itself a sheet, then the owning sheet of a
     * sheet component, then the part's `ISheet` adapter. The result may be null, which `goToPart`
     * treats as "do not navigate".
     */
    private ISheet findSheet(IPart part) {
        if (part.getModel() instanceof ISheet) {
            return (ISheet) part.getModel();
        }
        if (part.getModel() instanceof ISheetComponent) {
            return ((ISheetComponent) part.getModel()).getOwnedSheet();
        }
        return (ISheet) part.getAdapter(ISheet.class);
    }

    private void createFilterPart(Composite parent) {
        Composite section = createTitledSection(parent,
                PresentationMessages.Filter_title, false, 200);
        filterViewer = new FilterViewer(false);

        MarkerFilterSection markerSection = new MarkerFilterSection(0);
        markerSection.setSectionStyle(4096);
        // Marker filters are added before label filters, which fixes their order inside the filter
        // viewer.
        filterViewer.addSection(markerSection);

        LabelFilterSection labelSection = new LabelFilterSection(0);
        labelSection.setSectionStyle(4096);
        filterViewer.addSection(labelSection);

        filterViewer.createControl(section);
        filterViewer.getControl().setLayoutData(
                new GridData(SWT.FILL, SWT.FILL, true, true));
    }

    private void createAudioNotesPart(Composite parent) {
        Composite section = createTitledSection(parent,
                PresentationMessages.AudioNotes_title, false, -1);
        audioNotesViewer = new AudioNotesViewer(false);
        audioNotesViewer.createControl(section);
        audioNotesViewer.getControl().setLayoutData(
                new GridData(SWT.FILL, SWT.FILL, true, false));
        audioNotesViewer.update(31, null);

        // The listener is on the container, so the audio notes viewer is disposed along with the
        // sidebar. Nulling the field prevents a second dispose and makes later `setSelection`
        // calls skip it.
        parent.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                if (audioNotesViewer != null) {
                    audioNotesViewer.dispose();
                    audioNotesViewer = null;
                }
            }
        });
    }

    /**
     * A null page clears the filter's contributing viewer and passes a null viewer to audio notes;
     * each viewer that has not been created is skipped.
     */
    public void setSelection(IPresentationPage page, ISelection selection) {
        if (filterViewer != null)
            filterViewer
                    .setContributingViewer(page == null ? null : page
                            .getViewer());
        if (audioNotesViewer != null)
            audioNotesViewer.setSelection(selection,
                    page == null ? null : page.getViewer());
    }

    /**
     * Returns an empty-margined single-column composite that already holds its title bar, so
     * content the caller adds lands below the title. A positive `height` fixes both the minimum
     * height and the height hint (for example 200 for the filter); zero or negative leaves the
     * natural height.
     */
    protected Composite createTitledSection(Composite parent, String text,
            boolean grabVertical, int height) {
        Composite section = new Composite(parent, SWT.NONE);
        section.setBackground(parent.getBackground());
        section.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
                grabVertical));
        if (height > 0) {
            ((GridData) section.getLayoutData()).minimumHeight = height;
            ((GridData) section.getLayoutData()).heightHint = height;
        }
        GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.horizontalSpacing = 0;
        layout.verticalSpacing = 0;
        section.setLayout(layout);
        createSectionTitle(section, text);
        return section;
    }

    protected void createSectionTitle(Composite parent, String text) {
        Composite titleBar = new Composite(parent, SWT.NONE);
        titleBar.setBackground(parent.getBackground());
        GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = 0;
        layout.horizontalSpacing = 0;
        layout.verticalSpacing = 0;
        titleBar.setLayout(layout);
        titleBar.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

        Label titleLabel = new Label(titleBar, SWT.CENTER);
        titleLabel.setText(text);
        // Bold 14-point variant of the JFace default font, centred across the full width of the
        // title bar.
        titleLabel.setFont(FontUtils.getBold(JFaceResources.DEFAULT_FONT, 14));
        titleLabel.setBackground(titleBar.getBackground());
        titleLabel.setForeground(titleBar.getDisplay().getSystemColor(
                SWT.COLOR_TITLE_FOREGROUND));
        titleLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
    }

    /**
     * Null until `createControl` has been called.
     */
    public Control getControl() {
        return container;
    }

}
