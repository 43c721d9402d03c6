// Host stand-in: the host's command that sets one property of a workbook element's own style.
package org.fenbevo.ui.commands;

import org.fenbevo.core.IWorkbookComponent;
import org.fenbevo.core.style.IStyle;
import org.fenbevo.core.style.IStyleSheet;
import org.fenbevo.core.style.IStyled;
import org.fenbevo.gef.command.ModifyCommand;

/**
 * The element's own style lives among the automatic styles of its workbook's style sheet; it is
 * made when the element has none. A null value removes the property.
 */
public class ModifyStyleCommand extends ModifyCommand {

    private final String key;

    public ModifyStyleCommand(IStyled element, String key, String value) {
        super(element, value);
        this.key = key;
    }

    protected Object getValue(Object target) {
        IStyle style = getStyle((IStyled) target, false);
        return style == null ? null : style.getProperty(key);
    }

    protected void setValue(Object target, Object value) {
        getStyle((IStyled) target, true).setProperty(key, (String) value);
    }

    public static IStyle getStyle(IStyled element, boolean create) {
        IStyleSheet styleSheet = ((IWorkbookComponent) element).getOwnedWorkbook().getStyleSheet();
        IStyle style = element.getStyleId() == null ? null : styleSheet.findStyle(element
                .getStyleId());
        if (style == null && create) {
            style = styleSheet.createStyle(element.getStyleType());
            styleSheet.addStyle(style, "automatic-styles"); //$NON-NLS-1$
            element.setStyleId(style.getId());
        }
        return style;
    }

}
