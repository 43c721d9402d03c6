/*
 * Draws a strip of four icon buttons (idea factory, timer settings, day/night mode, quit) on a
 * menu layer of the brainstorm viewer and handles the mouse events that the select tool forwards
 * to it. activate builds every figure and must run before any mouse handler, because
 * setHoverOrIdleAlpha uses all eight button figures without null checks. Mouse moves record the
 * icon under the pointer in hovered, and getImage reads hovered to swap in hover images. Clicks
 * switch the mode, show or hide the idea factory panel, open the timer dialog or close the window.
 * Images are cached per key and disposed in deactivate.
 */
package org.fenbevo.ui.internal.brainstorm;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.Layer;
import org.eclipse.draw2d.StackLayout;
import org.eclipse.draw2d.Viewport;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.graphics.Image;
import org.fenbevo.gef.IGraphicalViewer;
import org.fenbevo.gef.draw2d.AdvancedToolbarLayout;
import org.fenbevo.gef.draw2d.SizeableImageFigure;
import org.fenbevo.gef.event.MouseEvent;
import org.fenbevo.gef.service.GraphicalViewerService;
import org.fenbevo.gef.service.StyleOverrideService;
import org.fenbevo.ui.brainstorm.Activator;
import org.fenbevo.ui.internal.layers.BaseLayer;

public class BrainstormMenuService extends GraphicalViewerService {

    /**
     * Hover alphas go to the base and the icon under the pointer. Every other button keeps the
     * idle pair for the current mode.
     */
    private static final int BASE_ALPHA_HOVERED = 178;

    private static final int ALPHA_HOVERED = 255;

    private static final int DAY_BASE_ALPHA_IDLE = 26;

    private static final int DAY_ALPHA_IDLE = 255;

    /**
     * Night idle values: in night mode with the pointer over quit, each base gets 26 and each icon
     * 75, then quit's base is raised to 178 and its icon to 255.
     */
    private static final int NIGHT_BASE_ALPHA_IDLE = 26;

    private static final int NIGHT_ALPHA_IDLE = 75;

    /**
     * Supplies the parent shell for the timer dialog and is closed by the quit button.
     */
    private Window window;

    /**
     * Null until the first click on the mode icon. While it is null, every check here treats the
     * mode as day.
     */
    private ModeService modeService;

    /**
     * Built from the canvas's parent composite while the service is constructed. Clicks on the
     * idea factory icon toggle its visibility.
     */
    private IdeaFactoryWrapper ideaFactoryWrapper = new IdeaFactoryWrapper(
            getViewer().getCanvas().getParent());

    private BrainstormMenuFigure brainstormMenuFigure;

    private SizeableImageFigure modeFigure;

    private SizeableImageFigure ideaFactoryFigure;

    private SizeableImageFigure timerSettingFigure;

    private SizeableImageFigure quitFigure;

    private SizeableImageFigure modeBaseFigure;

    private SizeableImageFigure ideaFactoryBaseFigure;

    private SizeableImageFigure timerSettingsBaseFigure;

    private SizeableImageFigure quitBaseFigure;

    /**
     * The icon that was under the pointer after the last move. A change in it is what triggers a
     * tooltip refresh.
     */
    private IFigure mouseTarget = null;

    /**
     * Cache keyed by resource name, hover names included. It is created on first use and reset to
     * null after its images are disposed.
     */
    private Map<String, Image> menuImages = null;

    /**
     * Resource key of the icon under the pointer, or null. getImage compares keys against it.
     */
    private String hovered = null;

    public BrainstormMenuService(Window window, IGraphicalViewer viewer) {
        super(viewer);
        this.window = window;
    }

