// Host stand-in: the part of a topic in the host's mind-map viewers, with its edit policies and
// the colours that the viewer's style override service gives it.
package org.fenbevo.ui.internal.mindmap;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.CompoundBorder;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.draw2d.MarginBorder;
import org.fenbevo.core.ITopic;
import org.fenbevo.gef.IGraphicalViewer;
import org.fenbevo.gef.part.IGraphicalPart;
import org.fenbevo.gef.part.IRequestHandler;
import org.fenbevo.gef.service.StyleOverrideService;
import org.fenbevo.gef.status.StatusEvent;
import org.fenbevo.ui.resources.ColorUtils;

public class TopicPart extends org.fenbevo.ui.internal.editor.TopicPart {

    private static final String[] ROLES = { "deletable role", "extendable role", //$NON-NLS-1$ //$NON-NLS-2$
            "editable role", "creatable role", "navigable role", "drop target role", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            "scalable role", "selectable role" }; //$NON-NLS-1$ //$NON-NLS-2$

    public TopicPart(ITopic topic) {
        super(topic);
    }

    @Override
    protected void declareEditPolicies(IRequestHandler reqHandler) {
        for (String role : ROLES)
            reqHandler.installEditPolicy(role, TopicPolicy.KEY);
    }

    @Override
    public void refresh() {
        super.refresh();
        applyStyle();
    }

    @Override
    public void statusChanged(StatusEvent event) {
        super.statusChanged(event);
        applyStyle();
    }

    /**
     * Fill ("svg:fill", "none" for none), text colour ("fo:color") and border width
     * ("border-line-width", in points) from the style override; white, black and 1 without one.
     */
    private void applyStyle() {
        IFigure box = getFigure();
        String fill = getStyleValue(this, "svg:fill"); //$NON-NLS-1$
        String color = getStyleValue(this, "fo:color"); //$NON-NLS-1$
        String border = getStyleValue(this, "border-line-width"); //$NON-NLS-1$
        box.setOpaque(getStatus().isSelected() || !"none".equals(fill)); //$NON-NLS-1$
        if (!getStatus().isSelected())
            box.setBackgroundColor(fill == null || "none".equals(fill) ? ColorConstants.white //$NON-NLS-1$
                    : ColorUtils.getColor(fill));
        box.setForegroundColor(color == null ? ColorConstants.black : ColorUtils.getColor(color));
        int width = border == null ? 1 : Integer.parseInt(border.replaceAll("\\D", "")); //$NON-NLS-1$ //$NON-NLS-2$
        box.setBorder(width == 0 ? new MarginBorder(5, 9, 5, 9)
                : new CompoundBorder(new LineBorder(ColorConstants.gray, width),
                        new MarginBorder(4, 8, 4, 8)));
    }

    static String getStyleValue(IGraphicalPart part, String key) {
        Object viewer = part.getSite().getViewer();
        Object service = viewer instanceof IGraphicalViewer
                ? ((IGraphicalViewer) viewer).getService(StyleOverrideService.class) : null;
        return service instanceof StyleOverrideService
                ? ((StyleOverrideService) service).getValue(part, key) : null;
    }

}
