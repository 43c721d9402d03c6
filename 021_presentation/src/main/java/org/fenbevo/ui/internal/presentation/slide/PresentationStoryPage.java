/*
 * Presents one story in a mind-map viewer whose reveal service steps between slides. Construction
 * builds the viewer and slide mode service, then chooses the first slide's sheet as the starting
 * input by matching it against the editor's pages. createControl builds the canvas and sets that
 * input. showSlide first switches the input to the page that holds the slide's sheet, then asks
 * the service to reveal the slide. Pages seen so far are cached by sheet in editorPages.
 */
package org.fenbevo.ui.internal.presentation.slide;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.fenbevo.core.IAdaptable;
import org.fenbevo.core.ISheet;
import org.fenbevo.core.ISheetComponent;
import org.fenbevo.gef.IGraphicalViewer;
import org.fenbevo.gef.service.IRevealService;
import org.fenbevo.gef.ui.editor.IGraphicalEditor;
import org.fenbevo.gef.ui.editor.IGraphicalEditorPage;
import org.fenbevo.gef.util.Properties;
import org.fenbevo.ui.internal.mindmap.MindMapViewer;
import org.fenbevo.ui.internal.presentation.AbstractPresentationWindows;
import org.fenbevo.ui.internal.presentation.IPresentationPage;
import org.fenbevo.ui.mindmap.IMindMap;
import org.fenbevo.ui.mindmap.MindMap;

public class PresentationStoryPage implements IPresentationPage {

    private AbstractPresentationWindows window;

    private IGraphicalEditor editor;

    private IMindMap input;

    private PresentationStory story;

    private MindMapViewer viewer;

    private PresentationSlideModeService slideModeService;

    /**
     * Filled as pages are examined, so switchInput scans only pages not yet recorded.
     */
    private Map<ISheet, IGraphicalEditorPage> editorPages;

    public PresentationStoryPage(IGraphicalEditor editor,
            PresentationStory story) {
        this(editor, story, null, null);
    }

    /**
     * window and properties may be null, as the two-argument constructor passes; zoom is kept
     * between 0.1 and 3.0.
     */
    public PresentationStoryPage(IGraphicalEditor editor,
            PresentationStory story, AbstractPresentationWindows window,
            Properties properties) {
        this.editorPages = new HashMap<ISheet, IGraphicalEditorPage>();
        this.editor = editor;
        this.story = story;
        this.window = window;
        this.viewer = new PresentationSlideViewer();
        viewer.setProperties(properties);
        viewer.getZoomManager().setConstraints(0.1, 3.0);

        init();
    }

    private void init() {
        PresentationSlideModeService slideModeService;
        // If the story has slides, the service starts at the first one; an empty story gets a
        // service without a start slide.
        if (story.getSlidesSize() > 0) {
            slideModeService = new PresentationSlideModeService(viewer,
                    story.getSlides().get(0));
        } else {
            slideModeService = new PresentationSlideModeService(viewer);
        }

        // The first slide is revealed once on opening only when the page is shown in a
        // presentation window.
        if (window != null) {
            slideModeService.showFirstSlideOnce(true);
        }
        slideModeService.setCentered(true);
        slideModeService.setZoomed(true);
        slideModeService.setAnimationEnabled(true);
        slideModeService.setDuration(400);
        // Installed as the viewer's reveal service, so reveal requests on the viewer go through
        // slide mode.
        viewer.installService(IRevealService.class, slideModeService);
        slideModeService.setActive(true);
        this.slideModeService = slideModeService;

        viewer.setEditDomain(new PresentationStoryEditDomain());

        // Each page is recorded by its sheet during the search. If no page holds the first slide's
        // sheet, construction fails with IllegalArgumentException. An empty story, or a first
        // slide not owned by a sheet component, leaves input null.
        if (!story.getSlides().isEmpty()) {
            IAdaptable parent = story.getSlides().get(0).getParent();
            if (parent instanceof ISheetComponent) {
                ISheet firstSlideOwnedSheet = ((ISheetComponent) parent)
                        .getOwnedSheet();
                if (firstSlideOwnedSheet != null) {
                    for (IGraphicalEditorPage p : editor.getPages()) {
                        IMindMap mindMap = findMindMap(p);
                        editorPages.put(mindMap.getSheet(), p);
                        if (firstSlideOwnedSheet.equals(mindMap.getSheet())) {
                            input = standardizeMindMap(mindMap);
                        }
                    }
                    if (input == null) {
                        throw new IllegalArgumentException();
                    }
                    return;
                }
            }
        }
    }

