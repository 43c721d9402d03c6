// Host stand-in: the gallery viewer of org.fenbevo.ui.
package org.fenbevo.ui.gallery;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.fenbevo.gef.IViewer;
import org.fenbevo.gef.draw2d.SizeableImageFigure;
import org.fenbevo.gef.part.IGraphicalPart;

/**
 * Shows an element in its frame: the label provider's text as the title (unless the viewer's
 * property "org.fenbevo.ui.gallery.hideTitle" is true), and as the content the label provider's
 * decoration when it is an ILabelDecorator, else its image, at the size of the property
 * "org.fenbevo.ui.gallery.frameContentSize" and kept in proportion with the property
 * "constrained".
 */
public class FrameDecorator {

    public void decorate(final IGraphicalPart part, IFigure figure) {
        if (!(figure instanceof FrameFigure))
            return;
        FrameFigure frame = (FrameFigure) figure;
        final IViewer viewer = part.getSite().getViewer();
        IBaseLabelProvider labelProvider = viewer.getAdapter(IBaseLabelProvider.class);
        Object model = part.getModel();
        if (labelProvider instanceof ILabelProvider) {
            String text = ((ILabelProvider) labelProvider).getText(model);
            frame.getTitle().setText(text == null ? "" : text); //$NON-NLS-1$
        }
        if (labelProvider instanceof ILabelDecorator) {
            IFigure content = ((ILabelDecorator) labelProvider).decorateFigure(
                    frame.getContentPane(), model, new IDecorationContext() {
                        public Object getProperty(String key, Object defaultValue) {
                            Object value = viewer.getProperties().get(key);
                            return value == null ? defaultValue : value;
                        }
                    });
            if (content != null && content != frame.getContentPane()
                    && content.getParent() == null)
                frame.getContentPane().add(content);
        } else if (labelProvider instanceof ILabelProvider) {
            IFigure pane = frame.getContentPane();
            if (pane.getChildren().isEmpty()) {
                pane.setLayoutManager(new DecoratedContainerLayout());
                pane.add(new SizeableImageFigure());
            }
            SizeableImageFigure image = (SizeableImageFigure) pane.getChildren().get(0);
            image.setImage(((ILabelProvider) labelProvider).getImage(model));
            image.setConstrained(viewer.getProperties().getBoolean("constrained", false)); //$NON-NLS-1$
            Object size = viewer.getProperties().get("org.fenbevo.ui.gallery.frameContentSize"); //$NON-NLS-1$
            if (size instanceof Dimension)
                pane.setPreferredSize((Dimension) size);
        }
        if (viewer.getProperties().getBoolean("org.fenbevo.ui.gallery.hideTitle", false) //$NON-NLS-1$
                && frame.getTitleContainer().getParent() == frame)
            frame.remove(frame.getTitleContainer());
    }

}