    @Override
    protected void activate() {
        // Reuses an existing menu layer. Otherwise it inserts a BaseLayer and looks the layer up
        // again to get the installed instance.
        Layer menuLayer = getViewer().getLayer(BrainstormViewer.LAYER_MENU);
        if (menuLayer == null) {
            getViewer().getLayerManager().insertLayer(
                    BrainstormViewer.LAYER_MENU, new BaseLayer(), null, false);
            menuLayer = getViewer().getLayer(BrainstormViewer.LAYER_MENU);
        }
        // If no layer could be obtained, no figures are built, but the viewer is still refreshed.
        if (menuLayer != null) {
            brainstormMenuFigure = new BrainstormMenuFigure();
            menuLayer.add(brainstormMenuFigure);
            AdvancedToolbarLayout menuLayout = new AdvancedToolbarLayout(true);
            menuLayout.setMajorAlignment(0);
            menuLayout.setMinorAlignment(0);
            menuLayout.setStretchMajorAxis(true);
            menuLayout.setStretchMinorAxis(true);
            menuLayout.setSpacing(10);
            brainstormMenuFigure.setLayoutManager(menuLayout);
            // Each button is a "base.png" backdrop with a StackLayout, so the icon added as its
            // child is drawn stacked over it. Every button starts with the day idle alphas.
            ideaFactoryBaseFigure = createIconButton(brainstormMenuFigure,
                    getImage("base.png"), null); //$NON-NLS-1$
            ideaFactoryBaseFigure.setLayoutManager(new StackLayout());
            ideaFactoryBaseFigure.setAlpha(DAY_BASE_ALPHA_IDLE);
            ideaFactoryFigure = createIconButton(ideaFactoryBaseFigure,
                    getImage("idea-factory.png"), //$NON-NLS-1$
                    BrainstormMessages.Brainstorming_Toolbar_Ideafactory_tooltip);
            ideaFactoryFigure.setAlpha(DAY_ALPHA_IDLE);
            timerSettingsBaseFigure = createIconButton(brainstormMenuFigure,
                    getImage("base.png"), null); //$NON-NLS-1$
            timerSettingsBaseFigure.setAlpha(DAY_BASE_ALPHA_IDLE);
            timerSettingsBaseFigure.setLayoutManager(new StackLayout());
            timerSettingFigure = createIconButton(timerSettingsBaseFigure,
                    getImage("timer-settings.png"), //$NON-NLS-1$
                    BrainstormMessages.Brainstorming_Toolbar_TimerSetting_tooltip);
            timerSettingFigure.setAlpha(DAY_ALPHA_IDLE);
            modeBaseFigure = createIconButton(brainstormMenuFigure,
                    getImage("base.png"), null);
            modeBaseFigure.setAlpha(DAY_BASE_ALPHA_IDLE);
            modeBaseFigure.setLayoutManager(new StackLayout());
            modeFigure = createIconButton(modeBaseFigure,
                    getImage("day-mode.png"), //$NON-NLS-1$
                    BrainstormMessages.Brainstorming_Toolbar_DayMode_tooltip);
            modeFigure.setAlpha(DAY_ALPHA_IDLE);
            quitBaseFigure = createIconButton(brainstormMenuFigure,
                    getImage("base.png"), null); //$NON-NLS-1$
            quitBaseFigure.setAlpha(DAY_BASE_ALPHA_IDLE);
            quitBaseFigure.setLayoutManager(new StackLayout());
            quitFigure = createIconButton(quitBaseFigure,
                    getImage("quit.png"), //$NON-NLS-1$
                    BrainstormMessages.Brainstorming_Toolbar_Quit_tooltip);
            quitFigure.setAlpha(DAY_ALPHA_IDLE);
        }
        ((BrainstormViewer) getViewer()).refresh();
    }

    /**
     * Sizes the button to its image's own size and attaches it to the parent. A base button gets a
     * null tooltip text.
     */
    private SizeableImageFigure createIconButton(IFigure parent, Image icon,
            String tooltip) {
        SizeableImageFigure button = new SizeableImageFigure(icon);
        button.setPreferredSize(button.getImageSize());
        button.setToolTip(new Label(tooltip));
        parent.add(button);
        return button;
    }

