// Host stand-in: the host's styles view (id org.fenbevo.ui.StylesView): the system and user styles.
package org.fenbevo.ui.internal.views;

import java.util.List;

import org.fenbevo.core.style.IStyle;
import org.fenbevo.ui.mindmap.IResourceManager;
import org.fenbevo.ui.mindmap.MindMapUI;

/**
 * Like the themes view, for the styles of the system and user style sheets.
 */
public class StylesView extends ThemesView {

    @Override
    protected List<IStyle> getStyles() {
        IResourceManager resources = MindMapUI.getResourceManager();
        return collect(null, resources.getSystemStyleSheet(), resources.getUserStyleSheet());
    }

}
