/*
 * Reads the control panel description from brainstormButtons.xml under the bundle's /icons/
 * folder, once, when the single lazily created instance is constructed. It turns the file into a
 * panel preferred size, a background image descriptor and lists of button and slider descriptors.
 * createControlPanel then builds a new ControlPanel from those lists on each call, adding widgets
 * in list order. Entries whose id is absent or unknown throw IllegalArgumentException, which the
 * constructor catches so that entry is dropped. Images that cannot be created fall back to the
 * JFace missing-image descriptor, and button images are cached in the plugin image registry.
 */
package org.fenbevo.ui.internal.brainstorm;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.fenbevo.core.util.DOMUtils;
import org.fenbevo.ui.brainstorm.Activator;

public class ControlPanelFactory {

    private static final String PATH = "/icons/";

    /**
     * An entry's position in this list is its numeric id, matching ControlPanel's *_ID constants;
     * e.g. "zoom" is 3.
     */
    private static final List<String> IDS = Arrays.asList(
        "timer",//$NON-NLS-1$
        "idea-factory",//$NON-NLS-1$
        "mode",//$NON-NLS-1$
        "zoom",//$NON-NLS-1$
        "slider",//$NON-NLS-1$
        "quit"//$NON-NLS-1$
    );

    private static final class ButtonDescriptor {

        /**
         * Tooltips follow the same order as the id list, so a descriptor's id indexes its tooltip
         * directly.
         */
        private List<String> BUTTON_TEXT = Arrays.asList(
                BrainstormMessages.Brainstorming_Toolbar_TimerSetting_tooltip,
                BrainstormMessages.Brainstorming_Toolbar_Ideafactory_tooltip,
                BrainstormMessages.Brainstorming_Toolbar_DayMode_tooltip,
                BrainstormMessages.Zoom_toolTip,
                BrainstormMessages.Slider_barTip,
                BrainstormMessages.Brainstorming_Toolbar_Quit_tooltip);
        private Dimension DEFAULT_BUTTON_SIZE = new Dimension(32, 32);

        private int id;

        private ImageDescriptor dayImage;

        private Rectangle prefBounds;

        private String tooltip;

        private ButtonDescriptor(Element buttonEle, Element buttonsEle) {
            this(-1, buttonEle, buttonsEle);
        }

        private ButtonDescriptor(int id, Element buttonEle,
                Element buttonsEle) {
            // A negative id means the id comes from the element's "id" attribute; DOM returns an
            // empty string for a missing attribute, which maps to -1 and throws.
            if (id < 0) {
                String _id = buttonEle.getAttribute("id");//$NON-NLS-1$
                id = isEmpty(_id) ? -1 : IDS.indexOf(_id);
                if (id < 0)
                    throw new IllegalArgumentException(
                            "Invalid button id: " + _id);//$NON-NLS-1$
            }
            this.id = id;

            String day_src = buttonEle.getAttribute("day-src");//$NON-NLS-1$
            ImageDescriptor dayImage = checkValidImage(
                    getImageDescriptor(day_src));
            if (dayImage == null)
                dayImage = ImageDescriptor.getMissingImageDescriptor();
            this.dayImage = dayImage;

            String _x = buttonEle.getAttribute("x");//$NON-NLS-1$
            String _y = buttonEle.getAttribute("y");//$NON-NLS-1$
            String _width = buttonEle.getAttribute("width");//$NON-NLS-1$
            String _height = buttonEle.getAttribute("height");//$NON-NLS-1$

            // Width and height fall back from the element's own attributes to the parent's
            // defaultWidth and defaultHeight, then to 32. For example, no width with
            // defaultWidth="40" gives 40, and both absent gives 32. A non-numeric value such as
            // "abc" gives 0, not 32.
            if (isEmpty(_width) && buttonsEle != null)
                _width = buttonsEle.getAttribute("defaultWidth");//$NON-NLS-1$
            if (isEmpty(_height) && buttonsEle != null)
                _height = buttonsEle.getAttribute("defaultHeight");//$NON-NLS-1$

            int x = safeParseInt(_x, 0);
            int y = safeParseInt(_y, 0);
            int width = isEmpty(_width) ? DEFAULT_BUTTON_SIZE.width
                    : safeParseInt(_width, 0);
            int height = isEmpty(_height) ? DEFAULT_BUTTON_SIZE.height
                    : safeParseInt(_height, 0);
            this.prefBounds = new Rectangle(x, y, width, height);

            this.tooltip = this.BUTTON_TEXT.get(this.id);
        }

