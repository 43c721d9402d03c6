// Host stand-in: the base of the pages of the host's document export wizards: the target file
// field.
package org.fenbevo.ui.wizards;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public abstract class DocumentExportPageBase extends AbstractMindMapExportPage {

    public DocumentExportPageBase(String pageName, String title) {
        super(pageName, title);
    }

    /**
     * The control is a Composite with the file field in it.
     */
    public void createControl(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.verticalSpacing = 15;
        composite.setLayout(layout);
        setControl(composite);
        createFileControls(composite).setLayoutData(
                new GridData(SWT.FILL, SWT.FILL, true, false));
    }

}
