// Host stand-in: the gallery viewer of org.fenbevo.ui.
package org.fenbevo.ui.gallery;

import org.eclipse.draw2d.IFigure;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.fenbevo.gef.IViewer;
import org.fenbevo.gef.part.IGraphicalPart;

/**
 * Shows an element in its frame: the label provider's text as the title, and the label
 * provider's decoration (when it is an ILabelDecorator) as the content.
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
        }
    }

}
