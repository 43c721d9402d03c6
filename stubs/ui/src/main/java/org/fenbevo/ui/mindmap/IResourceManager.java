// Host stand-in: the resource manager of the host's mind-map UI.
package org.fenbevo.ui.mindmap;

import java.io.IOException;
import java.util.List;

import org.fenbevo.core.marker.IMarkerSheet;
import org.fenbevo.core.style.IStyle;
import org.fenbevo.core.style.IStyleSheet;

/**
 * The resources that every workbook shares: the built-in ("system") styles and themes, and the
 * user's own ones, which are saved between runs.
 */
public interface IResourceManager {

    /**
     * @return the built-in marker sheet
     */
    IMarkerSheet getSystemMarkerSheet();

    IStyleSheet getSystemStyleSheet();

    IStyleSheet getSystemThemeSheet();

    IStyleSheet getUserStyleSheet();

    IStyleSheet getUserThemeSheet();

    /**
     * Saves the user style sheet for later runs.
     */
    void saveUserStyleSheet();

    /**
     * Saves the user theme sheet for later runs.
     */
    void saveUserThemeSheet();

    /**
     * @return the built-in theme that sets no default style
     */
    IStyle getBlankTheme();

    /**
     * @return the built-in theme of new maps
     */
    IStyle getDefaultTheme();

    /**
     * @return the URI of a style or theme of the system or user sheets, e.g.
     *         "theme:user/&lt;id&gt;", or <code>null</code> for a style of another sheet
     */
    String toResourceURI(IStyle style);

    /**
     * @return the style or theme of the URI (see {@link #toResourceURI(IStyle)}), or
     *         <code>null</code>
     */
    Object findResource(String uri);

    /**
     * @return the user's templates, by name
     */
    List<ITemplate> getUserTemplates();

    /**
     * Copies the template's workbook file among the user's templates.
     * 
     * @return the new user template
     */
    ITemplate addUserTemplate(ITemplate template) throws IOException;

    IMarkerSheet getUserMarkerSheet();

    /**
     * Saves the user marker sheet for later runs.
     */
    void saveUserMarkerSheet();

}
