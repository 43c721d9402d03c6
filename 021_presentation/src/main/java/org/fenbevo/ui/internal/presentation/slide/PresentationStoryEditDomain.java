package org.fenbevo.ui.internal.presentation.slide;

import org.fenbevo.gef.EditDomain;
import org.fenbevo.gef.GEF;
import org.fenbevo.gef.tool.BrowsingTool;

/**
 * The edit domain of a story page: its one tool only browses, so a played story is not edited.
 */
public class PresentationStoryEditDomain extends EditDomain {

    public PresentationStoryEditDomain() {
        installTool(GEF.TOOL_SELECT, new BrowsingTool());
    }

}
