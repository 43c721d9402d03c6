/*
 * Copies the style attached to a workbook element into the user style sheet, names the copy with a
 * running number and saves that sheet; a null owner, an owner with no style id, or an owner that
 * is not a workbook component yields null and imports nothing.
 */
package org.fenbevo.ui.internal.meggy;

import org.eclipse.osgi.util.NLS;
import org.fenbevo.core.IWorkbookComponent;
import org.fenbevo.core.style.IStyle;
import org.fenbevo.core.style.IStyled;
import org.fenbevo.ui.mindmap.MindMapUI;

public class BaseExtractStyleActionDelegate {

    /**
     * Number bound into the next style name. It is static, so all instances share it, and it rises
     * by one after each import.
     */
    protected static int INDEX = 1;

    protected IStyle extractStyle(IStyled styleOwner) {
        IStyle style = getStyle(styleOwner);
        if (style == null)
            return null;
        IStyle newStyle = MindMapUI.getResourceManager().getUserStyleSheet()
                .importStyle(style);
        newStyle.setName(NLS.bind(Messages.Style_name, INDEX));
        INDEX++;
        MindMapUI.getResourceManager().saveUserStyleSheet();
        return newStyle;
    }

    private IStyle getStyle(IStyled styleOwner) {
        if (styleOwner == null)
            return null;
        String styleId = styleOwner.getStyleId();
        if (styleId == null)
            return null;
        if (styleOwner instanceof IWorkbookComponent)
            return ((IWorkbookComponent) styleOwner).getOwnedWorkbook()
                    .getStyleSheet().findStyle(styleId);
        return null;
    }

}
