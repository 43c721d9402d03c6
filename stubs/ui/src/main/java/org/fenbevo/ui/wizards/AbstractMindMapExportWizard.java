// Host stand-in: the base of the host's wizards that export the mind map of the active editor
// page.
package org.fenbevo.ui.wizards;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.fenbevo.gef.ui.editor.IGraphicalEditor;
import org.fenbevo.gef.ui.editor.IGraphicalEditorPage;
import org.fenbevo.ui.mindmap.IMindMap;

public abstract class AbstractMindMapExportWizard extends AbstractExportWizard {

    private IMindMap sourceMindMap = null;

    @Override
    public void init(IWorkbench workbench, IStructuredSelection selection) {
        IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
        IEditorPart editor = window == null ? null : window.getActivePage().getActiveEditor();
        if (editor instanceof IGraphicalEditor) {
            IGraphicalEditorPage page = ((IGraphicalEditor) editor).getActivePageInstance();
            if (page != null)
                sourceMindMap = page.getAdapter(IMindMap.class);
        }
    }

    /**
     * The pages of addValidPages, or, with no mind map to export, one page that says so.
     */
    @Override
    public void addPages() {
        if (sourceMindMap != null) {
            addValidPages();
            return;
        }
        WizardPage page = new WizardPage("org.fenbevo.ui.export.noMindMap", getWindowTitle(), null) { //$NON-NLS-1$
            public void createControl(Composite parent) {
                setControl(new Composite(parent, SWT.NONE));
            }
        };
        page.setErrorMessage("Open a mind map to export it."); //$NON-NLS-1$
        page.setPageComplete(false);
        addPage(page);
    }

    protected abstract void addValidPages();

    public IMindMap getSourceMindMap() {
        return sourceMindMap;
    }

    /**
     * The central topic's title.
     */
    @Override
    protected String getSuggestedFileName() {
        return sourceMindMap.getCentralTopic().getTitleText();
    }

}
