/*
 * Offers the user's templates, taken from the MindMapUI resource manager, for selection in an
 * export page built on FenbeVoProResourcePage. createViewer builds a ResourceViewer only when at
 * least one template exists. It registers the templates with the base page as its full item list
 * and calls checkAllSelectCheck on every selection change. With no templates it shows an
 * empty-state title and message, and viewer stays null. The public accessors and selectAllItems
 * check for that null and return an empty list or map, or do nothing. getFeatureKey names this
 * page "TemplatesExport".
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
import org.fenbevo.ui.mindmap.ITemplate;
import org.fenbevo.ui.mindmap.MindMapUI;

public class TemplateResourcePage extends FenbeVoProResourcePage {

    private ResourceViewer viewer;

    protected void createViewer(Composite parent) {
        List<ITemplate> templates = MindMapUI.getResourceManager()
                .getUserTemplates();
        if (!templates.isEmpty()) {
            Composite container = createViewerContainer(parent);
            container.setLayout(new FillLayout());

            viewer = new ResourceViewer(container);
            viewer.setInput(templates);

            // A new list is handed to setAllItems instead of the manager's own list.
            List<Object> _allItems = new ArrayList<Object>();
            _allItems.addAll(templates);
            setAllItems(_allItems);

            viewer.addSelectionChangedListener(new ISelectionChangedListener() {
                public void selectionChanged(SelectionChangedEvent event) {
                    checkAllSelectCheck();
                }
            });
        } else {
            createEmptyViewer(
                    parent,
                    Messages.ResourceExportWizardSelectionPage_NoTemplate_title,
                    Messages.ResourceExportWizardSelectionPage_NoTemplate_Message);
        }
    }

    public List<Object> getSelectedResources() {
        return viewer != null ? viewer.getSelectedItems() : Collections
                .emptyList();
    }

    protected void selectAllItems(boolean ischeck) {
        if (viewer != null)
            viewer.selectAllItems(ischeck);
    }

    public Map<Object, Image> getSelectedMap() {
        // With no viewer, the selection map is empty rather than null.
        return viewer == null ? Collections.EMPTY_MAP : viewer
                .getSelectedMap();
    }

    protected String getFeatureKey() {
        return "TemplatesExport"; //$NON-NLS-1$
    }

}
