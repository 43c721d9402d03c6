/*
 * A layer that stores no offset of its own and asks an offset provider instead, reporting 0 and no
 * offset when there is none. Installing a layout manager that is itself a provider makes it the
 * provider, so that layout answers for the layer.
 */
package org.fenbevo.ui.gantt2.viewer;

import org.eclipse.draw2d.Layer;
import org.eclipse.draw2d.LayoutManager;

public class OffsetLayer extends Layer implements IHasOffset {

    private IOffsetProvider offsetProvider;

    public void setOffsetProvider(IOffsetProvider provider) {
        this.offsetProvider = provider;
        // Revalidates so size and layout are recomputed with the new provider's answer.
        revalidate();
    }

    public int getOffset() {
        return offsetProvider == null ? 0 : offsetProvider.getOffset(this);
    }

    public boolean hasOffset() {
        return offsetProvider == null ? false
                : offsetProvider.hasOffset(this);
    }

    @Override
    public void setLayoutManager(LayoutManager manager) {
        super.setLayoutManager(manager);
        if (manager instanceof IOffsetProvider) {
            setOffsetProvider((IOffsetProvider) manager);
        }
    }

}
