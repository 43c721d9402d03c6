package org.fenbevo.ui.internal.styleeditor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.fenbevo.core.style.IStyle;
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
        List<IStyle> styles = new ArrayList<IStyle>(
                resources.getSystemStyleSheet().getAllStyles());
        styles.addAll(resources.getUserStyleSheet().getAllStyles());
        setInput(styles);
    }

}
