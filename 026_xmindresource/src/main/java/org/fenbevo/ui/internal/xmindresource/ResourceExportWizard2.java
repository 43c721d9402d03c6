/*
 * Exports the resources the user picks on a selection page into one bundle file, normally with the
 * .xrb extension, through a two-page wizard. When it is told the confirm page has become selected,
 * pageChanged copies the selection page's element-to-image map onto that page so the user can
 * review it. performFinish then checks the chosen path in order: extension, overwrite, missing
 * parent folder. It then hands the element list to the export utility and reports a failure in a
 * dialog or records a usage event on success. In both cases it opens the target's folder.
 */
package org.fenbevo.ui.internal.xmindresource;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fenbevo.verify.ui.VerifyUI20141031;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.IPageChangedListener;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.PageChangedEvent;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Shell;
import org.fenbevo.core.internal.gallery.IGalleryGroup;
import org.fenbevo.core.marker.IMarkerGroup;
import org.fenbevo.core.style.IStyle;
import org.fenbevo.ui.internal.dialogs.DialogUtils;
import org.fenbevo.ui.mindmap.ITemplate;
import org.fenbevo.ui.mindmap.MindMapUI;
import org.fenbevo.ui.tabfolder.MTabFolder;
import org.fenbevo.ui.tabfolder.MTabItem;
import org.fenbevo.ui.wizards.AbstractExportWizard;
import org.fenbevo.ui.xmindresource.FenbeVoResourcePlugin;

