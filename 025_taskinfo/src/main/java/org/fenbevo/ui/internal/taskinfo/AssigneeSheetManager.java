package org.fenbevo.ui.internal.taskinfo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Keeps the one assignee sheet of the program. The sheet is read on first use from the file
 * "assignees.txt" in the plug-in's state folder, one name a line, and written back there by
 * saveAssigneeSheet. Without a running plug-in the sheet lives in memory only.
 */
public class AssigneeSheetManager {

    private static final String FILE_NAME = "assignees.txt"; //$NON-NLS-1$

    private static AssigneeSheetManager instance = null;

    private AssigneeSheet assigneeSheet = null;

    private AssigneeSheetManager() {
    }

    public static synchronized AssigneeSheetManager getInstance() {
        if (instance == null) {
            instance = new AssigneeSheetManager();
        }
        return instance;
    }

    public synchronized AssigneeSheet getAssigneeSheet() {
        if (assigneeSheet == null) {
            assigneeSheet = new AssigneeSheet();
            File file = getFile();
            if (file != null && file.isFile()) {
                try {
                    assigneeSheet.setAssignees(Files.readAllLines(
                            file.toPath(), StandardCharsets.UTF_8));
                } catch (IOException e) {
                    log(e);
                }
            }
        }
        return assigneeSheet;
    }

    /**
     * Writes the sheet's names to the state folder; does nothing before the sheet is read.
     */
    public synchronized void saveAssigneeSheet() {
        if (assigneeSheet == null)
            return;
        File file = getFile();
        if (file == null)
            return;

        List<String> names = new ArrayList<String>();
        for (AssigneeItem item : assigneeSheet.getAssignees()) {
            names.add(item.getName());
        }
        try {
            Files.write(file.toPath(), names, StandardCharsets.UTF_8);
        } catch (IOException e) {
            log(e);
        }
    }

    private File getFile() {
        TaskInfo plugin = TaskInfo.getDefault();
        if (plugin == null)
            return null;
        return plugin.getStateLocation().append(FILE_NAME).toFile();
    }

    private void log(IOException e) {
        TaskInfo plugin = TaskInfo.getDefault();
        if (plugin != null) {
            plugin.getLog().log(new Status(IStatus.ERROR, TaskInfo.PLUGIN_ID,
                    e.getMessage(), e));
        }
    }

}
