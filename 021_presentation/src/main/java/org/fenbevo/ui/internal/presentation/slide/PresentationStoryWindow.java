/*
 * Shows a presentation story in a window: the page area fills the client area, and a navigation
 * control built by ControlWrapper floats in its top-right corner and is driven by arrow keys. The
 * constructor sets display properties and activates a workbench context, and deactivateContext
 * releases that same activation. createContents must run before layout or key handling can reach
 * the wrapper, because both go through the controlWrapper field it fills.
 */
package org.fenbevo.ui.internal.presentation.slide;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.contexts.IContextActivation;
import org.eclipse.ui.contexts.IContextService;
import org.fenbevo.gef.util.Properties;
import org.fenbevo.ui.internal.presentation.AbstractPresentationWindows;
import org.fenbevo.ui.internal.presentation.IPresentationPage;
import org.fenbevo.ui.mindmap.IMindMap;
import org.fenbevo.ui.viewers.SWTUtils;

public class PresentationStoryWindow extends AbstractPresentationWindows {

    private PresentationStory story;

    /**
     * Kept so deactivateContext can release exactly the activation made in the constructor.
     */
    private IContextActivation presentationContextActivation;

    public PresentationStoryWindow(Shell parentShell, PresentationStory story) {
        super(parentShell);
        this.story = story;
        initProperties();
        IContextService service = (IContextService) PlatformUI.getWorkbench()
                .getService(IContextService.class);
        presentationContextActivation = service
                .activateContext("org.fenbevo.ui.context.presentation.story.edit");
    }

    /**
     * These are options for the story pages: createPage hands getProperties() to each
     * PresentationStoryPage.
     */
    private void initProperties() {
        Properties prop = getProperties();
        prop.set("scrollSmooth", Boolean.TRUE);
        prop.set("ignoreScrollEvent", Boolean.TRUE);
        prop.set("centered", Boolean.TRUE);
        prop.set("cornered", Boolean.TRUE);
        prop.set("gradient", Boolean.TRUE);
        prop.set("margin", 500);
    }

    /**
     * Null until createContents runs. handleEvent checks for null, but ContentsLayout.layout uses
     * it directly.
     */
    private ControlWrapper controlWrapper;

    @Override
    protected Control createContents(Composite parent) {
        Composite contents = (Composite) super.createContents(parent);
        // Created after super.createContents, so the wrapper's control goes into the composite the
        // base class has just built.
        createControlWrapper(contents);
        return contents;
    }

    private void createControlWrapper(Composite parent) {
        controlWrapper = new ControlWrapper(this, story);
        controlWrapper.createControl(parent);
    }

    @Override
    protected Layout getContentLayout() {
        return new ContentsLayout();
    }

    private class ContentsLayout extends Layout {

        /**
         * The preferred size is the page container's, kept at zero or above by the Math.max steps.
         * Any hint that is not SWT.DEFAULT overrides its own axis: wHint 800 with hHint DEFAULT
         * gives a width of 800 and the container's preferred height.
         */
        protected Point computeSize(Composite composite, int wHint, int hHint,
                boolean flushCache) {
            int maxWidth = 0;
            int maxHeight = 0;
            Point size = getPageContainer().computeSize(wHint, hHint,
                    flushCache);
            maxWidth = Math.max(size.x, maxWidth);
            maxHeight = Math.max(size.y, maxHeight);

            int width = maxWidth;
            int height = maxHeight;
            if (wHint != SWT.DEFAULT)
                width = wHint;
            if (hHint != SWT.DEFAULT)
                height = hHint;
            return new Point(width, height);
        }

        /**
         * The page container takes the whole client area. The wrapper control keeps its preferred
         * size and sits 20 pixels in from the right edge and 20 from the top. For example, an area
         * at x 0 with width 1000 and a control 120 wide gives x = 0 + 1000 - 120 - 20 = 860, with
         * y = 20.
         */
        protected void layout(Composite composite, boolean flushCache) {
            Rectangle area = composite.getClientArea();
            getPageContainer().setBounds(area);
            Control control = controlWrapper.getControl();
            Point size = control.computeSize(SWT.DEFAULT, SWT.DEFAULT);
            control.setBounds(area.x + area.width - size.x - 20, 20, size.x,
                    size.y);
        }
    }

    @Override
    protected IPresentationPage createPage(IMindMap mindmap) {
        return new PresentationStoryPage(getSourceEditor(), story, this,
                getProperties());
    }

    @Override
    protected void deactivateContext() {
        if (presentationContextActivation != null) {
            ((IContextService) PlatformUI.getWorkbench()
                    .getService(IContextService.class))
                            .deactivateContext(presentationContextActivation);
        }
    }

    @Override
    public void handleEvent(Event event) {
        // Key events may arrive before createContents has built the wrapper.
        if (controlWrapper == null)
            return;

        if (event.type == SWT.KeyDown) {
            // Right or Down moves forward and Left or Up moves back; other keys are ignored. Each
            // key is tested through SWTUtils.matchKey with 0 as the modifier argument.
            if (SWTUtils.matchKey(event.stateMask, event.keyCode, 0,
                    SWT.ARROW_RIGHT)
                    || SWTUtils.matchKey(event.stateMask, event.keyCode, 0,
                            SWT.ARROW_DOWN)) {
                controlWrapper.nextPage();
            } else if (SWTUtils.matchKey(event.stateMask, event.keyCode, 0,
                    SWT.ARROW_LEFT)
                    || SWTUtils.matchKey(event.stateMask, event.keyCode, 0,
                            SWT.ARROW_UP)) {
                controlWrapper.prevPage();
            }
        }
    }

}
