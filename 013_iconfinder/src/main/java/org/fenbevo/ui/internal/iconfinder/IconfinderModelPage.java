/*
 * Builds and runs an Iconfinder search panel inside a model part. The panel has a search row with
 * back and forward tool items, a filter row (category, style, size) that swaps with an iconset
 * header, and a stacked result area. The result area shows one of a logo, loading text, an icon
 * grid, a no-result page or a connection-error page. User actions call newSearch, moreSearch or
 * promoteToSearchIconset, which ask IconfinderCore for results under a per-search session id. Core
 * events come back through iconfinderListener, which moves to the display thread and calls
 * updateAll to re-read cached icons and pick the stack pages from the shared flags and showCount.
 * Each search is recorded in IconSessionManager so the tool items can replay it through
 * restoreFromSession, and createMainPage must run before anything else because every other method
 * uses the widgets and managers it creates.
 */
package org.fenbevo.ui.internal.iconfinder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.inject.Inject;

import net.fenbevo.verify.ui.VerifyUI20141031;
import net.fenbevo.verify.ui.internal.e4models.VerifyModelPage;

import org.eclipse.draw2d.Viewport;
import org.eclipse.jface.resource.ColorDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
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
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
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
import org.fenbevo.ui.internal.e4models.IModelPartContext;
import org.fenbevo.ui.internal.e4models.ModelPageContainer;
import org.fenbevo.ui.internal.iconfinder.model.Category;
import org.fenbevo.ui.internal.iconfinder.model.Icon;
import org.fenbevo.ui.internal.iconfinder.model.Iconset;
import org.fenbevo.ui.internal.iconfinder.model.SearchIconSession;
import org.fenbevo.ui.internal.iconfinder.model.Style;
import org.fenbevo.ui.resources.ColorUtils;
import org.fenbevo.ui.viewers.SWTUtils;

/**
 * Model page that owns all search state and widgets for the Iconfinder panel and acts as the
 * IconfinderContainer for the viewer it creates.
 */