public class ResourceExportWizard2 extends AbstractExportWizard implements
        IPageChangedListener {

    /**
     * Key of the plugin's dialog-settings section, so the values this wizard stores are kept apart
     * from those of other dialogs.
     */
    private static final String SECTION_NAME = "org.fenbevo.ui.xmindresource.ResourceExportWizad"; //$NON-NLS-1$

    private ResourceExportWizardSelectionPage2 selectionPage;

    private ResourceExportWizardConfirmPage2 confirmPage;

    public ResourceExportWizard2() {
        setWindowTitle(Messages.ResourceExportWizard_windowTitle);
        setDefaultPageImageDescriptor(MindMapUI.getImages().getWizBan(
                "export_wiz.png")); //$NON-NLS-1$
        setDialogSettings(FenbeVoResourcePlugin.getDefault()
                .getDialogSettings(SECTION_NAME));
        // Counted once per wizard instance, whether or not anything is exported later.
        VerifyUI20141031.getUsageDataCollector().trackEvent("ExportResource", //$NON-NLS-1$
                "ExportBundle"); //$NON-NLS-1$
    }

    @Override
    public void addPages() {
        // Both page fields stay null until this runs, which is why the other methods check them
        // for null first.
        addPage(selectionPage = new ResourceExportWizardSelectionPage2());
        addPage(confirmPage = new ResourceExportWizardConfirmPage2());
    }

    /**
     * Selects the tab at the given index on the selection page. It returns quietly if the page,
     * its tab folder or that item is missing or already disposed.
     */
    public void showPageItem(int pageItemIndex) {
        final MTabFolder tabFolder;
        MTabItem item;
        if (selectionPage == null
                || (tabFolder = selectionPage.getTabFolder()) == null
                || tabFolder.isDisposed()
                || (item = tabFolder.getItem(pageItemIndex)) == null
                || item.isDisposed())
            return;
        tabFolder.setSelection(item);
    }

    @Override
    public boolean canFinish() {
        if (!super.canFinish())
            return false;

        // An empty selection keeps Finish disabled even when the base checks, such as the target
        // path, pass.
        if (selectionPage == null
                || selectionPage.getElementsToExport().isEmpty())
            return false;

        return true;
    }

    @Override
    public boolean performFinish() {
        // Starts false, so every early return below reports failure and keeps the wizard open.
        boolean[] success = new boolean[1];
        if (hasTargetPath()) {
            Shell shell = getShell();
            List<Object> elementsToExport = selectionPage
                    .getElementsToExport();
            if (!elementsToExport.isEmpty()) {
                String targetPath = getTargetPath();
                // The check is case-sensitive. For "res.zip", fileType becomes ".zip", and for
                // "res" with no dot it becomes "". The path is never rewritten, so on Yes the
                // bundle is written under the name as typed.
                if (!targetPath.endsWith(".xrb")) { //$NON-NLS-1$
                    int fileTypeIndex = targetPath.lastIndexOf('.');
                    String fileType = fileTypeIndex < 0 ? "" //$NON-NLS-1$
                            : targetPath.substring(fileTypeIndex);
                    int answer = new MessageDialog(
                            shell,
                            Messages.ResourceExportWizard_Dialog_UncompatibleFormat_title,
                            null,
                            NLS.bind(
                                    Messages.ResourceExportWizard_Dialog_UncompatibleFormat_description,
                                    fileType,
                                    ".xrb"), //$NON-NLS-1$
                            MessageDialog.QUESTION,
                            new String[] {
                                    Messages.ResourceExportWizard_Dialog_Yes_button,
                                    Messages.ResourceExportWizard_Dialog_No_button },
                            0).open();
                    // Button 0 is Yes. Any other result, including closing the dialog, cancels the
                    // finish.
                    if (answer != 0)
                        return success[0];
                }

                // Skipped when the overwrite-without-prompt option is set. A refused overwrite
                // returns false so the user can choose another path.
                if (!isOverwriteWithoutPrompt() && new File(targetPath).exists()
                        && !DialogUtils.confirmOverwrite(getShell(),
                                getTargetPath()))
                    return false;

                // getParentFile is null for a bare file name, and then no folder check is made.
                File dir = new File(targetPath).getParentFile();
                if (dir != null && !dir.isDirectory()) {
                    int answer = new MessageDialog(
                            shell,
                            Messages.ResourceExportWizard_Dialog_PathNotExist_title,
                            null,
                            NLS.bind(
                                    Messages.ResourceExportWizard_Dialog_PathNotExist_description,
                                    dir.getAbsolutePath()),
                            MessageDialog.QUESTION,
                            new String[] {
                                    Messages.ResourceExportWizard_Dialog_Yes_button,
                                    Messages.ResourceExportWizard_Dialog_No_button },
                            0).open();
                    // Declining to create the folder cancels the finish. Accepting creates every
                    // missing folder level before exporting.
                    if (answer != 0)
                        return success[0];
                    dir.mkdirs();
                }
                int exportResult = FenbeVoResourceImpExpUtils
                        .exportResourceBundle(elementsToExport,
                                getTargetPath());

                // Any status other than IStatus.OK counts as failure, and the user sees one
                // general message rather than the specific cause.
                if (exportResult != IStatus.OK) {
                    MessageDialog messageDialog = new MessageDialog(
                            shell,
                            Messages.ResourceExportWizard_Exception_Information_Title,
                            null,
                            Messages.ResourceExportWizard_WholeException_Information_description,
                            MessageDialog.INFORMATION,
                            new String[] { Messages.ResourceExportWizard_Exception_Informtion_buntton },
                            0);
                    // Non-blocking, so the method continues while the dialog is shown and then
                    // returns false, leaving the wizard open.
                    messageDialog.setBlockOnOpen(false);
                    messageDialog.open();
                    success[0] = false;
                } else {
                    success[0] = true;
                    collectUserDataOfExportResouces();
                }
                // Runs after both success and failure, opening the containing folder with the
                // system's default program.
                String parentPath = new File(getTargetPath()).getAbsoluteFile().getParent();
                Program.launch(parentPath);
            }
        }
        return success[0];
    }

    /**
     * Tracks only the first resource kind found, checked in the order
     * template, theme, marker, clip art.
     */
    private void collectUserDataOfExportResouces() {
        if (selectionPage != null) {
            Map<Object, Image> confirmMap = selectionPage
                    .getElementsMapToExport();
            if (confirmMap != null) {
                // Keys of the confirm map, not the list that was exported. Each kind gets its own
                // pass, so priority depends on kind rather than on map order. If no key matches
                // any of the four kinds, no event is recorded.
                Set<Object> confirmElements = confirmMap.keySet();
                for (Object object : confirmElements) {
                    if (object instanceof ITemplate) {
                        VerifyUI20141031.getUsageDataCollector().trackEvent(
                                "ExportResource", "ExportTemplate"); //$NON-NLS-1$ //$NON-NLS-2$
                        return;
                    }
                }
                for (Object object : confirmElements) {
                    if (object instanceof IStyle) {
                        VerifyUI20141031.getUsageDataCollector().trackEvent(
                                "ExportResource", "ExportTheme"); //$NON-NLS-1$ //$NON-NLS-2$
                        return;
                    }
                }

                for (Object object : confirmElements) {
                    if (object instanceof IMarkerGroup) {
                        VerifyUI20141031.getUsageDataCollector().trackEvent(
                                "ExportResource", "ExportMarker"); //$NON-NLS-1$ //$NON-NLS-2$
                        return;
                    }
                }

                for (Object object : confirmElements) {
                    if (object instanceof IGalleryGroup) {
                        VerifyUI20141031.getUsageDataCollector().trackEvent(
                                "ExportResource", "ExportClipArt"); //$NON-NLS-1$ //$NON-NLS-2$
                        return;
                    }
                }
            }
        }
    }

    /**
     * Refreshes the map every time the confirm page is shown, so changes made after going back are
     * reflected.
     */
    public void pageChanged(PageChangedEvent event) {
        if (selectionPage != null
                && confirmPage != null
                && event.getSelectedPage() == confirmPage)
            confirmPage.setNeedConfirmSelectionMap(selectionPage
                    .getElementsMapToExport());
    }

    @Override
    protected String getSuggestedFileName() {
        // The .xrb suffix lets the suggested name pass the extension check in performFinish
        // without a prompt.
        return Messages.ResourceImportExportWizardPage_SuggestedName + ".xrb"; //$NON-NLS-1$
    }

}
