// Host stand-in: the host's command that sets the theme of a sheet.
package org.fenbevo.ui.commands;

import org.fenbevo.core.ISheet;
import org.fenbevo.core.style.IStyle;
import org.fenbevo.core.style.IStyleSheet;
import org.fenbevo.gef.command.SourceCommand;
import org.fenbevo.ui.mindmap.IResourceManager;
import org.fenbevo.ui.mindmap.MindMapUI;

/**
 * Brings the theme of the id (of the workbook's, the user's or the system's theme sheet) into the
 * workbook's style sheet and makes it the sheet's theme; undo gives the sheet its former theme.
 */
public class ModifyThemeCommand extends SourceCommand {

    private final String themeId;

    private String oldThemeId = null;

    public ModifyThemeCommand(ISheet sheet, String themeId) {
        super(sheet);
        this.themeId = themeId;
        setLabel("Modify Theme"); //$NON-NLS-1$
    }

    public void redo() {
        ISheet sheet = (ISheet) getSource();
        IStyle oldTheme = sheet.getTheme();
        oldThemeId = oldTheme == null ? null : oldTheme.getId();
        IStyleSheet styleSheet = sheet.getOwnedWorkbook().getStyleSheet();
        IResourceManager resources = MindMapUI.getResourceManager();
        IStyle theme = styleSheet.findStyle(themeId);
        if (theme == null)
            theme = resources.getUserThemeSheet().findStyle(themeId);
        if (theme == null)
            theme = resources.getSystemThemeSheet().findStyle(themeId);
        sheet.setThemeId(theme == null ? null : styleSheet.importStyle(theme).getId());
        super.redo();
    }

    public void undo() {
        ((ISheet) getSource()).setThemeId(oldThemeId);
        super.undo();
    }

}
