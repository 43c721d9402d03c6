/*
 * Builds a floating navigation widget for a presentation story: a top bar with back and forward
 * arrows, a clickable "current / total" counter and a close button, over a hidden slide gallery
 * that the counter toggles. currentSlideIndex is the shared state; prevPage, nextPage and gallery
 * selection change it and go through switchSlide, which refreshes the arrows, the counter, the
 * window's current story page and the gallery selection. The outline is cut with SWT regions built
 * from transparent pixels of two background images, and the regions are swapped when the gallery
 * opens or closes. createControl must run before any other method, because the helpers read the
 * widgets it creates.
 */
package org.fenbevo.ui.internal.presentation.slide;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackListener;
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
import org.eclipse.swt.widgets.Label;
import org.fenbevo.ui.internal.presentation.IPresentationPage;
import org.fenbevo.ui.internal.presentation.Presentation;
import org.fenbevo.ui.internal.presentation.PresentationMessages;
import org.fenbevo.ui.resources.ColorUtils;
import org.fenbevo.ui.resources.FontUtils;

public class ControlWrapper {

    /**
     * Prefix for every icon loaded through Presentation.imageFrom here; the images come from
     * resources and are released with it.
     */
    private static final String PATH = "icons/"; //$NON-NLS-1$

    private PresentationStoryWindow window;

    private PresentationStory story;

    /**
     * Created in createControl and bound to controlWrapper, so every color, font and image
     * obtained from it is released when the wrapper is disposed.
     */
    private ResourceManager resources;

    /**
     * Top-level composite that gets the outer region and is what getControl returns; null until
     * createControl runs.
     */
    private Composite controlWrapper;

    /**
     * Top bar holding the buttons and counter; it gets its own region and a background image that
     * depend on whether the gallery is shown.
     */
    private Composite controlPanel;

    private Label currentPageLabel;

    private Label totalPagesLabel;

    /**
     * Gallery composite; its visibility decides which regions and background image apply and
     * whether a counter click shows or hides it.
     */
    private Composite slidesArea;

    private Label backButton;

    private Label forwardButton;

    /**
     * Thumbnail gallery of the story's slides; null until createSlidesArea runs, which happens
     * after createControlPanel.
     */
    private PresentationStoryGalleryViewer viewer;

    /**
     * Zero-based index of the slide shown now, or -1 when the story has no slides; the counter
     * adds one for display.
     */
    private int currentSlideIndex;

    /**
     * Filled by initRegions in a fixed order: 0 is the wrapper with the gallery shown, 1 the panel
     * with it shown, 2 the wrapper hidden, 3 the panel hidden. updateRegions relies on these
     * positions. Cleared and set to null when the wrapper is disposed.
     */
    private List<Region> regions = new ArrayList<Region>();

    public ControlWrapper(PresentationStoryWindow window,
            PresentationStory story)
    {
        this.window = window;
        this.story = story;
    }

    public Control getControl() {
        return controlWrapper;
    }

    /**
     * The steps are ordered: the panel is built first and fixes currentSlideIndex, the gallery
     * must exist before updateRegions reads its visibility, and initRegions must fill the list
     * before updateRegions indexes it.
     */
    public void createControl(Composite parent) {
        controlWrapper = new Composite(parent, SWT.NONE);
        resources = new LocalResourceManager(JFaceResources.getResources(),
                controlWrapper);
        // Passing null raises the wrapper above all its siblings, so it floats over the slide
        // content.
        controlWrapper.moveAbove(null);
        controlWrapper.setBackground((Color) resources
                .get(ColorUtils.toDescriptor("#e3e3e3"))); //$NON-NLS-1$

        // Zero margins and spacing make the panel and the gallery stack flush, so they line up
        // with the region outline.
        GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.verticalSpacing = 0;
        controlWrapper.setLayout(layout);

        createControlPanel(controlWrapper);

        createSlidesArea(controlWrapper);

        initRegions(controlWrapper);

        updateRegions();
    }

