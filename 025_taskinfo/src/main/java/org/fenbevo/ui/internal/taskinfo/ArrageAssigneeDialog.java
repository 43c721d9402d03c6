/*
 * Lets the user edit the saved assignee names in a working copy and write them back only on OK.
 * The constructor copies the names out of the shared sheet into the names list. The add, remove
 * and rename handlers change only that list and then call refreshList, which re-sorts it and
 * reloads the widget so that list positions and names indices stay the same. okPressed hands the
 * copy to the sheet, which trims the names and drops blanks, and then saves it. Closing any other
 * way discards the copy.
 */
package org.fenbevo.ui.internal.taskinfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * Edits the saved assignees: names can be added, removed and renamed in a list. OK stores the
 * list in the assignee sheet and saves it; Cancel leaves the sheet as it was.
 */
public class ArrageAssigneeDialog extends Dialog {

    /**
     * The working copy of the names. After each refreshList the widget shows it in the same order,
     * so a selection index in the widget is also an index here.
     */
    private final List<String> names = new ArrayList<String>();

    private org.eclipse.swt.widgets.List list;

    private Button removeButton;

    private Button renameButton;

    /**
     * The shared sheet is read only here. Changes made to the sheet while the dialog is open are
     * not seen, and they are replaced on OK.
     */
    public ArrageAssigneeDialog(Shell parentShell) {
        super(parentShell);
        for (AssigneeItem item : AssigneeSheetManager.getInstance()
                .getAssigneeSheet().getAssignees()) {
            names.add(item.getName());
        }
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(TaskMessages.ArrageAssigneeDialog_Title);
    }

    @Override
    protected boolean isResizable() {
        return true;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite composite = (Composite) super.createDialogArea(parent);
        // The cast relies on the parent's dialog area using a GridLayout. Two columns put the list
        // and the button column side by side, while the labels span both.
        GridLayout layout = (GridLayout) composite.getLayout();
        layout.numColumns = 2;

        Label message = new Label(composite, SWT.WRAP);
        message.setText(TaskMessages.ArrageAssigneeDialog_Message);
        GridData messageData = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
        messageData.widthHint = 200;
        message.setLayoutData(messageData);

        Label label = new Label(composite, SWT.NONE);
        label.setText(TaskMessages.PeoplePage_Assignees_label);
        label.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));

        list = new org.eclipse.swt.widgets.List(composite, SWT.SINGLE
                | SWT.BORDER | SWT.V_SCROLL);
        GridData listData = new GridData(SWT.FILL, SWT.FILL, true, true);
        listData.heightHint = 120;
        list.setLayoutData(listData);
        list.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                updateButtons();
            }
        });
        // Double-clicking or pressing Enter on a name starts a rename, just as the rename button
        // does.
        list.addListener(SWT.DefaultSelection, new Listener() {
            public void handleEvent(Event event) {
                renameAssignee();
            }
        });

        Composite buttons = new Composite(composite, SWT.NONE);
        buttons.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
        GridLayout buttonsLayout = new GridLayout(1, true);
        buttonsLayout.marginWidth = 0;
        buttonsLayout.marginHeight = 0;
        buttons.setLayout(buttonsLayout);

        Button addButton = createListButton(buttons,
                TaskMessages.PeoplePage_AddAssignee_text);
        addButton.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                addAssignee();
            }
        });
        removeButton = createListButton(buttons,
                TaskMessages.PeoplePage_RemoveAssignee_text);
        removeButton.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                removeAssignee();
            }
        });
        renameButton = createListButton(buttons,
                TaskMessages.PeoplePage_RenameAssignee_text);
        renameButton.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                renameAssignee();
            }
        });

        // This must come after the buttons exist, because updateButtons enables them and would
        // fail on null fields.
        refreshList(null);
        return composite;
    }

    private Button createListButton(Composite parent, String text) {
        Button button = new Button(parent, SWT.PUSH);
        button.setText(text);
        button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        return button;
    }

    private void refreshList(String selected) {
        // Sorting before loading keeps names and the widget in the same order. A name just added
        // or renamed moves to its sorted place, and the selection follows it by value rather than
        // by index.
        Collections.sort(names);
        list.setItems(names.toArray(new String[names.size()]));
        // With null, or with a name not in the list, nothing is selected, so the remove and rename
        // buttons end up disabled.
        int index = selected == null ? -1 : names.indexOf(selected);
        if (index >= 0) {
            list.setSelection(index);
            list.showSelection();
        }
        updateButtons();
    }

    private void updateButtons() {
        boolean selected = list.getSelectionIndex() >= 0;
        removeButton.setEnabled(selected);
        renameButton.setEnabled(selected);
    }

    private String getSelectedName() {
        int index = list.getSelectionIndex();
        return index < 0 ? null : list.getItem(index);
    }

    /**
     * Suggests the default name, numbered when it is taken, e.g. "New Person 2".
     */
    private void addAssignee() {
        String name = TaskMessages.PeoplePage_DefaultAssigneeName;
        // With the default name D and also D 2 already in the list, the loop tries D 2 and then
        // stops at D 3.
        for (int i = 2; names.contains(name); i++) {
            name = TaskMessages.PeoplePage_DefaultAssigneeName + " " + i; //$NON-NLS-1$
        }
        String newName = askName(name, null);
        if (newName != null) {
            names.add(newName);
            refreshList(newName);
        }
    }

    private void removeAssignee() {
        String name = getSelectedName();
        // A null name means nothing is selected. After the removal the selection is cleared, which
        // disables the buttons again.
        if (name != null) {
            names.remove(name);
            refreshList(null);
        }
    }

    private void renameAssignee() {
        String name = getSelectedName();
        if (name == null)
            return;
        String newName = askName(name, name);
        // An unchanged name is ignored. The validator already rules out a clash with any other
        // name, so set replaces the entry in place without creating a duplicate.
        if (newName != null && !newName.equals(name)) {
            names.set(names.indexOf(name), newName);
            refreshList(newName);
        }
    }

    /**
     * Asks for a name that is not blank and not in the list (other than the old one). Returns
     * the trimmed name, or null when cancelled.
     */
    private String askName(String initialName, final String oldName) {
        InputDialog dialog = new InputDialog(getShell(),
                TaskMessages.PeoPlePage_title, TaskMessages.PeoplePage_message,
                initialName, new IInputValidator() {
                    public String isValid(String newText) {
                        // The text is checked in trimmed form, the same form askName returns, so
                        // names that differ only in surrounding spaces count as equal.
                        String name = newText.trim();
                        // An empty message disables OK without showing a text.
                        if (name.length() == 0)
                            return ""; //$NON-NLS-1$
                        // For an add, oldName is null, so any name already in the list is refused.
                        // For a rename, the current name itself is allowed.
                        if (!name.equals(oldName) && names.contains(name))
                            return ""; //$NON-NLS-1$
                        return null;
                    }
                });
        // Cancel returns null, so callers leave the list unchanged.
        if (dialog.open() != Window.OK)
            return null;
        return dialog.getValue().trim();
    }

    @Override
    protected void okPressed() {
        AssigneeSheetManager manager = AssigneeSheetManager.getInstance();
        // The sheet replaces all its names with this list, then the file is written. Only after
        // that does the dialog close.
        manager.getAssigneeSheet().setAssignees(names);
        manager.saveAssigneeSheet();
        super.okPressed();
    }

}
