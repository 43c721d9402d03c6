/*
 * Wraps an existing graphical editor in a story-editing cover: a left panel holds the story title
 * bar and a gallery of the story's slides, and a right panel stacks the editor's own control and a
 * slide preview page, with a floating button panel, a selection tip and an Esc tooltip drawn on
 * top. Selecting exactly one slide in the gallery enters preview mode, which hides the part shown
 * in the right part stack, shows the slide, installs arrow-key navigation and starts a fading Esc
 * tooltip; the exit button, the Esc key, the tooltip link or a "removeSlide" event return to
 * normal mode. The field previewingSlide is the mode flag that the button, tip, tooltip and
 * gallery-selection logic all read. Editor selection changes and story events update which buttons
 * are enabled and whether the tip shows. The constructor must be followed by create(), which moves
 * the editor control into the cover, and dispose() moves it back.
 */
package org.fenbevo.ui.internal.presentation.slide;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.fenbevo.verify.ui.VerifyUI20141031;

import org.eclipse.core.runtime.Platform;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.advanced.MPlaceholder;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.e4.ui.model.application.ui.basic.MStackElement;
import org.eclipse.e4.ui.services.EContextService;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Region;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.events.IHyperlinkListener;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.eclipse.ui.internal.Workbench;
import org.eclipse.ui.internal.actions.CommandAction;
import org.fenbevo.core.IAdaptable;
import org.fenbevo.core.IWorkbook;
import org.fenbevo.core.IWorkbookComponent;
import org.fenbevo.gef.IInputChangedListener;
import org.fenbevo.gef.IViewer;
import org.fenbevo.gef.draw2d.graphics.GraphicsUtils;
import org.fenbevo.gef.ui.editor.IGraphicalEditor;
import org.fenbevo.ui.gallery.GalleryViewer;
import org.fenbevo.ui.internal.e4handlers.StartPresentationStoryHandler;
import org.fenbevo.ui.internal.editor.IEditorLayoutManager;
import org.fenbevo.ui.internal.presentation.Presentation;
import org.fenbevo.ui.internal.presentation.PresentationMessages;
import org.fenbevo.ui.resources.ColorUtils;
import org.fenbevo.ui.resources.FontUtils;

/**
 * This class is used to cover a IGraphicalEditor and contain the Presentation
 * story viewer or preview as its contents.
 * 
 */
