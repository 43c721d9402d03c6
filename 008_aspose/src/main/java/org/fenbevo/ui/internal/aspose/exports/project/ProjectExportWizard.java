/*
 * Exports the task information of the active mind map to an MPX file. init captures the central
 * topic of the active graphical editor, and addPages shows the export page only when one was
 * found. performFinish asks before overwriting, then doExport builds an MPXJ ProjectFile with
 * createProject and writes it synchronously on the UI thread. createProject walks the topic tree
 * depth-first through addTask, recording each topic's task and sharing one resource per distinct
 * assignee name. It then adds predecessor relations in a second pass, once every task exists. A
 * write failure reaches the user as an error dialog and keeps the wizard open.
 */
package org.fenbevo.ui.internal.aspose.exports.project;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.time.LocalDateTime;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fenbevo.verify.ui.VerifyWizardPageWithPro20141031;
import net.sf.mpxj.ProjectFile;
import net.sf.mpxj.Relation;
import net.sf.mpxj.RelationType;
import net.sf.mpxj.Resource;
import net.sf.mpxj.Task;
import net.sf.mpxj.mpx.MPXWriter;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.fenbevo.core.ITopic;
import org.fenbevo.gef.ui.editor.IGraphicalEditor;
import org.fenbevo.gef.ui.editor.IGraphicalEditorPage;
import org.fenbevo.ui.internal.dialogs.DialogUtils;
import org.fenbevo.ui.internal.taskinfo.DateInfo;
import org.fenbevo.ui.internal.taskinfo.Dependency;
import org.fenbevo.ui.internal.taskinfo.TaskInfoUtils;
import org.fenbevo.ui.internal.wizards.UncompletablePage;
import org.fenbevo.ui.mindmap.IMindMap;
import org.fenbevo.ui.util.MindMapUtils;
import org.fenbevo.ui.wizards.AbstractExportPage;
import org.fenbevo.ui.wizards.AbstractExportWizard;

/**
 * Writes the tasks of the active mind map as a Microsoft Project exchange file (MPX, through
 * MPXJ): one task per topic in the topic tree, with its dates, progress, assignees and
 * dependencies.
 */
public class ProjectExportWizard extends AbstractExportWizard {

    /**
     * Stays null when init found no mind map. addPages, the export and the suggested file name all
     * depend on it.
     */
    private ITopic centralTopic;

    public ProjectExportWizard() {
        setWindowTitle(Messages.ProjectExportWizard_windowTitle);
    }

    /**
     * Takes the central topic of the active editor's page.
     */
    public void init(IWorkbench workbench, IStructuredSelection selection) {
        // Any link of the chain may be missing: no active window, page, editor or editor page.
        // Each one is null-checked, and centralTopic then simply stays null.
        IWorkbenchPage page = workbench.getActiveWorkbenchWindow() == null ? null
                : workbench.getActiveWorkbenchWindow().getActivePage();
        IEditorPart editor = page == null ? null : page.getActiveEditor();
        if (editor instanceof IGraphicalEditor) {
            IGraphicalEditorPage editorPage = ((IGraphicalEditor) editor)
                    .getActivePageInstance();
            IMindMap map = editorPage == null ? null
                    : editorPage.getAdapter(IMindMap.class);
            // The page may not adapt to a mind map, and then no topic is taken.
            if (map != null)
                centralTopic = map.getCentralTopic();
        }
    }

    public void addPages() {
        // Without a map, only an uncompletable page is added, so the wizard cannot finish.
        if (centralTopic == null) {
            addPage(new UncompletablePage("", "")); //$NON-NLS-1$ //$NON-NLS-2$
            return;
        }
        addPage(new VerifyWizardPageWithPro20141031(
                "ExportGanttToProject", getWindowTitle())); //$NON-NLS-1$
        // The page shows only the file controls. Its anonymous subclass puts the MPX filter ahead
        // of the inherited ones.
        addPage(new AbstractExportPage("projectExportPage", getWindowTitle(), null) { //$NON-NLS-1$
            public void createControl(Composite parent) {
                Composite composite = new Composite(parent, SWT.NONE);
                composite.setLayout(new GridLayout());
                createFileControls(composite);
                setControl(composite);
            }

            protected void setDialogFilters(FileDialog dialog, List<String> filterNames,
                    List<String> filterExtensions) {
                // Inserting both entries at index 0 keeps names and extensions paired and makes
                // MPX the first filter before the superclass applies the lists.
                filterNames.add(0, Messages.ProjectExportWizard_FilterName);
                filterExtensions.add(0, "*.mpx"); //$NON-NLS-1$
                super.setDialogFilters(dialog, filterNames, filterExtensions);
            }
        });
    }

    public boolean performFinish() {
        // Returning false keeps the wizard open when the user declines to replace an existing
        // file. isOverwriteWithoutPrompt skips the question.
        if (!isOverwriteWithoutPrompt() && new File(getTargetPath()).exists()
                && !DialogUtils.confirmOverwrite(getShell(), getTargetPath()))
            return false;
        try {
            doExport(null, Display.getCurrent(), getShell());
            return true;
        } catch (InvocationTargetException e) {
            // doExport wraps only IOException, so the cause holds the write error whose message is
            // shown.
            MessageDialog.openError(getShell(), getWindowTitle(), e.getCause()
                    .getLocalizedMessage());
            return false;
        }
    }

