// Host stand-in: the workbook model of org.fenbevo.core.
package org.fenbevo.core.style;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Set;

/**
 * The styles of a workbook, or of the program's style and theme libraries, kept in named groups
 * ("normal-styles", "automatic-styles", "master-styles").
 */
public interface IStyleSheet {

    /**
     * @return the style of this sheet with the id, added to a group or only created, or
     *         <code>null</code>
     */
    IStyle findStyle(String id);

    /**
     * Creates a style owned by this sheet; it is in no group until added.
     */
    IStyle createStyle(String type);

    /**
     * Adds the style, which this sheet owns, to the group.
     */
    void addStyle(IStyle style, String group);

    /**
     * Takes the style out of its group and out of this sheet.
     */
    void removeStyle(IStyle style);

    /**
     * Brings a copy of the style of another sheet into this one, under the same id, a theme
     * together with its default styles. A style whose id this sheet has already is not copied.
     * 
     * @return the style of this sheet with the source's id
     */
    IStyle importStyle(IStyle source);

    /**
     * @return the styles of all groups; a copy
     */
    Collection<IStyle> getAllStyles();

    /**
     * @return the styles of the group, e.g. the themes in "master-styles", in order; a copy
     */
    Set<IStyle> getStyles(String group);

    /**
     * Writes the sheet as a style sheet file; the stream stays open.
     */
    void save(OutputStream output) throws IOException;

}