@SuppressWarnings("restriction")
public class PresentationStoryEditCover implements ISelectionChangedListener,
        IPresentationEventListener {

    /**
     * Key under which a Runnable that deletes the gallery's selected slides is stored on the
     * shell; initDeleteSlideHelper sets it and clears it again when the story panel is disposed.
     */
    public static final String DATA_STORY_DELETE_SLIDE_HELPER = "org.fenbevo.ui.story.deleteSlideHelper"; //$NON-NLS-1$
    /**
     * the context id for story editing
     */
    private static final String SLIDE_EDITING_CONTEXT_ID = "org.fenbevo.ui.context.presentation.slide.editing";//$NON-NLS-1$
    /**
     * Widget data keys for each control button: the Runnable run on click, the button type string
     * and a Boolean enabled flag, all read back by installMouseListener and updateButton.
     */
    private static final String DATA_RUNNABLE = "dataRunnable";//$NON-NLS-1$
    private static final String DATA_TYPE = "dataType";//$NON-NLS-1$
    private static final String DATA_ENABLED = "dataEnabled";//$NON-NLS-1$
    /**
     * Button types; each one picks an icon base name in getImage, a tooltip in getTooltip and an
     * action in initRunnables.
     */
    private static final String TYPE_ADD = "add";//$NON-NLS-1$
    private static final String TYPE_PLAY = "play";//$NON-NLS-1$
    private static final String TYPE_EXIT = "exit";//$NON-NLS-1$
    private static final String ICON_PATH = "icons/";//$NON-NLS-1$

    /**
     * Three parallel colour ramps for the Esc tooltip fade, indexed by the same step counter:
     * index 0 is the resting look, and each later step moves the border, fill and text a shade
     * lighter, toward the background.
     */
    private static final String[] BORDER_COLORS = new String[] { "#b1b1b1",
            "#b9b9b9", "#c1c1c1", "#c9c9c9", "#d1d1d1", "#d8d8d8", "#e0e0e0",
            "#e8e8e8", "#ececec", "#f0f0f0" };
    private static final String[] FILL_COLORS = new String[] { "#e4e4e4",
            "#e7e7e7", "#eaeaea", "#ededed", "#efefef", "#f2f2f2", "#f5f5f5",
            "#f7f7f7", "#f9f9f9", "#fafafa" };
    private static final String[] FONT_COLORS = new String[] { "#1e1e1e",
            "#353535", "#4b4b4b", "#626262", "#787878", "#8f8f8f", "#a5a5a5",
            "#a3aab2", "#c7c7c7", "#d2d2d2" };
    /**
     * Length of each fade ramp; the fade stops once the step counter passes TOTAL_SIZE - 1, so
     * steps 1 to 9 are painted after the index 0 reset.
     */
    private static final int TOTAL_SIZE = 10;

    /**
     * Created in create() and tied to the parent composite, so fonts, colours and images taken
     * from it are released with that composite.
     */
    private ResourceManager resources;
    private IEditorLayoutManager layoutManager;
    private IGraphicalEditor editor;
    private Composite parent;
    private Composite previewPanel;
    /**
     * The editor's original control, which createMainPanel re-parents into mainPanel and dispose()
     * returns to parent.
     */
    private Control editorContainer;

    //control panel
    private Composite controlPanel;
    /**
     * Holds the add, play and exit labels at indexes 0, 1 and 2; turnOnNormalMode and the enable
     * logic rely on that order.
     */
    private Control[] controlButtons = new Control[3];
    private Region[] regions = new Region[2];
    /**
     * Uses a StackLayout whose top control is either editorContainer (normal mode) or previewPanel
     * (preview mode).
     */
    private Composite mainPanel;
    /**
     * Non-null exactly while a slide is previewed; isPreviewingSlide reads only this field, so it
     * is the single flag for preview mode.
     */
    private PresentationSlide previewingSlide = null;

    //tip panel is not same to preview tip, it is story selection tip.
    private Composite tipPanel;
    private Control escTooltip;

    //id of the part hidden from the right stack while previewing
    private String partId;

    /**
     * Filled once, on first use, by initRunnables; getRunnable hands the same Runnable instance to
     * every button of a given type.
     */
    private Map<String, Runnable> runnables = new HashMap<String, Runnable>();
    private PresentationStory story;
    private PresentationStoryGalleryViewer viewer;

    /**
     * Last selection seen from the editor: set from the selection provider at construction and
     * replaced by selectionChanged; it decides whether Add is enabled, whether the tip shows and
     * which elements Add turns into slides.
     */
    private ISelection editorCurrentSelection;
    private Composite escTooltipComposite;
    private Label escTooltipLabel;
    private Hyperlink exitHyperlink;
    /**
     * Non-null only while a fade is pending or running; it is replaced or cleared on the UI
     * thread, and getChangingColorTask compares it with the timer that owns a task to drop stale
     * steps.
     */
    private Timer timer;
    /**
     * Next fade step index into the colour ramps; reset to 1 whenever a fade starts or stops,
     * because step 0 is painted directly when the tooltip appears.
     */
    private int count;

    /**
     * Created only when the title menu is first filled, so updateActions checks it for null before
     * enabling it.
     */
    private IAction exportPPTAction;

    /**
     * create a story edit cover manager instance.
     * 
     * @param editor
     */
    public PresentationStoryEditCover(Composite parent, PresentationStory story,
            IEditorLayoutManager layoutManager, IGraphicalEditor editor,
            ISelectionProvider selectionProvider) {
        // The selection is read once here; afterwards only selectionChanged updates
        // editorCurrentSelection.
        this.parent = parent;
        this.story = story;
        this.layoutManager = layoutManager;
        this.editor = editor;
        this.editorCurrentSelection = selectionProvider.getSelection();
    }

    /**
     * create all components
     */
    public void create() {
        //create resources manager.
        this.resources = new LocalResourceManager(JFaceResources.getResources(),
                parent);

        //create container layout
        parent.setLayout(createGridLayoutTemplate(2, false));
        // The parent's first child must still be the editor's control when create() runs, because
        // createMainPanel takes parent.getChildren()[0] as editorContainer; the composite made
        // below is appended after it.
        parent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        GridLayout layout = new GridLayout(2, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.verticalSpacing = 0;
        layout.horizontalSpacing = 0;
        composite.setLayout(layout);

        // The story panel is built before the main panel, so title, gallery and viewer exist by
        // the time refresh and the status updates run.
        createStoryPanel(composite);
        createMainPanel(composite);

        // Registers for both story-manager and slide events; dispose() and setCurrentStory undo
        // these registrations, so each registration needs a matching unregister.
        PresentationStoryManager.instance.registerStoryEventListener(this);
        story.registerSlideEventListener(this);

        // Sets the initial enabled state of the buttons and tip visibility from the selection
        // captured in the constructor.
        updateButtonStatus();
        updateTipStatus();
    }

    /**
     * create the left story gallery panel, including top bar and slide
     * gallery.
     * 
     * @param parent
     */
    private void createStoryPanel(Composite parent) {
        // div panel
        Composite border = new Composite(parent, SWT.NONE);
        // A one-pixel margin of this grey composite around the content panel acts as the panel's
        // border; the fixed 230-pixel width hint and vertical span of 2 keep the story panel a
        // constant-width column on the left.
        border.setBackground(
                (Color) resources.get(ColorUtils.toDescriptor("#cecece"))); //$NON-NLS-1$
        GridData gridData = new GridData(SWT.BEGINNING, SWT.FILL, false, true);
        gridData.verticalSpan = 2;
        gridData.widthHint = 230;
        border.setLayoutData(gridData);
        GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = 1;
        layout.marginHeight = 1;
        border.setLayout(layout);

        // content panel
        Composite composite = new Composite(border, SWT.NONE);
        composite.setBackground(
                (Color) resources.get(ColorUtils.toDescriptor("#f6f6f6"))); //$NON-NLS-1$
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));
        composite.setLayout(createGridLayoutTemplate(1, false));

        //create top bar 
        createTopBar(composite);

        //create slide viewer for story
        createSlideGallery(composite);

        //init delete slides helper for context menu
        initDeleteSlideHelper(border);
    }

    /**
     * Publishes the slide-delete action on the shell so code holding only the shell can trigger
     * deleteSlideFromCurrentSelections.
     */
    private void initDeleteSlideHelper(Composite parent) {
        final Shell shell = parent.getShell();
        shell.setData(DATA_STORY_DELETE_SLIDE_HELPER, new Runnable() {
            public void run() {
                deleteSlideFromCurrentSelections();
            }
        });
        // Removes the shell entry when the panel goes, so the shell no longer carries a Runnable
        // that points at disposed widgets.
        parent.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                shell.setData(DATA_STORY_DELETE_SLIDE_HELPER, null);
            }
        });
    }

    /**
     * Top bar of fixed 28-pixel height; the grey composite shows only as a one-pixel bottom line
     * under the lighter inner composite.
     */
    private void createTopBar(Composite parent) {
        Composite border = new Composite(parent, SWT.NONE);
        border.setBackground(
                (Color) resources.get(ColorUtils.toDescriptor("#cecece"))); //$NON-NLS-1$
        GridData gridData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
        gridData.heightHint = 28;
        border.setLayoutData(gridData);
        GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.marginBottom = 1;
        border.setLayout(layout);

        Composite composite = new Composite(border, SWT.NONE);
        composite.setBackground(
                (Color) resources.get(ColorUtils.toDescriptor("#eaeaea"))); //$NON-NLS-1$
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));
        GridLayout contentLayout = createGridLayoutTemplate(2, false);
        contentLayout.marginLeft = 1;
        composite.setLayout(contentLayout);

        createLeftBarArea(composite);
        createRightBarArea(composite);
    }

    private void createLeftBarArea(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = createGridLayoutTemplate(3, false);
        layout.marginLeft = 20;
        layout.horizontalSpacing = 0;
        composite.setLayout(layout);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        // titleContainer uses a StackLayout with two pages, the read-only title label and a page
        // for the title editor; the label page is the initial top control.
        titleContainer = new Composite(composite, SWT.NONE);
        GridData layoutData = new GridData(SWT.LEFT, SWT.CENTER, false,
                true);
        layoutData.widthHint = 90;
        titleContainer.setLayoutData(layoutData);
        StackLayout stackLayout = new StackLayout();
        titleContainer.setLayout(stackLayout);

        Composite titleParent = new Composite(titleContainer, SWT.NONE);
        GridLayout titleLayout = createGridLayoutTemplate(1, false);
        titleParent.setLayout(titleLayout);
        title = new Label(titleParent, SWT.NONE);
        title.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
        title.setAlignment(SWT.LEFT);
        title.setFont((Font) resources.get(FontDescriptor
                .createFrom(FontUtils.relativeHeight(
                        title.getFont().getFontData(), 1))));

        // Shortens long story names for the initial text: a name of 14 characters or more becomes
        // its first 10 characters plus "..." (13 characters), while names of up to 13 characters
        // are shown whole; refresh later re-fits the title by pixel width.
        String t = story.getName();
        if (t.length() > 13) {
            title.setText(t.substring(0, 10) + "..."); //$NON-NLS-1$
        } else {
            title.setText(t);
        }

        stackLayout.topControl = titleParent;

        Composite editorParent = new Composite(titleContainer, SWT.NONE);
        editorParent.setLayout(new GridLayout(1, false));
        // The title editor is handed this cover so it can call back, for example refreshTitle,
        // after a rename.
        textEditor = new StoryTitleEditor(editor, story, this);

        // One listener serves the title label, its row and the drop-down arrow, so a click on any
        // of them opens the story menu.
        MouseListener li = new TitleMouseClickListener(composite);
        title.addMouseListener(li);
        composite.addMouseListener(li);

        //drop-down arrow
        Composite imageContainer = new Composite(composite, SWT.NONE);
        imageContainer.setLayoutData(
                new GridData(SWT.LEFT, SWT.FILL, false, true));
        GridLayout imageLayout = createGridLayoutTemplate(1, false);
        imageLayout.marginLeft = 0;
        imageContainer.setLayout(imageLayout);
        // The arrow image is loaded straight from the bundle and may be null when the entry is
        // missing or cannot be read, so its layout and listener are set only when it exists.
        Label img = createImageLabel(imageContainer,
                ICON_PATH + "down.png"); //$NON-NLS-1$

        if (img != null) {
            img.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, true));
            img.addMouseListener(li);
        }

    }

    /**
     * Right end of the top bar: a single refresh tool item that rebuilds every slide and its
     * preview image through refreshSlides.
     */
    private void createRightBarArea(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayoutData(
                new GridData(SWT.RIGHT, SWT.CENTER, false, true));
        GridLayout layout = createGridLayoutTemplate(1, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.marginRight = 5;
        composite.setLayout(layout);

        ToolBar toolBar = new ToolBar(composite, SWT.FLAT | SWT.RIGHT);
        toolBar.setBackground(composite.getBackground());
        toolBar.setLayoutData(
                new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        ToolItem ti = new ToolItem(toolBar, SWT.PUSH);
        ti.setImage((Image) resources
                .get(Presentation.imageFrom(ICON_PATH + "refresh.png"))); //$NON-NLS-1$
        ti.setToolTipText(PresentationMessages.PresentationStoryEditCover_Tip_Refresh_Slide);
        ti.addSelectionListener(new SelectionListener() {
            public void widgetSelected(SelectionEvent e) {
                refreshSlides();
            }

            public void widgetDefaultSelected(SelectionEvent e) {
            }

        });
    }

    //create details slide gallery for story.
    private void createSlideGallery(Composite parent) {
        final Composite composite = new Composite(parent, SWT.NONE);
        composite.setBackground(
                (Color) resources.get(ColorUtils.toDescriptor("#f6f6f6"))); //$NON-NLS-1$
        GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
        composite.setLayoutData(layoutData);
        GridLayout gridLayout = new GridLayout(1, false);
        gridLayout.marginWidth = 0;
        gridLayout.marginHeight = 0;
        composite.setLayout(gridLayout);

        // While a slide is previewed, empty selections are dropped so input changes or clearing
        // calls cannot silently end the preview; non-empty selections always pass, and
        // updateViewerSelection clears the gallery only after previewingSlide is reset.
        viewer = new PresentationStoryGalleryViewer(editor) {
            @Override
            public void setSelection(ISelection selection, boolean reveal) {
                if (!isPreviewingSlide() || !selection.isEmpty())
                    super.setSelection(selection, reveal);
            }
        };
        viewer.createControl(composite, SWT.NONE);
        viewer.getControl().setBackground(composite.getBackground());
        viewer.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
        
        // Every gallery selection change tries to enter preview mode; turnOnPreviewMode itself
        // ignores selections that are not a single slide.
        viewer.addSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event) {
                turnOnPreviewMode();
            }
        });

        // Must follow createControl, since the placeholder toggles the viewer's control and layout
        // data.
        createNullContent(composite, viewer);

        refresh();

        // The slide-editing context is active only while the gallery has focus, so key bindings
        // tied to it apply only there; disposal deactivates it too in case focus is never lost.
        final EContextService contextService = (EContextService) editor
                .getSite().getService(EContextService.class);

        viewer.getControl().addFocusListener(new FocusListener() {

            public void focusLost(FocusEvent e) {
                contextService.deactivateContext(
                        SLIDE_EDITING_CONTEXT_ID);
            }

            public void focusGained(FocusEvent e) {
                contextService.activateContext(SLIDE_EDITING_CONTEXT_ID);
            }
        });

        viewer.getControl().addDisposeListener(new DisposeListener() {

            public void widgetDisposed(DisposeEvent e) {
                contextService.deactivateContext(
                        SLIDE_EDITING_CONTEXT_ID);
            }
        });
    }

    /**
     * Builds the placeholder shown instead of the gallery when the story has no slides; it starts
     * hidden and excluded from layout until the first input change decides which of the two is
     * shown.
     */
    private void createNullContent(final Composite parent,
            final GalleryViewer galleryViewer) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setBackground(parent.getBackground());
        composite.setLayoutData(
                new GridData(SWT.CENTER, SWT.CENTER, true, true));
        GridLayout gridLayout = new GridLayout(1, false);
        gridLayout.marginWidth = 20;
        gridLayout.marginHeight = 0;
        gridLayout.verticalSpacing = 20;
        composite.setLayout(gridLayout);
        Label imageLabel = new Label(composite, SWT.NONE);
        imageLabel.setLayoutData(
                new GridData(SWT.CENTER, SWT.CENTER, true, false));
        imageLabel.setBackground(composite.getBackground());
        imageLabel.setImage((Image) resources
                .get(Presentation.imageFrom(ICON_PATH + "null_story.png"))); //$NON-NLS-1$
        Label tipLabel = new Label(composite, SWT.WRAP);
        tipLabel.setBackground(composite.getBackground());
        tipLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        tipLabel.setAlignment(SWT.CENTER);
        tipLabel.setForeground(
                (Color) resources.get(ColorUtils.toDescriptor("#aaaaaa"))); //$NON-NLS-1$
        tipLabel.setText(
                PresentationMessages.PresentationStoryEditCover_Tip_Select_Message);

        final Control nullControl = composite;
        final Control viewerControl = galleryViewer.getControl();
        nullControl.setVisible(false);
        ((GridData) nullControl.getLayoutData()).exclude = true;

        galleryViewer.addInputChangedListener(new IInputChangedListener() {
            public void inputChanged(IViewer viewer, Object newInput,
                    Object oldInput) {
                // Without a content provider the elements cannot be counted, so the current
                // visibility is left as it is.
                if (galleryViewer.getContentProvider() == null)
                    return;
                Object[] elements = galleryViewer.getContentProvider()
                        .getElements(newInput);
                // A null or empty element array counts as empty; the placeholder and the viewer
                // are made visible and excluded from the grid in opposite ways, so only one of
                // them takes space.
                boolean isNull = elements == null || elements.length == 0;
                nullControl.setVisible(isNull);
                ((GridData) nullControl.getLayoutData()).exclude = !isNull;
                viewerControl.setVisible(!isNull);
                ((GridData) viewerControl.getLayoutData()).exclude = isNull;
                parent.layout();
            }

        });
    }

    //create inner control panel
    private void createControlPanel(Composite parent) {
        // moveAbove(null) puts the panel at the top of its siblings' drawing order, so it floats
        // over mainPanel, which ContentsLayout stretches across the whole area.
        final Composite composite = new Composite(parent, SWT.NONE);
        controlPanel = composite;
        controlPanel.moveAbove(null);
        GridData gridData = new GridData(SWT.CENTER, SWT.TOP, true,
                false);
        composite.setLayoutData(gridData);
        GridLayout layout = new GridLayout(3, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.horizontalSpacing = 0;
        composite.setLayout(layout);

        Image image = (Image) resources.get(Presentation
                .imageFrom(ICON_PATH + "control_panel_region.png")); //$NON-NLS-1$
        // The panel is shaped to the non-transparent pixels of its background image, and its width
        // and height hints are taken from the image so ContentsLayout can size it exactly; the
        // Region is disposed together with the composite.
        final Region region = getImageRegion(image);
        regions[0] = region;
        composite.setRegion(region);
        GridData layoutData = (GridData) composite.getLayoutData();
        layoutData.widthHint = image.getBounds().width;
        layoutData.heightHint = image.getBounds().height;

        composite.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                region.dispose();
            }
        });

        // Creation order sets both the grid column order and the controlButtons indexes that other
        // methods depend on.
        controlButtons[0] = createButton(composite, TYPE_ADD);
        controlButtons[1] = createButton(composite, TYPE_PLAY);
        controlButtons[2] = createButton(composite, TYPE_EXIT);
    }

    /**
     * Builds a Region covering the image's opaque area by starting from its full bounds and
     * subtracting one 1x1 rectangle for each pixel whose alpha is 0; a 100x40 image costs up to
     * 4000 subtract calls.
     */
    private Region getImageRegion(Image image) {
        Rectangle imageBounds = image.getBounds();
        // Start from the full image bounds and cut out fully transparent pixels.
        Region region = new Region();

        region.add(new Rectangle(imageBounds.x, imageBounds.y, imageBounds.width,
                imageBounds.height));

        ImageData data = image.getImageData();
        Rectangle pixel = new Rectangle(0, 0, 1, 1);
        int x, y;
        for (y = 0; y < data.height; y++) {
            for (x = 0; x < data.width; x++) {
                if (data.getAlpha(x, y) == 0) {
                    pixel.x = data.x + x;
                    pixel.y = data.y + y;
                    region.subtract(pixel);
                }
            }
        }
        return region;
    }

    /**
     * Buttons are labels that start enabled with their normal icon; type, enabled flag and
     * Runnable live in widget data so updateButton can change them later without replacing the
     * label.
     */
    private Label createButton(Composite parent, final String type) {
        final Label buttonLabel = new Label(parent, SWT.NONE);
        GridData gridData = new GridData(SWT.LEFT, SWT.FILL, false, true);
        buttonLabel.setLayoutData(gridData);
        buttonLabel.setData(DATA_ENABLED, true);
        buttonLabel.setData(DATA_TYPE, type);

        buttonLabel.setImage(getImage(type, false, true));
        buttonLabel.setToolTipText(getTooltip(type));
        buttonLabel.setData(DATA_RUNNABLE, getRunnable(type));
        buttonLabel.setCursor(
                parent.getDisplay().getSystemCursor(SWT.CURSOR_HAND));

        installMouseListener(buttonLabel);
        return buttonLabel;
    }

    /**
     * Hover icons change only while the button is enabled; a click runs whatever Runnable is
     * stored at that moment, which changeButtonType replaces when the button's type changes.
     */
    private void installMouseListener(final Label label) {
        label.addMouseTrackListener(new MouseTrackAdapter() {

            @Override
            public void mouseEnter(MouseEvent e) {
                if (((Boolean) label.getData(DATA_ENABLED)).booleanValue()) {
                    label.setImage(getImage((String) label.getData(DATA_TYPE),
                            true, true));
                }
            }

            @Override
            public void mouseExit(MouseEvent e) {
                if (((Boolean) label.getData(DATA_ENABLED)).booleanValue())
                    label.setImage(getImage((String) label.getData(DATA_TYPE),
                            false, true));
            }

        });
        label.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseDown(MouseEvent e) {
                if (((Boolean) label.getData(DATA_ENABLED)).booleanValue()) {
                    Runnable runnable = (Runnable) label
                            .getData(DATA_RUNNABLE);
                    if (runnable != null)
                        runnable.run();
                }
            }

        });
    }

    /**
     * create the right preview panel, including editor preview and story page
     * preview.
     */
    private void createMainPanel(Composite parent) {
        // ContentsLayout positions every child of this composite by hand: mainPanel fills it and
        // the control panel, tip and Esc tooltip are centred over it.
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        composite.setLayout(new ContentsLayout());

        Composite mainPanel = new Composite(composite, SWT.NONE);
        this.mainPanel = mainPanel;
        StackLayout sl = new StackLayout();
        mainPanel.setLayout(sl);

        // Index 0 is the editor's control, since the cover composite was added after it;
        // re-parenting it into mainPanel keeps the same control alive instead of recreating the
        // editor.
        editorContainer = this.parent.getChildren()[0];
        editorContainer.setParent(mainPanel);

        Composite previewPanel = createPreviewPanel(mainPanel);
        this.previewPanel = previewPanel;

        // The cover starts in normal mode with the editor on top; the preview page is built but
        // hidden.
        sl.topControl = editorContainer;

        // Created after mainPanel and each moved to the top of the drawing order, so the overlays
        // paint over the editor or preview.
        createTipPanel(composite);
        createControlPanel(composite);
        createEscTooltip(composite);
    }

    /**
     * Tip overlay with a yellow one-pixel border and a fixed 338x28 inner box; updateTipStatus
     * decides its visibility.
     */
    private void createTipPanel(Composite parent) {
        final Composite border = new Composite(parent, SWT.NONE);
        tipPanel = border;
        tipPanel.moveAbove(null);
        border.setBackground((Color) resources
                .get(ColorUtils.toDescriptor("#d6c951"))); //$NON-NLS-1$
        GridData gridData = new GridData(SWT.CENTER, SWT.TOP, true,
                false);
        border.setLayoutData(gridData);
        GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = 1;
        layout.marginHeight = 1;
        border.setLayout(layout);

        Composite composite = new Composite(border, SWT.NONE);
        composite.setBackground(
                (Color) resources.get(ColorUtils.toDescriptor("#fff6a1"))); //$NON-NLS-1$
        GridData compositeData = new GridData(SWT.CENTER, SWT.CENTER, false,
                false);
        compositeData.widthHint = 338;
        compositeData.heightHint = 28;
        composite.setLayoutData(compositeData);
        GridLayout compositeLayout = new GridLayout(1, false);
        compositeLayout.marginWidth = 0;
        compositeLayout.marginHeight = 0;
        composite.setLayout(compositeLayout);

        Label label = new Label(composite, SWT.NONE);
        label.setBackground(composite.getBackground());
        label.setForeground((Color) resources
                .get(ColorUtils.toDescriptor("#1e1e1e"))); //$NON-NLS-1$
        label.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true));
        label.setText(
                PresentationMessages.PresentationStoryEditCover_Tip_Message);

    }

    /**
     * Esc tooltip shown only in preview mode; it starts hidden and in the darkest colours of the
     * fade ramps, so a fade always begins from index 0.
     */
    private void createEscTooltip(Composite parent) {
        final Composite border = new Composite(parent, SWT.NONE);
        escTooltip = border;
        escTooltip.setVisible(false);
        escTooltip.moveAbove(null);
        border.setBackground((Color) resources
                .get(ColorUtils.toDescriptor(BORDER_COLORS[0])));
        GridData gridData = new GridData(SWT.CENTER, SWT.TOP, true,
                false);
        border.setLayoutData(gridData);
        GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = 1;
        layout.marginHeight = 1;
        border.setLayout(layout);

        Composite composite = new Composite(border, SWT.NONE);
        escTooltipComposite = composite;
        composite.setBackground(
                (Color) resources.get(ColorUtils.toDescriptor(FILL_COLORS[0])));
        GridData compositeData = new GridData(SWT.CENTER, SWT.CENTER, false,
                false);
        compositeData.heightHint = 28;
        composite.setLayoutData(compositeData);
        GridLayout compositeLayout = new GridLayout(2, false);
        compositeLayout.marginWidth = 10;
        compositeLayout.marginHeight = 0;
        layout.horizontalSpacing = 0;
        composite.setLayout(compositeLayout);

        Label label = new Label(composite, SWT.NONE);
        escTooltipLabel = label;
        label.setBackground(composite.getBackground());
        label.setForeground(
                (Color) resources.get(ColorUtils.toDescriptor(FONT_COLORS[0])));
        label.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true));
        label.setText(
                PresentationMessages.PresentationStoryEditCover_esc_tootip_label);

        // The link leaves preview mode the same way as the exit button and the Esc key.
        Hyperlink initHyperlink = new Hyperlink(composite, SWT.NONE);
        exitHyperlink = initHyperlink;
        exitHyperlink.setUnderlined(true);
        exitHyperlink.setBackground(composite.getBackground());
        exitHyperlink.setForeground(
                (Color) resources.get(ColorUtils.toDescriptor(FONT_COLORS[0])));
        exitHyperlink.setText(
                PresentationMessages.PresentationStoryEditCover_exit_hyperlink_label);
        exitHyperlink.addHyperlinkListener(new IHyperlinkListener() {

            public void linkExited(HyperlinkEvent e) {
            }

            public void linkEntered(HyperlinkEvent e) {
            }

            public void linkActivated(HyperlinkEvent e) {
                viewer.setSelection(new StructuredSelection());
                turnOnNormalMode();
            }

        });

        // a traverse listener to catch esc traverse and exit current mode.
        final Listener traverseFilter = new Listener() {
            public void handleEvent(Event event) {
                if (event.detail == SWT.TRAVERSE_ESCAPE) {
                    if (isPreviewingSlide()) {
                        IWorkbenchWindow ws = PlatformUI
                                .getWorkbench().getActiveWorkbenchWindow();
                        if (ws != null && ws.getActivePage() != null) {
                            IWorkbenchPart activePart = ws.getActivePage()
                                    .getActivePart();
                            if (activePart instanceof IGraphicalEditor) {
                                viewer.setSelection(new StructuredSelection());
                                turnOnNormalMode();
                            }
                        }
                    }
                }
            }

        };
        parent.getDisplay().addFilter(SWT.Traverse, traverseFilter);
        // The display filter outlives this cover unless removed, so it is removed when the tooltip
        // is disposed.
        escTooltip.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                parent.getDisplay().removeFilter(SWT.Traverse, traverseFilter);
            }
        });

        MouseTrackListener mouseTrackListener = new MouseTrackListener() {

            public void mouseHover(MouseEvent e) {
            }

            // Moving from the tooltip box onto its own label or link also fires exit on the box,
            // so the fade starts only when the cursor is over none of the box's children and no
            // fade is already pending.
            public void mouseExit(MouseEvent e) {
                if (Arrays.asList(escTooltipComposite.getChildren())
                        .contains(e.display.getCursorControl())) {
                    return;
                }
                if (timer != null) {
                    return;
                }
                timer = new Timer();
                count = 1;
                // The fade starts 2000 ms after the cursor leaves and then steps every 100 ms;
                // with steps 1 to 9 it ends about 2.8 seconds after the mouse exit.
                timer.schedule(getChangingColorTask(), 2 * 1000, 100);
            }

            // Entering cancels any pending or running fade and repaints the darkest colours at
            // once, so the tooltip is fully readable while hovered.
            public void mouseEnter(MouseEvent e) {
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                    count = 1;
                }
                escTooltip.setBackground((Color) resources
                        .get(ColorUtils.toDescriptor(BORDER_COLORS[0])));
                escTooltipComposite.setBackground((Color) resources
                        .get(ColorUtils.toDescriptor(FILL_COLORS[0])));

                escTooltipLabel.setBackground(
                        escTooltipComposite.getBackground());
                escTooltipLabel.setForeground((Color) resources
                        .get(ColorUtils.toDescriptor(FONT_COLORS[0])));
                exitHyperlink.setBackground(
                        escTooltipComposite.getBackground());
                exitHyperlink.setForeground((Color) resources
                        .get(ColorUtils.toDescriptor(FONT_COLORS[0])));
            }
        };
        escTooltipComposite.addMouseTrackListener(mouseTrackListener);
        escTooltipLabel.addMouseTrackListener(mouseTrackListener);
        exitHyperlink.addMouseTrackListener(mouseTrackListener);

    }

    private Composite createPreviewPanel(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new FillLayout());
        PresentationStoryPage page = new PresentationStoryPage(editor, story);
        page.createControl(composite);
        composite.setData("PresentationStoryPage", page); //$NON-NLS-1$
        return composite;
    }

    /**
     * Finds the first part stack with the given id, resolves its selected element (a placeholder
     * is looked up by its element id) and hides that part; returns the hidden part's id, or null
     * when there is no window, stack or visible part, which tells callers nothing was hidden.
     */
    private static final String hideVisiblePart(IWorkbenchWindow window,
            String partStackId) {
        if (window != null && partStackId != null) {
            EModelService modelService = window
                    .getService(EModelService.class);
            EPartService partService = window.getService(EPartService.class);
            MApplication appli = ((Workbench) window.getWorkbench())
                    .getApplication();
            List<MPartStack> partStacks = modelService.findElements(appli,
                    partStackId, MPartStack.class, null);
            if (partStacks.isEmpty()) {
                return null;
            }

            MPartStack partStack = partStacks.get(0);

            MPart visiblePart = null;
            MStackElement selectedElement = partStack.getSelectedElement();
            if (selectedElement instanceof MPlaceholder) {
                MPlaceholder placeholder = (MPlaceholder) selectedElement;
                visiblePart = partService
                        .findPart(placeholder.getElementId());
            } else if (selectedElement instanceof MPart) {
                visiblePart = (MPart) selectedElement;
            }

            if (visiblePart != null) {
                visiblePart.setVisible(false);
                partService.hidePart(visiblePart);
                return visiblePart.getElementId();
            }
            return null;
        }
        return null;

    }

    /**
     * Same lookup as hideVisiblePart without changing anything: returns the id of the part shown
     * in the stack, or null when none is found.
     */
    private static final String getVisiblePartId(IWorkbenchWindow window,
            String partStackId) {
        if (window != null && partStackId != null) {
            EModelService modelService = window
                    .getService(EModelService.class);
            EPartService partService = window.getService(EPartService.class);
            MApplication appli = ((Workbench) window.getWorkbench())
                    .getApplication();
            List<MPartStack> partStacks = modelService.findElements(appli,
                    partStackId, MPartStack.class, null);
            if (partStacks.isEmpty()) {
                return null;
            }

            MPartStack partStack = partStacks.get(0);

            MPart visiblePart = null;
            MStackElement selectedElement = partStack.getSelectedElement();
            if (selectedElement instanceof MPlaceholder) {
                MPlaceholder placeholder = (MPlaceholder) selectedElement;
                visiblePart = partService
                        .findPart(placeholder.getElementId());
            } else if (selectedElement instanceof MPart) {
                visiblePart = (MPart) selectedElement;
            }
            return visiblePart == null ? null : visiblePart.getElementId();
        }

        return null;
    }

    /**
     * Makes the part with the given id visible again and activates it; returns its id, or null
     * when the window, id or part is missing.
     */
    private static final String showHiddenPart(IWorkbenchWindow window,
            String partId) {
        if (window != null && partId != null) {
            EPartService partService = window.getService(EPartService.class);
            MPart hiddenPart = partService.findPart(partId);
            if (hiddenPart != null) {
                hiddenPart.setVisible(true);
                partService.activate(hiddenPart, true);
                return hiddenPart.getElementId();
            }

            return null;
        }
        return null;
    }

    /**
     * Each task belongs to the timer stored in the field when the task is built, so the caller
     * must assign timer before calling this; ownTimer lets a task cancel its own timer without
     * touching a newer one.
     */
    private TimerTask getChangingColorTask() {
        TimerTask task = new TimerTask() {
            // The timer that runs this task. It is assigned before this method is called.
            private final Timer ownTimer = timer;

            @Override
            public void run() {
                // All steps are posted, so stop this task's timer. The UI thread resets the fields.
                if (count > TOTAL_SIZE - 1) {
                    ownTimer.cancel();
                    return;
                }
                if (escTooltip == null || escTooltip.isDisposed()) {
                    ownTimer.cancel();
                    return;
                }
                // Widget changes must happen on the UI thread, so each step is posted there and
                // re-checks all conditions, because the timer may have been replaced or the
                // tooltip disposed in between.
                escTooltip.getDisplay().asyncExec(new Runnable() {
                    public void run() {
                        if (escTooltip == null || escTooltip.isDisposed()) {
                            return;
                        }
                        // Steps queued by a timer that mouseEnter or updateTooltip has since
                        // cancelled are dropped, so an old fade cannot repaint over a reset.
                        if (timer != ownTimer) {
                            return;
                        }
                        if (count > TOTAL_SIZE - 1) {
                            return;
                        }
                        escTooltip.setBackground((Color) resources
                                .get(ColorUtils
                                        .toDescriptor(BORDER_COLORS[count])));
                        escTooltipComposite.setBackground((Color) resources
                                .get(ColorUtils
                                        .toDescriptor(FILL_COLORS[count])));

                        escTooltipLabel.setBackground(
                                escTooltipComposite.getBackground());
                        escTooltipLabel.setForeground((Color) resources
                                .get(ColorUtils
                                        .toDescriptor(FONT_COLORS[count])));
                        exitHyperlink.setBackground(
                                escTooltipComposite.getBackground());
                        exitHyperlink.setForeground((Color) resources
                                .get(ColorUtils
                                        .toDescriptor(FONT_COLORS[count])));
                        // The counter advances only on the UI thread; after step 9 it becomes 10,
                        // which ends the fade and resets count to 1 for the next one.
                        count++;
                        if (count > TOTAL_SIZE - 1) {
                            timer.cancel();
                            timer = null;
                            count = 1;
                        }

                    }
                });
            }
        };
        return task;
    }

    /**
     * Leaves preview mode: the part hidden from the right stack is shown again only when that
     * stack now shows no part, so a part the user opened meanwhile is not replaced; partId is
     * cleared either way.
     */
    private void turnOnNormalMode() {
        IWorkbenchWindow ws = PlatformUI.getWorkbench()
                .getActiveWorkbenchWindow();
        if (partId != null)
            if (getVisiblePartId(ws, "org.fenbevo.ui.stack.right") == null) { //$NON-NLS-1$
                showHiddenPart(ws, partId);
            }
        partId = null;
        // The widget updates are posted to run after the current event; previewingSlide must be
        // reset first because every later update reads the mode from it, and the gallery selection
        // is cleared last since the viewer ignores empty selections while previewing.
        Display.getCurrent().asyncExec(new Runnable() {
            public void run() {
                previewingSlide = null;
                changeButtonType(controlButtons[0], TYPE_ADD);
                changeButtonType(controlButtons[2], TYPE_EXIT);
                switchMainPanelContent("Editor"); //$NON-NLS-1$
                updateControlPanel();
                updateTooltip();
                updateButtonStatus();
                updateTipStatus();
                updateViewerSelection();
            }
        });
        Control control = viewer.getControl();
        if (control == null || control.isDisposed())
            return;
        // Arrow-key navigation exists only in preview mode, so the listener stored under
        // "KeyDownListener" is removed and its data key cleared, letting the next preview install
        // a new one.
        Object o = control.getData("KeyDownListener"); //$NON-NLS-1$
        if (o instanceof Listener) {
            viewer.getControl().removeListener(SWT.KeyDown, (Listener) o);
            viewer.getControl().setData("KeyDownListener", null); //$NON-NLS-1$
        }
    }

    private void updateViewerSelection() {
        if (viewer != null)
            viewer.setSelection(StructuredSelection.EMPTY);
    }

    /**
     * Entered on each gallery selection change; does nothing unless exactly one slide is selected,
     * and for a slide whose source element is orphaned it offers a refresh instead of previewing.
     */
    private void turnOnPreviewMode() {
        if (previewPanel == null || previewPanel.isDisposed())
            return;

        final PresentationSlide slide = getSlideFromSelection();
        if (slide == null) {
            return;
        }

        if (isOrphan(slide)) {
            MessageDialog dialog = new MessageDialog(parent.getShell(),
                    null, null,
                    PresentationMessages.RefreshSlidesConfirm_message,
                    MessageDialog.CONFIRM,
                    new String[] { PresentationMessages.Refresh_label,
                            IDialogConstants.CANCEL_LABEL },
                    0);
            // Button 0 is the Refresh label; cancelling leaves the cover in its current mode.
            if (dialog.open() == 0) {
                refreshSlides();
            }
            return;
        }

        turnOnPreviewMode(slide);

        Control control = viewer.getControl();
        if (control == null || control.isDisposed())
            return;
        // The data key guards against stacking listeners when the user moves from slide to slide,
        // since each move calls this method again.
        Object o = control.getData("KeyDownListener"); //$NON-NLS-1$
        if (o != null)
            return;
        Listener l = new Listener() {
            public void handleEvent(Event event) {
                // Right or Down selects the slide after the last selected one: with 5 slides and
                // index 3 selected, index 4 is chosen; at index 4 (size - 1) or with no selection
                // (-1) nothing happens. The new selection re-enters turnOnPreviewMode, which shows
                // the target.
                if (event.keyCode == SWT.ARROW_RIGHT
                        || event.keyCode == SWT.ARROW_DOWN) {
                    int index = getLastSlideIndexFromCurrentSelections();
                    if (index < 0 || index >= story
                            .getSlidesSize() - 1)
                        return;
                    PresentationSlide target = story
                            .getSlides().get(index + 1);
                    viewer.setSelection(new StructuredSelection(target));
                } else if (event.keyCode == SWT.ARROW_LEFT
                        || event.keyCode == SWT.ARROW_UP) {
                    int index = getLastSlideIndexFromCurrentSelections();
                    if (index <= 0 || index >= story
                            .getSlidesSize())
                        return;
                    PresentationSlide target = story
                            .getSlides().get(index - 1);
                    viewer.setSelection(new StructuredSelection(target));
                }
            }
        };
        control.addListener(SWT.KeyDown, l);
        control.setData("KeyDownListener", l); //$NON-NLS-1$
    }

    /**
     * A slide counts as orphaned when it has no parent, its parent is not a workbook component, or
     * that component reports itself orphaned.
     */
    private boolean isOrphan(PresentationSlide slide) {
        IAdaptable parent = slide.getParent();
        if (parent == null || !(parent instanceof IWorkbookComponent)
                || ((IWorkbookComponent) parent).isOrphan()) {
            return true;
        }
        return false;
    }

    /**
     * Returns the selected slide only when the gallery holds a structured selection of exactly one
     * PresentationSlide; any other selection yields null.
     */
    private PresentationSlide getSlideFromSelection() {
        ISelection s = viewer.getSelection();
        if (s instanceof IStructuredSelection) {
            IStructuredSelection selections = (IStructuredSelection) s;
            if (selections.size() == 1) {
                Object o = selections.getFirstElement();
                if (o instanceof PresentationSlide) {
                    return (PresentationSlide) o;
                }
            }
        }
        return null;
    }

    /**
     * The right-stack part is hidden only when partId is null, so moving between slides during one
     * preview keeps the id of the first hidden part for turnOnNormalMode to restore.
     */
    private void turnOnPreviewMode(final PresentationSlide slide) {
        if (partId == null)
            partId = hideVisiblePart(PlatformUI.getWorkbench().getActiveWorkbenchWindow(),
                "org.fenbevo.ui.stack.right"); //$NON-NLS-1$
        Display.getCurrent().asyncExec(new Runnable() {
            public void run() {
                if (previewPanel == null || previewPanel.isDisposed())
                    return;
                // The page was stored on the preview panel under this key by createPreviewPanel;
                // the slide is shown before the panel is raised, and previewingSlide is set before
                // the control panel and tooltip updates that read it.
                Object o = previewPanel.getData("PresentationStoryPage"); //$NON-NLS-1$
                if (o instanceof PresentationStoryPage) {
                    PresentationStoryPage page = (PresentationStoryPage) o;
                    page.showSlide(slide);
                    switchMainPanelContent("Preview"); //$NON-NLS-1$
                    previewingSlide = slide;
                    updateControlPanel();
                    updateTooltip();
                    return;
                }
                throw new IllegalArgumentException();
            }
        });
    }

    /**
     * Deletion goes through the editor's command stack with all selected slides at once; an empty
     * selection does nothing.
     */
    private void deleteSlideFromCurrentSelections() {
        List<PresentationSlide> selections = viewer.getSlideSelections();
        if (!selections.isEmpty()) {
            DeleteSlideCommand cmd = new DeleteSlideCommand(story,
                    selections);
            editor.getCommandStack().execute(cmd);
            refresh();
        }
    }

    /**
     * Returns the story index of the last slide in the gallery's selection list, or -1 when
     * nothing is selected, which both arrow-key branches treat as out of range.
     */
    private int getLastSlideIndexFromCurrentSelections() {
        List<PresentationSlide> selections = viewer.getSlideSelections();
        if (!selections.isEmpty()) {
            return selections.get(selections.size() - 1).getIndex();
        }
        return -1;
    }

    /**
     * Shows the tooltip exactly while previewing; work is done only when visibility actually
     * changes, so repeated calls during a preview do not restart the fade.
     */
    private void updateTooltip() {
        boolean oldVisible = escTooltip.getVisible();
        if (escTooltip != null) {
            if (isPreviewingSlide()) {
                escTooltip.setVisible(true);
            } else {
                escTooltip.setVisible(false);
            }
        }
        boolean newVisible = escTooltip.getVisible();
        if (oldVisible == newVisible) {
            return;
        }
        // On becoming visible the colours are reset to step 0 and a fade is scheduled unless one
        // is pending; on becoming hidden any fade is cancelled and the counter reset.
        if (escTooltip.isVisible()) {
            escTooltip.setBackground((Color) resources
                    .get(ColorUtils.toDescriptor(BORDER_COLORS[0])));
            escTooltipComposite.setBackground((Color) resources
                    .get(ColorUtils.toDescriptor(FILL_COLORS[0])));

            escTooltipLabel.setBackground(
                    escTooltipComposite.getBackground());
            escTooltipLabel.setForeground((Color) resources
                    .get(ColorUtils.toDescriptor(FONT_COLORS[0])));
            exitHyperlink.setBackground(escTooltipComposite.getBackground());
            exitHyperlink.setForeground((Color) resources
                    .get(ColorUtils.toDescriptor(FONT_COLORS[0])));
            if (timer != null) {
                return;
            }
            timer = new Timer();
            count = 1;
            timer.schedule(getChangingColorTask(), 2 * 1000, 100);
        } else {
            if (timer != null) {
                timer.cancel();
                timer = null;
                count = 1;
            }
        }

    }

    //change button's type and mouseover runnable.
    private void changeButtonType(Control button, String type) {
        // Only the type is changed here; updateButton derives icon, tooltip and Runnable from it.
        if (button == null || button.isDisposed())
            return;
        button.setData(DATA_TYPE, type);
        updateButton(button);
    }

    //update button's type, runnable, tooltip.
    private void updateButton(Control button) {
        if (button == null || button.isDisposed())
            return;
        Label buttonLabel = (Label) button;
        String type = (String) button.getData(DATA_TYPE);
        // The hover icon is kept when the cursor is already on the button, so a type change under
        // the mouse does not flash the normal icon.
        boolean isHovered = button.getDisplay().getCursorControl() == button;
        boolean isEnabled = ((Boolean) button.getData(DATA_ENABLED))
                .booleanValue();
        buttonLabel.setImage(getImage(type, isHovered, isEnabled));
        // Disabled buttons get no tooltip; the Runnable is still replaced, but
        // installMouseListener will not run it while disabled.
        buttonLabel.setToolTipText(isEnabled ? getTooltip(type) : null);
        buttonLabel.setData(DATA_RUNNABLE, getRunnable(type));
        // Icons of different types may differ in size, so the panel is laid out again.
        controlPanel.layout();
    }

    /**
     * Builds the icon path from the type, then "_disabled", then "_hover": a disabled, hovered
     * play button gives icons/slide_play_disabled_hover.png. A null type gives no image.
     */
    private Image getImage(String type, boolean hovered, boolean isEnabled) {
        if (type == null)
            return null;
        String imagePath = ICON_PATH;
        if (TYPE_ADD.equals(type)) {
            imagePath += "slide_add";//$NON-NLS-1$
        } else if (TYPE_PLAY.equals(type)) {
            imagePath += "slide_play";//$NON-NLS-1$
        } else if (TYPE_EXIT.equals(type)) {
            imagePath += "slide_exit";//$NON-NLS-1$
        }
        if (!isEnabled) {
            imagePath += "_disabled";//$NON-NLS-1$
        }
        if (hovered) {
            imagePath += "_hover";//$NON-NLS-1$
        }
        imagePath += ".png";//$NON-NLS-1$
        return (Image) resources.get(Presentation.imageFrom(imagePath));
    }

    private String getTooltip(String type) {
        if (TYPE_ADD.equals(type)) {
            return PresentationMessages.PresentationStoryEditCover_Tip_Add_Slide;
        }
        if (TYPE_PLAY.equals(type)) {
            return PresentationMessages.PresentationStoryEditCover_Tip_Paly_Story;
        }
        if (TYPE_EXIT.equals(type)) {
            return PresentationMessages.PresentationStoryEditCover_Tip_Quit_Story;
        }
        return null;
    }

    /**
     * The map is filled lazily on first use; the Runnables call back into this instance, so they
     * read the current story and mode when run.
     */
    private Runnable getRunnable(String type) {
        if (type == null)
            return null;
        if (runnables.isEmpty()) {
            initRunnables();
        }
        return runnables.get(type);
    }

    private void initRunnables() {
        // Play refuses to start while any slide is orphaned, offering a refresh instead, and
        // starts the story only if the control panel is still alive to give a shell.
        runnables.put(TYPE_PLAY, new Runnable() {
            public void run() {
                Iterator<PresentationSlide> iterator = story
                        .getSlides().iterator();
                while (iterator.hasNext()) {
                    PresentationSlide s = iterator.next();
                    if (isOrphan(s)) {
                        MessageDialog dialog = new MessageDialog(parent.getShell(),
                                null, null,
                                PresentationMessages.RefreshSlidesConfirm_message,
                                MessageDialog.CONFIRM,
                                new String[] { PresentationMessages.Refresh_label,
                                        IDialogConstants.CANCEL_LABEL },
                                0);
                        if (dialog.open() == 0) {
                            refreshSlides();
                        }
                        return;
                    }
                }
                if (controlPanel != null && !controlPanel.isDisposed()
                        && story != null)
                    StartPresentationStoryHandler
                            .execute(controlPanel.getShell(), editor, story);
            }
        });
        // Exit ends the preview when one is shown; otherwise it asks the layout manager to restore
        // its default layout.
        runnables.put(TYPE_EXIT, new Runnable() {
            public void run() {
                if (isPreviewingSlide()) {
                    viewer.setSelection(new StructuredSelection());
                    turnOnNormalMode();
                } else
                    layoutManager.restoreDefault();
            }
        });
        // Add turns the current editor selection into slides and then refreshes the gallery to
        // show them.
        runnables.put(TYPE_ADD, new Runnable() {
            public void run() {
                addSlideFromCurrentSelection();
                refresh();
            }
        });
    }

    /**
     * Accepts "Editor" or "Preview" and lays out again only when the top control actually changes;
     * other ids are ignored.
     */
    private void switchMainPanelContent(String id) {
        if (mainPanel == null || mainPanel.isDisposed())
            return;
        StackLayout sl = (StackLayout) mainPanel.getLayout();
        if ("Editor".equals(id) && sl.topControl != editorContainer) { //$NON-NLS-1$
            sl.topControl = editorContainer;
            mainPanel.layout();
        } else if ("Preview".equals(id) && sl.topControl != previewPanel) { //$NON-NLS-1$
            sl.topControl = previewPanel;
            mainPanel.layout();
        }
    }

    /**
     * The control panel is hidden during a preview; layout(true, true) re-runs ContentsLayout so
     * the overlays are placed for the new state.
     */
    private void updateControlPanel() {
        if (isPreviewingSlide()) {
            controlPanel.setVisible(false);
        } else {
            controlPanel.setVisible(true);
        }
        controlPanel.getParent().layout(true, true);
    }

    /**
     * First pass marks every button enabled; the second pass, skipped in preview mode, disables
     * Add when the editor selection cannot be split into slides and Play when the story has no
     * slides; the third pass sets the cursor and redraws each button. Exit is never disabled here.
     */
    private void updateButtonStatus() {
        for (Control button : controlButtons) {
            if (button == null || button.isDisposed())
                continue;
            button.setData(DATA_ENABLED, true);
        }

        for (Control button : controlButtons) {
            if (button == null || button.isDisposed())
                continue;
            if (isPreviewingSlide())
                continue;
            if (TYPE_ADD.equals(button.getData(DATA_TYPE))) {
                if (editorCurrentSelection instanceof IStructuredSelection) {
                    IStructuredSelection ss = (IStructuredSelection) editorCurrentSelection;
                    if (!SelectionSpliter.instance.canSplit(ss)) {
                        button.setData(DATA_ENABLED, false);
                    }
                }
            } else if (TYPE_PLAY.equals(button.getData(DATA_TYPE))) {
                boolean enabled = true;
                if (story == null
                        || story.getSlides().size() == 0) {
                    enabled = false;
                }
                button.setData(DATA_ENABLED, enabled);
            }
        }

        for (Control button : controlButtons) {
            if (button == null || button.isDisposed())
                continue;
            if (((Boolean) button.getData(DATA_ENABLED)).booleanValue()) {
                button.setCursor(parent.getDisplay().getSystemCursor(
                        SWT.CURSOR_HAND));
            } else {
                button.setCursor(null);
            }
            updateButton(button);
        }
    }

    /**
     * The tip shows only outside preview mode and only for an editor selection of more than one
     * element that SelectionSpliter cannot split, for example elements of different kinds that
     * cannot form slides together.
     */
    private void updateTipStatus() {
        if (tipPanel == null || tipPanel.isDisposed())
            return;

        boolean isMultiCategories = false;
        if (editorCurrentSelection instanceof IStructuredSelection) {
            IStructuredSelection ss = (IStructuredSelection) editorCurrentSelection;
            isMultiCategories = ss.size() > 1
                    && !SelectionSpliter.instance.canSplit(ss);
        }
        boolean tipVisible = !isPreviewingSlide() && isMultiCategories;
        tipPanel.setVisible(tipVisible);
        if (tipVisible) {
            // A usage event is recorded each time this check leaves the tip visible, not only when
            // it first appears.
            VerifyUI20141031.getUsageDataCollector().trackEvent(
                    "Presentation", "ShowSideStoryWarningTip"); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    private Composite titleContainer;
    private Label title;
    private StoryTitleEditor textEditor;

    /**
     * Starts in-place editing of the current story's name over the title label.
     */
    private void renameStory() {
        textEditor.setStory(story);
        textEditor.setSource(title);
        textEditor.startEditing();
    }

    /**
     * Asks for confirmation showing the story name; button 0 is Yes, and only then is the delete
     * command run on the editor's command stack.
     */
    private void deleteStory(Shell parentShell) {
        String[] labels = new String[] { IDialogConstants.YES_LABEL,
                IDialogConstants.NO_LABEL };
        String msg = NLS.bind(
                PresentationMessages.DeleteConfirm_message,
                story.getName());
        MessageDialog dialog = new MessageDialog(parentShell, null, null, msg,
                MessageDialog.CONFIRM, labels, 0);
        int result = dialog.open();
        if (result == 0) {
            DeleteStoryCommand cmd = new DeleteStoryCommand(story, editor);
            editor.getCommandStack().execute(cmd);
        }
    }

    /**
     * Rebuilds the story's slides, regenerates each slide's preview, then drops the label
     * provider's cached images so the gallery draws the new previews instead of old thumbnails.
     */
    private void refreshSlides() {
        story.refreshSlides();
        for (PresentationSlide s : story.getSlides()) {
            SlidePreviewGenerator.regeneratePreview(s);
        }
        ((PresentationStoryLabelProvider) viewer.getLabelProvider())
                .invalidateImageCache();
        refresh();
    }

    /**
     * Slides are made from the editor selection and added through the command stack; a selection
     * that is not structured adds nothing.
     */
    private void addSlideFromCurrentSelection() {
        if (editorCurrentSelection instanceof IStructuredSelection) {
            List<PresentationSlide> slides = story.createSlides(
                    (IStructuredSelection) editorCurrentSelection);
            AddSlideCommand cmd = new AddSlideCommand(story,
                    slides);
            editor.getCommandStack().execute(cmd);
        }
    }

    private boolean isPreviewingSlide() {
        if (previewingSlide != null) {
            return true;
        }
        return false;
    }

    /**
     * Runs for both story and slide events; a "removeSlide" event first leaves preview mode, then
     * every event refreshes the gallery, buttons and tip.
     */
    public void handleEvent(PresentationEvent event) {
        if ("removeSlide".equals(event.getType())) { //$NON-NLS-1$
            turnOnNormalMode();
        }
        refresh();
        updateButtonStatus();
        updateTipStatus();
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.viewers.ISelectionChangedListener#selectionChanged(org.eclipse.jface.viewers.SelectionChangedEvent)
     */
    public void selectionChanged(SelectionChangedEvent event) {
        // Caches the editor selection for Add and the tip, then updates both.
        editorCurrentSelection = event.getSelection();
        updateButtonStatus();
        updateTipStatus();
    }

    /**
     * At this point the cover composite is the parent's first child; the editor control is moved
     * back to parent before the cover is disposed, so the editor survives while everything created
     * by the cover is destroyed.
     */
    public void dispose() {
        Control content = parent.getChildren()[0];
        editorContainer.setParent(parent);
        story.unregisterSlideEventListener(this);
        PresentationStoryManager.instance.unregisterStoryEventListener(this);
        content.dispose();
    }

    public Layout getParentLayout() {
        return parent.getLayout();
    }

    /**
     * Moves the slide-event registration from the old story to the new one, ends any preview of
     * the old story's slides, then reloads the gallery and export action state.
     */
    public void setCurrentStory(PresentationStory story) {
        this.story.unregisterSlideEventListener(this);
        this.story = story;
        story.registerSlideEventListener(this);

        if (isPreviewingSlide()) {
            turnOnNormalMode();
        }
        refresh();
        updateActions();
    }

    /**
     * Export is enabled only while the story has at least one slide.
     */
    private void updateActions() {
        if (exportPPTAction != null) {
            exportPPTAction.setEnabled(story.getSlidesSize() > 0);
        }
    }

    /**
     * Does nothing once the gallery is disposed; otherwise reloads gallery input and title. The
     * title text is set in a posted runnable, so by then the layout done at the end of this method
     * has given the label its width for refreshTitle to measure.
     */
    private void refresh() {
        if (viewer == null || viewer.getControl() == null
                || viewer.getControl().isDisposed())
            return;
        if (story != null) {
            final String t = story.getName();
            if (title != null && !title.isDisposed()
                    && t != null && !"".equals(t)) { //$NON-NLS-1$
                title.getDisplay().asyncExec(new Runnable() {
                    public void run() {
                        refreshTitle(title, t);
                    }
                });
            }
            viewer.setInput(story.getSlides());
        } else {
            viewer.setInput(null);
        }

        viewer.setStory(story);

        if (titleContainer == null || titleContainer.isDisposed())
            return;
        titleContainer.getParent().computeSize(SWT.DEFAULT, SWT.DEFAULT);
        titleContainer.getParent().layout();
    }

    public void refreshTitle(String content) {
        refreshTitle(title, content);
    }

    /**
     * Fits the text into the label's current pixel width: with a 30-character name 300 pixels
     * wide, a 150-pixel label and a 15-pixel ellipsis, 30 * (150 - 15) / 300 = 13 characters are
     * kept before "...". A label of width 0 shows the full text.
     */
    private void refreshTitle(Label title, String content) {
        if (title == null || title.isDisposed()) {
            return;
        }
        if (content == null || content.length() == 0) {
            title.setText(content);
            return;
        }
        Font font = title.getFont();
        Dimension size = GraphicsUtils.getAdvanced().getTextSize(content,
                font);
        int titleLength = title.getBounds().width;
        if (titleLength > 0 && size.width > titleLength) {
            int ellipsisLength = GraphicsUtils.getAdvanced()
                    .getTextSize("...", font) //$NON-NLS-1$
                    .width;
            String shortenedContent = content.substring(0, content.length()
                    * (titleLength - ellipsisLength) / size.width);
            title.setText(shortenedContent + "..."); //$NON-NLS-1$
        } else {
            title.setText(content);
        }
    }

    /**
     * Opens the story menu under the title row on a left-button release inside the row; the
     * visible flag makes the next click after opening only reset the state instead of opening a
     * second menu.
     */
    private class TitleMouseClickListener extends MouseAdapter {

        private Composite parent;
        protected Menu menu = null;

        private Menu lastMenu = null;

        protected boolean visible = false;

        public TitleMouseClickListener(Composite parent) {
            this.parent = parent;
        }

        public void mouseUp(MouseEvent e) {
            if (e.button == 1) {
                if (isMouseInParent(e) && menu == null && !visible) {
                    createMenu();
                    visible = true;
                } else {
                    visible = false;
                }
            }
        }

        /**
         * True when the event lies inside the row's own size, so a release after dragging off the
         * row does not open the menu.
         */
        private boolean isMouseInParent(MouseEvent e) {
            Point size = parent.getSize();
            if (e.x >= 0 && e.x < size.x && e.y >= 0 && e.y < size.y)
                return true;
            return false;
        }

        private Menu createMenu() {
            // The menu of the previous click is done with by now: it goes before a new one comes.
            if (lastMenu != null && !lastMenu.isDisposed())
                lastMenu.dispose();
            Menu m = lastMenu = new Menu(parent);
            m.addMenuListener(new MenuAdapter() {

                @Override
                public void menuHidden(MenuEvent e) {
                    menu = null;
                }

            });
            fillMenuItem(m);
            m.setLocation(getLocation());
            m.setVisible(true);
            return m;
        }

        protected void fillMenuItem(final Menu m) {
            // Lists all stories of the story's workbook, falling back to the current story alone
            // when the manager returns none; names longer than 23 characters become their first 20
            // characters plus "...".
            List<PresentationStory> stories = PresentationStoryManager.instance
                    .getStories(story.getOwnedWorkbook());
            if (stories == null || stories.size() == 0) {
                stories = new ArrayList<PresentationStory>();
                stories.add(story);
            }
            for (PresentationStory story : stories) {
                MenuItem item = new MenuItem(m, SWT.PUSH);
                String text = story.getName();
                if (text.length() > 23)
                    text = text.substring(0, 20) + "..."; //$NON-NLS-1$
                item.setText(text);
                item.setData("story", story); //$NON-NLS-1$
                item.addSelectionListener(new SelectionAdapter() {

                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        // Choosing a story switches the cover to it and resets the listener state
                        // so the next click opens a new menu.
                        handleOpenStoryEvent(e);
                        clean();
                    }

                });
            }

            final IAction renameAction = new Action(
                    PresentationMessages.PresentationStoryEditCover_Menu_Rename) {

                @Override
                public void run() {
                    renameStory();
                }

            };

            final IAction deleteAction = new Action(
                    PresentationMessages.PresentationStoryEditCover_Menu_Delete) {

                @Override
                public void run() {
                    deleteStory(parent.getShell());
                }

            };

            // Export is rebuilt with each menu, and updateActions runs after the menu is filled so
            // its enabled state matches the current story's slide count.
            exportPPTAction = new Action(
                    PresentationMessages.PresentationStoryEditCover_exportStoryPPT_actionText) {

                @Override
                public void run() {
                    exportPPT();
                }

            };
            IAction createStoryAction = new CommandAction(PlatformUI.getWorkbench(), "org.fenbevo.ui.menu.pro.command.presentation.newstory"); //$NON-NLS-1$
            createStoryAction.setText(PresentationMessages.PresentationStoryEditCover_createStory_actionText);

            new MenuItem(m, SWT.SEPARATOR);
            new ActionContributionItem(createStoryAction).fill(m, -1);
            new ActionContributionItem(renameAction).fill(m, -1);
            new ActionContributionItem(deleteAction).fill(m, -1);
            new MenuItem(m, SWT.SEPARATOR);
            new ActionContributionItem(exportPPTAction).fill(m, -1);
            updateActions();
        }

        /**
         * Opens the export wizard for the story's workbook and story id in a modal dialog on the
         * active shell.
         */
        private void exportPPT() {
            IWorkbook workbook = story.getOwnedWorkbook();
            String storyId = story.getId();
            
            PPTExportWizard wizard = new PPTExportWizard(workbook,storyId);
            wizard.init(PlatformUI.getWorkbench(), null);
            WizardDialog dialog = new WizardDialog(Display.getCurrent().getActiveShell(),wizard);
            dialog.open();
        }

        private void handleOpenStoryEvent(SelectionEvent e) {
            Object source = e.getSource();
            if (source instanceof MenuItem) {
                MenuItem i = (MenuItem) source;
                setCurrentStory((PresentationStory) i.getData("story")); //$NON-NLS-1$
                refresh();
            }
        }

        /**
         * Places the menu at the left edge just below the row's bounds, mapped from the row's
         * coordinates to display coordinates as Menu.setLocation expects.
         */
        private Point getLocation() {
            Rectangle bounds = parent.getBounds();
            Point menuLocation = new Point(0, bounds.y + bounds.height);
            return parent.getShell().getDisplay().map(parent, null,
                    menuLocation);
        }

        protected void clean() {
            menu = null;
            visible = false;
        }

    }

    private static boolean switchTopControl(Composite container,
            Composite control) {
        Layout layout = container.getLayout();
        if (layout instanceof StackLayout) {
            StackLayout sl = (StackLayout) layout;
            if (sl.topControl != control) {
                sl.topControl = control;
                container.layout();
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the image straight from the presentation bundle instead of the resource manager, so it
     * is disposed together with its label; returns null when the entry is missing or cannot be
     * read.
     */
    private static Label createImageLabel(final Composite parent, String path) {

        final URL url = Platform.getBundle("org.fenbevo.ui.presentation") //$NON-NLS-1$
                .getEntry(path);
        if (url != null) {
            try {
                Label img = new Label(parent, SWT.NONE);
                InputStream in = url.openStream();
                final Image image;
                try {
                    // The stream is closed in finally, so it is released even when image creation
                    // fails.
                    image = new Image(null, in);
                } finally {
                    in.close();
                }
                img.setImage(image);
                img.addDisposeListener(new DisposeListener() {
                    public void widgetDisposed(DisposeEvent e) {
                        image.dispose();
                    }
                });
                return img;
            } catch (IOException e1) {
                return null;
            }
        }
        return null;

    }

    /**
     * Grid layout with all margins and spacings zeroed; callers add back only the margins they
     * need.
     */
    private static GridLayout createGridLayoutTemplate(int numColumns,
            boolean makeColumnsEqualWidth) {
        GridLayout layout = new GridLayout(numColumns, makeColumnsEqualWidth);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.horizontalSpacing = 0;
        layout.verticalSpacing = 0;
        return layout;
    }

    /**
     * Places the cover's children by hand: mainPanel fills the client area and the overlays are
     * centred horizontally near the top.
     */
    private class ContentsLayout extends Layout {

        /**
         * Reports the given hints unchanged as the preferred size, leaving the size to the
         * parent's grid cell.
         */
        protected Point computeSize(Composite composite, int wHint, int hHint,
                boolean flushCache) {
            return new Point(wHint, hHint);
        }

        protected void layout(Composite composite, boolean flushCache) {
            Rectangle area = composite.getClientArea();
            mainPanel.setBounds(area);

            // The control panel uses the image-based size hints set in createControlPanel: in an
            // area 800 pixels wide, a 120-pixel panel lands at x = 340, y = 20, and the tip sits
            // 15 pixels below it at y = 20 + panel height + 15.
            GridData layoutData = (GridData) controlPanel.getLayoutData();
            Point size = new Point(layoutData.widthHint, layoutData.heightHint);
            controlPanel.setBounds(area.x + (area.width - size.x) / 2, 20,
                    size.x, size.y);

            Point tipSize = tipPanel.computeSize(SWT.DEFAULT, SWT.DEFAULT);
            tipPanel.setBounds(area.x + (area.width - tipSize.x) / 2,
                    20 + size.y + 15, tipSize.x, tipSize.y);

            // The Esc tooltip is placed 5 pixels from the top, centred; it is shown only in
            // preview mode, when the control panel is hidden, so the two do not appear together.
            Point tooltipSize = escTooltip.computeSize(SWT.DEFAULT,
                    SWT.DEFAULT);
            escTooltip.setBounds(area.x + (area.width - tooltipSize.x) / 2, 5,
                    tooltipSize.x, tooltipSize.y);

        }

    }
}