    /**
     * Looks up the hover image instead when key names the hovered icon. For example, with hovered
     * "quit.png", a request for "quit.png" reads Activator.toHover("quit.png"). "base.png" never
     * matches, so backdrops never swap.
     */
    private Image getImage(String key) {
        if (hovered != null && hovered.equals(key)) {
            key = Activator.toHover(key);
        }

        if (menuImages == null)
            menuImages = new HashMap<String, Image>();

        Image result = menuImages.get(key);
        if (result == null) {
            // Images are created only while the service is active. An uncached key requested while
            // inactive yields null.
            if (isActive()) {
                ImageDescriptor id = Activator.getImageDescriptor(key);
                result = id.createImage();
                menuImages.put(key, result);
            }
        }
        return result;
    }

    @Override
    protected void deactivate() {
        if (brainstormMenuFigure != null) {
            if (brainstormMenuFigure.getParent() != null)
                brainstormMenuFigure.getParent().remove(brainstormMenuFigure);
            brainstormMenuFigure = null;
        }
        if (menuImages != null && !menuImages.isEmpty()) {
            Collection<Image> values = menuImages.values();
            for (Image img : values) {
                img.dispose();
            }
            menuImages = null;
        }
    }

    /**
     * Asks for every icon image again, so the mode icon follows the current mode, the hovered icon
     * shows its hover image, and a previously hovered icon reverts because hovered no longer names
     * it.
     */
    private void updateIcons() {
        if (modeFigure != null) {
            String dayOrNight = "day-mode.png"; //$NON-NLS-1$
            // getMode() true means day, so night is shown only once a mode service exists and
            // reports false.
            if (modeService != null && !modeService.getMode())
                dayOrNight = "night-mode.png"; //$NON-NLS-1$
            modeFigure.setImage(getImage(dayOrNight));
        }
        if (ideaFactoryFigure != null) {
            ideaFactoryFigure.setImage(getImage("idea-factory.png")); //$NON-NLS-1$
        }
        if (timerSettingFigure != null) {
            timerSettingFigure.setImage(getImage("timer-settings.png")); //$NON-NLS-1$
        }
        if (quitFigure != null) {
            quitFigure.setImage(getImage("quit.png")); //$NON-NLS-1$
        }
    }

    /**
     * First resets all four bases and all four icons to the idle values, then raises the one
     * hovered pair. Passing null for both leaves every button idle.
     */
    private void setHoverOrIdleAlpha(int idleBaseAlpha, int idleAlpha,
            SizeableImageFigure iconBase, SizeableImageFigure iconFigure,
            int hoverBaseAlpha, int hoverAlpha) {
        ideaFactoryBaseFigure.setAlpha(idleBaseAlpha);
        modeBaseFigure.setAlpha(idleBaseAlpha);
        timerSettingsBaseFigure.setAlpha(idleBaseAlpha);
        quitBaseFigure.setAlpha(idleBaseAlpha);
        ideaFactoryFigure.setAlpha(idleAlpha);
        modeFigure.setAlpha(idleAlpha);
        timerSettingFigure.setAlpha(idleAlpha);
        quitFigure.setAlpha(idleAlpha);
        if (iconBase != null)
            iconBase.setAlpha(hoverBaseAlpha);
        if (iconFigure != null)
            iconFigure.setAlpha(hoverAlpha);
    }

