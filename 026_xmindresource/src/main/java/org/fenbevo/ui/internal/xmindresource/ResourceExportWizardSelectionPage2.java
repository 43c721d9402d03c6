/*
 * Builds the export wizard's selection page: a tab folder whose tabs ResourceContent creates, and
 * collects what the user checked across those tabs. Only tabs that are FenbeVoProResourcePage
 * instances and whose isVerifyed returns true contribute, in tab order. Two views of the same
 * choice are offered: a flat list of elements and an ordered map from element to image. Before
 * createControl runs, content is null, so both return empty results.
 */
package org.fenbevo.ui.internal.xmindresource;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.DialogPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.fenbevo.ui.tabfolder.MTabFolder;

/**
 * The first page of the resource export wizard: one tab per kind of resource, as
 * xmindresource.xml lists them. Only the tabs whose licence check passed contribute what is
 * selected in them.
 */
public class ResourceExportWizardSelectionPage2 extends WizardPage {

    private static final String PAGE_SELECTION_NAME = "org.fenbevo.ui.xmindresource.ResourceExportWizardSelectionPage2"; //$NON-NLS-1$

    private MTabFolder tabFolder;

    private ResourceContent content;

    public ResourceExportWizardSelectionPage2() {
        super(PAGE_SELECTION_NAME, Messages.ResourceExportWizard_windowTitle, null);
    }

    public void createControl(Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayout(new FillLayout());
        tabFolder = new MTabFolder(container, SWT.BORDER);
        content = new ResourceContent(tabFolder);
        setControl(container);
    }

    public MTabFolder getTabFolder() {
        return tabFolder;
    }

    private List<FenbeVoProResourcePage> getVerifiedPages() {
        List<FenbeVoProResourcePage> pages = new ArrayList<FenbeVoProResourcePage>();
        // Null until createControl has run.
        if (content != null) {
            for (DialogPage page : content.getPages()) {
                if (page instanceof FenbeVoProResourcePage
                        && ((FenbeVoProResourcePage) page).isVerifyed())
                    pages.add((FenbeVoProResourcePage) page);
            }
        }
        return pages;
    }

    public List<Object> getElementsToExport() {
        // Elements are appended page by page; an element checked on two pages would appear twice.
        List<Object> elements = new ArrayList<Object>();
        for (FenbeVoProResourcePage page : getVerifiedPages()) {
            elements.addAll(page.getSelectedResources());
        }
        return elements;
    }

    public Map<Object, Image> getElementsMapToExport() {
        // A LinkedHashMap keeps tab order, then each page's checked order; if two pages return the
        // same element, the later page's image replaces the earlier one.
        Map<Object, Image> map = new LinkedHashMap<Object, Image>();
        for (FenbeVoProResourcePage page : getVerifiedPages()) {
            map.putAll(page.getSelectedMap());
        }
        return map;
    }

}
