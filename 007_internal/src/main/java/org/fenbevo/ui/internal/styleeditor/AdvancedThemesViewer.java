package org.fenbevo.ui.internal.styleeditor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.fenbevo.core.style.IStyle;
import org.fenbevo.ui.internal.views.ThemesViewer;
import org.fenbevo.ui.mindmap.IResourceManager;
import org.fenbevo.ui.mindmap.MindMapUI;

/**
 * The theme editor's list of the system and user themes; a user theme is renamed in place.
 */
public class AdvancedThemesViewer extends ThemesViewer {

    public AdvancedThemesViewer(Composite parent) {
        super(parent);
        refreshThemes();
    }

    /**
     * Shows the themes of the system and user theme sheets as they are now.
     */
    public void refreshThemes() {
        IResourceManager resources = MindMapUI.getResourceManager();
        List<IStyle> themes = new ArrayList<IStyle>();
        for (IStyle style : resources.getSystemThemeSheet().getAllStyles()) {
            if ("theme".equals(style.getType())) //$NON-NLS-1$
                themes.add(style);
        }
        for (IStyle style : resources.getUserThemeSheet().getAllStyles()) {
            if ("theme".equals(style.getType())) //$NON-NLS-1$
                themes.add(style);
        }
        setInput(themes);
    }

}
