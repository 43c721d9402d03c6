/*
 * Lets the user pick a predecessor topic and a dependency type for a successor topic, and reports
 * through its return code what to do: OK, Cancel or REMOVE_ID. The fields task and type hold the
 * current choice. They start from the given dependency and are changed by the table's and the
 * combo's listeners. Each change calls validate, which runs findProblem, shows its message and the
 * description, and switches OK on or off. The caller reads getTask and getType after OK, since the
 * dialog itself writes nothing to the model.
 */
package org.fenbevo.ui.internal.taskinfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.fenbevo.core.ISheet;
import org.fenbevo.core.ITopic;
import org.fenbevo.core.IWorkbook;

/**
 * Chooses the predecessor task and the type of a dependency of the successor task: adds a new one
 * when no dependency is given, edits the given one otherwise. The predecessor is picked from the
 * topics of the successor's sheet, which a filter field narrows by title. OK stays disabled while
 * the choice is invalid: no predecessor, no type, the successor itself, a predecessor the
 * successor already depends on, or one that depends on the successor already. When editing, the
 * remove button closes the dialog with the return code REMOVE_ID.
 */
public class DependencyEditDialog extends TitleAreaDialog {

    /**
     * The return code of the remove button.
     */
    public static final int REMOVE_ID = 1025;

    /**
     * The topic the dependency belongs to. Its sheet supplies the candidates, and its dependencies
     * are checked for duplicates and cycles.
     */
    private final ITopic successor;

    /**
     * Null when adding. When editing, it is skipped in the duplicate check, and it decides whether
     * the remove button exists.
     */
    private final Dependency dependency;

    /**
     * The chosen predecessor. It stays null when editing a dependency whose stored predecessor can
     * no longer be found in the workbook.
     */
    private ITopic task;

    /**
     * The chosen type. When editing, it may start as null or as a value outside TYPES if that is
     * what is stored, and findProblem then reports it.
     */
    private String type;

    private Text filterText;

    private TableViewer tasksViewer;

    private Combo typeCombo;

    private Label descriptionLabel;

    /**
     * @param dependency
     *            the dependency to edit, or null to add a new one
     */
    public DependencyEditDialog(Shell parentShell, ITopic successor,
            Dependency dependency) {
        super(parentShell);
        this.successor = successor;
        this.dependency = dependency;
        // getPredecessor looks the stored id up in the workbook, so a deleted predecessor gives
        // null here.
        this.task = dependency == null ? null : dependency.getPredecessor();
        this.type = dependency == null ? Dependency.FS : dependency.getType();
    }

    /**
     * The chosen predecessor, or null when none is chosen.
     */
    public ITopic getTask() {
        return task;
    }

    /**
     * The chosen type, one of FS, SS, SF and FF, or null when none is chosen.
     */
    public String getType() {
        return type;
    }

    private String getWindowTitle() {
        return dependency == null
                ? TaskMessages.DependencyEditDialog_AddDependency_windowTitle
                : TaskMessages.DependencyEditDialog_EditDependency_windowTitle;
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(getWindowTitle());
    }

