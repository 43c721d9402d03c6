package org.fenbevo.ui.internal.presentation;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;

/**
 * Makes the presentation's control panel: next (0), into (1), light (2), the zoom slider (its
 * knob 3 on the slideway 4), side bar (5) and quit (6), with the night images of icons/panel/
 * that PresentationMenuService then swaps by mode and hover.
 */
public class ControlPanelFactory {

    private static ControlPanelFactory impl = null;

    public static ControlPanelFactory getInstance() {
        if (impl == null) {
            impl = new ControlPanelFactory();
        }
        return impl;
    }

    public ControlPanel createControlPanel() {
        ControlPanel panel = new ControlPanel(image("panel")); //$NON-NLS-1$
        panel.addButton(button(0, "next", 2, 8, PresentationMessages.GoNext_toolTip)); //$NON-NLS-1$
        panel.addButton(button(1, "into", 34, 8, PresentationMessages.GoInto_toolTip)); //$NON-NLS-1$
        panel.addButton(button(2, "light", 66, 8, PresentationMessages.Light_toolTip)); //$NON-NLS-1$
        panel.addSlider(new Slider(3, new Button(3, image("zoom-button"), null, //$NON-NLS-1$
                PresentationMessages.Zoom_toolTip), button(4, "zoom", 104, 22, //$NON-NLS-1$
                PresentationMessages.Slider_barTip)));
        panel.addButton(button(5, "sidebar", 158, 8, //$NON-NLS-1$
                PresentationMessages.ShowSidebar_toolTip));
        panel.addButton(button(6, "quit", 190, 8, PresentationMessages.Quit_toolTip)); //$NON-NLS-1$
        return panel;
    }

    private static Button button(int id, String name, int x, int y, String tooltip) {
        return new Button(id, image(name), new Point(x, y), tooltip);
    }

    /**
     * The night image of the name, kept in the plug-in's image registry.
     */
    private static Image image(String name) {
        String path = "/icons/panel/night-" + name + "-normal.png"; //$NON-NLS-1$ //$NON-NLS-2$
        ImageRegistry registry = Presentation.getDefault().getImageRegistry();
        if (registry.getDescriptor(path) == null)
            registry.put(path, Presentation.imageFrom(path));
        return registry.get(path);
    }

}
