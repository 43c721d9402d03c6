// Host stand-in: the workbook model of org.fenbevo.core.
package org.fenbevo.core.plain;

import java.util.ArrayList;
import java.util.Collection;

import org.fenbevo.core.Core;
import org.fenbevo.core.ILegend;
import org.fenbevo.core.IRelationship;
import org.fenbevo.core.ISheet;
import org.fenbevo.core.ITopic;
import org.fenbevo.core.marker.IMarker;
import org.fenbevo.core.style.IStyle;
import org.fenbevo.core.util.ILabelRefCounter;
import org.fenbevo.core.util.IMarkerRefCounter;

public class Sheet extends WorkbookElement implements ISheet {

    private final Topic rootTopic;

    private IMarkerRefCounter markerRefCounter = null;

    private ILabelRefCounter labelRefCounter = null;

    private String themeId = null;

    private final ILegend legend = new ILegend() {
        public String getMarkerDescription(String markerId) {
            IMarker marker = workbook.getMarkerSheet().findMarker(markerId);
            return marker == null ? null : marker.getName();
        }
    };

    /**
     * Creates a sheet of the id with a new root topic, not yet added to the workbook.
     */
    public Sheet(Workbook workbook, String id, boolean withRootTopic) {
        this(workbook, id, workbook.createTopic(Core.getIdFactory().createId()));
    }

    Sheet(Workbook workbook, String id, Topic rootTopic) {
        super(workbook, id);
        this.rootTopic = rootTopic;
        rootTopic.setRootOf(this);
    }

    public ITopic getRootTopic() {
        return rootTopic;
    }

    public ILegend getLegend() {
        return legend;
    }

    /**
     * Also the sheet's marker and label ref counters, each made on first use.
     */
    @Override
    public <T> T getAdapter(Class<T> adapter) {
        if (adapter == IMarkerRefCounter.class) {
            if (markerRefCounter == null)
                markerRefCounter = RefCounter.markers(this);
            return adapter.cast(markerRefCounter);
        }
        if (adapter == ILabelRefCounter.class) {
            if (labelRefCounter == null)
                labelRefCounter = RefCounter.labels(this);
            return adapter.cast(labelRefCounter);
        }
        return super.getAdapter(adapter);
    }

    public String getStyleType() {
        return "map"; //$NON-NLS-1$
    }

    String getThemeId() {
        return themeId;
    }

    public IStyle getTheme() {
        return workbook.getStyleSheet().findStyle(themeId);
    }

    public void setThemeId(String themeId) {
        String oldThemeId = this.themeId;
        this.themeId = themeId;
        getCoreEventSupport().dispatchValueChange(this, "themeId", oldThemeId, //$NON-NLS-1$
                themeId);
    }

    /**
     * The stand-in model has no relationships.
     */
    public Collection<IRelationship> getRelationships() {
        return new ArrayList<IRelationship>();
    }

    public boolean isOrphan() {
        return !workbook.getSheets().contains(this);
    }

    @Override
    public String toString() {
        return "Sheet(" + getTitleText() + ")"; //$NON-NLS-1$ //$NON-NLS-2$
    }

}
