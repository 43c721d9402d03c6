/*
 * Puts a control panel of image buttons and a zoom slider on the presentation viewer's menu layer,
 * and swaps each icon by day or night mode and by hover state. It runs registered actions on
 * clicks and keeps the slider and the viewer zoom in step in both directions. activate builds the
 * panel and registers the zoom listener. The mouse handlers set the hover fields and then call
 * updateIcons, which gets file names from getImage; created images are cached until deactivate
 * disposes them. Slider drags send a zoom request through handleButtonDragged, and modifyingZoom
 * stops the resulting scaleChanged from moving the slider back.
 */
package org.fenbevo.ui.internal.presentation;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.Layer;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.graphics.Image;
import org.fenbevo.gef.IGraphicalViewer;
import org.fenbevo.gef.IZoomListener;
import org.fenbevo.gef.Request;
import org.fenbevo.gef.ZoomManager;
import org.fenbevo.gef.ZoomObject;
import org.fenbevo.gef.draw2d.SizeableImageFigure;
import org.fenbevo.gef.event.MouseEvent;
import org.fenbevo.gef.service.GraphicalViewerService;
import org.fenbevo.gef.ui.actions.IActionRegistry;
import org.fenbevo.ui.internal.layers.BaseLayer;

public class PresentationMenuService extends GraphicalViewerService implements
        IZoomListener {

    /**
     * Icon files are named PATH + mode + name + state + IMAGE_SUFFIX, for example
     * "/icons/panel/day-next-normal.png" for the next button in day mode when not hovered.
     */
    private static final String PATH = "/icons/panel/"; //$NON-NLS-1$

    private static final String IMAGE_SUFFIX = ".png"; //$NON-NLS-1$

    private static final String DAY = "day-"; //$NON-NLS-1$

    private static final String NIGHT = "night-"; //$NON-NLS-1$

    private static final String NORMAL_STATE = "-normal"; //$NON-NLS-1$

    private static final String HOVER_STATE = "-hover"; //$NON-NLS-1$

    private static final String HOVER_PANEL_STATE = "-hover-panel"; //$NON-NLS-1$

    private static final String GO_INTO = "into"; //$NON-NLS-1$

    private static final String GO_NEXT = "next"; //$NON-NLS-1$

    private static final String LIGHT = "light"; //$NON-NLS-1$

    private static final String SIDEBAR = "sidebar";//$NON-NLS-1$

    private static final String QUIT = "quit"; //$NON-NLS-1$

    private static final String ZOOM_BUTTON = "zoom-button"; //$NON-NLS-1$

    private static final String SLIDER_WAY = "zoom"; //$NON-NLS-1$

    private static final String CONTROL_PANEL = "panel"; //$NON-NLS-1$

    private ControlPanel controlPanel;

    private SizeableImageFigure goNextFigure;

    private SizeableImageFigure goIntoFigure;

    private SizeableImageFigure lightFigure;

    private SizeableImageFigure sidebarFigure;

    private SizeableImageFigure quitFigure;

    private Button zoomFigure;

    private Button sliderWay;
    private Slider slider;

    /**
     * Button under the cursor at the last mouse move; comparing it with the previous value decides
     * whether the tooltip must be refreshed.
     */
    private IFigure mouseTarget = null;

    /**
     * Cache of created images keyed by full file name, created lazily in getImage; these images
     * belong to this service and are disposed in deactivate.
     */
    private Map<String, Image> menuImages = null;

    /**
     * Read from a viewer property by getDayMode; selects the day- or night- file prefix.
     */
    private boolean isDayMode;

    /**
     * True while the cursor is inside the control panel; drives the panel and zoom button hover
     * icons.
     */
    private boolean hovered = false;

    /**
     * Name constant of the hovered button, compared with the names passed to getImage.
     */
    private String hoveredFigure = null;

    private Button currentTargetButton = null;

    /**
     * Button pressed at mouse down; while non-null a press is in progress and drags are routed to
     * that button's slider even if the cursor leaves it.
     */
    private Button sourceButton = null;

    /**
     * Set only around this service's own zoom request so that the scaleChanged callback it
     * triggers does not overwrite the slider position being dragged.
     */
    private boolean modifyingZoom = false;

    public PresentationMenuService(IGraphicalViewer viewer) {
        super(viewer);
    }

    protected void activate() {
        // The menu layer is created on first activation; the lookup is repeated afterwards because
        // insertLayer only registers it under the key.
        Layer layer = getViewer().getLayer(PresentationViewer.LAYER_MENU);
        if (layer == null) {
            getViewer().getLayerManager().insertLayer(
                    PresentationViewer.LAYER_MENU, new BaseLayer(), null,
                    false);

            layer = getViewer().getLayer(PresentationViewer.LAYER_MENU);
        }

        // If the layer still cannot be found, no panel is built and the figure fields keep their
        // previous values.
        if (layer != null) {
            controlPanel = ControlPanelFactory.getInstance()
                    .createControlPanel();
            // Indices 0, 1, 2, 5 and 6 are plain buttons, and index 3 is both the slider and its
            // zoom knob; these ids match the switch in handleMouseMove.
            goNextFigure = controlPanel.getButton(0);
            goIntoFigure = controlPanel.getButton(1);
            lightFigure = controlPanel.getButton(2);

            sidebarFigure = controlPanel.getButton(5);
            quitFigure = controlPanel.getButton(6);

            slider = controlPanel.getSlider(3);
            zoomFigure = controlPanel.getButton(3);
            sliderWay = slider.getSliderWay();

            layer.add(controlPanel);
        }
        ((PresentationViewer) getViewer()).refresh();
        ZoomManager zm = getViewer().getZoomManager();
        zm.addZoomListener(this);
        // Brings the slider and zoom tooltip in line with the current scale right away;
        // scaleChanged ignores the old value, so 0 is only a placeholder.
        scaleChanged(zm, 0, zm.getScale());
        // Icons are first assigned by updateIcons, on the next mouse move or light click, using
        // this mode.
        isDayMode = getDayMode();
    }

    /**
     * Builds the file name from mode, name and state. The panel gets -hover while the cursor is
     * inside it. The zoom knob gets -hover when the slider is hovered, -hover-panel when another
     * part of the panel is hovered, and -normal otherwise. For example, in day mode with the
     * cursor over the next button, the zoom knob becomes "day-zoom-button-hover-panel.png".
     */
    private Image getImage(String name) {
        String mode = isDayMode ? DAY : NIGHT;
        String imageName = mode + name;
        if (CONTROL_PANEL.equals(name)) {
            imageName += hovered ? HOVER_STATE : NORMAL_STATE;
        } else if (ZOOM_BUTTON.equals(name)) {
            if (hovered && !SLIDER_WAY.equals(hoveredFigure))
                imageName += HOVER_PANEL_STATE;
            else if (hovered && SLIDER_WAY.equals(hoveredFigure))
                imageName += HOVER_STATE;
            else
                imageName += NORMAL_STATE;
        } else {
            if (hoveredFigure != null && hoveredFigure.equals(name))
                imageName += HOVER_STATE;
            else
                imageName += NORMAL_STATE;
        }

        imageName += IMAGE_SUFFIX;
        if (menuImages == null) {
            menuImages = new HashMap<String, Image>();
        }

        Image image = menuImages.get(imageName);
        // New images are only created while the service is active; otherwise null is returned and
        // nothing is cached.
        if (image == null && isActive()) {
            image = getImageDescriptor(imageName).createImage();
            menuImages.put(imageName, image);
        }
        return image;
    }

    protected void deactivate() {
        getViewer().getZoomManager().removeZoomListener(this);
        if (controlPanel != null) {
            if (controlPanel.getParent() != null)
                controlPanel.getParent().remove(controlPanel);
            controlPanel = null;
        }
        if (menuImages != null && !menuImages.isEmpty()) {
            for (Image image : menuImages.values())
                image.dispose();
            // Reset to null so that a later getImage starts a fresh map instead of returning
            // disposed images.
            menuImages = null;
        }
    }

    /**
     * Recomputes every icon on each call; because of the cache, only the first use of a file name
     * loads it.
     */
    private void updateIcons() {
        if (controlPanel != null) {
            controlPanel.setImage(getImage(CONTROL_PANEL));
        }
        if (goNextFigure != null) {
            goNextFigure.setImage(getImage(GO_NEXT));
        }
        if (goIntoFigure != null) {
            goIntoFigure.setImage(getImage(GO_INTO));
        }
        if (lightFigure != null) {
            lightFigure.setImage(getImage(LIGHT));
        }
        if (sidebarFigure != null) {
            sidebarFigure.setImage(getImage(SIDEBAR));
        }
        if (quitFigure != null) {
            quitFigure.setImage(getImage(QUIT));
        }
        if (sliderWay != null) {
            sliderWay.setImage(getImage(SLIDER_WAY));
        }
        if (zoomFigure != null) {
            zoomFigure.setImage(getImage(ZOOM_BUTTON));
        }
    }

    public boolean handleMouseMove(MouseEvent me) {
        // Cursor coordinates are converted through the zoom manager before hit tests against the
        // panel figures.
        Point p = getViewer().getZoomManager().getScaled(me.cursorLocation);
        IFigure oldTarget = mouseTarget;
        if (controlPanel != null && controlPanel.containsPoint(p)) {
            hovered = true;
            // Clears the viewer's preselection so content beneath the panel is not highlighted
            // while the cursor is over it.
            getViewer().setPreselected(null);

            Button bt = controlPanel.findButton(p);
            if (bt != null) {
                mouseTarget = bt;
                switch (bt.getId()) {
                case 0:
                    hoveredFigure = GO_NEXT;
                    break;
                case 1:
                    hoveredFigure = GO_INTO;
                    break;
                case 2:
                    hoveredFigure = LIGHT;
                    break;
                // Ids 3 and 4 both map to SLIDER_WAY, so hovering either the knob or the track
                // highlights the track and gives the knob its -hover state.
                case 3:
                    hoveredFigure = SLIDER_WAY;
                    break;
                case 4:
                    hoveredFigure = SLIDER_WAY;
                    break;
                case 5:
                    hoveredFigure = SIDEBAR;
                    break;
                case 6:
                    hoveredFigure = QUIT;
                    break;
                default:
                    hoveredFigure = null;
                    break;
                }
            } else {
                mouseTarget = null;
                hoveredFigure = null;
            }
        } else {
            hovered = false;
            hoveredFigure = null;
            mouseTarget = null;
        }

        checkControlPanel(me);
        updateIcons();

        // The tooltip is refreshed only when the cursor moves onto a different button or off one.
        if (oldTarget != mouseTarget) {
            getViewer().updateToolTip();
        }
        return true;
    }

    public boolean handleMouseDown(MouseEvent me) {
        // The pressed button is recorded before the hit tests so that later drag and up events
        // belong to this press.
        Point p = getViewer().getZoomManager().getScaled(me.cursorLocation);
        sourceButton = controlPanel.findButton(p);
        // The tests run in this order, and the first control containing the point wins.
        if (goNextFigure != null && goNextFigure.containsPoint(p)) {
            performAction("org.fenbevo.ui.presentation.action.navSibling"); //$NON-NLS-1$
            return true;
        } else if (goIntoFigure != null && goIntoFigure.containsPoint(p)) {
            performAction("org.fenbevo.ui.presentation.action.navChild"); //$NON-NLS-1$
            return true;
        } else if (lightFigure != null && lightFigure.containsPoint(p)) {
            performAction("org.fenbevo.ui.presentation.action.light"); //$NON-NLS-1$
            // The light action toggles the viewer property, so the mode is read again and icons
            // and viewer are redrawn in the new scheme.
            isDayMode = getDayMode();
            updateIcons();
            ((PresentationViewer) getViewer()).refresh();
            return true;
        } else if (sidebarFigure != null && sidebarFigure.containsPoint(p)) {
            performAction("org.fenbevo.ui.presentation.action.sideBar"); //$NON-NLS-1$
            return true;
        } else if (quitFigure != null && quitFigure.containsPoint(p)) {
            performAction("org.fenbevo.ui.presentation.action.quit"); //$NON-NLS-1$
            return true;
        } else if (slider != null && zoomFigure != null
                && zoomFigure.containsPoint(p)) {
            int id = slider.getId();
            controlPanel.setSliderValue(id, p);
            handleButtonDragged(id);
            return true;
        }
        // False when the press hits none of the controls, leaving the event unhandled here.
        return false;
    }

    public boolean handleMouseDrag(MouseEvent me) {
        Point p = getViewer().getZoomManager().getScaled(me.cursorLocation);
        // Any drag that began on a button is consumed, but only a button with a slider changes a
        // value.
        if (sourceButton != null) {
            int id = sourceButton.getId();
            if (controlPanel.getSlider(id) != null) {
                controlPanel.setSliderValue(id, p);
                handleButtonDragged(id);
            }
            return true;
        }
        return false;
    }

    public boolean handleMouseUp(MouseEvent me) {
        if (sourceButton != null) {
            sourceButton = null;
            return true;
        }
        return false;
    }

    /**
     * Turns the slider value into a zoom scale. For example, with min 0.5, max 2.0 and value 0.5,
     * the scale is 0.5 + 1.5 × 0.5 = 1.25. Only slider 3 affects zoom.
     */
    private void handleButtonDragged(int id) {
        float value = controlPanel.getSliderValue(id);
        if (id == 3) {
            // map the slider position onto the zoom range
            ZoomManager zm = getViewer().getZoomManager();
            double newScale = zm.getMin() + (double) (zm.getMax() - zm.getMin())
                    * (double) value;

            // The flag is held only for the synchronous request, so the listener callback sees it
            // set while the slider keeps the dragged value.
            modifyingZoom = true;
            getViewer().getEditDomain().handleRequest(new Request("zoom") //$NON-NLS-1$
                    .setViewer(getViewer()).setParameter(
                            "zoomScale", newScale)); //$NON-NLS-1$
            modifyingZoom = false;
        }
    }

    public boolean handleMouseDoubleClick(MouseEvent me) {
        Point p = getViewer().getZoomManager().getScaled(me.cursorLocation);
        // Double clicks inside the panel are consumed so they do not act on the content beneath
        // it.
        if (controlPanel.containsPoint(p)) {
            me.consume();
            return true;
        }
        return false;
    }

    public IFigure getToolTip(Point p) {
        // The point is used as given, without the zoom scaling applied in the mouse handlers.
        if (controlPanel != null && controlPanel.containsPoint(p)) {
            Button bt = controlPanel.findButton(p);
            if (bt != null) {
                return bt.getToolTip();
            }
        }
        return null;
    }

    private void performAction(String actionId) {
        IAction action = getAction(actionId);
        if (action != null)
            action.run();
    }

    /**
     * The action registry comes from the viewer's "actions" property; if it or the action id is
     * missing, null is returned and performAction does nothing.
     */
    private IAction getAction(String actionId) {
        IActionRegistry actionReg = (IActionRegistry) getViewer()
                .getProperties().get("actions"); //$NON-NLS-1$
        if (actionReg != null) {
            return actionReg.getAction(actionId);
        }
        return null;
    }

    private void checkControlPanel(MouseEvent me) {
        Point p = getViewer().getZoomManager().getScaled(me.cursorLocation);
        currentTargetButton = (controlPanel == null) ? null
                : controlPanel.findButton(p);
    }

    /**
     * The point is ignored; the result is the button found at the last mouse move.
     */
    public Button getCurrentButton(Point p) {
        return currentTargetButton;
    }

    public void scaleChanged(ZoomObject source, double oldValue,
            double newValue) {
        ZoomManager zm = (ZoomManager) source;
        setZoomSliderValue(zm, newValue);
    }

    private void setZoomSliderValue(ZoomManager zm, double newValue) {
        if (controlPanel == null) {
            return;
        }

        // Inverse of the mapping in handleButtonDragged: scale 1.25 with min 0.5 and max 2.0 gives
        // (1.25 − 0.5) / 1.5 = 0.5.
        double value = (newValue - zm.getMin())
                / (zm.getMax() - zm.getMin());
        if (!modifyingZoom)
            controlPanel.setSliderValue(3, (float) value);
        // The tooltip is updated even during a drag; a scale of 1.25 becomes "125%".
        Button button = controlPanel.getButton(3);
        if (button != null) {
            String percentage = String.format("%.0f%%", 100 * newValue); //$NON-NLS-1$
            button.setToolTip(new Label(
                    NLS.bind(PresentationMessages.Zoom_toolTip, percentage)));
        }
    }

    /**
     * Day mode holds only when the property is Boolean.TRUE; a missing or other value means night
     * icons.
     */
    private boolean getDayMode() {
        return Boolean.TRUE.equals(getViewer().getProperties()
                .get("org.fenbevo.ui.presentation.lightOnOff")); //$NON-NLS-1$
    }

    private static ImageDescriptor getImageDescriptor(String name) {
        return Presentation.imageFrom(PATH + name);
    }

}
