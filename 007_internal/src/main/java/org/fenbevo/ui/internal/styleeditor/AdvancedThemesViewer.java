package org.fenbevo.ui.internal.styleeditor;

import org.eclipse.swt.widgets.Composite;
import org.fenbevo.ui.internal.views.ThemesView;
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
        setInput(ThemesView.collect("theme", resources.getSystemThemeSheet(), //$NON-NLS-1$
                resources.getUserThemeSheet()));
    }

}