        /**
         * Used for a slider knob with no sliderButton element: it gets the missing image and null
         * preferred bounds.
         */
        private ButtonDescriptor(int id) {
            this.id = id;

            ImageDescriptor imageDesc = ImageDescriptor
                    .getMissingImageDescriptor();
            this.dayImage = imageDesc;
            this.prefBounds = null;

            this.tooltip = this.BUTTON_TEXT.get(this.id);
        }

        private Button createButton() {
            // The registry key is the numeric id plus "_normal", e.g. "3_normal", so descriptors
            // that share an id share whichever image was registered first.
            return new Button(this.id, image(this.id + "_normal", this.dayImage), //$NON-NLS-1$
                    this.prefBounds, this.tooltip);
        }

    }

    private static final class SliderDescriptor {
        private final int id;
        private final ButtonDescriptor button;
        private final ButtonDescriptor slideway;

        /**
         * The slider and its track each need an id from the known list. The knob always takes the
         * slider's id, even when described by a sliderButton element, while the track uses the id
         * on its sliderArea element. Both parts are read with no parent element, so missing sizes
         * default straight to 32.
         */
        public SliderDescriptor(Element sliderEle, Element slidersEle) {
            String _id = sliderEle.getAttribute("id");//$NON-NLS-1$
            int id = isEmpty(_id) ? -1 : IDS.indexOf(_id);
            if (id < 0)
                throw new IllegalArgumentException(
                        "Invalid slider id: " + _id);//$NON-NLS-1$
            this.id = id;

            Element sliderButtonEle = DOMUtils
                    .getFirstChildElementByTag(sliderEle, "sliderButton");//$NON-NLS-1$
            ButtonDescriptor button;
            if (sliderButtonEle == null)
                button = new ButtonDescriptor(this.id);
            else
                button = new ButtonDescriptor(this.id, sliderButtonEle, null);
            this.button = button;

            Element slidewayEle = DOMUtils
                    .getFirstChildElementByTag(sliderEle, "sliderArea");//$NON-NLS-1$
            String slideid = slidewayEle.getAttribute("id");//$NON-NLS-1$
            int slidewayId = isEmpty(slideid) ? -1 : IDS.indexOf(slideid);
            if (slidewayId < 0)
                throw new IllegalArgumentException(
                        "Invalid slot id: " + slidewayId);//$NON-NLS-1$

            this.slideway = new ButtonDescriptor(slidewayId, slidewayEle, null);
        }

        public Slider createSlider() {
            return new Slider(this.id, button.createButton(),
                    slideway.createButton());

        }
    }

    /**
     * Created on the first getInstance call and then reused, so the XML file is read only once.
     */
    private static ControlPanelFactory impl = null;

    private final Dimension prefSize;

    private final ImageDescriptor controlPanelDayImage;

    private final Collection<ButtonDescriptor> buttonRegistry;

    private final Collection<SliderDescriptor> sliderRegistry;

    /**
     * Each path assigns every final field: a missing document, panel element, or buttons/sliders
     * element leaves a null size, the missing image, or null registries.
     */
    private ControlPanelFactory() {
        Document doc = getDocument();
        if (doc != null) {
            Element docEle = doc.getDocumentElement();

            Element panelEle = DOMUtils.getFirstChildElementByTag(docEle,
                    "panel");//$NON-NLS-1$

            if (panelEle != null) {
                String _width = panelEle.getAttribute("width");//$NON-NLS-1$
                String _height = panelEle.getAttribute("height");//$NON-NLS-1$
                // A preferred size is set only when both attributes are present; e.g. width="200"
                // with no height leaves it null, and non-numeric values parse as 0.
                if (!isEmpty(_width) && !isEmpty(_height)) {
                    int width = safeParseInt(_width, 0);
                    int height = safeParseInt(_height, 0);
                    this.prefSize = new Dimension(width, height);
                } else {
                    this.prefSize = null;
                }

                String day_src = panelEle.getAttribute("day-src");//$NON-NLS-1$
                ImageDescriptor dayImage = checkValidImage(
                        getImageDescriptor(day_src));
                if (dayImage == null)
                    dayImage = ImageDescriptor.getMissingImageDescriptor();
                this.controlPanelDayImage = dayImage;
            } else {
                this.prefSize = null;
                this.controlPanelDayImage = ImageDescriptor
                        .getMissingImageDescriptor();
            }

            Element buttonsEle = DOMUtils.getFirstChildElementByTag(docEle,
                    "buttons");//$NON-NLS-1$
            if (buttonsEle != null) {
                Collection<ButtonDescriptor> list = new ArrayList<ButtonDescriptor>();
                Element buttonEle;
                ButtonDescriptor button;
                for (Iterator<Element> it = DOMUtils
                        .childElementIterByTag(buttonsEle, "button"); it //$NON-NLS-1$
                        .hasNext();) {
                    buttonEle = it.next();
                    // An entry with an unknown id is skipped and the remaining entries are still
                    // read.
                    try {
                        button = new ButtonDescriptor(buttonEle, buttonsEle);
                        list.add(button);
                    } catch (IllegalArgumentException e) {
                    }
                }
                // An empty list is stored as null, which createControlPanel treats as having no
                // buttons.
                this.buttonRegistry = list.isEmpty() ? null : list;
            } else {
                this.buttonRegistry = null;
            }

            Element slidersEle = DOMUtils.getFirstChildElementByTag(docEle,
                    "sliders"); //$NON-NLS-1$
            if (slidersEle != null) {
                Collection<SliderDescriptor> list = new ArrayList<SliderDescriptor>();
                Element sliderEle;
                SliderDescriptor slider;
                for (Iterator<Element> it = DOMUtils
                        .childElementIterByTag(slidersEle, "slider"); it //$NON-NLS-1$
                                .hasNext();) {
                    sliderEle = it.next();
                    try {
                        slider = new SliderDescriptor(sliderEle, slidersEle);
                        list.add(slider);
                    } catch (IllegalArgumentException e) {
                    }
                }
                this.sliderRegistry = list.isEmpty() ? null : list;
            } else {
                this.sliderRegistry = null;
            }
        } else {
            this.prefSize = null;
            this.controlPanelDayImage = ImageDescriptor
                    .getMissingImageDescriptor();
            this.buttonRegistry = null;
            this.sliderRegistry = null;
        }
    }