    public boolean handleMouseMove(MouseEvent me) {
        // The cursor location is scaled by the zoom manager before it is hit-tested against the
        // figures.
        Point mouse = getViewer().getZoomManager().getScaled(me.cursorLocation);
        IFigure original = mouseTarget;
        SizeableImageFigure hoverBase = null;
        SizeableImageFigure hoverImage = null;
        boolean night = modeService != null && !modeService.getMode();
        int idleBaseAlpha = night ? NIGHT_BASE_ALPHA_IDLE
                : DAY_BASE_ALPHA_IDLE;
        int idleAlpha = night ? NIGHT_ALPHA_IDLE : DAY_ALPHA_IDLE;
        if (modeFigure != null && modeFigure.containsPoint(mouse)) {
            hoverBase = modeBaseFigure;
            hoverImage = modeFigure;
            mouseTarget = modeFigure;
            // The key must equal the one updateIcons will request for the mode icon, so it depends
            // on the current mode.
            hovered = night ? "night-mode.png" //$NON-NLS-1$
                    : "day-mode.png"; //$NON-NLS-1$
        } else if (ideaFactoryFigure != null
                && ideaFactoryFigure.containsPoint(mouse)) {
            hoverBase = ideaFactoryBaseFigure;
            hoverImage = ideaFactoryFigure;
            mouseTarget = ideaFactoryFigure;
            hovered = "idea-factory.png"; //$NON-NLS-1$
        } else if (timerSettingFigure != null
                && timerSettingFigure.containsPoint(mouse)) {
            hoverBase = timerSettingsBaseFigure;
            hoverImage = timerSettingFigure;
            mouseTarget = timerSettingFigure;
            hovered = "timer-settings.png"; //$NON-NLS-1$
        } else if (quitFigure != null && quitFigure.containsPoint(mouse)) {
            hoverBase = quitBaseFigure;
            hoverImage = quitFigure;
            mouseTarget = quitFigure;
            hovered = "quit.png"; //$NON-NLS-1$
        } else {
            mouseTarget = null;
            hovered = null;
        }
        setHoverOrIdleAlpha(idleBaseAlpha, idleAlpha, hoverBase, hoverImage,
                BASE_ALPHA_HOVERED, ALPHA_HOVERED);
        updateIcons();
        // Refreshes the tooltip only when the pointer moves onto a different icon or off all of
        // them.
        if (original != mouseTarget)
            getViewer().updateToolTip();
        // The handler always returns true, so the select tool never passes a move on to its
        // superclass while this service is installed.
        return true;
    }

    public boolean handleMouseDown(MouseEvent me) {
        Point mouse = getViewer().getZoomManager().getScaled(me.cursorLocation);
        SizeableImageFigure hoverBase = null;
        SizeableImageFigure hoverImage = null;
        if (modeFigure != null && modeFigure.containsPoint(mouse)) {
            hoverBase = modeBaseFigure;
            hoverImage = modeFigure;
            // The first click creates the mode service, installs it as the viewer's
            // StyleOverrideService and activates it before flipping the mode.
            if (modeService == null) {
                modeService = new ModeService(getViewer());
                ((BrainstormViewer) getViewer()).installService(
                        StyleOverrideService.class, modeService);
                modeService.setActive(true);
            }
            modeService.setMode(!modeService.getMode());
            // The tooltip is set from the mode just entered, and the viewer is refreshed to apply
            // the new styles.
            if (modeService.getMode()) {
                modeFigure.setToolTip(new Label(
                        BrainstormMessages.Brainstorming_Toolbar_DayMode_tooltip));
            } else {
                modeFigure.setToolTip(new Label(
                        BrainstormMessages.Brainstorming_Toolbar_NightMode_tooltip));
            }
            updateIcons();
            ((BrainstormViewer) getViewer()).refresh();
        } else if (ideaFactoryFigure != null
                && ideaFactoryFigure.containsPoint(mouse)) {
            hoverBase = ideaFactoryBaseFigure;
            hoverImage = ideaFactoryFigure;
            // Rebuilds the wrapper if it is null, then flips its visibility, so repeated clicks
            // show and hide the panel.
            if (ideaFactoryWrapper == null) {
                ideaFactoryWrapper = new IdeaFactoryWrapper(getViewer()
                        .getCanvas().getParent());
            }
            ideaFactoryWrapper.setVisible(!ideaFactoryWrapper.isVisible());
        } else if (timerSettingFigure != null
                && timerSettingFigure.containsPoint(mouse)) {
            hoverBase = timerSettingsBaseFigure;
            hoverImage = timerSettingFigure;
            TimerSettingsDialog dialog = new TimerSettingsDialog(getViewer(),
                    window.getShell());
            dialog.open();
        } else if (quitFigure != null && quitFigure.containsPoint(mouse)) {
            hoverBase = quitBaseFigure;
            hoverImage = quitFigure;
            // A successful close returns at once and skips the alpha update. If the window refuses
            // to close, the code falls through.
            if (window.close())
                return true;
        }
        // Computed after any toggle, so a click on the mode icon already applies the new mode's
        // idle alphas.
        boolean night = modeService != null && !modeService.getMode();
        int idleBaseAlpha = night ? NIGHT_BASE_ALPHA_IDLE
                : DAY_BASE_ALPHA_IDLE;
        int idleAlpha = night ? NIGHT_ALPHA_IDLE : DAY_ALPHA_IDLE;
        setHoverOrIdleAlpha(idleBaseAlpha, idleAlpha, hoverBase, hoverImage,
                BASE_ALPHA_HOVERED, ALPHA_HOVERED);
        // True only when a button was hit, so a click elsewhere reaches the superclass.
        return hoverBase != null && hoverImage != null;
    }

