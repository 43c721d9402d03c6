// Host stand-in: the gallery viewer of org.fenbevo.ui.
package org.fenbevo.ui.gallery;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FlowLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MarginBorder;
import org.fenbevo.gef.part.GraphicalEditPart;
import org.fenbevo.gef.part.IPart;
import org.fenbevo.gef.part.IPartFactory;
import org.fenbevo.gef.part.IRootPart;

/**
 * Makes a gallery's parts: one content part for the input, holding a frame part per element.
 */
public class GalleryPartFactory implements IPartFactory {

    private static class ContentPart extends GraphicalEditPart {

        ContentPart(Object input) {
            setModel(input);
        }

        @Override
        protected IFigure createFigure() {
            Figure figure = new Figure();
            FlowLayout layout = new FlowLayout(true);
            Object viewer = getSite().getViewer();
            GalleryLayout gallery = viewer instanceof GalleryViewer ? (GalleryLayout) ((GalleryViewer) viewer)
                    .getProperties().get("org.fenbevo.ui.gallery.layout") : null; //$NON-NLS-1$
            if (gallery != null) {
                layout.setMajorSpacing(gallery.majorSpacing);
                layout.setMinorSpacing(gallery.minorSpacing);
                figure.setBorder(new MarginBorder(gallery.margins));
            }
            figure.setLayoutManager(layout);
            return figure;
        }

        @Override
        protected Object[] getModelChildren(Object model) {
            Object viewer = getSite().getViewer();
            return viewer instanceof GalleryViewer ? ((GalleryViewer) viewer).getSortedElements()
                    : new Object[0];
        }
    }

    public IPart createPart(IPart context, Object model) {
        IPart part = context instanceof IRootPart ? new ContentPart(model)
                : createFramePart(context, model);
        return part;
    }

    protected IPart createFramePart(IPart parent, Object model) {
        return new FramePart(model);
    }

}