    public ControlPanel createControlPanel() {
        ControlPanel controlPanel = new ControlPanel(this.prefSize);
        // A new SWT image is created from the descriptor on every call; the factory keeps no
        // reference to it.
        controlPanel.setImage(this.controlPanelDayImage.createImage());

        if (this.buttonRegistry != null) {
            for (ButtonDescriptor buttonDescriptor : this.buttonRegistry) {
                controlPanel.addButton(buttonDescriptor.createButton());
            }
        }

        // Sliders are added after plain buttons, so their track and knob replace any plain button
        // with the same id in the panel's id map.
        if (this.sliderRegistry != null) {
            for (SliderDescriptor slider : this.sliderRegistry) {
                controlPanel.addSlider(slider.createSlider());
            }
        }
        return controlPanel;
    }

    public static ControlPanelFactory getInstance() {
        if (impl == null) {
            impl = new ControlPanelFactory();
        }
        return impl;
    }

    /**
     * If the key is already registered, returns the registry's image and ignores the passed
     * descriptor; otherwise it registers the descriptor and lets the registry create the image. A
     * null key or descriptor returns null.
     */
    private static Image image(String id, ImageDescriptor imageDescriptor) {
        if (id == null || imageDescriptor == null)
            return null;

        ImageRegistry imgReg = Activator.getDefault().getImageRegistry();
        ImageDescriptor descriptor = imgReg.getDescriptor(id);
        if (descriptor != null) {
            return imgReg.get(id);
        }
        imgReg.put(id, imageDescriptor);
        return imgReg.get(id);
    }

    /**
     * Any failure while opening or parsing the file is logged and yields null; try-with-resources
     * closes the stream either way.
     */
    private static Document getDocument() {
        URL xmlResource = FileLocator.find(
                Activator.getDefault().getBundle(),
                new Path(PATH + "brainstormButtons.xml"), //$NON-NLS-1$
                null);
        if (xmlResource != null) {
            try (InputStream is = xmlResource.openStream()) {
                Document doc = DOMUtils.loadDocument(is);
                return doc;
            } catch (Throwable e) {
                Activator.log(e, "Failed to load brainstormButtons.xml"); //$NON-NLS-1$
            }
        }
        return null;
    }

    private static ImageDescriptor getImageDescriptor(String fileName) {
        if (!isEmpty(fileName)) {
            return Activator.imageFrom(PATH + fileName);
        }
        return null;
    }

    /**
     * Tests a descriptor by creating an image from it and disposing that image at once. If
     * creation throws, null is returned, so callers substitute the missing-image descriptor.
     */
    private static ImageDescriptor checkValidImage(ImageDescriptor imageDesc) {
        if (imageDesc != null) {
            Image image = null;
            try {
                image = imageDesc.createImage();
            } catch (Throwable e) {
                imageDesc = null;
            }
            if (image != null) {
                try {
                    image.dispose();
                } catch (Throwable ex) {
                }
            }
        }
        return imageDesc;
    }

    private static boolean isEmpty(String string) {
        return string == null || "".equals(string);//$NON-NLS-1$
    }

    /**
     * Any NumberFormatException, including the one thrown for null input, returns the default.
     */
    private static int safeParseInt(String value, int defaultValue) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

}
