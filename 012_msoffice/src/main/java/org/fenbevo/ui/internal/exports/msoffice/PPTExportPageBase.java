package org.fenbevo.ui.internal.exports.msoffice;

/**
 * The base of the PowerPoint export pages.
 */
public abstract class PPTExportPageBase extends MSExportWizardPage {

    public PPTExportPageBase(String pageName, String title) {
        super(pageName, title);
    }

}
