package org.fenbevo.ui.internal.styleeditor;

import org.eclipse.swt.widgets.Composite;
import org.fenbevo.ui.internal.views.ThemesView;
import org.fenbevo.ui.internal.views.ThemesViewer;
import org.fenbevo.ui.mindmap.IResourceManager;
import org.fenbevo.ui.mindmap.MindMapUI;

/**
 * The style editor's list of the system and user styles; a user style is renamed in place.
 */
public class AdvancedStylesViewer2 extends ThemesViewer {

    public AdvancedStylesViewer2(Composite parent) {
        super(parent);
        refreshStyles();
    }

    /**
     * Shows the styles of the system and user style sheets as they are now.
     */
    public void refreshStyles() {
        IResourceManager resources = MindMapUI.getResourceManager();
        setInput(ThemesView.collect(null, resources.getSystemStyleSheet(),
                resources.getUserStyleSheet()));
    }

}