    /**
     * Builds the 240 by 42 top bar, sets the starting slide and syncs the counter and the arrow
     * states to it.
     */
    private void createControlPanel(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        controlPanel = composite;
        composite.setBackground((Color) resources
                .get(ColorUtils.toDescriptor("#e3e3e3"))); //$NON-NLS-1$
        GridData gridData = new GridData(SWT.FILL, SWT.TOP, true, false);
        composite.setLayoutData(gridData);
        GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = 10;
        layout.marginHeight = 5;
        layout.horizontalSpacing = 0;
        composite.setLayout(layout);

        // Inner strip with a lighter background; its five-column grid holds the left area and the
        // close button added by createRightBarArea.
        Composite borderComposite = new Composite(composite, SWT.NONE);
        borderComposite.setBackground((Color) resources
                .get(ColorUtils.toDescriptor("#fbfbfb"))); //$NON-NLS-1$
        GridData layoutData = new GridData(GridData.FILL_BOTH);
        layoutData.exclude = false;
        borderComposite.setLayoutData(layoutData);
        GridLayout borderLayout = new GridLayout(5, false);
        borderLayout.marginWidth = 0;
        borderLayout.marginHeight = 0;
        borderLayout.horizontalSpacing = 0;
        borderComposite.setLayout(borderLayout);

        // The size hints go on the outer panel, so the bar keeps its 240 by 42 footprint whatever
        // the icons' natural size.
        Point size = new Point(240, 42);
        GridData borderData = (GridData) composite.getLayoutData();
        borderData.widthHint = size.x;
        borderData.heightHint = size.y;

        createLeftBarArea(borderComposite);
        createRightBarArea(borderComposite);

        // An empty story uses -1, which makes the counter show 0 and disables both arrows.
        currentSlideIndex = story.getSlidesSize() > 0 ? 0 : -1;

        updatePageLabel();

        // viewer is still null at this point, so this call does nothing; the gallery selection is
        // applied later by showSlides.
        initViewerSelection();

        updateButtonStatus();
    }

