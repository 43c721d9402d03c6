/*
 * Provides a workbench part for searching icons by keyword or by an "iconset:" prefixed query,
 * filtering them by category and style, paging through the results and inserting chosen icons into
 * the active graphical editor. The part stacks a search bar with back and forward buttons, a
 * filter area that flips between category and style pickers and an iconset header, a result area
 * that flips between a placeholder, a loading page, an empty page and the icon viewer, and a
 * footer. newSearch starts each query under a fresh session id, records it in IconSessionManager,
 * registers the shared listener for that id and asks IconfinderCore to fetch. Listener events are
 * moved to the display thread and end in updateAll, which rebuilds the viewer from
 * IconfinderCore's cache for the current id. The flags searchForIcon, everSearched and
 * loadingInfoForIcon, together with showCount, decide which pages are on top, so they must be set
 * before updateAll runs.
 */
package org.fenbevo.ui.internal.iconfinder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fenbevo.verify.ui.VerifyUI20141031;

import org.eclipse.draw2d.Viewport;
import org.eclipse.jface.resource.ColorDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.fenbevo.core.util.FileUtils;
import org.fenbevo.gef.Request;
import org.fenbevo.gef.ui.editor.IGraphicalEditor;
import org.fenbevo.gef.ui.editor.IGraphicalEditorPage;
import org.fenbevo.ui.internal.iconfinder.model.Category;
import org.fenbevo.ui.internal.iconfinder.model.Icon;
import org.fenbevo.ui.internal.iconfinder.model.Iconset;
import org.fenbevo.ui.internal.iconfinder.model.SearchIconSession;
import org.fenbevo.ui.internal.iconfinder.model.Style;
import org.fenbevo.ui.resources.ColorUtils;
import org.fenbevo.ui.viewers.SWTUtils;

/**
 * The viewer is built with this part as its IconfinderContainer. The container methods overridden
 * here are promoteToSearchIconset, isLoading, moreSearch and getSearchIconSessionId.
 */
