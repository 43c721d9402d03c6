/*
 * Fills one export tab with the user's marker groups as a check list, or with an empty notice when
 * the user has none. The ResourceViewer exists only in the first case, so each query below falls
 * back to an empty list or map while viewer is null. Each check change re-runs the base page's
 * select-all test against the full group list.
 */
package org.fenbevo.ui.internal.xmindresource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.fenbevo.core.marker.IMarkerGroup;
import org.fenbevo.ui.mindmap.MindMapUI;

/**
 * Export page that lists the groups of the user's markers. Its feature key is "MarkersExport".
 */
public class MarkerResourcePage extends FenbeVoProResourcePage {

    /**
     * Stays null when the user marker sheet has no groups.
     */
    private ResourceViewer viewer;

    protected void createViewer(Composite parent) {
        List<IMarkerGroup> groups = MindMapUI.getResourceManager().getUserMarkerSheet()
                .getMarkerGroups();
        if (!groups.isEmpty()) {
            Composite container = createViewerContainer(parent);
            container.setLayout(new FillLayout());

            viewer = new ResourceViewer(container);
            viewer.setInput(groups);
            // Copied into a List<Object> because setAllItems takes that type; checkAllSelectCheck
            // compares its size with the number of checked groups.
            setAllItems(new ArrayList<Object>(groups));
            viewer.addSelectionChangedListener(new ISelectionChangedListener() {
                public void selectionChanged(SelectionChangedEvent event) {
                    // Keeps the select-all check in step with manual checking: checking the last
                    // unchecked group sets it, unchecking any group clears it.
                    checkAllSelectCheck();
                }
            });
        } else {
            createEmptyViewer(parent, Messages.ResourceExportWizardSelectionPage_NoMarker_title,
                    Messages.ResourceExportWizardSelectionPage_NoMarker_Message);
        }
    }

    public List<Object> getSelectedResources() {
        return viewer != null ? viewer.getSelectedItems() : Collections.emptyList();
    }

    protected void selectAllItems(boolean selected) {
        if (viewer != null)
            viewer.selectAllItems(selected);
    }

    public Map<Object, Image> getSelectedMap() {
        return viewer == null ? Collections.emptyMap() : viewer.getSelectedMap();
    }

    protected String getFeatureKey() {
        return "MarkersExport"; //$NON-NLS-1$
    }

}