    /**
     * Tries the page input, then that input's IMindMap adapter, then the page's own adapter; the
     * last step can return null.
     */
    private IMindMap findMindMap(IGraphicalEditorPage sourcePage) {
        Object input = sourcePage.getInput();
        if (input instanceof IMindMap)
            return (IMindMap) input;

        if (input instanceof IAdaptable) {
            Object o = ((IAdaptable) input).getAdapter(IMindMap.class);
            if (o instanceof IMindMap)
                return (IMindMap) o;
        }

        return (IMindMap) sourcePage.getAdapter(IMindMap.class);
    }

    /**
     * A mind map whose central topic is not its sheet's root topic is replaced by a new MindMap
     * built from the sheet; a null map, or one missing either part, is returned unchanged.
     */
    private IMindMap standardizeMindMap(IMindMap mindMap) {
        if (mindMap != null && mindMap.getCentralTopic() != null
                && mindMap.getSheet() != null) {
            if (mindMap.getCentralTopic() != mindMap.getSheet().getRootTopic()) {
                mindMap = new MindMap(mindMap.getSheet());
            }
        }
        return mindMap;
    }

    public void createControl(Composite parent) {
        viewer.createControl(parent);
        // Hide and disable the scroll bars so that scrolling via keyboard
        // does nothing, and let the window decide whether ESC may close it.
        FigureCanvas canvas = viewer.getCanvas();
        canvas.setScrollBarVisibility(FigureCanvas.NEVER);
        canvas.getHorizontalBar().setEnabled(false);
        canvas.getVerticalBar().setEnabled(false);

        if (window != null)
            canvas.addTraverseListener(new TraverseListener() {
                public void keyTraversed(TraverseEvent e) {
                    if (e.detail == SWT.TRAVERSE_ESCAPE) {
                        e.doit = window.canHandleShellCloseEvent();
                    }
                }
            });
        // Input can still be null here for an empty story; showSlide supplies one later.
        viewer.setInput(input);
    }

    public Control getControl() {
        return viewer.getControl();
    }

    public IGraphicalViewer getViewer() {
        return viewer;
    }

    public void showSlide(PresentationSlide slide) {
        switchInput(slide);
        slideModeService.showSlide(slide);
    }

    /**
     * A slide whose parent is not a sheet component is rejected; a slide on the current sheet
     * leaves the input as it is.
     */
    private void switchInput(PresentationSlide slide) {
        IAdaptable parent = slide.getParent();
        if (!(parent instanceof ISheetComponent))
            throw new IllegalArgumentException();
        ISheet ownedSheet = ((ISheetComponent) parent).getOwnedSheet();

        if (input != null && ownedSheet.equals(input.getSheet()))
            return;

        IGraphicalEditorPage editorPage = editorPages.get(ownedSheet);
        if (editorPage == null) {
            // Pages already recorded are skipped; the loop keeps going after a match so that every
            // new page gets recorded.
            for (IGraphicalEditorPage p : editor.getPages()) {
                if (editorPages.containsValue(p))
                    continue;
                IMindMap mindMap = findMindMap(p);
                editorPages.put(mindMap.getSheet(), p);
                if (ownedSheet.equals(mindMap.getSheet())) {
                    editorPage = p;
                }
            }
            // When no page holds the sheet, the input stays as it was, and showSlide still asks
            // the service to reveal the slide.
            if (editorPage == null)
                return;
        }
        input = standardizeMindMap(findMindMap(editorPage));
        viewer.setInput(input);
    }

    public IMindMap getInput() {
        return input;
    }

    /**
     * Removes the reveal service and drops the viewer; the page cannot be used afterwards.
     */
    public void dispose() {
        if (viewer != null) {
            viewer.uninstallService(IRevealService.class);
            viewer = null;
        }
    }
}