@SuppressWarnings("restriction")
public class IconfinderPart extends AbstractProPart implements
        IconfinderContainer {

    /**
     * Page size for results. The part shows showCount * 25 cached icons and requests the next page
     * at offset (showCount - 1) * 25. For example, showCount 3 reads up to 75 icons and requests
     * from offset 50.
     */
    private static final int ICON_COUNT_STEP = 25;

    /**
     * Chooses the outer result page: false shows the placeholder logo page, true shows the search
     * result stack. It is set by a non-empty query, by an iconset promotion and by moreSearch, and
     * cleared by an empty query.
     */
    private boolean everSearched = false;

    /**
     * While true, the inner result stack shows the loading page instead of the icons or the empty
     * page. newSearch sets it, and a type 2 event, moreSearch, an iconset promotion from a cached
     * file and a restored iconset session clear it.
     */
    private boolean loadingInfoForIcon = false;

    /**
     * Reported by isLoading. moreSearch sets it and only a type 2 event clears it, so it stays
     * true across the whole fetch of the next page.
     */
    private boolean loadingForMore = false;

    /**
     * True for keyword queries and false for "iconset:" queries. It picks the filter page, and
     * when it is false, searchContent is cut after its first 8 characters to get the iconset
     * identifier.
     */
    private boolean searchForIcon = true;

    /**
     * Number of ICON_COUNT_STEP pages on display. It starts at 1, is reset by each new search or
     * promotion, is raised by moreSearch and is saved into the current session so back and forward
     * can restore it.
     */
    private int showCount = 1;

    /**
     * Fixed for the life of the part. Category and style list requests, and the loading dialogs
     * that wait for them, use this id, which keeps them apart from the per-search ids.
     */
    private String categoryAndStyleSessionId = UUID.randomUUID().toString();

    /**
     * Replaced with a new random UUID for each new search and reassigned when a session is
     * restored. IconfinderCore is given this id when reading cached icons, totals and iconset
     * detail files, so results from different searches are kept separate.
     */
    private String searchIconSessionId = UUID.randomUUID().toString();

    /**
     * Every session id the listener has been registered for, so all can be removed on dispose.
     */
    private List<String> listenedSessionIds = new ArrayList<String>();

    /**
     * Last query that was run, possibly starting with "iconset:". moreSearch, updateSearchIcons
     * and restoreFromSession read it, and the iconset paths strip its prefix.
     */
    private String searchContent;

    /**
     * Selected category identifier. The sentinel "All" is shown on start and is turned into a null
     * filter when icons are requested.
     */
    private String categoryIdentifier;

    /**
     * Selected style identifier, with the same "All" sentinel that becomes a null filter in
     * requests.
     */
    private String styleIdentifier;

    private Text searchIconText;

    /**
     * Stack holding the category/style picker page and the iconset header page; updateSearchIcons
     * chooses between them from searchForIcon.
     */
    private Composite filterSection;

    private Composite pageForIconFilterSection;

    private Composite pageForIconsetFilterSection;

    private Label categoryNameLabel;

    private Label styleNameLabel;

    /**
     * Header labels on the iconset page, filled with the iconset name and icon count only when
     * updateSearchIcons receives an Iconset.
     */
    private Label iconsetLabelOnFilterSection;

    private Label iconCountLabelOnFilterSection;

    /**
     * Outer result stack: the placeholder page or searchResultPageForResultSection, chosen from
     * everSearched.
     */
    private Composite resultSection;

    private Composite defaultPageForResultSection;

    /**
     * Inner result stack holding the loading page, the empty page and the viewer page.
     */
    private Composite searchResultPageForResultSection;

    private Composite searchResultPageForNone;

    private Composite searchResultPageForMany;

    private Composite loadingInfoForIconComposite;

    private IconfinderViewer iconfinderViewer;

    private ToolItem backwardItem;

    private ToolItem forwardItem;

    /**
     * Owned by the top composite, so the images and colors fetched through it are released when
     * that composite is disposed.
     */
    private LocalResourceManager localResourceManager;

    /**
     * History of search sessions that backs the back and forward buttons and the duplicate check
     * on the search button.
     */
    private IconSessionManager iconSessionManager;

    /**
     * Builds the search, filter, result and bottom sections in that order; the one-column
     * GridLayout stacks them top to bottom in creation order. The resource manager must exist
     * first because every section fetches images through it. The listener is then registered for
     * the initial session id, and that id is recorded so the dispose handler can unregister it
     * together with every id added later by newSearch.
     */
    @Override
    protected void doCreatePartControl(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        // marginWidth and marginHeight are zeroed below, so only these per-side margins apply: 7
        // left, 7 right, 10 top and 7 bottom.
        layout.marginLeft = 7;
        layout.marginRight = 7;
        layout.marginTop = 10;
        layout.marginBottom = 7;
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.verticalSpacing = 0;
        composite.setLayout(layout);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        localResourceManager = new LocalResourceManager(
                JFaceResources.getResources(), composite);
        // Created before the sections because the search button and the back and forward handlers
        // read it.
        iconSessionManager = new IconSessionManager();
        createSearchSection(composite);
        createFilterSection(composite);
        createResultSection(composite);
        createBottomSection(composite);
        IconfinderCore.getInstance().addIconfinderListener(
                getSearchIconSessionId(), iconfinderListener);
        listenedSessionIds.add(getSearchIconSessionId());
        // Walks every id in listenedSessionIds, because each new search registers the same
        // listener under another id.
        composite.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                for (String sessionId : listenedSessionIds) {
                    IconfinderCore.getInstance().removeIconfinderListener(
                            sessionId, iconfinderListener);
                }
            }
        });
    }

    /**
     * Requests the category and style lists as soon as the part starts, so the pickers usually
     * find them cached. The pickers request them again if the cache holds at most one entry.
     */
    @Override
    protected void init() {
        super.init();
        IconfinderCore.getInstance().requestAllCategories(
                categoryAndStyleSessionId);
        IconfinderCore.getInstance()
                .requestAllStyles(categoryAndStyleSessionId);
    }

    /**
     * Outstanding jobs are cancelled first, and then the session directory returned by
     * IconfinderCore is deleted with its contents.
     */
    @Override
    protected void dispose() {
        super.dispose();
        IconfinderCore.getInstance().cancelJobs();
        FileUtils.delete(IconfinderCore.getIconfinderSessionDirectory());
    }

    private IconfinderViewer getViewer() {
        return iconfinderViewer;
    }

    /**
     * One listener shared by all search session ids. It drops events once the viewer control is
     * gone, then reruns on the display thread and checks disposal again, since the control can be
     * disposed between posting and running. A type 1 event carries an Icon and refreshes only that
     * cell. A type 2 event ends both loading states and rebuilds everything. A type 16 event
     * rebuilds without touching the flags. Any other type is ignored.
     */
    private IconfinderListener iconfinderListener = new IconfinderListener() {
        @Override
        public void handlerIconfinderEvent(final IconfinderEvent event) {
            IconfinderViewer viewer = getViewer();
            if (viewer != null) {
                final Control control = viewer.getControl();
                if (control == null || control.isDisposed()) {
                    return;
                }
                control.getDisplay().asyncExec(new Runnable() {
                    @Override
                    public void run() {
                        if (control.isDisposed()) {
                            return;
                        }
                        if (event.getType() == 1) {
                            updateItem((Icon) event.getSource());
                        } else if (event.getType() == 2) {
                            loadingInfoForIcon = false;
                            loadingForMore = false;
                            // The flags are cleared before updateAll so the inner stack leaves the
                            // loading page for the icons or the empty page.
                            updateAll(event.getSource());
                        } else if (event.getType() == 16) {
                            updateAll(event.getSource());
                        }
                    }
                });
            }
        }
    };

    /**
     * Refreshes the single viewer entry whose icon id equals the event icon's id and stops at the
     * first match. Entries that are not Icons, such as MORE_ICON, are skipped. The cast holds
     * because this class only ever passes ArrayLists to setInput.
     */
    private void updateItem(Icon element) {
        if (iconfinderViewer != null && element != null) {
            @SuppressWarnings("unchecked")
            List<Object> input = (List<Object>) iconfinderViewer.getInput();
            for (Object rightIcon : input) {
                if (rightIcon instanceof Icon
                        && ((Icon) rightIcon).getIconId() == element
                                .getIconId()) {
                    iconfinderViewer.update(new Object[] { rightIcon });
                    break;
                }
            }
        }
    }

    /**
     * Footer with a small logo and a support message, anchored at the bottom left so it does not
     * take spare height from the result area.
     */
    private void createBottomSection(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(2, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        composite.setLayout(layout);
        composite.setLayoutData(new GridData(SWT.BEGINNING, SWT.END, false,
                false));
        Label imageLabel = new Label(composite, SWT.NONE);
        imageLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER,
                false, false));
        imageLabel.setImage((Image) localResourceManager
                .get(IconfinderActivator
                        .createImageDescriptor("/image/log-12.png")));
        Label label = new Label(composite, SWT.NONE);
        label.setText(Messages.Iconfinder_SupportMessage_label);
        label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false,
                false));
    }

    /**
     * Builds the result area as two nested StackLayouts: the outer one switches between the
     * placeholder page and the search result page, and the inner one switches between loading,
     * many icons and none. The viewer starts with whatever IconfinderCore already holds for the
     * initial session id. The top pages are chosen by the same rules that updateSearchIcons
     * applies later.
     */
    private void createResultSection(Composite parent) {
        resultSection = new Composite(parent, SWT.NONE);
        StackLayout resultSectionStackLayout = new StackLayout();
        resultSection.setLayout(resultSectionStackLayout);
        resultSection
                .setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        defaultPageForResultSection = new Composite(resultSection, SWT.NONE);
        defaultPageForResultSection.setLayout(new GridLayout());
        defaultPageForResultSection.setLayoutData(new GridData(SWT.FILL,
                SWT.FILL, true, true));
        Label logo = new Label(defaultPageForResultSection, SWT.NONE);
        logo.setLayoutData(new GridData(SWT.CENTER, SWT.END, true, true));
        logo.setImage((Image) localResourceManager
                .get(IconfinderActivator
                        .createImageDescriptor("/image/log-64.png")));
        Label descriptionLabel = new Label(defaultPageForResultSection,
                SWT.NONE);
        descriptionLabel.setText(Messages.Iconfinder_ProvideIconsCount_label);
        descriptionLabel.setLayoutData(new GridData(SWT.CENTER, SWT.BEGINNING,
                true, true));
        descriptionLabel
                .setForeground((Color) localResourceManager
                        .get(ColorDescriptor.createFrom(ColorUtils
                                .toRGB("#AAAAAA"))));
        // No layout manager of its own is set here; the StackLayout assigned below sizes each
        // child page to fill this composite.
        searchResultPageForResultSection = new Composite(resultSection,
                SWT.NONE);
        searchResultPageForResultSection.setLayoutData(new GridData(SWT.FILL,
                SWT.FILL, true, true));
        StackLayout searchResultStackLayout = new StackLayout();
        searchResultPageForResultSection.setLayout(searchResultStackLayout);
        loadingInfoForIconComposite = new Composite(
                searchResultPageForResultSection, SWT.NONE);
        loadingInfoForIconComposite.setLayout(new GridLayout());
        loadingInfoForIconComposite.setLayoutData(new GridData(SWT.FILL,
                SWT.FILL, true, true));
        Label loadingLabel = new Label(loadingInfoForIconComposite, SWT.NONE);
        loadingLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true,
                true));
        loadingLabel.setText(Messages.Iconfinder_LoadingState_label);
        searchResultPageForMany = new Composite(searchResultPageForResultSection, SWT.NONE);
        searchResultPageForMany.setLayout(new GridLayout());
        searchResultPageForMany.setLayoutData(new GridData(SWT.FILL,
                SWT.FILL, true, true));
        iconfinderViewer = new IconfinderViewer(this, searchResultPageForMany);
        iconfinderViewer.getControl().setLayoutData(
                new GridData(SWT.FILL, SWT.FILL, true, true));
        // Opening an element, in the JFace open-event sense, starts a preview download through
        // handleIconOpenEvent.
        iconfinderViewer.addOpenListener(new IOpenListener() {
            @Override
            public void open(OpenEvent event) {
                ISelection selection = event.getSelection();
                handleIconOpenEvent(selection);
            }
        });
        // With showCount 1 this reads up to 25 cached icons under a null iconset id. When any are
        // found, MORE_ICON is appended after them; an empty cache leaves the input empty.
        List<Object> input = new ArrayList<Object>();
        List<Icon> searchedIcons = IconfinderCore.getIcons(null, showCount
                * ICON_COUNT_STEP, getSearchIconSessionId());
        if (!searchedIcons.isEmpty()) {
            input.addAll(searchedIcons);
            input.add(IconfinderViewer.MORE_ICON);
        }
        iconfinderViewer.setInput(input);
        searchResultPageForNone = new Composite(
                searchResultPageForResultSection, SWT.NONE);
        searchResultPageForNone.setLayout(new GridLayout());
        searchResultPageForNone.setLayoutData(new GridData(SWT.FILL,
                SWT.FILL, true, true));
        Label unFoundLabel = new Label(searchResultPageForNone, SWT.NONE);
        unFoundLabel.setImage((Image) localResourceManager
                .get(IconfinderActivator
                        .createImageDescriptor("/image/unfound.png")));
        unFoundLabel.setLayoutData(new GridData(SWT.CENTER, SWT.END, true,
                true));
        Label unFoundDescriptionLabel = new Label(searchResultPageForNone,
                SWT.NONE);
        unFoundDescriptionLabel.setText(Messages.Iconfinder_UnFound_label);
        unFoundDescriptionLabel.setLayoutData(new GridData(SWT.CENTER,
                SWT.BEGINNING, true, true));
        unFoundDescriptionLabel
                .setForeground((Color) localResourceManager
                        .get(ColorDescriptor.createFrom(ColorUtils
                                .toRGB("#AAAAAA"))));
        // Precedence is loading first, then the empty page when no icons were read, otherwise the
        // viewer page.
        searchResultStackLayout.topControl = loadingInfoForIcon ? loadingInfoForIconComposite
                : (searchedIcons.isEmpty() ? searchResultPageForNone
                        : searchResultPageForMany);
        resultSectionStackLayout.topControl = everSearched ? searchResultPageForResultSection
                : defaultPageForResultSection;
    }

    /**
     * Only the first element of a structured selection is used, and only when it is an Icon. Its
     * preview is downloaded under the current session id.
     */
    void handleIconOpenEvent(ISelection selection) {
        if (selection instanceof IStructuredSelection) {
            IStructuredSelection ss = (IStructuredSelection) selection;
            Object element = ss.getFirstElement();
            if (element instanceof Icon) {
                Icon icon = (Icon) element;
                IconfinderCore.getInstance().downloadIconPreview(
                        getSearchIconSessionId(), icon, true);
            }
        }
    }

    /**
     * Collects the Icons from the selection, downloads their images, and inserts the icon files
     * that exist on disk into the active page of the active editor. This happens only when that
     * editor is an IGraphicalEditor with an active page. An empty or non-structured selection
     * passes an empty array to the download call and sends no request.
     */
    void insertImage(ISelection selection) {
        List<Icon> icons = new ArrayList<Icon>();
        if (selection instanceof IStructuredSelection) {
            IStructuredSelection ss = (IStructuredSelection) selection;
            Object[] objects = ss.toArray();
            for (Object o : objects) {
                if (o instanceof Icon) {
                    icons.add((Icon) o);
                }
            }
        }
        // Runs before the loop because a path is added only when IconfinderCore.getIconFile finds
        // the file present afterwards.
        IconfinderCore.blockDowloadIconImage(icons.toArray(new Icon[icons
                .size()]), null);
        List<String> paths = new ArrayList<String>(icons.size());
        // A usage event is recorded once per inserted icon. A missing preview file triggers a
        // preview download for that icon, but the image path is taken only from getIconFile.
        for (Icon icon : icons) {
            VerifyUI20141031.getUsageDataCollector().trackEvent("Iconfinder",
                    "UseIcon");
            int iconId = icon.getIconId();
            File iconPreviewFile = IconfinderCore.getIconPreviewFile(
                    getSearchIconSessionId(), iconId);
            if (!iconPreviewFile.exists()) {
                IconfinderCore.getInstance().downloadIconPreview(
                        getSearchIconSessionId(), icon, true);
            }
            File image = IconfinderCore.getIconFile(iconId);
            if (image.exists()) {
                paths.add(image.getAbsolutePath());
            }
        }
        // The editor receives one "add_image" request for all paths together, built with the
        // page's viewer and the paths as a String array under "paths".
        if (!paths.isEmpty()) {
            IEditorPart editor = getAdapter(IWorkbenchWindow.class)
                    .getActivePage().getActiveEditor();
            if (editor instanceof IGraphicalEditor) {
                IGraphicalEditorPage page = ((IGraphicalEditor) editor)
                        .getActivePageInstance();
                if (page != null) {
                    page.getEditDomain().handleRequest(
                            new Request("add_image").setViewer(page.getViewer())
                                    .setParameter(
                                            "paths",
                                            paths.toArray(new String[paths
                                                    .size()])));
                }
            }
        }
    }

    /**
     * Both filter pages are built at once and stacked; at creation searchForIcon is true, so the
     * category and style picker page starts on top.
     */
    private void createFilterSection(Composite parent) {
        filterSection = new Composite(parent, SWT.NONE);
        filterSection.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
                false));
        StackLayout filterSectionStackLayout = new StackLayout();
        filterSection.setLayout(filterSectionStackLayout);
        pageForIconFilterSection = createPageForIconFilterSection(filterSection);
        pageForIconsetFilterSection = createPageForIconsetFilterSection(filterSection);
        filterSectionStackLayout.topControl = searchForIcon ? pageForIconFilterSection
                : pageForIconsetFilterSection;
    }

    /**
     * Two labels, the iconset name and the icon count, which stay empty until updateSearchIcons
     * fills them from an Iconset.
     */
    private Composite createPageForIconsetFilterSection(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout(2, false));
        composite.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true,
                false));
        iconsetLabelOnFilterSection = new Label(composite, SWT.NONE);
        iconsetLabelOnFilterSection
                .setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
        iconCountLabelOnFilterSection = new Label(composite, SWT.NONE);
        iconCountLabelOnFilterSection.setLayoutData(new GridData(
                SWT.BEGINNING, SWT.CENTER, true, false));
        return composite;
    }

    /**
     * Two equal-width columns, one for category and one for style. Each column holds a caption and
     * a bordered composite that acts as a drop-down: a name label plus an arrow image. Either part
     * opens the same list dialog, anchored at the control that was clicked.
     */
    private Composite createPageForIconFilterSection(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(2, true);
        layout.marginWidth = 0;
        layout.marginHeight = 7;
        composite.setLayout(layout);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        Composite categoryComposite = new Composite(composite, SWT.NONE);
        GridLayout categoryLayout = new GridLayout(2, false);
        categoryLayout.marginHeight = 0;
        categoryLayout.marginLeft = 0;
        categoryLayout.marginRight = 10;
        categoryLayout.marginWidth = 0;
        categoryComposite.setLayout(categoryLayout);
        categoryComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER,
                true, false));
        Label categoryLabel = new Label(categoryComposite, SWT.NONE);
        categoryLabel.setText(Messages.Iconfinder_Categories_label);
        categoryLabel
                .setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        Composite categoryCombo = new Composite(categoryComposite,
                SWT.BORDER);
        GridLayout categoryComboLayout = new GridLayout(2, false);
        categoryComboLayout.marginHeight = 0;
        categoryComboLayout.marginWidth = 0;
        categoryCombo.setLayout(categoryComboLayout);
        categoryCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
                false));
        categoryNameLabel = new Label(categoryCombo, SWT.NONE);
        categoryNameLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER,
                true, false));
        // "All" is both the displayed name and the identifier sentinel that requests turn into a
        // null filter.
        categoryNameLabel.setText("All");
        categoryIdentifier = "All";
        categoryNameLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDown(MouseEvent e) {
                showCategoriesDialog(categoryNameLabel);
            }
        });
        final Label categoryImageLabel = new Label(categoryCombo, SWT.NONE);
        categoryImageLabel.setImage((Image) localResourceManager
                .get(IconfinderActivator
                        .createImageDescriptor("/image/dropdown.png")));
        categoryImageLabel.setLayoutData(new GridData(SWT.END, SWT.CENTER,
                false, false));
        categoryImageLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDown(MouseEvent e) {
                showCategoriesDialog(categoryImageLabel);
            }
        });
        Composite styleComposite = new Composite(composite, SWT.NONE);
        GridLayout styleLayout = new GridLayout(2, false);
        styleLayout.marginHeight = 0;
        styleLayout.marginWidth = 0;
        styleLayout.marginLeft = 10;
        styleLayout.marginRight = 0;
        styleComposite.setLayout(styleLayout);
        styleComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
                false));
        Label styleLabel = new Label(styleComposite, SWT.NONE);
        styleLabel.setText(Messages.Iconfinder_Styles_label);
        styleLabel
                .setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        Composite styleCombo = new Composite(styleComposite, SWT.BORDER);
        GridLayout styleComboLayout = new GridLayout(2, false);
        styleComboLayout.marginWidth = 0;
        styleComboLayout.marginHeight = 0;
        styleCombo.setLayout(styleComboLayout);
        styleCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        styleNameLabel = new Label(styleCombo, SWT.NONE);
        styleNameLabel.setText("All");
        styleIdentifier = "All";
        styleNameLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
                false));
        styleNameLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDown(MouseEvent e) {
                showStylesDialog(styleNameLabel);
            }
        });
        final Label styleImageLable = new Label(styleCombo, SWT.NONE);
        styleImageLable.setImage((Image) localResourceManager
                .get(IconfinderActivator
                        .createImageDescriptor("/image/dropdown.png")));
        styleImageLable.setLayoutData(new GridData(SWT.END, SWT.CENTER,
                false, false));
        styleImageLable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDown(MouseEvent e) {
                showStylesDialog(styleImageLable);
            }
        });
        return composite;
    }

    /**
     * Three columns: the back and forward toolbar, the search text and the search button. Enter in
     * the text always runs newSearch, while the button skips the search when nothing has changed
     * since the current session.
     */
    private void createSearchSection(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(3, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        composite.setLayout(layout);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        createToolBarSection(composite);
        searchIconText = new Text(composite, SWT.BORDER | SWT.SINGLE
                | SWT.CANCEL | SWT.SEARCH);
        searchIconText
                .setMessage(Messages.Iconfinder_SearchIconsText_message);
        GridData textGridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        searchIconText.setLayoutData(textGridData);
        searchIconText.addKeyListener(new KeyListener() {
            @Override
            public void keyReleased(KeyEvent e) {
            }

            @Override
            public void keyPressed(KeyEvent e) {
                // Unlike the button, Enter starts a new search even when the query and filters
                // match the current session, which adds a new history entry.
                if (SWTUtils.matchKey(e.stateMask, e.keyCode, 0, SWT.CR)) {
                    searchContent = searchIconText.getText();
                    newSearch(searchContent);
                }
            }
        });
        Button searchButton = new Button(composite, SWT.PUSH);
        GridData buttonGridData = new GridData(SWT.BEGINNING, SWT.CENTER,
                false, true);
        searchButton.setLayoutData(buttonGridData);
        searchButton.setImage((Image) localResourceManager
                .get(IconfinderActivator
                        .createImageDescriptor("/image/ic_search.png")));
        searchButton.addSelectionListener(new SelectionListener() {
            @Override
            public synchronized void widgetSelected(SelectionEvent e) {
                searchContent = searchIconText.getText();
                SearchIconSession currentSession = iconSessionManager
                        .getCurrentSession();
                // Avoids a duplicate history entry. For example, if the current session has key
                // "cat" with category "All" and style "All", and the text still reads "cat" with
                // both filters unchanged, the click returns without searching.
                if (currentSession != null && searchContent != null
                        && searchContent.equals(currentSession.getKey())
                        && categoryIdentifier != null
                        && categoryIdentifier.equals(currentSession
                                .getCategory())
                        && styleIdentifier != null
                        && styleIdentifier.equals(currentSession.getStyle())) {
                    return;
                }
                newSearch(searchContent);
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                widgetSelected(e);
            }
        });
    }

    /**
     * A cached category list with at most one entry counts as not loaded. In that case the list is
     * requested again and a loading dialog is shown at the anchor control. When a type 4 event
     * arrives for the category/style session, the loading dialog closes on the display thread and
     * the list dialog opens with the freshly cached categories. Otherwise the list dialog opens
     * directly.
     */
    private void showCategoriesDialog(Control base) {
        List<Category> categories = IconfinderCore.getCategories();
        if (categories.size() <= 1) {
            IconfinderCore.getInstance().requestAllCategories(
                    categoryAndStyleSessionId);
            {
                // Copied into a final local so the anonymous dialog and the Runnable inside it can
                // capture the anchor control.
                @SuppressWarnings("all")
                final Control final_base = base;
                LoadingDialog loadingDialog = new LoadingDialog(base.getShell(),
                        categoryAndStyleSessionId) {
                    @Override
                    protected void handleIconfinderEvent(IconfinderEvent event) {
                        if (event.getType() == 4
                                && final_base != null
                                && !final_base.isDisposed()) {
                            final_base.getDisplay().asyncExec(new Runnable() {
                                @Override
                                public void run() {
                                    // The loading dialog is closed before the list dialog opens at
                                    // the same anchor.
                                    close();
                                    doShowCategoriesDialog(final_base,
                                            IconfinderCore.getCategories());
                                }
                            });

                        }
                    }
                };
                loadingDialog.open(getItemBoundsToDisplay(base));
            }
        } else {
            doShowCategoriesDialog(base, categories);
        }
    }

    /**
     * Shows each category as a hyperlink labelled with getNme. Activating a link applies the
     * category, which starts a new search, and then closes the dialog.
     */
    private void doShowCategoriesDialog(Control base,
            final List<Category> categories) {
        ListDialog<Category> dialog = new ListDialog<Category>(base.getShell(),
                categories) {
            @Override
            protected void configItem(Hyperlink item, final Category category) {
                item.setText(category.getNme());
                item.addHyperlinkListener(new HyperlinkAdapter() {
                    @Override
                    public void linkActivated(HyperlinkEvent e) {
                        setCategory(category);
                        close();
                    }
                });
            }
        };
        dialog.open(getItemBoundsToDisplay(base));
    }

    /**
     * The label text goes through specialFormatForLabel so an '&' in a name is shown instead of
     * being taken as a mnemonic. Because the current text is searched again, an empty search box
     * sends the view back to the placeholder page.
     */
    final void setCategory(final Category category) {
        categoryNameLabel.setText(specialFormatForLabel(category.getNme()));
        categoryIdentifier = category.getIdentifier();
        searchContent = searchIconText.getText();
        newSearch(searchContent);
    }

    /**
     * Same flow as showCategoriesDialog, but for styles: a cached list with at most one entry
     * triggers a new request and a loading dialog that waits for a type 8 event.
     */
    public void showStylesDialog(Control base) {
        List<Style> styles = IconfinderCore.getStyles();
        if (styles.size() <= 1) {
            IconfinderCore.getInstance().requestAllStyles(
                    categoryAndStyleSessionId);
            {
                @SuppressWarnings("all")
                final Control final_base = base;
                LoadingDialog loadingDialog = new LoadingDialog(base.getShell(),
                        categoryAndStyleSessionId) {
                    @Override
                    protected void handleIconfinderEvent(IconfinderEvent event) {
                        if (event.getType() == 8
                                && final_base != null
                                && !final_base.isDisposed()) {
                            final_base.getDisplay().asyncExec(new Runnable() {
                                @Override
                                public void run() {
                                    close();
                                    doShowStylesDialog(final_base,
                                            IconfinderCore.getStyles());
                                }
                            });

                        }
                    }
                };
                loadingDialog.open(getItemBoundsToDisplay(base));
            }
        } else {
            doShowStylesDialog(base, styles);
        }
    }

    /**
     * Shows each style as a hyperlink labelled with getName; activating a link applies the style
     * and closes the dialog.
     */
    private void doShowStylesDialog(Control base, final List<Style> styles) {
        ListDialog<Style> dialog = new ListDialog<Style>(base.getShell(),
                styles) {
            @Override
            protected void configItem(Hyperlink item, final Style style) {
                item.setText(style.getName());
                item.addHyperlinkListener(new HyperlinkAdapter() {
                    @Override
                    public void linkActivated(HyperlinkEvent e) {
                        setStyle(style);
                        close();
                    }
                });
            }
        };
        dialog.open(getItemBoundsToDisplay(base));
    }

    /**
     * Stores the escaped style name and its identifier, then reruns the current text as a new
     * search with the new filter.
     */
    final void setStyle(final Style style) {
        styleNameLabel.setText(specialFormatForLabel(style.getName()));
        styleIdentifier = style.getIdentifier();
        searchContent = searchIconText.getText();
        newSearch(searchContent);
    }

    /**
     * Converts the control's bounds from parent-relative to display coordinates and keeps the
     * width and height. For example, a control at (5, 3) in a parent whose origin is on screen at
     * (100, 200) becomes (105, 203).
     */
    private Rectangle getItemBoundsToDisplay(Control item) {
        Rectangle bounds = item.getBounds();
        Point loc = item.getParent().toDisplay(bounds.x, bounds.y);
        bounds.x = loc.x;
        bounds.y = loc.y;
        return bounds;
    }

    /**
     * Starts a search from scratch. It resets paging, mirrors the query into the text field with
     * the caret at the end, and cancels pending jobs. A non-empty query gets a fresh session id, a
     * history entry and a listener registration, followed by an iconset or keyword request. An
     * empty query returns to the placeholder page. Both paths end in updateAll, so the stacks
     * reflect the flags set here.
     */
    public void newSearch(String queryContent) {
        resetShowCount();
        searchIconText.setText(queryContent);
        int length = searchIconText.getText().length();
        // An equal start and end collapses the selection into a caret placed after the last
        // character.
        searchIconText.setSelection(length, length);
        IconfinderCore.getInstance().cancelJobs();
        if (queryContent != null && !queryContent.equals("")) {
            everSearched = true;
            loadingInfoForIcon = true;
            // The prefix check is case-sensitive, so only the exact lowercase "iconset:" switches
            // to iconset mode.
            boolean searchIconSet = queryContent.startsWith("iconset:");
            searchForIcon = !searchIconSet;
            // The new id must exist before the session is recorded and the listener registered,
            // since both use it.
            generateNewSearchIconSession();
            iconSessionManager.addSession(new SearchIconSession(
                    searchIconSessionId, queryContent, categoryIdentifier,
                    styleIdentifier));
            IconfinderCore.getInstance().addIconfinderListener(
                    getSearchIconSessionId(), iconfinderListener);
            // Recorded so the dispose handler unregisters this id too; the list gains one entry
            // per non-empty search.
            listenedSessionIds.add(getSearchIconSessionId());
            if (searchIconSet) {
                VerifyUI20141031.getUsageDataCollector().trackEvent(
                        "Iconfinder", "SearchIconSet");
                // The header labels stay hidden until updateSearchIcons receives an Iconset.
                // substring(8) removes the 8-character "iconset:" prefix, so "iconset:abc"
                // requests "abc".
                iconfinderViewer.setIconsetEntrance(false);
                searchContent = queryContent;
                iconsetLabelOnFilterSection.setVisible(false);
                iconCountLabelOnFilterSection.setVisible(false);
                queryContent = queryContent.substring(8);
                IconfinderCore.getInstance().requestIconsByIconset(
                        queryContent, 0, 0, getSearchIconSessionId(), false);
            } else {
                VerifyUI20141031.getUsageDataCollector().trackEvent(
                        "Iconfinder", "SearchIcon");
                iconfinderViewer.setIconsetEntrance(true);
                // The "All" sentinel becomes null, meaning no category or style filter.
                String category = "All".equals(categoryIdentifier) ? null
                        : categoryIdentifier;
                String style = "All".equals(styleIdentifier) ? null
                        : styleIdentifier;
                // resetShowCount has just set showCount to 1, so this offset is 0.
                int existedCount = (showCount - 1) * ICON_COUNT_STEP;
                IconfinderCore.getInstance().requestIcons(queryContent,
                        category, style, existedCount,
                        getSearchIconSessionId(), false);
            }
        } else {
            // An empty query resets to keyword mode with no loading, so updateAll shows the
            // placeholder page.
            everSearched = false;
            searchForIcon = true;
            loadingInfoForIcon = false;
        }
        // After a non-empty query loadingInfoForIcon is true here, so the loading page stays up
        // until a type 2 event clears it.
        updateAll(null);
    }

    /**
     * Switches the view to one iconset's icons. When its details JSON is already cached under the
     * current session id, a history entry is recorded with the iconset flag, reusing the current
     * id that is already registered with the listener, and the view is rendered from that file
     * without a new request. Otherwise it falls back to newSearch, which creates a new session and
     * fetches.
     */
    @Override
    public void promoteToSearchIconset(String iconsetIdentifier) {
        iconfinderViewer.setIconsetEntrance(false);
        searchContent = new StringBuilder("iconset:")
                .append(iconsetIdentifier).toString();
        searchIconText.setText(searchContent);
        searchForIcon = false;
        everSearched = true;
        resetShowCount();
        IconfinderCore.getInstance().cancelJobs();
        File iconsetDetailsDir = IconfinderCore
                .getIconsetDetailsDirBasedOn(getSearchIconSessionId());
        // The details file is named after the iconset identifier plus ".json"; for example,
        // identifier "abc" looks for "abc.json".
        File iconsetDetailFile = new File(iconsetDetailsDir,
                new StringBuilder(String.valueOf(iconsetIdentifier)).append(".json") //$NON-NLS-1$
                        .toString());
        if (iconsetDetailFile.exists()) {
            loadingInfoForIcon = false;
            iconSessionManager.addSession(new SearchIconSession(
                    getSearchIconSessionId(), searchContent, true,
                    categoryIdentifier, styleIdentifier));
            Iconset iconset = new Iconset(
                    IconfinderCore.readObject(iconsetDetailFile));
            updateAll(iconset);
        } else {
            newSearch(searchContent);
        }
    }

    /**
     * Reports only the load-more state; the initial search loading tracked by loadingInfoForIcon
     * is not included.
     */
    @Override
    public boolean isLoading() {
        return loadingForMore;
    }

    /**
     * Fetches the next page within the current session, without a new id or history entry. For
     * example, going from showCount 1 to 2 gives an offset of 25. Keyword mode requests from that
     * offset with the current filters. Iconset mode reads the icons already cached, takes the id
     * of the last one and passes it as "after" together with the offset. The new showCount is
     * stored in the current session so back and forward show as many pages.
     */
    @Override
    public void moreSearch() {
        showCount++;
        everSearched = true;
        loadingInfoForIcon = false;
        loadingForMore = true;
        // Only the MORE_ICON entry is refreshed, after loadingForMore is set, so isLoading already
        // returns true when it is redrawn.
        iconfinderViewer
                .update(new Object[] { IconfinderViewer.MORE_ICON });
        int existedCount = (showCount - 1) * ICON_COUNT_STEP;
        if (searchForIcon) {
            VerifyUI20141031.getUsageDataCollector().trackEvent("Iconfinder",
                    "SearchIcon");
            iconfinderViewer.setIconsetEntrance(true);
            String category = "All".equals(categoryIdentifier) ? null
                    : categoryIdentifier;
            String style = "All".equals(styleIdentifier) ? null
                    : styleIdentifier;
            IconfinderCore.getInstance().requestIcons(searchContent, category,
                    style, existedCount, getSearchIconSessionId(), false);
        } else {
            VerifyUI20141031.getUsageDataCollector().trackEvent("Iconfinder",
                    "SearchIconSet");
            iconfinderViewer.setIconsetEntrance(false);
            // The local copy shadows the field so the prefix can be stripped without changing the
            // stored query.
            String searchContent = this.searchContent;
            searchContent = searchContent.substring(8);
            List<Icon> icons = IconfinderCore.getIcons(searchContent,
                    existedCount, getSearchIconSessionId());
            int after = icons.get(icons.size() - 1).getIconId();
            IconfinderCore.getInstance().requestIconsByIconset(searchContent,
                    after, existedCount, getSearchIconSessionId(), false);
        }
        SearchIconSession currentSession = iconSessionManager
                .getCurrentSession();
        if (currentSession != null) {
            currentSession.setShowCount(showCount);
        }
    }

    private void resetShowCount() {
        showCount = 1;
    }

    /**
     * A new random id per search keeps each search's cached results apart, so back and forward can
     * show them again under their own ids.
     */
    private void generateNewSearchIconSession() {
        searchIconSessionId = UUID.randomUUID().toString();
    }

    @Override
    public String getSearchIconSessionId() {
        return searchIconSessionId;
    }

    /**
     * Redraws the result view from the cache for the current session id, then updates the back and
     * forward buttons. The source only affects the view when it is an Iconset.
     */
    private void updateAll(final Object source) {
        updateSearchIcons(source, getSearchIconSessionId());
        updateBackForwardItem();
    }

    @Override
    protected int getRequiredFeatures() {
        return 3;
    }

    @Override
    protected String getFeatureKey() {
        return "Iconfinder";
    }

    /**
     * Guarded because focus may be requested before the controls are created or after they are
     * disposed.
     */
    @Override
    protected void setFocus() {
        if (searchIconText != null && !searchIconText.isDisposed()) {
            searchIconText.setFocus();
        }
    }

    /** Doubles every '&' so that labels do not treat it as a mnemonic. */
    private static String specialFormatForLabel(String origin) {
        // The buffer is twice the input length to cover a string made entirely of '&', and only
        // the first i characters are kept. For example, "A&B" gives "A&&B" with i = 4.
        char[] charArray = origin.toCharArray();
        char[] newCharArray = new char[charArray.length * 2];
        int i = 0;
        for (char ch : charArray) {
            newCharArray[i++] = ch;
            if (ch == '&') {
                newCharArray[i++] = '&';
            }
        }
        return new String(newCharArray, 0, i);
    }

    /**
     * Back and forward items with normal and disabled images. Both start disabled and
     * updateBackForwardItem turns them on as history grows. A click moves the session manager's
     * position and restores the session it returns.
     */
    private Composite createToolBarSection(Composite parent) {
        final ToolBar backForwardBar = new ToolBar(parent, SWT.NONE);
        backForwardBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false,
                false));
        backwardItem = new ToolItem(backForwardBar, SWT.NONE);
        backwardItem
                .setImage((Image) localResourceManager
                        .get(IconfinderActivator
                                .createImageDescriptor("/image/ic_back.png")));
        backwardItem
                .setDisabledImage((Image) localResourceManager
                        .get(IconfinderActivator
                                .createImageDescriptor("/image/ic_back_unavailable.png")));
        forwardItem = new ToolItem(backForwardBar, SWT.NONE);
        forwardItem
                .setImage((Image) localResourceManager
                        .get(IconfinderActivator
                                .createImageDescriptor("/image/ic_forward.png")));
        forwardItem
                .setDisabledImage((Image) localResourceManager
                        .get(IconfinderActivator
                                .createImageDescriptor("/image/ic_forward_unavailable.png")));
        backwardItem.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                SearchIconSession session = iconSessionManager.backward();
                restoreFromSession(session);
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                widgetSelected(e);
            }
        });
        forwardItem.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                SearchIconSession session = iconSessionManager.forward();
                restoreFromSession(session);
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                widgetSelected(e);
            }
        });
        backwardItem.setEnabled(false);
        forwardItem.setEnabled(false);
        return backForwardBar;
    }

    /**
     * Main redraw. In iconset mode it fills the header only when given an Iconset; otherwise it
     * keeps the previous text and visibility. It then picks the filter page and the outer page,
     * reads up to showCount * 25 cached icons for the given session, chooses loading, none or
     * many, and rebuilds the viewer input with MORE_ICON appended only when the total reported by
     * IconfinderCore exceeds the number of icons read.
     */
    private void updateSearchIcons(Object source, String searchIconSessionId) {
        if (!searchForIcon) {
            if (source instanceof Iconset) {
                String iconsetName = ((Iconset) source).getName();
                iconsetLabelOnFilterSection
                        .setText(NLS
                                .bind(Messages.Iconfinder_Iconset_With_Name,
                                        iconsetName));
                int iconsCount = ((Iconset) source).getIconsCount();
                iconCountLabelOnFilterSection
                        .setText(NLS
                                .bind(Messages.Iconfinder_Icons_With_Count,
                                        iconsCount));
                iconsetLabelOnFilterSection.setVisible(true);
                iconCountLabelOnFilterSection.setVisible(true);
            }
            // The header page is laid out again so the changed label texts get their new sizes.
            pageForIconsetFilterSection.layout(true);
        }
        StackLayout filterSectionStackLayout = (StackLayout) filterSection
                .getLayout();
        filterSectionStackLayout.topControl = searchForIcon ? pageForIconFilterSection
                : pageForIconsetFilterSection;
        filterSection.layout(true);
        StackLayout resultSectionStackLayout = (StackLayout) resultSection
                .getLayout();
        resultSectionStackLayout.topControl = everSearched ? searchResultPageForResultSection
                : defaultPageForResultSection;
        // A null iconset id reads keyword results; in iconset mode the id is searchContent without
        // its 8-character prefix.
        String iconsetIdentifier = null;
        if (!searchForIcon) {
            iconsetIdentifier = searchContent.substring(8);
        }
        List<Icon> icons = IconfinderCore.getIcons(iconsetIdentifier,
                ICON_COUNT_STEP * showCount, searchIconSessionId);
        StackLayout resultPageLayout = (StackLayout) searchResultPageForResultSection
                .getLayout();
        resultPageLayout.topControl = loadingInfoForIcon ? loadingInfoForIconComposite
                : (icons.isEmpty() ? searchResultPageForNone
                        : searchResultPageForMany);
        searchResultPageForResultSection.layout(true);
        int totalIconsSize = IconfinderCore.getTotalIconsSize(
                iconsetIdentifier, searchIconSessionId);
        // For example, a total of 60 with 50 icons read keeps the more entry, while 60 icons read
        // out of 60 drops it.
        boolean enabled = totalIconsSize > icons.size();
        if (iconfinderViewer != null) {
            List<Object> input = new ArrayList<Object>();
            if (!icons.isEmpty()) {
                input.addAll(icons);
                if (enabled) {
                    input.add(IconfinderViewer.MORE_ICON);
                }
            }
            iconfinderViewer.setInput(input);
            Viewport viewport = iconfinderViewer.getViewport();
            // The scroll target is the current top minus one viewport height; for example, a top
            // of 400 and a height of 300 gives 100.
            iconfinderViewer.scrollToY(viewport.getClientArea().y
                    - viewport.getClientArea().height);
        }
        // Both the viewer page and the outer stack are laid out again so the chosen top pages and
        // the new input take effect.
        searchResultPageForMany.layout(true);
        resultSection.layout(true);
    }

    /**
     * Disabling is applied whenever there is no previous or next session; enabling is called only
     * when an item is not already enabled.
     */
    private void updateBackForwardItem() {
        if (!iconSessionManager.hasPrevious()) {
            backwardItem.setEnabled(false);
        } else if (!backwardItem.isEnabled()) {
            backwardItem.setEnabled(true);
        }
        if (!iconSessionManager.hasNext()) {
            forwardItem.setEnabled(false);
        } else if (!forwardItem.isEnabled()) {
            forwardItem.setEnabled(true);
        }
    }

    /**
     * Makes a recorded session current again: its id, query, page count, filters and mode. The
     * filter labels are looked up from the cached category and style lists and fall back to "All".
     * No listener is registered here, because the session ids recorded in this class were
     * registered when they were first used.
     */
    private void restoreFromSession(SearchIconSession session) {
        searchIconSessionId = session.getId();
        searchContent = session.getKey();
        searchIconText.setText(searchContent);
        showCount = session.getShowCount();
        categoryIdentifier = session.getCategory();
        styleIdentifier = session.getStyle();
        categoryNameLabel
                .setText(specialFormatForLabel(getCategoryNameFromCategoryId(categoryIdentifier)));
        styleNameLabel
                .setText(specialFormatForLabel(getStyleNameFromStyleId(styleIdentifier)));
        iconfinderViewer.setIconsetEntrance(!session.isIconset());
        if (session.isIconset()) {
            File iconsetDetailsDir = IconfinderCore
                    .getIconsetDetailsDirBasedOn(getSearchIconSessionId());
            // The file name is the query without the "iconset:" prefix plus ".json"; for example,
            // "iconset:abc" reads "abc.json", the same name promoteToSearchIconset looks for.
            File iconsetDetailFile = new File(iconsetDetailsDir,
                    new StringBuilder(searchContent
                            .substring("iconset:".length())).append(".json").toString()); //$NON-NLS-1$
            // The mode flags and results are always refreshed. The iconset header is drawn only
            // when the cached details file still exists.
            loadingInfoForIcon = false;
            searchForIcon = false;
            if (iconsetDetailFile.exists()) {
                Iconset iconset = new Iconset(
                        IconfinderCore.readObject(iconsetDetailFile));
                updateAll(iconset);
            } else {
                updateAll(null);
            }
        } else {
            // Keyword sessions need no file; the results are read from the cache under the
            // restored id.
            searchForIcon = true;
            updateAll(null);
        }
    }

    @Override
    protected String getUserDataKey() {
        return "Iconfinder"; //$NON-NLS-1$
    }

    /**
     * Linear search of the cached categories by identifier. When nothing matches, including the
     * "All" sentinel if no category carries that identifier, the name "All" is returned.
     */
    private static String getCategoryNameFromCategoryId(
            String categoryIdentifier) {
        List<Category> categories = IconfinderCore.getCategories();
        for (Category category : categories) {
            if (categoryIdentifier.equals(category.getIdentifier())) {
                return category.getNme();
            }
        }
        return "All";
    }

    /**
     * Same lookup for styles. When no cached style has the identifier, "All" is returned.
     */
    private static String getStyleNameFromStyleId(String styleIdentifier) {
        List<Style> styles = IconfinderCore.getStyles();
        for (Style style : styles) {
            if (styleIdentifier.equals(style.getIdentifier())) {
                return style.getName();
            }
        }
        return "All";
    }

}
