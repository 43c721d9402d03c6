/*
 * Offers the user's themes for selection in an export page built on FenbeVoProResourcePage. The
 * themes are the styles in the "master-styles" group of the resource manager's user theme sheet.
 * createViewer builds a ResourceViewer only when that set is not empty. It passes the same styles
 * to the base page as its full item list and calls checkAllSelectCheck on every selection change.
 * An empty set shows the no-theme title and message instead, and viewer stays null. The accessors
 * and selectAllItems then return an empty list or map, or do nothing. getFeatureKey names this
 * page "ThemesExport".
 */
package org.fenbevo.ui.internal.xmindresource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.fenbevo.core.style.IStyle;
import org.fenbevo.ui.mindmap.MindMapUI;

public class ThemeResourcePage extends FenbeVoProResourcePage {

    private ResourceViewer viewer;

    protected void createViewer(Composite parent) {
        Set<IStyle> userThemesSet = MindMapUI.getResourceManager()
                .getUserThemeSheet().getStyles("master-styles"); //$NON-NLS-1$
        if (!userThemesSet.isEmpty()) {
            Composite container = createViewerContainer(parent);
            container.setLayout(new FillLayout());

            viewer = new ResourceViewer(container);
            viewer.setInput(userThemesSet);

            // The set is copied into a list because setAllItems takes a List.
            List<Object> _allItems = new ArrayList<Object>();
            _allItems.addAll(userThemesSet);
            setAllItems(_allItems);

            viewer.addSelectionChangedListener(new ISelectionChangedListener() {
                public void selectionChanged(SelectionChangedEvent event) {
                    checkAllSelectCheck();
                }
            });
        } else {
            createEmptyViewer(
                    parent,
                    Messages.ResourceExportWizardSelectionPage_NoTheme_title,
                    Messages.ResourceExportWizardSelectionPage_NoTheme_Message);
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
        // Returns an empty map rather than null when no themes were available.
        return viewer == null ? Collections.EMPTY_MAP : viewer
                .getSelectedMap();
    }

    protected String getFeatureKey() {
        return "ThemesExport"; //$NON-NLS-1$
    }

}