    protected void doExport(IProgressMonitor monitor, Display display,
            Shell parentShell) throws InvocationTargetException {
        try {
            new MPXWriter().write(createProject(centralTopic), getTargetPath());
        } catch (IOException e) {
            throw new InvocationTargetException(e);
        }
    }

    /**
     * The project of the topic tree under the topic: a task per topic, below its parent's task.
     */
    private static ProjectFile createProject(ITopic centralTopic) {
        // tasks maps each topic to its task so that the dependency pass can look up predecessors.
        // resources maps a trimmed assignee name to its single Resource, so a name used on several
        // topics becomes one resource.
        ProjectFile project = new ProjectFile();
        Map<ITopic, Task> tasks = new HashMap<ITopic, Task>();
        Map<String, Resource> resources = new HashMap<String, Resource>();
        addTask(project, null, centralTopic, tasks, resources);
        // Dependencies wait until the whole tree has tasks, because a predecessor may come later
        // in the walk. A predecessor outside the exported tree has no task and is skipped.
        for (Map.Entry<ITopic, Task> entry : tasks.entrySet()) {
            for (Dependency dependency : TaskInfoUtils.getDependencies(entry.getKey())) {
                Task predecessor = tasks.get(dependency.getPredecessor());
                if (predecessor != null)
                    entry.getValue().addPredecessor(new Relation.Builder()
                            .targetTask(predecessor).type(toRelationType(dependency
                                    .getType())));
            }
        }
        return project;
    }

    private static void addTask(ProjectFile project, Task parent, ITopic topic,
            Map<ITopic, Task> tasks, Map<String, Resource> resources) {
        // The central topic, which has no parent, becomes a top-level task of the project. Every
        // other task is nested under its parent's task, which keeps the outline.
        Task task = parent == null ? project.addTask() : parent.addTask();
        tasks.put(topic, task);
        task.setName(topic.getTitleText());
        DateInfo start = TaskInfoUtils.calculateStartDateInfo(topic);
        DateInfo end = TaskInfoUtils.calculateEndDateInfo(topic);
        // Start and finish are each set only when a date could be calculated for the topic.
        if (start != null && start.date != null)
            task.setStart(toLocalDateTime(start.date));
        if (end != null && end.date != null)
            task.setFinish(toLocalDateTime(end.date));
        int progress = TaskInfoUtils.calculateProgress(topic);
        // A negative progress leaves the percentage unset. For example, 40 sets 40 percent
        // complete.
        if (progress >= 0)
            task.setPercentageComplete(Integer.valueOf(progress));
        String assignees = TaskInfoUtils.getContent(topic, "assigned-to"); //$NON-NLS-1$
        if (assignees != null) {
            // For example, " alpha , ,beta" yields alpha and beta: each piece is trimmed, and
            // empty ones are skipped.
            for (String name : assignees.split(",")) { //$NON-NLS-1$
                name = name.trim();
                if (name.length() == 0)
                    continue;
                // A name already seen on an earlier topic reuses its resource instead of adding a
                // new one.
                Resource resource = resources.get(name);
                if (resource == null) {
                    resource = project.addResource();
                    resource.setName(name);
                    resources.put(name, resource);
                }
                task.addResourceAssignment(resource);
            }
        }
        // Each child returned by getAllChildren becomes a subtask. The recursion depth equals the
        // depth of the tree.
        for (Object child : topic.getAllChildren()) {
            addTask(project, task, (ITopic) child, tasks, resources);
        }
    }

    private static LocalDateTime toLocalDateTime(Calendar date) {
        // Converts the calendar's instant in the calendar's own zone, so its wall-clock time is
        // kept. For example, 09:00 in any zone stays 09:00.
        return LocalDateTime.ofInstant(date.toInstant(), date.getTimeZone().toZoneId());
    }

    /**
     * Any other value, null included, falls back to finish-to-start. Calling equals on the literal
     * avoids a null check.
     */
    private static RelationType toRelationType(String type) {
        if ("FF".equals(type)) //$NON-NLS-1$
            return RelationType.FINISH_FINISH;
        if ("SS".equals(type)) //$NON-NLS-1$
            return RelationType.START_START;
        if ("SF".equals(type)) //$NON-NLS-1$
            return RelationType.START_FINISH;
        return RelationType.FINISH_START;
    }

    protected String getFormatName() {
        return "MPX"; //$NON-NLS-1$
    }

    protected String getSuggestedFileName() {
        // For example, a central topic titled Plan gives Plan.mpx after trimFileName; without a
        // topic the name is just .mpx.
        return (centralTopic == null ? "" : MindMapUtils.trimFileName(centralTopic //$NON-NLS-1$
                .getTitleText())) + ".mpx"; //$NON-NLS-1$
    }

}
