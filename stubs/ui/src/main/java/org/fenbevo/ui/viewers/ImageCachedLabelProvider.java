// Host stand-in: a label provider of the host's mind-map UI that keeps the images it makes.
package org.fenbevo.ui.viewers;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Makes each element's image once, by createImage, and disposes them all with the provider.
 */
public class ImageCachedLabelProvider extends LabelProvider {

    private Map<Object, Image> images = new HashMap<Object, Image>();

    public Image getImage(Object element) {
        if (images.containsKey(element))
            return images.get(element);
        Image image = createImage(element);
        images.put(element, image);
        return image;
    }

    /**
     * Null by default: no image.
     */
    protected Image createImage(Object element) {
        return null;
    }

    public void dispose() {
        for (Image image : images.values()) {
            if (image != null)
                image.dispose();
        }
        images.clear();
        super.dispose();
    }

}
