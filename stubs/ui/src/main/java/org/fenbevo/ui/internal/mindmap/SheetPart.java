// Host stand-in: the part of a sheet in the host's mind-map viewers: the tree of the viewer's
// central topic, with its edit policies and its fill: the viewer's style override, or else the
// sheet's own style.
package org.fenbevo.ui.internal.mindmap;

import org.eclipse.draw2d.ColorConstants;
import org.fenbevo.core.ISheet;
import org.fenbevo.core.ITopic;
import org.fenbevo.core.style.IStyle;
import org.fenbevo.gef.part.IRequestHandler;
import org.fenbevo.ui.commands.ModifyStyleCommand;
import org.fenbevo.ui.resources.ColorUtils;

public class SheetPart extends org.fenbevo.ui.internal.editor.SheetPart {

    private static final String[] ROLES = { "extendable role", "scalable role", //$NON-NLS-1$ //$NON-NLS-2$
            "drop target role", "modifiable role", "navigable role", "selectable role" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

    public SheetPart(ISheet sheet) {
        super(sheet);
    }

    @Override
    protected ITopic getCentralTopic() {
        Object viewer = getSite().getViewer();
        ITopic central = viewer instanceof MindMapViewer ? ((MindMapViewer) viewer)
                .getCentralTopic() : null;
        return central == null ? super.getCentralTopic() : central;
    }

    @Override
    protected void declareEditPolicies(IRequestHandler reqHandler) {
        for (String role : ROLES)
            reqHandler.installEditPolicy(role, SheetPolicy.KEY);
    }

    @Override
    public void refresh() {
        super.refresh();
        String fill = TopicPart.getStyleValue(this, "svg:fill"); //$NON-NLS-1$
        IStyle style = ModifyStyleCommand.getStyle((ISheet) getModel(), false);
        if (fill == null && style != null)
            fill = style.getProperty("svg:fill"); //$NON-NLS-1$
        getFigure().setOpaque(!"none".equals(fill)); //$NON-NLS-1$
        getFigure().setBackgroundColor(fill == null || "none".equals(fill) ? ColorConstants.white //$NON-NLS-1$
                : ColorUtils.getColor(fill));
    }

}
