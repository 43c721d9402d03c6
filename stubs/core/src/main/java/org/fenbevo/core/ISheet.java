// Host stand-in: the workbook model of org.fenbevo.core.
package org.fenbevo.core;

import java.util.Collection;

import org.fenbevo.core.style.IStyle;
import org.fenbevo.core.style.IStyled;

/**
 * A sheet of a workbook: a titled page that holds one topic tree.
 */
public interface ISheet extends IWorkbookComponent, ITitled, IAdaptable, IStyled {

    String getId();

    /**
     * @return the root (central) topic of the sheet; never <code>null</code>
     */
    ITopic getRootTopic();

    ILegend getLegend();

    /**
     * @return the theme, found in the workbook's style sheet, or <code>null</code>
     */
    IStyle getTheme();

    /**
     * Sets the id of the theme (a style of the workbook's style sheet) and fires "themeId".
     */
    void setThemeId(String themeId);

    /**
     * @return the relationships of the sheet; a copy
     */
    Collection<IRelationship> getRelationships();

}
