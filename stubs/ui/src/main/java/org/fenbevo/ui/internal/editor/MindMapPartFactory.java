// Host stand-in: makes the parts of the mind-map editor's viewer.
package org.fenbevo.ui.internal.editor;

import org.fenbevo.core.ISheet;
import org.fenbevo.core.ITopic;
import org.fenbevo.gef.part.IPart;
import org.fenbevo.gef.part.IPartFactory;
import org.fenbevo.ui.mindmap.IMindMap;

public class MindMapPartFactory implements IPartFactory {

    public IPart createPart(IPart context, Object model) {
        if (model instanceof IMindMap)
            model = ((IMindMap) model).getSheet();
        if (model instanceof ISheet)
            return new org.fenbevo.ui.internal.mindmap.SheetPart((ISheet) model);
        if (model instanceof ITopic)
            return new org.fenbevo.ui.internal.mindmap.TopicPart((ITopic) model);
        return null;
    }

}
