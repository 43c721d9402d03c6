// Host stand-in: a mind map to show: a sheet, seen from one of its topics.
package org.fenbevo.ui.mindmap;

import org.fenbevo.core.ISheet;
import org.fenbevo.core.ITopic;

public class MindMap implements IMindMap {

    private final ISheet sheet;

    private final ITopic centralTopic;

    public MindMap(ISheet sheet) {
        this(sheet, sheet.getRootTopic());
    }

    public MindMap(ISheet sheet, ITopic centralTopic) {
        this.sheet = sheet;
        this.centralTopic = centralTopic;
    }

    public ISheet getSheet() {
        return sheet;
    }

    public ITopic getCentralTopic() {
        return centralTopic;
    }

}
