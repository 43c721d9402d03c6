package org.fenbevo.ui.internal.taskinfo;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.fenbevo.ui.dialogs.PopupFilteredList;

/**
 * The assignee popup list. Below the names it has a link to the saved assignees; the link opens
 * the element ADD_SAVED_ASSIGNEE, which the combo that owns the list answers by opening the
 * ArrageAssigneeDialog.
 */
public class AssigneePopupFilteredList extends PopupFilteredList {

    /**
     * The element the saved-assignees link opens. The combo that owns the list compares it by
     * identity with the same literal.
     */
    private static final String ADD_SAVED_ASSIGNEE = "org.fenbevo.ui.taskinfo.assignee"; //$NON-NLS-1$

    public AssigneePopupFilteredList(Shell parent) {
        super(parent);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite composite = (Composite) super.createDialogArea(parent);
        Link link = new Link(composite, SWT.NONE);
        link.setText("<a>" + TaskMessages.Add_Saved_Assignee_label + "</a>"); //$NON-NLS-1$ //$NON-NLS-2$
        link.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        link.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                fireOpen(new StructuredSelection(ADD_SAVED_ASSIGNEE));
                close();
            }
        });
        return composite;
    }

}