public class IconfinderModelPage extends ModelPageContainer implements
		IconfinderContainer {

	public static final String PAGE_ID = "org.fenbevo.ui.modelPart.image.pages.iconfinder"; //$NON-NLS-1$

	public static final String CONTEXT_MENU_ID = "org.fenbevo.ui.Iconfinder"; //$NON-NLS-1$

	static final String Icon_Back_Image = "/image/ic_back.png";

	static final String Icon_Back_Invalid_Image = "/image/ic_back_unavailable.png";

	static final String Icon_Forward_Image = "/image/ic_forward.png";

	static final String Icon_Forward_Invalid_Image = "/image/ic_forward_unavailable.png";

	static final String Icon_Search_Image = "/image/ic_search.png";

	static final String Icon_Dropdown_Image = "/image/dropdown.png";

	static final String Log_12_Image = "/image/log-12.png";

	static final String Log_64_Image = "/image/log-64.png";

	/**
	 * Page size for results. The number of icons read is ICON_COUNT_STEP times showCount, so
	 * showCount 3 reads up to 75 icons.
	 */
	private static final int ICON_COUNT_STEP = 25;

	@Inject
	private IModelPartContext modelPartContext;

	/**
	 * Chooses between the logo page and the search result pages in the outer stack. It is false
	 * until a non-empty query runs, and an empty query sets it false again.
	 */
	private boolean everSearched = false;

	/**
	 * When true, the loading composite is on top of the result stack whatever icons are cached.
	 * newSearch sets it, and an event of type 2 clears it.
	 */
	private boolean loadingInfoForIcon = false;

	/**
	 * Reported by isLoading. moreSearch sets it before redrawing the MORE cell, and an event of
	 * type 2 clears it.
	 */
	private boolean loadingForMore = false;

	/**
	 * False while the query starts with "iconset:". It decides the filter page, the combo styling,
	 * and whether getIcons is given an iconset id.
	 */
	private boolean searchForIcon = true; // search for icon or iconset

	/**
	 * Package-visible flag. While it is true and no icons are cached, the error page is shown,
	 * after which updateSearchIcons drops the current session and resets it.
	 */
	boolean connectError = false; // whether a connection error occurred

	/**
	 * Number of result pages currently shown, starting at 1. resetShowCount sets it back to 1,
	 * moreSearch increments it, and it is saved into and restored from sessions.
	 */
	private int showCount = 1;

	/**
	 * Fixed for the life of the page and used only for category and style requests, so those
	 * events are kept apart from icon search sessions.
	 */
	private String categoryAndStyleSessionId = UUID.randomUUID().toString();

	/**
	 * Replaced by each non-empty new search and by back or forward navigation. getIcons and the
	 * cached iconset details are looked up by this id.
	 */
	private String searchIconSessionId = UUID.randomUUID().toString();

	/**
	 * Every session id the listener has been registered for, so all can be removed on dispose.
	 */
	private List<String> listenedSessionIds = new ArrayList<String>();

	/**
	 * Full query text, including any "iconset:" prefix. Code that calls substring(8) on it relies
	 * on that eight-character prefix being present.
	 */
	private String searchContent;

	/**
	 * Holds the literal "All" when no category is chosen. Requests turn "All" into null before it
	 * is sent.
	 */
	private String categoryIdentifier;

	private String styleIdentifier;

	private Text searchIconText;

	private Composite filterSection;

	private Composite pageForIconFilterSection;

	private Composite pageForIconsetFilterSection;

	private Label categoryNameLabel;

	private Label styleNameLabel;

	private Label iconsetLabelOnFilterSection;

	private Label iconCountLabelOnFilterSection;

	private Composite resultSection;

	private Composite defaultPageForResultSection;

	private Composite searchResultPageForResultSection;

	private Composite searchResultPageForNone;

	private Composite searchResultPageForMany;

	private Composite searchResultPageForConnectError;

	private Composite loadingInfoForIconComposite;

	private IconfinderViewer iconfinderViewer;

	private ToolItem backwardItem;

	private ToolItem forwardItem;

	private LocalResourceManager localResourceManager;

	private IconSessionManager iconSessionManager;

	//UI components using for adjusting menu display;

	private Composite categoryCombo;

	private Composite styleCombo;

	private Composite sizeCombo;

	private Composite setFilterInvisibleComposite;

	/**
	 * Starts at the first entry of the size priority array and changes only through the size
	 * dialog. insertImage downloads at this size.
	 */
	int rasterSize = IconfinderCore.ICON_SIZE_PRIORITY_ARRAY[0];

	/**
	 * Puts a verification page in front of the main page, keyed on the "Iconfinder" feature. Each
	 * time that page reports completion, a view of "Iconfinder" is also tracked.
	 */
	public IconfinderModelPage() {
		addPreviousPage(new VerifyModelPage() {
			protected String getFeatureKey() {
				return "Iconfinder"; //$NON-NLS-1$
			}

			protected int getRequiredFeatures() {
				return 3;
			}

			@Override
			protected void setPageComplete(boolean pageComplete) {
				super.setPageComplete(pageComplete);
				VerifyUI20141031.getUsageDataCollector().trackView(
						"Iconfinder"); //$NON-NLS-1$
			}
		});
	}

	public String getModelPageId() {
		return PAGE_ID;
	}

	public String getModelPageTitle() {
		return "Iconfinder"; //$NON-NLS-1$
	}

	/**
	 * Builds the four sections top to bottom. The resource and session managers are created first
	 * because the section builders fetch images from the resource manager and install handlers
	 * that use the session manager.
	 */
	@Override
	protected Control createMainPage(Composite parent) {
		init();
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginLeft = 7;
		layout.marginRight = 7;
		layout.marginTop = 10;
		layout.marginBottom = 7;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.verticalSpacing = 0;
		composite.setLayout(layout);
		// Tied to the page composite, so the images and colors it hands out are released when that
		// composite is disposed.
		localResourceManager = new LocalResourceManager(
				JFaceResources.getResources(), composite);
		iconSessionManager = new IconSessionManager();
		createSearchSection(composite);
		createFilterSection(composite); // toggle the display of icon filter section and iconset display section
		createResultSection(composite); //search result section.
		createBottomSection(composite);

		// Listens on the session id created when the field was initialised, and records it so it
		// can be removed later.
		IconfinderCore.getInstance().addIconfinderListener(
				getSearchIconSessionId(), iconfinderListener);
		listenedSessionIds.add(getSearchIconSessionId());

		// Removes the listener from every session id ever registered, not only the current one,
		// because newSearch adds a registration per search.
		composite.addDisposeListener(new DisposeListener() {

			public void widgetDisposed(DisposeEvent e) {
				for (String sessionId : listenedSessionIds) {
					IconfinderCore.getInstance().removeIconfinderListener(
							sessionId, iconfinderListener);
				}
			}
		});

		// A second dispose step cancels core jobs and deletes the session directory on disk.
		composite.addDisposeListener(new DisposeListener() {

			public void widgetDisposed(DisposeEvent e) {
				dispose();
			}
		});

		return composite;
	}

	/**
	 * Asks for categories and styles up front so the filter dialogs usually find them already
	 * loaded. It also tells the core which page to report to.
	 */
	private void init() {
		IconfinderCore.getInstance().requestAllCategories(
				categoryAndStyleSessionId);
		IconfinderCore.getInstance().requestAllStyles(categoryAndStyleSessionId);
		IconfinderCore.getInstance().setModelPage(this);
	}

	/**
	 * Runs on disposal of the page composite. Pending core jobs are cancelled before the cached
	 * session files are removed.
	 */
	private void dispose() {
		IconfinderCore.getInstance().cancelJobs();
		FileUtils.delete(IconfinderCore.getIconfinderSessionDirectory());
	}

	private IconfinderViewer getViewer() {
		return iconfinderViewer;
	}

	/**
	 * Finds the viewer element with the same icon id as the event source and refreshes just that
	 * cell, stopping at the first match. A null viewer or element does nothing, and the cast
	 * assumes the input is the List set in updateSearchIcons.
	 */
	private void updateItem(Icon element) {
		if (iconfinderViewer != null && element != null) {
			List<Object> input = (List<Object>) iconfinderViewer.getInput();
			for (Object object : input) {
				if (object instanceof Icon) {
					if (((Icon) object).getIconId() == element.getIconId()) {
						iconfinderViewer.update(new Object[] { object });
						break;
					}
				}
			}
		}
	}

	/**
	 * Receives core events for every registered session id. The work is posted with asyncExec so
	 * that widget changes happen on the display thread.
	 */
	private IconfinderListener iconfinderListener = new IconfinderListener() {

		public void handlerIconfinderEvent(final IconfinderEvent event) {
			final IconfinderViewer viewer = getViewer();
			if (viewer != null) {
				final Control control = viewer.getControl();
				// With no viewer control, or a disposed one, the event is dropped before anything
				// is posted.
				if (control == null || control.isDisposed())
					return;
				control.getDisplay().asyncExec(new Runnable() {
					public void run() {

						// Checked again inside the runnable because the page may be disposed
						// between posting and running.
						if (control.isDisposed())
							return;
						// Type 1 refreshes one icon cell. Type 2 clears both loading flags and
						// then refreshes everything. Type 16 refreshes everything and leaves the
						// flags alone. Any other type only reaches the connection-error check
						// below.
						if (event.getType() == 1) // a single icon changed
						{
							updateItem((Icon) event.getSource());
						} else if (event.getType() == 2) {
							loadingInfoForIcon = false;
							loadingForMore = false;
							updateAll(event.getSource());
						} else if (event.getType() == 16) {
							updateAll(event.getSource());
						}
						// Runs after whichever branch ran, so an error reported with any event
						// type ends the searching state.
						if (connectError) {
							connectError = false;
							iconSessionManager.setOnSearch(false);
						}
					}
				});
			}
		}
	};

	/**
	 * Footer row holding the small logo image and the support message, kept at the bottom left of
	 * the page.
	 */
	private void createBottomSection(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(SWT.BEGINNING, SWT.END, false, false));
		Label imageLabel = new Label(composite, SWT.NONE);
		imageLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false,
				false));
		imageLabel.setImage((Image) localResourceManager
				.get(IconfinderActivator.createImageDescriptor(Log_12_Image)));
		Label label = new Label(composite, SWT.NONE);
		label.setText(Messages.Iconfinder_SupportMessage_label);
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
	}

	/**
	 * Builds two nested stack layouts. The outer one switches between the logo page and the result
	 * pages. The inner one switches among the loading, icon grid, no-result and connection-error
	 * composites. Only the top control of each stack is shown.
	 */
	private void createResultSection(Composite parent) {
		resultSection = new Composite(parent, SWT.NONE);
		StackLayout resultSectionStackLayout = new StackLayout();
		resultSection.setLayout(resultSectionStackLayout);

		GridData resultSectionGridData = new GridData(SWT.FILL, SWT.FILL, true,
				true);
		resultSection.setLayoutData(resultSectionGridData);

		defaultPageForResultSection = new Composite(resultSection, SWT.NONE);
		GridLayout defaultPageForResultSectionLayout = new GridLayout();
		defaultPageForResultSection.setLayout(defaultPageForResultSectionLayout);
		defaultPageForResultSection.setLayoutData(new GridData(SWT.FILL,
				SWT.FILL, true, true));
		Label logo = new Label(defaultPageForResultSection, SWT.NONE);
		logo.setLayoutData(new GridData(SWT.CENTER, SWT.END, true, true));
		logo.setImage((Image) localResourceManager
				.get(IconfinderActivator.createImageDescriptor(Log_64_Image)));
		Label descriptionLabel = new Label(defaultPageForResultSection,
				SWT.NONE);
		descriptionLabel.setText(Messages.Iconfinder_ProvideIconsCount_label);
		descriptionLabel.setLayoutData(new GridData(SWT.CENTER, SWT.BEGINNING, true,
				true));
		descriptionLabel.setForeground((Color) localResourceManager
				.get(ColorDescriptor.createFrom(ColorUtils.toRGB("#AAAAAA")))); //$NON-NLS-1$

		searchResultPageForResultSection = new Composite(resultSection,
				SWT.NONE);
		searchResultPageForResultSection.setLayoutData(new GridData(SWT.FILL,
				SWT.FILL, true, true));
		StackLayout searchResultStackLayout = new StackLayout();
		searchResultPageForResultSection.setLayout(searchResultStackLayout);
		loadingInfoForIconComposite = new Composite(
				searchResultPageForResultSection, SWT.NONE);
		GridLayout loadingInfoForIconLayout = new GridLayout();
		loadingInfoForIconComposite.setLayout(loadingInfoForIconLayout);
		loadingInfoForIconComposite.setLayoutData(new GridData(SWT.FILL,
				SWT.FILL, true, true));
		Label loadingLabel = new Label(loadingInfoForIconComposite, SWT.NONE);
		loadingLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true,
				true));
		loadingLabel.setText(Messages.Iconfinder_LoadingState_label);

		searchResultPageForMany = new Composite(searchResultPageForResultSection, SWT.NONE);

		GridLayout searchResultPageForManyLayout = new GridLayout();
		searchResultPageForMany.setLayout(searchResultPageForManyLayout);
		searchResultPageForMany.setLayoutData(new GridData(SWT.FILL, SWT.FILL,
				true, true));

		// The context menu is attached to the composite that hosts the viewer. This needs
		// modelPartContext to be injected before createMainPage runs.
		modelPartContext.registerContextMenu(searchResultPageForMany,
				CONTEXT_MENU_ID);

		// Creates the grid viewer, passing this page as its container.
		iconfinderViewer = new IconfinderViewer(this, searchResultPageForMany);
		iconfinderViewer.getControl().setLayoutData(
				new GridData(SWT.FILL, SWT.FILL, true, true));
		// Opening an element (for example by double click) goes to handleIconOpenEvent with the
		// viewer selection.
		iconfinderViewer.addOpenListener(new IOpenListener() {
			public void open(OpenEvent event) {
				ISelection sel = event.getSelection();
				handleIconOpenEvent(sel);
			}
		});

		//iconfinder viewer input
		ArrayList<Object> input = new ArrayList<Object>();
		List<Icon> searchedIcons = IconfinderCore.getIcons(null, showCount
				* ICON_COUNT_STEP, getSearchIconSessionId());
		if (!searchedIcons.isEmpty()) {
			input.addAll(searchedIcons);
			input.add(IconfinderViewer.MORE_ICON);
		}

		iconfinderViewer.setInput(input);

		searchResultPageForNone = new Composite(searchResultPageForResultSection, SWT.NONE);
		GridLayout searchResultPageForNoneLayout = new GridLayout();
		searchResultPageForNone.setLayout(searchResultPageForNoneLayout);
		searchResultPageForNone.setLayoutData(new GridData(SWT.FILL, SWT.FILL,
				true, true));
		Label unFoundLabel = new Label(searchResultPageForNone, SWT.NONE);
		unFoundLabel.setImage((Image) localResourceManager
				.get(IconfinderActivator
						.createImageDescriptor("/image/unfound.png")));
		unFoundLabel.setLayoutData(new GridData(SWT.CENTER, SWT.END, true, true));
		Label unFoundDescriptionLabel = new Label(searchResultPageForNone,
				SWT.NONE);
		unFoundDescriptionLabel.setText(Messages.Iconfinder_UnFound_label);
		unFoundDescriptionLabel.setLayoutData(new GridData(SWT.CENTER,
				SWT.BEGINNING, true, true));
		unFoundDescriptionLabel
				.setForeground((Color) localResourceManager.get(ColorDescriptor
						.createFrom(ColorUtils.toRGB("#AAAAAA")))); //$NON-NLS-1$

		searchResultPageForConnectError = new Composite(searchResultPageForResultSection,
				SWT.NONE);
		GridLayout searchResultPageForConnectErrorLayout = new GridLayout();
		searchResultPageForConnectError
				.setLayout(searchResultPageForConnectErrorLayout);
		searchResultPageForConnectError.setLayoutData(new GridData(SWT.FILL,
				SWT.FILL, true, true));
		Label errorImgLabel = new Label(searchResultPageForConnectError, SWT.NONE);
		errorImgLabel.setImage((Image) localResourceManager
				.get(IconfinderActivator
						.createImageDescriptor("/image/error.png")));
		errorImgLabel.setLayoutData(new GridData(SWT.CENTER, SWT.END, true, true));
		Label errorDescriptionLabel = new Label(
				searchResultPageForConnectError, SWT.NONE);
		errorDescriptionLabel
				.setText("Sorry, something wrong when connecting \nto iconfinder server currently.");
		errorDescriptionLabel.setLayoutData(new GridData(SWT.CENTER, SWT.BEGINNING,
				true, true));
		errorDescriptionLabel
				.setForeground((Color) localResourceManager.get(ColorDescriptor
						.createFrom(ColorUtils.toRGB("#AAAAAA")))); //$NON-NLS-1$

		// The first layout never picks the error page. Later calls to updateSearchIcons can.
		searchResultStackLayout.topControl = loadingInfoForIcon ? loadingInfoForIconComposite
				: searchedIcons.isEmpty() ? searchResultPageForNone
						: searchResultPageForMany;

		// Before any search, the logo page on the outer stack is shown.
		resultSectionStackLayout.topControl = everSearched ? searchResultPageForResultSection
				: defaultPageForResultSection;
	}

	/**
	 * Uses only the first selected element. Anything that is not an Icon, such as the MORE cell,
	 * is ignored.
	 */
	private void handleIconOpenEvent(final ISelection selection) {
		if (selection instanceof IStructuredSelection) {
			IStructuredSelection ss = (IStructuredSelection) selection;
			Object element = ss.getFirstElement();
			if (element instanceof Icon) {
				Icon icon = (Icon) element;
				// Asks the core to download the preview of the opened icon under the current
				// search session.
				IconfinderCore.getInstance().downloadIconPreview(
						getSearchIconSessionId(), icon, true);
			}
		}
	}

	/**
	 * Sends the selected icons to the active graphical editor as images. Non-Icon elements in the
	 * selection are filtered out first.
	 */
	public void insertImage(ISelection selection) {
		List<Icon> icons = new ArrayList<Icon>();
		if (selection instanceof IStructuredSelection) {
			IStructuredSelection ss = (IStructuredSelection) selection;
			for (Object o : ss.toArray()) {
				if (o instanceof Icon) {
					icons.add((Icon) o);
				}
			}
		}
		// Download is blocking and uses the current raster size, so the icon files exist, when the
		// download succeeds, before the existence checks below.
		IconfinderCore.blockDowloadIconImage(
				icons.toArray(new Icon[icons.size()]), Integer.valueOf(getRasterSize()));

		List<String> paths = new ArrayList<String>(icons.size());

		for (Icon icon : icons) {
			VerifyUI20141031.getUsageDataCollector().trackEvent(
					"Iconfinder", "UseIcon"); //$NON-NLS-1$ //$NON-NLS-2$
			int iconId = icon.getIconId();
			// Preview files are stored per search session, so the current session id is needed to
			// find them.
			File iconFile = IconfinderCore.getIconPreviewFile(
					getSearchIconSessionId(), iconId);
			if (!iconFile.exists()) {
				//download the icon preview now if it is missing.
				IconfinderCore.getInstance().downloadIconPreview(
						getSearchIconSessionId(), icon, true);
			}

			// Only icons whose file is on disk after the download are inserted. Any others are
			// skipped without notice.
			File image = IconfinderCore.getIconFile(iconId);
			if (image.exists()) {
				paths.add(image.getAbsolutePath());
			}

		}

		// With an empty selection or no downloaded files, no request is sent. The request goes
		// only to an active editor that is an IGraphicalEditor with an active page.
		if (!paths.isEmpty()) {
			IEditorPart editor = getAdapter(IWorkbenchWindow.class)
					.getActivePage().getActiveEditor();
			if (editor instanceof IGraphicalEditor) {
				IGraphicalEditorPage page = ((IGraphicalEditor) editor)
						.getActivePageInstance();
				if (page != null) {
					// Sends an "add_image" request to the edit domain with the page viewer and the
					// absolute file paths as the "paths" parameter.
					page.getEditDomain().handleRequest(
							new Request("add_image")
									.setViewer(page.getViewer())
									.setParameter("paths",
											paths.toArray(new String[paths
													.size()])));
				}
			}
		}
	}

	/**
	 * Builds the icon page before the iconset page, and both before topControl is set. The
	 * visibility check below reads setFilterInvisibleComposite, which is created inside
	 * createPageForIconFilterSection.
	 */
	private void createFilterSection(Composite parent) {
		filterSection = new Composite(parent, SWT.NONE);
		GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		filterSection.setLayoutData(gridData);
		StackLayout filterSectionStackLayout = new StackLayout();
		filterSection.setLayout(filterSectionStackLayout);

		// build pageForIconFilterSection and pageForIconsetFilterSection.
		pageForIconFilterSection = createPageForIconFilterSection(filterSection);
		pageForIconsetFilterSection = createPageForIconsetFilterSection(filterSection);

		// At start searchForIcon is true, so the icon filter page is on top.
		filterSectionStackLayout.topControl = searchForIcon
				|| setFilterInvisibleComposite.getVisible() ? pageForIconFilterSection
				: pageForIconsetFilterSection;
	}

	/**
	 * Header shown in iconset mode. Its two labels start empty and are filled by updateSearchIcons
	 * from an Iconset source.
	 */
	private Composite createPageForIconsetFilterSection(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		GridData gridData = new GridData(SWT.CENTER, SWT.CENTER, true, false);
		composite.setLayoutData(gridData);

		iconsetLabelOnFilterSection = new Label(composite, SWT.NONE);
		iconsetLabelOnFilterSection.setLayoutData(new GridData(SWT.END,
				SWT.CENTER, true, false));
		iconCountLabelOnFilterSection = new Label(composite, SWT.NONE);
		iconCountLabelOnFilterSection.setLayoutData(new GridData(SWT.BEGINNING,
				SWT.CENTER, true, false));

		return composite;
	}

	/**
	 * Builds the category, style and size pseudo-combos plus a close icon. Each combo is a name
	 * label and a dropdown arrow label in a two-column grid.
	 */
	private Composite createPageForIconFilterSection(Composite parent) {
		Composite panel = new Composite(parent, SWT.NONE);
		panel.setLayout(new GridLayout(1, false));
		panel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Composite composite = new Composite(panel, SWT.NONE);
		GridLayout layout = new GridLayout(4, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.horizontalSpacing = 20;
		composite.setLayout(layout);
		GridData gridData = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		composite.setLayoutData(gridData);
		composite.setBackground(panel.getBackground());
		composite.setVisible(true);
		categoryCombo = new Composite(composite, SWT.NONE);
		GridLayout categoryComboLayout = new GridLayout(2, false);
		categoryComboLayout.marginHeight = 0;
		categoryComboLayout.marginWidth = 0;
		categoryComboLayout.horizontalSpacing = 0;
		categoryComboLayout.marginLeft = 5;
		categoryCombo.setLayout(categoryComboLayout);
		GridData gridData2 = new GridData(SWT.BEGINNING, SWT.CENTER, true, false);
		gridData2.widthHint = 82;
		categoryCombo.setLayoutData(gridData2);

		categoryNameLabel = new Label(categoryCombo, SWT.NONE);
		categoryNameLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER,
				true, false));
		// The shown text and the identifier both start as "All" and stay in step. setCategory and
		// restoreFromSession update them together.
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
						.createImageDescriptor(Icon_Dropdown_Image)));
		categoryImageLabel.setLayoutData(new GridData(SWT.END, SWT.CENTER,
				false, false));
		categoryImageLabel.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseDown(MouseEvent e) {
				showCategoriesDialog(categoryImageLabel);
			}

		});

		// Shared by the hover listeners of all three combos. Both labels of a combo use the same
		// listener, so hovering either label highlights the whole combo.
		final Color origin = localResourceManager.createColor(new RGB(255, 255,
				255));
		final Color selected = localResourceManager.createColor(new RGB(233,
				232, 233));
		MouseTrackListener categoryListener = new MouseTrackAdapter() {

			@Override
			public void mouseExit(MouseEvent e) {
				categoryCombo.setBackground(origin);
			}

			@Override
			public void mouseEnter(MouseEvent e) {
				categoryCombo.setBackground(selected);
			}
		};
		categoryNameLabel.addMouseTrackListener(categoryListener);
		categoryImageLabel.addMouseTrackListener(categoryListener);

		styleCombo = new Composite(composite, SWT.NONE);
		GridLayout styleComboLayout = new GridLayout(2, false);
		styleComboLayout.marginWidth = 0;
		styleComboLayout.marginHeight = 0;
		styleComboLayout.horizontalSpacing = 0;
		styleComboLayout.marginLeft = 5;
		styleCombo.setLayout(styleComboLayout);
		GridData gridData3 = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		gridData3.widthHint = 68;
		styleCombo.setLayoutData(gridData3);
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

		final Label styleImageLabel = new Label(styleCombo, SWT.NONE);
		styleImageLabel.setImage((Image) localResourceManager
				.get(IconfinderActivator
						.createImageDescriptor(Icon_Dropdown_Image)));
		styleImageLabel.setLayoutData(new GridData(SWT.END, SWT.CENTER,
				false, false));
		styleImageLabel.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseDown(MouseEvent e) {
				showStylesDialog(styleImageLabel);
			}

		});

		MouseTrackListener styleListener = new MouseTrackAdapter() {

			@Override
			public void mouseExit(MouseEvent e) {
				styleCombo.setBackground(origin);
			}

			@Override
			public void mouseEnter(MouseEvent e) {
				styleCombo.setBackground(selected);
			}
		};
		styleNameLabel.addMouseTrackListener(styleListener);
		styleImageLabel.addMouseTrackListener(styleListener);

		sizeCombo = new Composite(composite, SWT.NONE);
		GridLayout sizeComboLayout = new GridLayout(2, false);
		sizeComboLayout.marginWidth = 0;
		sizeComboLayout.marginHeight = 0;
		sizeComboLayout.horizontalSpacing = 0;
		sizeComboLayout.marginLeft = 5;
		sizeCombo.setLayout(sizeComboLayout);
		GridData gridData4 = new GridData(SWT.BEGINNING, SWT.CENTER, true, false);
		gridData4.widthHint = 50;
		sizeCombo.setLayoutData(gridData4);
		// Shows the raster size followed by the pixel suffix. showSizeDialog parses this same
		// format back to a number.
		final Label sizeNameLabel = new Label(sizeCombo, SWT.NONE);
		sizeNameLabel.setText(rasterSize
				+ Messages.IconfinderModelPage_Px_Label);
		sizeNameLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				false));
		sizeNameLabel.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseDown(MouseEvent e) {
				showSizeDialog(sizeNameLabel);
			}

		});

		final Label sizeImageLabel = new Label(sizeCombo, SWT.NONE);
		sizeImageLabel.setImage((Image) localResourceManager
				.get(IconfinderActivator
						.createImageDescriptor(Icon_Dropdown_Image)));
		sizeImageLabel.setLayoutData(new GridData(SWT.END, SWT.CENTER, false,
				false));
		sizeImageLabel.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseDown(MouseEvent e) {
				// Both size labels pass sizeNameLabel as the base, so picking a size always
				// updates the name label's text.
				showSizeDialog(sizeNameLabel);
			}

		});

		MouseTrackListener sizeListener = new MouseTrackAdapter() {

			@Override
			public void mouseExit(MouseEvent e) {
				sizeCombo.setBackground(origin);
			}

			@Override
			public void mouseEnter(MouseEvent e) {
				sizeCombo.setBackground(selected);
			}
		};
		sizeNameLabel.addMouseTrackListener(sizeListener);
		sizeImageLabel.addMouseTrackListener(sizeListener);

		// Close icon that hides the three combos and itself. Its visibility is read as "filters
		// shown" by the filter-page choice.
		setFilterInvisibleComposite = new Composite(composite, SWT.NONE);
		GridLayout stopIconLayout = new GridLayout();
		stopIconLayout.marginHeight = 0;
		stopIconLayout.marginWidth = 0;
		setFilterInvisibleComposite.setLayout(stopIconLayout);
		Label setInvisibleIcon = new Label(setFilterInvisibleComposite,
				SWT.NONE);
		setInvisibleIcon
				.setImage((Image) localResourceManager
						.get(IconfinderActivator
								.createImageDescriptor("/image/remove.png")));
		setInvisibleIcon.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				setFilterVisible(false);
			}
		});
		// Filters start hidden.
		setFilterVisible(false);

		return panel;
	}

	/**
	 * Three-column row: back and forward toolbar, search text, search button.
	 */
	private void createSearchSection(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(3, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		composite.setLayout(layout);
		GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		composite.setLayoutData(gridData);

		createToolBarSection(composite);

		searchIconText = new Text(composite, SWT.BORDER | SWT.SEARCH
				| SWT.CANCEL | SWT.SINGLE);
		searchIconText.setMessage(Messages.Iconfinder_SearchIconsText_message);
		GridData textGridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		searchIconText.setLayoutData(textGridData);
		searchIconText.addKeyListener(new KeyListener() {

			public void keyReleased(KeyEvent e) {
			}

			public void keyPressed(KeyEvent e) {
				// Enter with no modifiers starts a search.
				if (SWTUtils.matchKey(e.stateMask, e.keyCode, 0, SWT.CR)) {
					searchContent = searchIconText.getText();
					SearchIconSession currentSession = iconSessionManager
							.getCurrentSession();
					// Skips the search when query, category and style all equal the current
					// session's. Repeating the same search therefore adds no duplicate history
					// entry.
					if (currentSession != null
							&& searchContent != null
							&& searchContent.equals(currentSession.getKey())
							&& categoryIdentifier != null
							&& categoryIdentifier.equals(currentSession
									.getCategory())
							&& styleIdentifier != null
							&& styleIdentifier.equals(currentSession.getStyle()))
						return;
					// Otherwise starts a new search with the typed text.
					newSearch(searchContent);
				}
			}
		});

		Button searchButton = new Button(composite, SWT.PUSH);
		GridData buttonGridData = new GridData(SWT.BEGINNING, SWT.FILL, false, true);
		searchButton.setLayoutData(buttonGridData);
		searchButton.setImage((Image) localResourceManager
				.get(IconfinderActivator
						.createImageDescriptor(Icon_Search_Image)));
		// Same duplicate check as the Enter key before starting a search.
		searchButton.addSelectionListener(new SelectionListener() {

			public synchronized void widgetSelected(SelectionEvent e) {
				searchContent = searchIconText.getText();
				SearchIconSession currentSession = iconSessionManager
						.getCurrentSession();
				if (currentSession != null
						&& searchContent != null
						&& searchContent.equals(currentSession.getKey())
						&& categoryIdentifier != null
						&& categoryIdentifier.equals(currentSession
								.getCategory())
						&& styleIdentifier != null
						&& styleIdentifier.equals(currentSession.getStyle()))
					return;
				newSearch(searchContent);
			}

			// Default selection behaves like a normal click.
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
		});
	}

	/**
	 * One or no categories is treated as not yet loaded. The categories are requested again and a
	 * loading dialog is shown. When an event of type 4 arrives, the dialog closes and the list
	 * opens on the display thread.
	 */
	private void showCategoriesDialog(Control base) {
		List<Category> categories = IconfinderCore.getCategories();
		if (categories.size() <= 1) {
			IconfinderCore.getInstance()
					.requestAllCategories(categoryAndStyleSessionId);
			LoadingDialog loadingDialog = new LoadingDialog(base.getShell(),
					categoryAndStyleSessionId) {

				@Override
				protected void handleIconfinderEvent(IconfinderEvent event) {
					// categories have been loaded
					if (event.getType() == 4) {
						if (base != null && !base.isDisposed())
							base.getDisplay().asyncExec(new Runnable() {
								public void run() {
									close();
									doShowCategoriesDialog(base, IconfinderCore.getCategories());
								}
							});
					}
				}
			};
			// Opens the loading dialog at the screen bounds of the clicked label.
			loadingDialog.open(getItemBoundsToDisplay(base));
		} else {
			doShowCategoriesDialog(base, categories);
		}
	}

	/**
	 * One hyperlink per category. Activating one applies the category, which runs a new search,
	 * and closes the dialog.
	 */
	private void doShowCategoriesDialog(final Control base,
			List<Category> categories) {
		ListDialog<Category> dialog = new ListDialog<Category>(
				base.getShell(), categories) {
			protected void configItem(Hyperlink item,
					final Category category) {
				item.setText(category.getNme());
				item.addHyperlinkListener(new HyperlinkAdapter() {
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
	 * Doubles any '&' so the name is shown literally. It then runs a new search with the current
	 * text. If that text is empty, newSearch resets to the logo page.
	 */
	final void setCategory(Category category) {
		categoryNameLabel.setText(specialFormatForLabel(category.getNme()));
		categoryIdentifier = category.getIdentifier();
		searchContent = searchIconText.getText();
		newSearch(searchContent);
	}

	/**
	 * Works like showCategoriesDialog, but for styles and waiting for an event of type 8.
	 */
	public void showStylesDialog(Control base) {
		final List<Style> styles = IconfinderCore.getStyles();
		if (styles.size() <= 1) {
			IconfinderCore.getInstance().requestAllStyles(
					categoryAndStyleSessionId);
			LoadingDialog loadingDialog = new LoadingDialog(base.getShell(),
					categoryAndStyleSessionId) {
				@Override
				protected void handleIconfinderEvent(IconfinderEvent event) {
					// styles have been loaded
					if (event.getType() == 8) {
						if (base != null && !base.isDisposed())
							base.getDisplay().asyncExec(new Runnable() {
								public void run() {
									close();
									doShowStylesDialog(base, IconfinderCore.getStyles());
								}
							});
					}
				}
			};
			loadingDialog.open(getItemBoundsToDisplay(base));
		} else {
			doShowStylesDialog(base, styles);
		}
	}

	/**
	 * One hyperlink per style. Activating one applies the style and closes the dialog.
	 */
	private void doShowStylesDialog(final Control base,
			final List<Style> styles) {
		ListDialog<Style> dialog = new ListDialog<Style>(
				base.getShell(), styles) {
			protected void configItem(Hyperlink item,
					final Style style) {
				item.setText(style.getName());
				item.addHyperlinkListener(new HyperlinkAdapter() {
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
	 * Lists every size from the priority array in the label format. Picking one parses the number
	 * back by dropping the last two characters. With a size of 32 and a two-character suffix, "32"
	 * plus the suffix parses to 32. If parsing throws, the previous size is kept.
	 */
	private void showSizeDialog(final Control base) {
		List<String> list = new ArrayList<String>();
		for (int size : IconfinderCore.ICON_SIZE_PRIORITY_ARRAY) {
			list.add(size + Messages.IconfinderModelPage_Px_Label);
		}
		ListDialog<String> dialog = new ListDialog<String>(
				base.getShell(), list) {
			protected void configItem(Hyperlink item, final String t) {
				item.setText(t);
				item.addHyperlinkListener(new HyperlinkAdapter() {
					@Override
					public void linkActivated(HyperlinkEvent e) {
						int oldSize = rasterSize;
						try {
							rasterSize = Integer.parseInt(t.substring(0,
									t.length() - 2));
						} catch (Exception exception) {

							rasterSize = oldSize;
							exception.printStackTrace();
						}
						// Only a Label base gets its text changed to the chosen entry.
						if (base instanceof Label) {
							((Label) base).setText(item.getText());
						}
						close();
					};
				});
			}
		};
		// A view is tracked each time the size dialog opens, before it is shown.
		VerifyUI20141031.getUsageDataCollector().trackView(
				"IconfinderSizeDialog"); //$NON-NLS-1$
		dialog.open(getItemBoundsToDisplay(base));
	}

	/**
	 * Same flow as setCategory, for styles: escape the name, store the identifier, rerun the
	 * search.
	 */
	final void setStyle(Style style) {
		styleNameLabel.setText(specialFormatForLabel(style.getName()));
		styleIdentifier = style.getIdentifier();
		searchContent = searchIconText.getText();
		newSearch(searchContent);

	}

	/**
	 * Turns a control's bounds, which are relative to its parent, into screen coordinates for
	 * placing a dialog. A label at (10,5) in a parent whose origin is at (300,200) on screen gives
	 * (310,205), with width and height unchanged.
	 */
	private Rectangle getItemBoundsToDisplay(Control item) {
		Rectangle bounds = item.getBounds();
		Point loc = item.getParent().toDisplay(bounds.x, bounds.y);
		bounds.x = loc.x;
		bounds.y = loc.y;
		return bounds;
	}

	/**
	 * The search content can be keywords like "fenbevo" or an iconset like
	 * "iconset:355" "iconset:ubuntu"
	 * 
	 * @param queryContent
	 */

	public void newSearch(String queryContent) {
		// Returns without effect while the session manager reports a search in progress.
		if (iconSessionManager.isOnSearch()) {
			return; // when current session is still on searching, it's user's
					// responsibility to wait until the search is complete.
		}

		iconSessionManager.setOnSearch(true);
		// A new query always starts from the first page of 25.
		resetShowCount();

		// Writes the query back to the text box with the caret at the end, so it matches searches
		// started from dialogs or iconset links.
		this.searchIconText.setText(queryContent);
		int length = searchIconText.getText().length();
		this.searchIconText.setSelection(length, length);

		// A null or empty query runs no request. It resets the flags so updateAll shows the logo
		// page and the icon filter page.
		if (queryContent != null && !queryContent.equals("")) {
			everSearched = true;
			loadingInfoForIcon = true;
			boolean searchIconSet = queryContent
					.startsWith("iconset:"); //$NON-NLS-1$
			searchForIcon = !searchIconSet;
			// The new id must exist before the listener is registered and the session is recorded,
			// so that events and history both refer to this search.
			generateNewSearchIconSession();
			IconfinderCore.getInstance().addIconfinderListener(
					getSearchIconSessionId(), iconfinderListener);
			listenedSessionIds.add(getSearchIconSessionId());
			if (searchIconSet) {
				iconSessionManager.addSession(new SearchIconSession(
						searchIconSessionId, queryContent, true,
						this.categoryIdentifier, styleIdentifier));
				VerifyUI20141031.getUsageDataCollector().trackEvent(
						"Iconfinder", "SearchIconSet"); //$NON-NLS-1$ //$NON-NLS-2$
				iconfinderViewer.setIconsetEntrance(false);
				searchContent = queryContent;
				iconsetLabelOnFilterSection.setVisible(false);
				iconCountLabelOnFilterSection.setVisible(false);
				// Strips the eight-character "iconset:" prefix, so "iconset:ubuntu" becomes
				// "ubuntu", and requests that iconset's icons starting from 0.
				queryContent = queryContent.substring(8);
				IconfinderCore.getInstance().requestIconsByIconset(
						queryContent, 0, 0, getSearchIconSessionId(), false);
			} else {
				iconSessionManager.addSession(new SearchIconSession(
						searchIconSessionId, queryContent, categoryIdentifier,
						styleIdentifier));
				VerifyUI20141031.getUsageDataCollector().trackEvent(
						"Iconfinder", "SearchIcon"); //$NON-NLS-1$ //$NON-NLS-2$
				iconfinderViewer.setIconsetEntrance(true);
				// The "All" sentinels become null so the request applies no category or style
				// filter.
				String category = ("All".equals(categoryIdentifier) ? null
						: categoryIdentifier);
				String style = ("All".equals(styleIdentifier) ? null
						: styleIdentifier);
				// Always 0 here, because showCount was just reset to 1.
				int existedCount = (showCount - 1) * ICON_COUNT_STEP;
				IconfinderCore.getInstance().requestIcons(queryContent,
						category, style, existedCount,
						getSearchIconSessionId(), false);
			}
		} else {
			everSearched = false;
			searchForIcon = true;
			loadingInfoForIcon = false;
		}
		// Refreshes at once. With loadingInfoForIcon set, this shows the loading page, and the
		// real results arrive later through iconfinderListener.
		updateAll(null);
		// Cleared before returning. The guard at the top therefore blocks only calls made while
		// this method is running. The listener also clears the flag after a connection error.
		iconSessionManager.setOnSearch(false);
	}

	/**
	 * Switches to showing one iconset. If its details are already cached under the current session
	 * id, they are shown directly. Otherwise a full iconset search runs.
	 */
	public void promoteToSearchIconset(String iconsetIdentifier) {
		iconfinderViewer.setIconsetEntrance(false);
		searchContent = "iconset:" + iconsetIdentifier; //$NON-NLS-1$
		searchIconText.setText(searchContent);
		searchForIcon = false;
		everSearched = true;
		resetShowCount();
		// Looks up details under the current session id rather than a new one, because the iconset
		// link was shown by the current search.
		File iconsetDetailsDir = IconfinderCore
				.getIconsetDetailsDirBasedOn(getSearchIconSessionId());
		File iconsetDetailFile = new File(iconsetDetailsDir,
				iconsetIdentifier + ".json"); //$NON-NLS-1$
		// On a cached hit, records the session under the current id and shows the iconset header
		// without loading. On a miss, newSearch creates a new session id.
		if (iconsetDetailFile.exists()) {
			loadingInfoForIcon = false;
			iconSessionManager.addSession(new SearchIconSession(
					getSearchIconSessionId(), searchContent, true,
					categoryIdentifier, styleIdentifier));
			Iconset iconset = new Iconset(
					IconfinderCore.readObject(iconsetDetailFile));
			updateAll(iconset);
		} else
			newSearch(searchContent);
	}

	/**
	 * True from moreSearch until the next event of type 2.
	 */
	public boolean isLoading() {
		return loadingForMore;
	}

	/**
	 * Loads the next page. When showCount goes from 1 to 2, existedCount becomes 25, so the
	 * request asks for icons after the first 25.
	 */
	public void moreSearch() {
		showCount++;
		everSearched = true;
		loadingInfoForIcon = false;
		loadingForMore = true;

		// Redraws the MORE cell while loadingForMore is true, so it can show the loading state.
		iconfinderViewer.update(new Object[] { IconfinderViewer.MORE_ICON });
		int existedCount = (showCount - 1) * ICON_COUNT_STEP;
		if (searchForIcon) {
			VerifyUI20141031.getUsageDataCollector().trackEvent(
					"Iconfinder", "SearchIcon"); //$NON-NLS-1$ //$NON-NLS-2$
			iconfinderViewer.setIconsetEntrance(true);
			String category = ("All".equals(categoryIdentifier) ? null
					: categoryIdentifier);
			String style = ("All".equals(styleIdentifier) ? null
					: styleIdentifier);
			IconfinderCore.getInstance().requestIcons(searchContent, category,
					style, existedCount, getSearchIconSessionId(), false);
		} else {
			VerifyUI20141031.getUsageDataCollector().trackEvent(
					"Iconfinder", "SearchIconSet"); //$NON-NLS-1$ //$NON-NLS-2$
			iconfinderViewer.setIconsetEntrance(false);
			// Local copy without the "iconset:" prefix. The field keeps the full query.
			String searchContent = this.searchContent;
			searchContent = searchContent.substring(8);
			// Reads the icons already shown and uses the id of the last one as the point to
			// continue from. With showCount 2, it reads 25 icons and passes the id of the 25th.
			List<Icon> icons = IconfinderCore.getIcons(searchContent,
					existedCount, getSearchIconSessionId());
			int after = icons.get(icons.size() - 1).getIconId();
			IconfinderCore.getInstance().requestIconsByIconset(searchContent,
					after, existedCount, getSearchIconSessionId(), false);
		}

		// Saves the new count in the session so back and forward restore the same number of pages.
		SearchIconSession currentSession = iconSessionManager
				.getCurrentSession();
		if (currentSession != null) {
			currentSession.setShowCount(showCount);
		}
	}

	private void resetShowCount() {
		showCount = 1;
	}

	public String getSearchIconSessionId() {
		return searchIconSessionId;
	}

	/**
	 * Refreshes the filter and result areas for the current session id, then syncs the enabled
	 * state of the back and forward items.
	 */
	private void updateAll(Object source) {
		updateSearchIcons(source, getSearchIconSessionId());
		updateBackForwardItem();
	}

	public void setFocus() {
		if (searchIconText != null && !searchIconText.isDisposed())
			searchIconText.setFocus();
	}

	// '&' marks a mnemonic in SWT labels, so each one is doubled to be
	// displayed literally.
	private static String specialFormatForLabel(String origin) {
		// Allocates twice the input length, which is the most needed if every character is '&'.
		// "A&B" fills the buffer with A, &, &, B, so i is 4 and the result is "A&&B".
		char[] charArray = origin.toCharArray();
		char[] newCharArray = new char[charArray.length * 2];
		int i = 0;
		for (char ch : charArray) {
			newCharArray[i++] = ch;
			if (ch == '&')
				newCharArray[i++] = '&';
		}
		return new String(newCharArray, 0, i);
	}

	/**
	 * Back and forward items with separate images for enabled and disabled states.
	 */
	private Composite createToolBarSection(Composite parent) {
		ToolBar backForwardBar = new ToolBar(parent, SWT.NONE);
		backForwardBar
				.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

		backwardItem = new ToolItem(backForwardBar, SWT.NONE);
		backwardItem
				.setImage((Image) localResourceManager
						.get(IconfinderActivator
								.createImageDescriptor(Icon_Back_Image)));
		backwardItem.setDisabledImage((Image) localResourceManager
				.get(IconfinderActivator
						.createImageDescriptor(Icon_Back_Invalid_Image)));

		forwardItem = new ToolItem(backForwardBar, SWT.NONE);
		forwardItem
				.setImage((Image) localResourceManager
						.get(IconfinderActivator
								.createImageDescriptor(Icon_Forward_Image)));
		forwardItem.setDisabledImage((Image) localResourceManager
				.get(IconfinderActivator
						.createImageDescriptor(Icon_Forward_Invalid_Image)));

		backwardItem.addSelectionListener(new SelectionListener() {

			public void widgetSelected(SelectionEvent e) {
				// Steps the history back and reloads the returned session.
				SearchIconSession session = iconSessionManager.backward();
				restoreFromSession(session);
			}

			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
		});

		forwardItem.addSelectionListener(new SelectionListener() {

			public void widgetSelected(SelectionEvent e) {
				// Steps the history forward and reloads the returned session.
				SearchIconSession session = iconSessionManager.forward();
				restoreFromSession(session);
			}

			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
		});
		// Both start disabled. updateBackForwardItem enables them once history exists.
		backwardItem.setEnabled(false);
		forwardItem.setEnabled(false);
		return backForwardBar;
	}

	/**
	 * Replays a stored session without a network request. It swaps the session id, query, page
	 * count and filters, then redraws from whatever that session has cached.
	 */
	private void restoreFromSession(SearchIconSession session) {
		// The session id is set first so the getIcons calls inside updateAll read this session's
		// results.
		searchIconSessionId = session.getId();
		searchContent = session.getKey();
		searchIconText.setText(searchContent);
		showCount = session.getShowCount();
		categoryIdentifier = session.getCategory();
		styleIdentifier = session.getStyle();
		// Turns the stored identifiers back into display names. An identifier that is not found
		// shows as "All".
		categoryNameLabel.setText(specialFormatForLabel(getCategoryNameFromCategoryId(categoryIdentifier)));
		styleNameLabel.setText(specialFormatForLabel(getStyleNameFromStyleId(styleIdentifier)));

		iconfinderViewer.setIconsetEntrance(!session.isIconset());

		if (session.isIconset()) {
			File iconsetDetailsDir = IconfinderCore
					.getIconsetDetailsDirBasedOn(getSearchIconSessionId());
			// Iconset details are cached as a JSON file named after the iconset identifier, inside
			// the session's details directory.
			File iconsetDetailFile = new File(iconsetDetailsDir,
					searchContent.substring("iconset:".length()) + ".json"); //$NON-NLS-1$ //$NON-NLS-2$
			loadingInfoForIcon = false;
			searchForIcon = false;
			if (iconsetDetailFile.exists()) {
				Iconset iconset = new Iconset(
						IconfinderCore.readObject(iconsetDetailFile));
				updateAll(iconset);
			} else {
				// Without cached details, the header is left as it was and only the icon area
				// refreshes.
				updateAll(null);
			}
		} else {
			searchForIcon = true;
			updateAll(null);
		}
	}

	/**
	 * Linear search of the loaded categories. It returns "All" when no category has the
	 * identifier, including for the "All" sentinel itself.
	 */
	private static String getCategoryNameFromCategoryId(
			String categoryIdentifier) {
		List<Category> categories = IconfinderCore.getCategories();
		for (Category category : categories) {
			if (categoryIdentifier.equals(category.getIdentifier()))
				return category.getNme();
		}
		return "All";
	}

	/**
	 * Linear search of the loaded styles, with the same "All" fallback as
	 * getCategoryNameFromCategoryId.
	 */
	private static String getStyleNameFromStyleId(String styleIdentifier) {
		List<Style> styles = IconfinderCore.getStyles();
		for (Style style : styles) {
			if (styleIdentifier.equals(style.getIdentifier()))
				return style.getName();
		}
		return "All";
	}

	/**
	 * Central redraw. It fills the iconset header, styles the combos, picks the filter page and
	 * the outer and inner result pages, and replaces the viewer input with the cached icons plus
	 * an optional MORE cell.
	 */
	private void updateSearchIcons(Object source, String searchIconSessionId) {
		if (!searchForIcon) {
			// The header text changes only when the event source is an Iconset. Other sources keep
			// the previous header.
			if (source instanceof Iconset) {
				String iconsetName = ((Iconset) source).getName();
				iconsetLabelOnFilterSection.setText(NLS.bind(
						Messages.Iconfinder_Iconset_With_Name, iconsetName));
				int iconsCount = ((Iconset) source).getIconsCount();
				iconCountLabelOnFilterSection.setText(NLS.bind(
						Messages.Iconfinder_Icons_With_Count, iconsCount));
				iconsetLabelOnFilterSection.setVisible(true);
				iconCountLabelOnFilterSection.setVisible(true);
			}
			pageForIconsetFilterSection.layout(true);
		}

		adjustCombosStyle(searchForIcon);

		StackLayout filterSectionStackLayout = (StackLayout) filterSection
				.getLayout();
		// The icon filter page wins when searching icons or when the filter controls are visible.
		// Otherwise the iconset header is shown.
		filterSectionStackLayout.topControl = searchForIcon
				|| setFilterInvisibleComposite.getVisible() ? pageForIconFilterSection
				: pageForIconsetFilterSection;
		filterSection.layout(true);

		StackLayout resultSectionStackLayout = (StackLayout) resultSection
				.getLayout();
		resultSectionStackLayout.topControl = everSearched ? searchResultPageForResultSection
				: defaultPageForResultSection;
		// In iconset mode, the iconset id is taken from the query after the "iconset:" prefix. For
		// keyword searches it stays null.
		String iconsetIdentifier = null;
		if (!searchForIcon) {
			iconsetIdentifier = searchContent.substring(8);
		}
		// Reads up to 25 times showCount cached icons for the given session.
		List<Icon> icons = IconfinderCore.getIcons(iconsetIdentifier, ICON_COUNT_STEP
				* showCount, searchIconSessionId);
		StackLayout resultPageLayout = ((StackLayout) searchResultPageForResultSection
				.getLayout());
		// Picks the page in order: loading first, then for no icons the error or no-result page,
		// and otherwise the icon grid.
		resultPageLayout.topControl = loadingInfoForIcon ? loadingInfoForIconComposite
				: icons.isEmpty() ? connectError ? searchResultPageForConnectError
						: searchResultPageForNone : searchResultPageForMany;
		searchResultPageForResultSection.layout(true);

		// After an error, the failed search is removed from history and the flag is reset, so
		// navigating back does not return to it.
		if (connectError) {
			iconSessionManager.removeCurrentSession();
			connectError = false;
		}

		// The MORE cell appears only when more icons exist than are shown. A total of 60 with 50
		// shown adds it; a total of 50 does not.
		int totalIconsSize = IconfinderCore.getTotalIconsSize(iconsetIdentifier, searchIconSessionId);
		boolean enabled = totalIconsSize > icons.size();
		if (iconfinderViewer != null) {
			ArrayList<Object> input = new ArrayList<Object>();
			if (!icons.isEmpty()) {
				input.addAll(icons);
				if (enabled)
					input.add(IconfinderViewer.MORE_ICON);
			}
			iconfinderViewer.setInput(input);

			// update viewer scroll after setInput, as the displayed items
			// have been reset.
			Viewport viewport = iconfinderViewer.getViewport();
			// Scrolls by the client area's y minus its height, after the input has been reset.
			iconfinderViewer.scrollToY(viewport.getClientArea().y
					- viewport.getClientArea().height);
		}

		searchResultPageForMany.layout(true);
		resultSection.layout(true);
	}

	/**
	 * Changes each item's enabled state to match whether the session manager has a previous or
	 * next entry.
	 */
	private void updateBackForwardItem() {
		if (!iconSessionManager.hasPrevious())
			backwardItem.setEnabled(false);
		else {
			if (!backwardItem.isEnabled())
				backwardItem.setEnabled(true);
		}

		if (!iconSessionManager.hasNext())
			forwardItem.setEnabled(false);
		else if (!forwardItem.isEnabled())
			forwardItem.setEnabled(true);
	}

	/**
	 * Returns the viewer for IconfinderViewer, ISelectionProvider, or any supertype of either,
	 * since the check is isAssignableFrom. Every other request goes to the superclass.
	 */
	@Override
	public <T> T getAdapter(Class<T> adapter) {
		if (adapter.isAssignableFrom(IconfinderViewer.class))
			return adapter.cast(iconfinderViewer);
		if (adapter.isAssignableFrom(ISelectionProvider.class))
			return adapter.cast(iconfinderViewer);
		return super.getAdapter(adapter);
	}

	/**
	 * Fresh random id for a new search session.
	 */
	private void generateNewSearchIconSession() {
		searchIconSessionId = UUID.randomUUID().toString();
	}

	/**
	 * Package-visible way to end the searching state without going through newSearch.
	 */
	void cancelSearch() {
		iconSessionManager.setOnSearch(false);
	}

	/**
	 * Shows or hides the three combos and the close icon together.
	 */
	public void setFilterVisible(boolean visible) {
		categoryCombo.setVisible(visible);
		styleCombo.setVisible(visible);
		sizeCombo.setVisible(visible);
		setFilterInvisibleComposite.setVisible(visible);
		// Showing the filters forces the icon filter page on top. Hiding them while both combos
		// are disabled, which is iconset mode, brings the iconset header back.
		if (visible
				&& ((StackLayout) filterSection.getLayout()).topControl != pageForIconFilterSection) {
			((StackLayout) filterSection.getLayout()).topControl = pageForIconFilterSection;
			filterSection.layout(true);
		} else if (!categoryCombo.isEnabled()
				&& !styleCombo.isEnabled()
				&& ((StackLayout) filterSection.getLayout()).topControl != pageForIconsetFilterSection) {
			((StackLayout) filterSection.getLayout()).topControl = pageForIconsetFilterSection;
			filterSection.layout(true);
		}
	}

	/**
	 * Current download size, read by insertImage.
	 */
	int getRasterSize() {
		return rasterSize;
	}

	/**
	 * Enables the category and style combos for keyword search with white and black colors, and
	 * disables and greys them in iconset mode. The size combo is never changed here.
	 */
	private void adjustCombosStyle(boolean searchForIcon) {
		if (searchForIcon) {
			categoryCombo.setEnabled(true);
			styleCombo.setEnabled(true);

			Color white = localResourceManager.createColor(new RGB(255, 255,
					255));
			Color black = localResourceManager
					.createColor(new RGB(0, 0, 0));
			categoryCombo.setBackground(white);
			categoryNameLabel.setForeground(black);
			styleCombo.setBackground(white);
			styleNameLabel.setForeground(black);

		} else {
			categoryCombo.setEnabled(false);
			styleCombo.setEnabled(false);

			Color grey = localResourceManager.createColor(new RGB(233, 232, 233));
			Color deepGrey = localResourceManager.createColor(new RGB(128, 128,
					128));
			categoryCombo.setBackground(grey);
			categoryNameLabel.setForeground(deepGrey);
			styleCombo.setBackground(grey);
			styleNameLabel.setForeground(deepGrey);
		}
	}
}
