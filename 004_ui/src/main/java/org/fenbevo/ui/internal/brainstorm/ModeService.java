/*
 * Supplies fixed style values for the viewer's parts when the mode flag is false, overriding fill,
 * text and line colours for labels, sheets, branches, topics, boundaries and relationships. While
 * the flag is true, its initial value, getValue returns null for every part and property. In the
 * other mode it looks up the part type and property name, returns the matching constant, and
 * otherwise defers to the superclass. The mode changes only through setMode.
 */
package org.fenbevo.ui.internal.brainstorm;

import org.fenbevo.gef.IGraphicalViewer;
import org.fenbevo.gef.part.IGraphicalPart;
import org.fenbevo.gef.service.StyleOverrideService;
import org.fenbevo.ui.internal.mindmap.BoundaryPart;
import org.fenbevo.ui.internal.mindmap.BranchPart;
import org.fenbevo.ui.internal.mindmap.LabelPart;
import org.fenbevo.ui.internal.mindmap.RelationshipPart;
import org.fenbevo.ui.internal.mindmap.SheetPart;
import org.fenbevo.ui.internal.mindmap.TopicPart;
import org.fenbevo.ui.internal.properties.LineWidth;

public class ModeService extends StyleOverrideService {

    private static final String LABEL_FILLCOLOR = "#222a35"; //$NON-NLS-1$
    private static final String LABEL_LINECOLOR = "#222a35"; //$NON-NLS-1$
    private static final String LABEL_TEXTCOLOR = "#bfbfbf"; //$NON-NLS-1$

    private static final String SHEET_FILLCOLOE = "#272824"; //$NON-NLS-1$
    private static final String SHEET_BACKGROUND = "none"; //$NON-NLS-1$

    private static final String TOPIC_FILLCOLOR = "none"; //$NON-NLS-1$
    private static final String TOPIC_TEXTCOLOR = "#ffffff"; //$NON-NLS-1$

    private static final String BOUNDARY_FILLCOLOR = "#000000"; //$NON-NLS-1$
    private static final String BOUNDARY_LINECOLOR = "#ffffff"; //$NON-NLS-1$
    private static final String BOUNDARY_TEXTCOLOR = "#ffffff"; //$NON-NLS-1$

    private static final String RELATIONSHIP_LINECOLOR = "#ffffff"; //$NON-NLS-1$
    private static final String RELATIONSHIP_TEXTCOLOR = "#ffffff"; //$NON-NLS-1$

    /**
     * True, the default, turns the overrides off.
     */
    private boolean dayOrNight = true;

    public ModeService(IGraphicalViewer viewer) {
        super(viewer);
    }

    @Override
    protected void activate() {
    }

    @Override
    protected void deactivate() {
    }

    /**
     * Property names are compared by reference with ==. Only the same String instance, such as an
     * interned literal, selects an override; an equal string built at run time falls through to
     * the superclass.
     */
    @Override
    public String getValue(IGraphicalPart part, String property) {
        if (dayOrNight) {
            // Returns null without consulting the superclass, so its overrides are skipped as well
            // in this mode.
            return null;
        } else {
            String value = null;
            // The part checks run in this order and the first matching type decides. A part
            // matching none of them gets only the superclass value.
            if (part instanceof LabelPart) {
                if (property == "svg:fill") { //$NON-NLS-1$
                    return LABEL_FILLCOLOR;
                } else if (property == "fo:color") { //$NON-NLS-1$
                    value = LABEL_TEXTCOLOR;
                } else if (property == "line-color") { //$NON-NLS-1$
                    value = LABEL_LINECOLOR;
                }
            } else if (part instanceof SheetPart) {
                if (property == "svg:fill") { //$NON-NLS-1$
                    value = SHEET_FILLCOLOE;
                } else if (property == "background") { //$NON-NLS-1$
                    value = SHEET_BACKGROUND;
                }
            } else if (part instanceof BranchPart) {
                if (property == "fo:color") { //$NON-NLS-1$
                    value = TOPIC_TEXTCOLOR;
                } else if (property == "border-line-width") { //$NON-NLS-1$
                    // Topic borders take the line-width value of LineWidth.None.
                    value = LineWidth.None.getValue();
                } else if (property == "svg:fill") { //$NON-NLS-1$
                    value = TOPIC_FILLCOLOR;
                }
            } else if (part instanceof TopicPart) {
                if (property == "fo:color") { //$NON-NLS-1$
                    value = TOPIC_TEXTCOLOR;
                } else if (property == "border-line-width") { //$NON-NLS-1$
                    value = LineWidth.None.getValue();
                } else if (property == "svg:fill") { //$NON-NLS-1$
                    value = TOPIC_FILLCOLOR;
                }
            } else if (part instanceof BoundaryPart) {
                if (property == "svg:fill") { //$NON-NLS-1$
                    value = BOUNDARY_FILLCOLOR;
                } else if (property == "line-color") { //$NON-NLS-1$
                    value = BOUNDARY_LINECOLOR;
                } else if (property == "fo:color") { //$NON-NLS-1$
                    value = BOUNDARY_TEXTCOLOR;
                }
            } else if (part instanceof RelationshipPart) {
                if (property == "line-color") { //$NON-NLS-1$
                    value = RELATIONSHIP_LINECOLOR;
                } else if (property == "fo:color") { //$NON-NLS-1$
                    value = RELATIONSHIP_TEXTCOLOR;
                }
            }
            // A listed part with an unlisted property also falls back to the superclass.
            if (value != null)
                return value;
            return super.getValue(part, property);
        }
    }

    /**
     * Stores the flag and does nothing else; nothing in this class refreshes the viewer.
     */
    public void setMode(boolean dayOrNight) {
        this.dayOrNight = dayOrNight;
    }

    public boolean getMode() {
        return this.dayOrNight;
    }

}
