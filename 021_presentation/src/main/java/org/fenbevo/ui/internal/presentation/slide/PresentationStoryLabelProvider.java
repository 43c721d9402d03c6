/*
 * Supplies gallery frames with slide images and empty text, loading each image from the slide's
 * file resource and caching it by resource reference until the cache is invalidated or the
 * provider is disposed.
 */
package org.fenbevo.ui.internal.presentation.slide;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.fenbevo.core.IFileEntry;
import org.fenbevo.core.IResourceRef;

public class PresentationStoryLabelProvider extends LabelProvider {

    private Map<IResourceRef, Image> imageCache = new HashMap<IResourceRef, Image>();

    public Image getImage(Object element) {
        if (element instanceof PresentationSlide) {
            PresentationSlide s = (PresentationSlide) element;
            IResourceRef ref = s.getResourceRef();
            if (ref != null) {
                // A cached null looks the same as a missing entry, so a failed load is tried again
                // on every call.
                Image image = imageCache.get(ref);
                if (image == null) {
                    image = createImage(ref);
                    imageCache.put(ref, image);
                }
                return image;
            }
        }
        return super.getImage(element);
    }

    private Image createImage(IResourceRef ref) {
        Object o = ref.getResource();
        if (o instanceof IFileEntry) {
            IFileEntry entry = (IFileEntry) o;
            try {
                InputStream stream = entry.openInputStream();
                try {
                    // The stream is closed in finally once the image is read; an IOException is
                    // swallowed and yields null.
                    return new Image(Display.getCurrent(), stream);
                } finally {
                    stream.close();
                }
            } catch (IOException e) {
            }
        }
        return null;
    }

    /**
     * The images are copied before the map is cleared, so the map is already empty when dispose
     * runs; images handed out earlier must not be used afterwards.
     */
    public void invalidateImageCache() {
        Image[] images = imageCache.values().toArray(
                new Image[imageCache.size()]);
        imageCache.clear();
        for (Image image : images) {
            if (image != null) {
                image.dispose();
            }
        }
    }

    /**
     * Empty text, as the gallery hides titles.
     */
    public String getText(Object element) {
        return ""; //$NON-NLS-1$
    }

    public void dispose() {
        invalidateImageCache();
        super.dispose();
    }

}