    /**
     * Lays out the back arrow, the counter and the forward arrow in three columns 10 pixels apart;
     * the arrows call prevPage and nextPage, which do their own bounds checks.
     */
    private void createLeftBarArea(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setBackground(parent.getBackground());
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));

        GridLayout layout = new GridLayout(3, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.horizontalSpacing = 10;
        composite.setLayout(layout);

        backButton = createButton(
                composite,
                (Image) resources.get(Presentation.imageFrom(PATH
                        + "nav_back.png")), (Image) resources.get(Presentation //$NON-NLS-1$
                        .imageFrom(PATH + "nav_back_hover.png")), //$NON-NLS-1$
                PresentationMessages.ControlWrapper_Button_Go_back,
                new Runnable() {
                    public void run() {
                        prevPage();
                    }
                });

        createPagesArea(composite);

        forwardButton = createButton(
                composite,
                (Image) resources.get(Presentation.imageFrom(PATH
                        + "nav_forward.png")), (Image) resources //$NON-NLS-1$
                        .get(Presentation.imageFrom(PATH
                                + "nav_forward_hover.png")), //$NON-NLS-1$
                PresentationMessages.ControlWrapper_Button_Go_forwoard,
                new Runnable() {
                    public void run() {
                        nextPage();
                    }
                });
    }

    /**
     * Adds the close button; a click closes the window once and clears the reference, so later
     * clicks do nothing.
     */
    private void createRightBarArea(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setBackground(parent.getBackground());
        composite.setLayoutData(new GridData(GridData.FILL_VERTICAL));
        GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.horizontalSpacing = 0;
        composite.setLayout(layout);

        // The button is created on parent, the five-column strip, so it sits beside the left area.
        createButton(
                parent,
                (Image) resources.get(Presentation.imageFrom(PATH
                        + "button_close.png")), //$NON-NLS-1$
                (Image) resources.get(Presentation.imageFrom(PATH
                        + "button_close_hover.png")), //$NON-NLS-1$
                PresentationMessages.ControlWrapper_Button_Exit, new Runnable() {
                    public void run() {
                        if (window != null) {
                            window.close();
                            window = null;
                        }
                    }
                });
    }

    /**
     * Makes an image label that acts as a button: hand cursor, optional tooltip, image swapped on
     * hover and runnable run on mouse down. A null image leaves the label blank; a null runnable
     * makes clicks do nothing.
     */
    private Label createButton(Composite parent, Image image, Image hoverImage,
            String tooltip, Runnable runnable) {
        Label button = new Label(parent, SWT.NONE);
        button.setBackground(parent.getBackground());
        GridData gridData = new GridData(SWT.LEFT, SWT.CENTER, false, true);
        button.setLayoutData(gridData);
        if (image != null) {
            button.setImage(image);
        }
        if (tooltip != null) {
            button.setToolTipText(tooltip);
        }
        button.setCursor(parent.getDisplay().getSystemCursor(SWT.CURSOR_HAND));

        installMouseListener(button, image, hoverImage, runnable);
        return button;
    }

    private void installMouseListener(final Label button, final Image image,
            final Image hoverImage, final Runnable runnable) {

        // Entering shows hoverImage and leaving restores image; mouseHover is empty because the
        // interface requires it.
        MouseTrackListener mouseTrackListener = new MouseTrackListener() {
            public void mouseHover(MouseEvent e) {
            }

            public void mouseExit(MouseEvent e) {
                button.setImage(image);
            }

            public void mouseEnter(MouseEvent e) {
                button.setImage(hoverImage);
            }
        };
        button.addMouseTrackListener(mouseTrackListener);

        // The action fires on mouse down, as soon as the button is pressed, not on release.
        MouseAdapter mouseListener = new MouseAdapter() {
            @Override
            public void mouseDown(MouseEvent e) {
                if (runnable != null) {
                    runnable.run();
                }
            }
        };
        button.addMouseListener(mouseListener);
    }

    /**
     * Builds the "current / total" counter. The three labels and their composite share one hover
     * listener that brightens the text and one click listener that toggles the gallery, so the
     * whole counter reacts as a single target.
     */
    private void createPagesArea(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setBackground(parent.getBackground());
        composite.setLayoutData(new GridData(GridData.FILL_VERTICAL));

        final GridLayout layout = new GridLayout(3, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.horizontalSpacing = 5;
        composite.setLayout(layout);

        final Color foreground = (Color) resources.get(ColorUtils
                .toDescriptor("#bfbfbf")); //$NON-NLS-1$
        final Color hoverForeground = (Color) resources.get(ColorUtils
                .toDescriptor("#dbdbdb")); //$NON-NLS-1$

        currentPageLabel = new Label(composite, SWT.NONE);
        currentPageLabel.setBackground(composite.getBackground());
        GridData currentData = new GridData(SWT.LEFT, SWT.CENTER, false,
                true);
        currentPageLabel.setLayoutData(currentData);
        currentPageLabel.setForeground(foreground);
        currentPageLabel
                .setFont((Font) resources.get(FontDescriptor
                        .createFrom(FontUtils.relativeHeight(currentPageLabel
                                .getFont().getFontData(), 5))));

        final Label separatorLabel = new Label(composite, SWT.NONE);
        separatorLabel.setBackground(composite.getBackground());
        GridData separatorData = new GridData(SWT.LEFT, SWT.CENTER, false,
                true);
        separatorLabel.setLayoutData(separatorData);
        separatorLabel.setForeground(foreground);
        separatorLabel.setFont((Font) resources.get(FontDescriptor
                .createFrom(FontUtils.relativeHeight(separatorLabel.getFont()
                        .getFontData(), 5))));
        separatorLabel.setText("/"); //$NON-NLS-1$

        totalPagesLabel = new Label(composite, SWT.NONE);
        totalPagesLabel.setBackground(composite.getBackground());
        GridData totalData = new GridData(SWT.LEFT, SWT.CENTER, false,
                true);
        totalPagesLabel.setLayoutData(totalData);
        totalPagesLabel.setForeground(foreground);
        totalPagesLabel
                .setFont((Font) resources.get(FontDescriptor
                        .createFrom(FontUtils.relativeHeight(totalPagesLabel
                                .getFont().getFontData(), 5))));
        // The total is set only here, from the slide count at build time.
        totalPagesLabel.setText(new StringBuilder().append(
                story.getSlidesSize()).toString());

        composite.setCursor(parent.getDisplay().getSystemCursor(
                SWT.CURSOR_HAND));
        currentPageLabel.setCursor(parent.getDisplay().getSystemCursor(
                SWT.CURSOR_HAND));
        separatorLabel.setCursor(parent.getDisplay().getSystemCursor(
                SWT.CURSOR_HAND));
        totalPagesLabel.setCursor(parent.getDisplay().getSystemCursor(
                SWT.CURSOR_HAND));

        MouseTrackListener mouseTrackListener = new MouseTrackListener() {
            public void mouseHover(MouseEvent e) {
            }

            public void mouseExit(MouseEvent e) {
                currentPageLabel.setForeground(foreground);
                separatorLabel.setForeground(foreground);
                totalPagesLabel.setForeground(foreground);
            }

            public void mouseEnter(MouseEvent e) {
                currentPageLabel.setForeground(hoverForeground);
                separatorLabel.setForeground(hoverForeground);
                totalPagesLabel.setForeground(hoverForeground);
            }
        };

        composite.addMouseTrackListener(mouseTrackListener);
        currentPageLabel.addMouseTrackListener(mouseTrackListener);
        separatorLabel.addMouseTrackListener(mouseTrackListener);
        totalPagesLabel.addMouseTrackListener(mouseTrackListener);

        // Toggles the gallery; showSlides and hideSlides each re-check visibility and return early
        // if already in that state.
        MouseAdapter mouseListener = new MouseAdapter() {
            public void mouseDown(MouseEvent e) {
                if (slidesArea.isVisible()) {
                    hideSlides();
                } else {
                    showSlides();
                }
            }
        };
        composite.addMouseListener(mouseListener);
        currentPageLabel.addMouseListener(mouseListener);
        separatorLabel.addMouseListener(mouseListener);
        totalPagesLabel.addMouseListener(mouseListener);

    }

    /**
     * Clearing exclude lets GridLayout give the gallery space; then the tall regions and
     * background are applied, the wrapper is resized and the current slide is selected in the
     * gallery.
     */
    private void showSlides() {
        if (slidesArea.isVisible())
            return;

        slidesArea.setVisible(true);
        ((GridData) slidesArea.getLayoutData()).exclude = false;

        updateRegions();
        updateButtonStatus();

        // pack resizes the wrapper to its new preferred height, which grows by the gallery's
        // 632-pixel hint; layout then repositions the children within that size.
        controlWrapper.pack();
        controlWrapper.layout();

        // The call from createControlPanel ran before viewer existed, so the first real gallery
        // selection is applied here.
        initViewerSelection();
    }

    /**
     * Setting exclude makes GridLayout skip the gallery, so pack shrinks the wrapper back to the
     * bar, and the short regions replace the tall ones.
     */
    private void hideSlides() {
        if (!slidesArea.isVisible()) {
            return;
        }

        slidesArea.setVisible(false);
        ((GridData) slidesArea.getLayoutData()).exclude = true;

        updateRegions();
        updateButtonStatus();

        controlWrapper.pack();
        controlWrapper.layout();
    }

    /**
     * Applies the region pair and panel background that match the gallery's visibility; it needs
     * initRegions to have filled all four entries.
     */
    private void updateRegions() {
        boolean visible = slidesArea.isVisible();
        if (visible) {
            controlWrapper.setRegion(regions.get(0));
            controlPanel.setRegion(regions.get(1));

            Image image = (Image) resources.get(Presentation
                    .imageFrom(PATH + "story_control_panel_show_background.png")); //$NON-NLS-1$
            controlPanel.setBackgroundImage(image);
        } else {
            controlWrapper.setRegion(regions.get(2));
            controlPanel.setRegion(regions.get(3));

            Image image = (Image) resources.get(Presentation
                    .imageFrom(PATH + "story_control_panel_hide_background.png")); //$NON-NLS-1$
            controlPanel.setBackgroundImage(image);
        }
    }

    /**
     * Builds the four outlines once. The shown-state wrapper outline is the opaque part of the
     * show background plus a full-width rectangle from the image's bottom edge down to a total
     * height of 674, the bar's 42 plus the gallery's 632. The hidden-state wrapper and panel both
     * use one region, the opaque part of the hide background.
     */
    private void initRegions(Control parent) {
        Point size = new Point(240, 674);

        Image image = (Image) resources.get(Presentation
                .imageFrom(PATH + "story_control_panel_show_background.png")); //$NON-NLS-1$
        Region imageRegion = getImageRegion(image);

        Rectangle imageBounds = image.getBounds();

        Region region1 = new Region();
        region1.add(imageRegion);
        // Example: if the image were 42 pixels tall, the rectangle would be 0, 42, 240, 632,
        // exactly covering the gallery below the bar.
        region1.add(new Rectangle(0, imageBounds.height, size.x, (size.y
                - imageBounds.height)));
        regions.add(region1);

        // The panel keeps only the image outline, without the gallery rectangle.
        Region panel1 = imageRegion;
        regions.add(panel1);

        image = (Image) resources.get(Presentation
                .imageFrom(PATH + "story_control_panel_hide_background.png")); //$NON-NLS-1$
        imageRegion = getImageRegion(image);

        Region region2 = imageRegion;
        regions.add(region2);

        Region panel2 = imageRegion;
        regions.add(panel2);

        // Regions are system resources not held by the resource manager, so they are freed when
        // the wrapper is disposed; after that regions is null and updateRegions must not run.
        parent.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                for (Region region : regions) {
                    region.dispose();
                }

                regions.clear();
                regions = null;
            }
        });
    }

    /**
     * Returns the image bounds minus every pixel whose alpha is 0, removed one 1 by 1 rectangle at
     * a time, so the region follows the image's transparent edges; the cost grows with width times
     * height. ImageData.getAlpha returns 255 for images without alpha data, so such an image keeps
     * its full rectangle.
     */
    private Region getImageRegion(Image image) {
        Region region = new Region();

        Rectangle bounds = image.getBounds();

        region.add(
                new Rectangle(bounds.x, bounds.y, bounds.width, bounds.height));

        ImageData source = image.getImageData();

        // Reused for each transparent pixel; only x and y change, so width and height stay 1.
        Rectangle rect = new Rectangle(0, 0, 1, 1);

        for (int y = 0; y < source.height; y++) {
            for (int x = 0; x < source.width; x++) {
                if (source.getAlpha(x, y) == 0) {
                    rect.x = source.x + x;
                    rect.y = source.y + y;
                    region.subtract(rect);
                }
            }
        }
        return region;
    }

    /**
     * Builds the 240 by 632 gallery area with a one-pixel border on the left, right and bottom,
     * formed by the outer background showing around the inner composite. It then hides and
     * excludes the area, so the widget starts as the bar alone.
     */
    private void createSlidesArea(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setBackground((Color) resources
                .get(ColorUtils.toDescriptor("#e3e3e3"))); //$NON-NLS-1$
        GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
        gridData.heightHint = 632;
        gridData.widthHint = 240;
        composite.setLayoutData(gridData);
        GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = 1;
        layout.marginHeight = 0;
        layout.marginBottom = 1;
        composite.setLayout(layout);

        Composite borderComposite = new Composite(composite, SWT.NONE);
        borderComposite.setBackground(
                resources.createColor(ColorUtils.toDescriptor("#F6F5F5"))); //$NON-NLS-1$
        GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
        borderComposite.setLayoutData(layoutData);
        GridLayout borderLayout = new GridLayout(1, false);
        borderLayout.marginWidth = 0;
        borderLayout.marginHeight = 0;
        borderLayout.marginLeft = 1;
        borderLayout.horizontalSpacing = 0;
        borderLayout.verticalSpacing = 0;
        borderComposite.setLayout(new FillLayout());

        // The gallery's input is the story's slide list; selecting a thumbnail moves
        // currentSlideIndex and switches the slide.
        viewer = new PresentationStoryGalleryViewer(null, true);
        viewer.createControl(borderComposite, SWT.NONE);
        viewer.setInput(story.getSlides());

        viewer.addSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event) {
                StructuredSelection selection = (StructuredSelection) event
                        .getSelection();
                Object selected = selection.getFirstElement();
                if (selected instanceof PresentationSlide) {
                    PresentationSlide slide = (PresentationSlide) selected;
                    // This check stops a loop: switchSlide sets the gallery selection to the slide
                    // it just chose, which fires this listener again with an equal index that does
                    // nothing.
                    if (currentSlideIndex != slide.getIndex()) {
                        currentSlideIndex = slide.getIndex();
                        switchSlide(currentSlideIndex);
                    }
                }
            }
        });

        slidesArea = composite;
        slidesArea.setVisible(false);
        ((GridData) slidesArea.getLayoutData()).exclude = true;
    }

    /**
     * Writes the one-based slide number, or 0 for an empty story, then re-lays out so a wider
     * number, for example going from 9 to 10, still fits.
     */
    private void updatePageLabel() {
        if (currentPageLabel != null && !currentPageLabel.isDisposed()) {
            if (currentSlideIndex > -1) {
                currentPageLabel.setText(
                        new StringBuilder().append(currentSlideIndex + 1)
                                .toString());
            } else {
                currentPageLabel.setText("0"); //$NON-NLS-1$
            }
            currentPageLabel.getParent().layout();
        }

        if (controlPanel != null && !controlPanel.isDisposed()) {
            // A recursive layout of the whole panel, so every nested composite takes the new label
            // width.
            controlPanel.layout(true, true);
        }
    }

    /**
     * Selects the current slide in the gallery only when the index is in range and the viewer
     * exists; otherwise it does nothing.
     */
    private void initViewerSelection() {
        if (story != null && currentSlideIndex >= 0
                && currentSlideIndex < story.getSlides().size()
                && viewer != null) {
            PresentationSlide slide = story.getSlides().get(currentSlideIndex);
            viewer.setSelection(new StructuredSelection(slide));
        }
    }

    /**
     * Back is enabled only after the first slide and forward only before the last. With 3 slides,
     * index 0 gives back off and forward on, and index 2 gives back on and forward off. With 0
     * slides, index -1 disables both.
     */
    private void updateButtonStatus() {
        if (backButton != null && !backButton.isDisposed()) {
            backButton.setEnabled(currentSlideIndex > 0);
        }
        if (forwardButton != null && !forwardButton.isDisposed()) {
            forwardButton.setEnabled(currentSlideIndex < story.getSlidesSize() - 1);
        }
    }

    /**
     * For an empty story the index is -1, which fails the check, so nothing happens.
     */
    public void prevPage() {
        if (currentSlideIndex > 0) {
            currentSlideIndex--;
            switchSlide(currentSlideIndex);
        }
    }

    /**
     * With 3 slides, index 2 fails 2 < 2, so the last slide stays shown.
     */
    public void nextPage() {
        if (currentSlideIndex < story.getSlidesSize() - 1) {
            currentSlideIndex++;
            switchSlide(currentSlideIndex);
        }
    }

    /**
     * Callers must set currentSlideIndex first, because the button and label updates read the
     * field, not i. The UI is refreshed before the range check, so the counter and arrows stay in
     * step even when no slide is shown.
     */
    private void switchSlide(int i) {

        updateButtonStatus();

        updatePageLabel();

        if ((i < -1) || (i > story.getSlidesSize() - 1)
                || story.getSlidesSize() == 0) {
            return;
        }

        PresentationSlide slide = story.getSlides().get(i);

        // The slide is shown only when the window's current page is a story page; other pages are
        // left unchanged.
        IPresentationPage page = window.getCurrentPage();
        if(page instanceof PresentationStoryPage)
        {
        	PresentationStoryPage slidePage = (PresentationStoryPage)page;
        	slidePage.showSlide(slide);
        }

        // Keeps the gallery in step with arrow navigation; the listener's index check absorbs the
        // event this fires.
        viewer.setSelection(new StructuredSelection(slide));
    }

}