    public boolean handleMouseDoubleClick(MouseEvent me) {
        Point mouse = getViewer().getZoomManager().getScaled(me.cursorLocation);
        // Tests the whole menu bounds, including the gaps between buttons, so double-clicks there
        // are consumed rather than acted on by the canvas.
        if (brainstormMenuFigure != null && brainstormMenuFigure.containsPoint(mouse)) {
            me.consume();
            return true;
        }
        return false;
    }

    /**
     * A menu container that keeps itself at the top right of the viewport's visible area,
     * re-laying itself out whenever the viewport scrolls.
     */
    private class BrainstormMenuFigure extends SizeableImageFigure implements
            PropertyChangeListener {

        private Viewport viewport;

        public BrainstormMenuFigure() {
            super();
        }

        @Override
        protected void layout() {
            // Sets its own bounds from the viewport's client area before super.layout() places the
            // buttons inside them.
            if (viewport != null) {
                layout(viewport.getClientArea(new Rectangle()));
            }
            super.layout();
        }

        private void layout(Rectangle clientArea) {
            // The menu sits 10 pixels in from the top-right corner. For a client area at x 0 with
            // width 800 and a preferred width of 200, x becomes 800 - 210 = 590.
            Dimension size = getPreferredSize();
            Point topRight = clientArea.getTopRight();
            topRight.x -= size.width + 10;
            topRight.y += 10;
            setBounds(new Rectangle(topRight, size));
        }

        /**
         * Walks up the ancestor chain to the nearest Viewport, or returns null if there is none.
         */
        private Viewport findViewport() {
            IFigure f = getParent();
            while (f != null) {
                if (f instanceof Viewport)
                    return (Viewport) f;
                f = f.getParent();
            }
            return null;
        }

        @Override
        public void addNotify() {
            // Listeners go on both scroll range models, so any scroll revalidates the menu and
            // layout() moves it back into the corner.
            viewport = findViewport();
            if (viewport != null) {
                viewport.getHorizontalRangeModel().addPropertyChangeListener(
                        this);
                viewport.getVerticalRangeModel().addPropertyChangeListener(this);
            }
            super.addNotify();
        }

        @Override
        public void removeNotify() {
            // Detaches from the same viewport found in addNotify, after super.removeNotify().
            super.removeNotify();
            if (viewport != null) {
                viewport.getHorizontalRangeModel()
                        .removePropertyChangeListener(this);
                viewport.getVerticalRangeModel().removePropertyChangeListener(
                        this);
            }
        }

        public void propertyChange(PropertyChangeEvent evt) {
            revalidate();
        }
    }

    /**
     * Expects a point already scaled by the caller, unlike the mouse handlers, which scale their
     * own. Returns null outside the four icons so the caller can fall back.
     */
    public IFigure getToolTip(Point mouse) {
        if (modeFigure != null && modeFigure.containsPoint(mouse)) {
            return modeFigure.getToolTip();
        } else if (ideaFactoryFigure != null
                && ideaFactoryFigure.containsPoint(mouse)) {
            return ideaFactoryFigure.getToolTip();
        } else if (timerSettingFigure != null
                && timerSettingFigure.containsPoint(mouse)) {
            return timerSettingFigure.getToolTip();
        } else if (quitFigure != null && quitFigure.containsPoint(mouse)) {
            return quitFigure.getToolTip();
        }
        return null;
    }

}
