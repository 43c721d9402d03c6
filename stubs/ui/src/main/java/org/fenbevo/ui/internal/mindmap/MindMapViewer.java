// Host stand-in: the host's viewer of a mind map (IMindMap), outside the editor's pages too.
package org.fenbevo.ui.internal.mindmap;

import org.eclipse.draw2d.LayeredPane;
import org.eclipse.draw2d.ScalableLayeredPane;
import org.fenbevo.core.ISheet;
import org.fenbevo.core.ITopic;
import org.fenbevo.gef.ISelectionSupport;
import org.fenbevo.gef.part.GraphicalRootPart;
import org.fenbevo.gef.part.IPart;
import org.fenbevo.ui.internal.editor.MindMapPartFactory;
import org.fenbevo.ui.mindmap.IMindMap;

/**
 * Shows the tree of its input's central topic; its contents follow the zoom.
 */
public class MindMapViewer extends org.fenbevo.ui.internal.editor.MindMapViewer {

    public MindMapViewer() {
        setPartFactory(new MindMapPartFactory());
        setRootPart(new GraphicalRootPart() {
            protected LayeredPane createLayeredPane() {
                return new ScalableLayeredPane();
            }
        });
    }

    /**
     * Lets every part below the contents be selected; subclasses narrow it.
     */
    protected class MindMapSelectionSupport implements ISelectionSupport {

        protected MindMapSelectionSupport() {
        }

        public boolean isSelectable(IPart part) {
            return true;
        }

    }

    @Override
    protected ISelectionSupport createSelectionSupport() {
        return new MindMapSelectionSupport();
    }

    public IMindMap getMindMap() {
        Object input = getInput();
        return input instanceof IMindMap ? (IMindMap) input : null;
    }

    @Override
    public ISheet getSheet() {
        IMindMap mindMap = getMindMap();
        return mindMap == null ? super.getSheet() : mindMap.getSheet();
    }

    /**
     * ISheet: the sheet of the input.
     */
    @Override
    public <T> T getAdapter(Class<T> adapter) {
        if (adapter == ISheet.class && getSheet() != null)
            return adapter.cast(getSheet());
        return super.getAdapter(adapter);
    }

    public ITopic getCentralTopic() {
        IMindMap mindMap = getMindMap();
        return mindMap == null ? null : mindMap.getCentralTopic();
    }

}