    @Override
    protected boolean isResizable() {
        return true;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        setTitle(getWindowTitle());

        Composite composite = new Composite(area, SWT.NONE);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        // Two columns: labels on the left and fields on the right.
        composite.setLayout(new GridLayout(2, false));

        Label predecessorLabel = new Label(composite, SWT.NONE);
        predecessorLabel.setText(TaskMessages.DependencyEditDialog_Predecessor_label);
        predecessorLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false,
                false));

        filterText = new Text(composite, SWT.SINGLE | SWT.BORDER | SWT.SEARCH);
        filterText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        // An empty cell in the label column, so that the table lines up under the filter field.
        new Label(composite, SWT.NONE);
        tasksViewer = new TableViewer(composite, SWT.SINGLE | SWT.BORDER
                | SWT.V_SCROLL | SWT.FULL_SELECTION);
        GridData tableData = new GridData(SWT.FILL, SWT.FILL, true, true);
        tableData.heightHint = 160;
        tableData.widthHint = 300;
        tasksViewer.getTable().setLayoutData(tableData);
        tasksViewer.setContentProvider(ArrayContentProvider.getInstance());
        tasksViewer.setLabelProvider(new LabelProvider() {
            @Override
            public String getText(Object element) {
                return ((ITopic) element).getTitleText();
            }
        });
        tasksViewer.addFilter(new ViewerFilter() {
            @Override
            public boolean select(Viewer viewer, Object parentElement,
                    Object element) {
                // The pattern is read again for every row on each refresh. Matching is a
                // case-insensitive substring test, e.g. "rev" keeps a topic titled "Design
                // Review".
                String pattern = filterText.getText().trim().toLowerCase();
                return pattern.length() == 0 || ((ITopic) element)
                        .getTitleText().toLowerCase().contains(pattern);
            }
        });
        tasksViewer.setInput(collectTasks());
        // The initial selection is scrolled into view and set before the listener is added, so it
        // does not call validate here. createContents does that once the buttons exist.
        if (task != null) {
            tasksViewer.setSelection(new StructuredSelection(task), true);
        }
        tasksViewer.addSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event) {
                Object selected = ((IStructuredSelection) event.getSelection())
                        .getFirstElement();
                // Filtering away the chosen task keeps it chosen.
                if (selected != null) {
                    task = (ITopic) selected;
                    validate();
                }
            }
        });
        filterText.addListener(SWT.Modify, new Listener() {
            public void handleEvent(Event event) {
                tasksViewer.refresh();
            }
        });

        Label typeLabel = new Label(composite, SWT.NONE);
        typeLabel.setText(TaskMessages.DependencyEditDialog_DependencyType_label);
        typeLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

        typeCombo = new Combo(composite, SWT.READ_ONLY | SWT.DROP_DOWN);
        typeCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // Labels are added in TYPES order, so a combo index maps straight back to the entry of
        // TYPES at the same index.
        for (String t : Dependency.TYPES) {
            typeCombo.add(Dependency.getTypeLabel(t));
        }
        // A stored type outside TYPES gives index -1, and type keeps its stored value until the
        // user picks one.
        typeCombo.select(Arrays.asList(Dependency.TYPES).indexOf(type));
        typeCombo.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                int index = typeCombo.getSelectionIndex();
                type = index < 0 ? null : Dependency.TYPES[index];
                validate();
            }
        });

        Label descriptionTitle = new Label(composite, SWT.NONE);
        descriptionTitle.setText(TaskMessages.DependencyEditDialog_Description_label);
        descriptionTitle.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false,
                false));

        descriptionLabel = new Label(composite, SWT.WRAP);
        GridData descriptionData = new GridData(SWT.FILL, SWT.TOP, true, false);
        descriptionData.widthHint = 300;
        descriptionData.heightHint = 40;
        descriptionLabel.setLayoutData(descriptionData);

        return area;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Created before the default buttons so that it comes ahead of OK and Cancel. Only an
        // existing dependency can be removed.
        if (dependency != null) {
            createButton(parent, REMOVE_ID,
                    TaskMessages.DependencyEditDialog_Remove_buttonText, false);
        }
        super.createButtonsForButtonBar(parent);
    }

    @Override
    protected Control createContents(Composite parent) {
        Control contents = super.createContents(parent);
        // Runs once the button bar exists, so that OK starts enabled or disabled to match the
        // initial choice.
        validate();
        return contents;
    }

    @Override
    protected void buttonPressed(int buttonId) {
        // Closes without going through okPressed, so the return code REMOVE_ID alone signals the
        // removal.
        if (buttonId == REMOVE_ID) {
            setReturnCode(REMOVE_ID);
            close();
            return;
        }
        super.buttonPressed(buttonId);
    }

    /**
     * The topics of the successor's sheet in tree order, or of every sheet of its workbook when
     * it has no sheet.
     */
    private List<ITopic> collectTasks() {
        List<ITopic> tasks = new ArrayList<ITopic>();
        // Without a successor there are no candidates, and the table stays empty.
        if (successor == null)
            return tasks;
        ISheet sheet = successor.getOwnedSheet();
        if (sheet != null) {
            // The list includes the root topic and the successor itself. The successor is refused
            // later by findProblem rather than left out here.
            collectTasks(sheet.getRootTopic(), tasks);
        } else {
            IWorkbook workbook = successor.getOwnedWorkbook();
            if (workbook != null) {
                for (ISheet s : workbook.getSheets()) {
                    collectTasks(s.getRootTopic(), tasks);
                }
            }
        }
        return tasks;
    }

    /**
     * Depth-first pre-order: each topic comes before its children, so the table shows the tree
     * from the top down.
     */
    private void collectTasks(ITopic topic, List<ITopic> tasks) {
        tasks.add(topic);
        for (ITopic child : topic.getAllChildren()) {
            collectTasks(child, tasks);
        }
    }

    /**
     * Shows the first problem of the current choice as the error, or the description of the
     * dependency when there is none, and enables OK only then.
     */
    private void validate() {
        String error = findProblem();
        if (error == null) {
            setErrorMessage(null);
            setMessage(TaskMessages.DependencyEditDialog_ChoosePredecessorAndDependencyType_dialogMessage,
                    IMessageProvider.NONE);
        } else {
            setErrorMessage(error);
        }
        refreshDescription();
        // The OK button may not exist yet, so the null check keeps validate usable before the
        // button bar is made.
        Button ok = getButton(IDialogConstants.OK_ID);
        if (ok != null) {
            ok.setEnabled(error == null);
        }
    }

    private String findProblem() {
        // When editing, an unset choice means the stored predecessor cannot be found, and that
        // case gets its own message instead of the plain one.
        if (task == null) {
            if (dependency != null && dependency.getPredecessor() == null)
                return TaskMessages.DependencyEditDialog_InvalidPredecessor_warning;
            return TaskMessages.DependencyEditDialog_NoPredecessorChosen_warning;
        }
        // The checks run in this order and the first failure wins, e.g. choosing the successor
        // itself with no type reports the missing type.
        if (!Arrays.asList(Dependency.TYPES).contains(type))
            return TaskMessages.DependencyEditDialog_NoDependencyTypeChosen_warning;
        if (task == successor)
            return TaskMessages.DependencyEditDialog_PredecessorSameAsSuccessor_warning;
        for (Dependency d : TaskInfoUtils.getDependencies(successor)) {
            // The dependency being edited is skipped by identity, so keeping its own predecessor
            // is not a duplicate. Predecessors are also compared by identity.
            if (d != dependency && d.getPredecessor() == task)
                return TaskMessages.DependencyEditDialog_DuplicatedDependency_warning;
        }
        // Refuses a predecessor that already depends on the successor, as decided by
        // TaskInfoUtils.
        if (TaskInfoUtils.isCircularDependencies(successor, task))
            return TaskMessages.DependencyEditDialog_CircularDependencies_warning;
        return null;
    }

    private void refreshDescription() {
        // Guards against validate running when the label has not been made or has already been
        // disposed.
        if (descriptionLabel == null || descriptionLabel.isDisposed())
            return;
        String pattern = null;
        if (Dependency.FS.equals(type)) {
            pattern = TaskMessages.DependencyEditDialog_DescriptionPattern_FS;
        } else if (Dependency.SS.equals(type)) {
            pattern = TaskMessages.DependencyEditDialog_DescriptionPattern_SS;
        } else if (Dependency.SF.equals(type)) {
            pattern = TaskMessages.DependencyEditDialog_DescriptionPattern_SF;
        } else if (Dependency.FF.equals(type)) {
            pattern = TaskMessages.DependencyEditDialog_DescriptionPattern_FF;
        }
        // With no valid type or no predecessor the description is blank, e.g. while an unknown
        // stored type is shown.
        if (pattern == null || task == null || successor == null) {
            descriptionLabel.setText(""); //$NON-NLS-1$
        } else {
            // {0} is the predecessor's title, {1} the successor's.
            descriptionLabel.setText(NLS.bind(pattern, task.getTitleText(),
                    successor.getTitleText()));
        }
    }

}
