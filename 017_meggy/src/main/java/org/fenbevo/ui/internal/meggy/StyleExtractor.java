/*
 * Turns the style of the first styled element in an editor's selection into a user style and opens
 * it in the style editor dialog. If the element's style id resolves in its workbook's style sheet,
 * that style is imported into the user style sheet; otherwise a new user style of the element's
 * type is created. In both cases, properties the style lacks are filled from the sheet theme's
 * default style for the element's family. The user style sheet is saved before the dialog opens.
 */
package org.fenbevo.ui.internal.meggy;

import java.util.Iterator;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.fenbevo.core.IWorkbookComponent;
import org.fenbevo.core.style.IStyle;
import org.fenbevo.core.style.IStyleSheet;
import org.fenbevo.core.style.IStyled;
import org.fenbevo.core.util.Property;
import org.fenbevo.ui.internal.MindMapUIPlugin;
import org.fenbevo.ui.internal.styleeditor.StyleEditorDialog2;
import org.fenbevo.ui.mindmap.IMindMap;
import org.fenbevo.ui.mindmap.MindMapUI;
import org.fenbevo.ui.util.MindMapUtils;

public class StyleExtractor {

    /**
     * Numbers the names given to generated styles; it starts at 1 each time the class loads and is
     * shared by every extraction in that run.
     */
    private static int STYLE_INDEX = 1;

    private StyleExtractor() {
        // Fails even on reflective construction; the class exposes only static methods.
        throw new AssertionError();
    }

    public static IStyle extractStyleFrom(IEditorPart editor) {
        if (editor == null)
            return null;

        ISelectionProvider selectionProvider = editor.getSite()
                .getSelectionProvider();
        if (selectionProvider == null)
            return null;

        IStyled styleOwner = findStyleOwner(selectionProvider.getSelection());
        if (styleOwner == null)
            return null;

        IStyle sourceStyle = findSourceStyle(styleOwner);
        IStyle newStyle = null;
        if (sourceStyle == null) {
            newStyle = createUserStyle(editor, styleOwner); // the owner has no style of its own, so a new user style is created.
        } else {
            newStyle = importStyle(editor, styleOwner, sourceStyle);
        }

        if (newStyle == null) {
            return null;
        }

        // The dialog opens after the style has been added and saved, and its result is not
        // checked, so the style is returned whatever the user does in the dialog.
        editStyle(newStyle, editor.getSite().getPage());
        return newStyle;
    }
    private static IStyled findStyleOwner(ISelection selection) {
        if (selection == null || selection.isEmpty())
            return null;
        if (!(selection instanceof IStructuredSelection))
            return null;
        // Only the first IStyled element, in selection order, is used; any later ones are ignored.
        for (Object o : ((IStructuredSelection) selection).toList()) {
            if (o instanceof IStyled) {
                return (IStyled) o;
            }
        }
        return null;
    }

    private static IStyle findSourceStyle(IStyled styleOwner) {
        if (styleOwner == null)
            return null;
        String styleId = styleOwner.getStyleId();
        if (styleId == null)
            return null;
        // Only workbook components can resolve a style id, through the style sheet of their owning
        // workbook; any other owner yields null and takes the new-style path.
        if (styleOwner instanceof IWorkbookComponent) {
            return ((IWorkbookComponent) styleOwner).getOwnedWorkbook()
                    .getStyleSheet().findStyle(styleId);
        }
        return null;
    }

    private static IStyle createUserStyle(IEditorPart editor, IStyled styleOwner) {
        IStyleSheet styleSheet = MindMapUI.getResourceManager().getUserStyleSheet();
        IStyle newStyle = styleSheet.createStyle(styleOwner.getStyleType());
        IStyle defaultStyle = getDefaultStyle(editor, styleOwner);
        if(defaultStyle != null){
            setProperties(newStyle, defaultStyle);
        }
        styleSheet.addStyle(newStyle, "normal-styles"); //$NON-NLS-1$
        newStyle.setName(NLS.bind(Messages.Style_name, STYLE_INDEX));
        STYLE_INDEX++;
        MindMapUI.getResourceManager().saveUserStyleSheet();
        return newStyle;
    }

    /**
     * Copies only keys the new style does not have yet, so its own values win. For example, a new
     * style with fill=red and a default with fill=blue and line=black ends up with fill=red and
     * line=black.
     */
    private static void setProperties(IStyle newStyle, IStyle defaultStyle) {
        Iterator<Property> ps = defaultStyle.properties();
        while (ps.hasNext()) {
            Property next = ps.next();
            if(newStyle.getProperty(next.key) == null)
                newStyle.setProperty(next.key, next.value);
        }
    }

    private static IStyle importStyle(IEditorPart editor, IStyled styleOwner,
            IStyle sourceStyle) {
        IStyleSheet userStyleSheet = MindMapUI.getResourceManager()
                .getUserStyleSheet();
        // If the style count is unchanged after importStyle, the import added no style. A separate
        // style of the same type is then built from the returned style's properties and added
        // under "normal-styles", so a new style is added either way.
        int oldSize = userStyleSheet.getAllStyles().size();
        IStyle newStyle = userStyleSheet.importStyle(sourceStyle);
        int newSize = userStyleSheet.getAllStyles().size();
        if(oldSize == newSize){
            IStyle styleCreated = userStyleSheet.createStyle(sourceStyle.getType());
            Iterator<Property> properties = newStyle.properties();
            while (properties.hasNext()) {
                Property property = properties.next();
                styleCreated.setProperty(property.key, property.value);
            }
            newStyle = styleCreated;
            userStyleSheet.addStyle(newStyle, "normal-styles"); //$NON-NLS-1$
        }
        String oldName = newStyle.getName();
        // A name is generated only when the resulting style has no name or an empty one.
        if(oldName == null || "".equals(oldName)) //$NON-NLS-1$
            newStyle.setName(NLS.bind(Messages.Style_name, STYLE_INDEX));
        STYLE_INDEX++;
        IStyle defaultStyle = getDefaultStyle(editor, styleOwner);
        if(defaultStyle != null){
            setProperties(newStyle, defaultStyle);
        }
        MindMapUI.getResourceManager().saveUserStyleSheet();
        return newStyle;
    }

    /**
     * Returns null when the editor does not adapt to IMindMap or its sheet has no theme; otherwise
     * it returns the theme's default style for the owner's family, which may itself be null.
     */
    private static IStyle getDefaultStyle(IEditorPart editor,
            IStyled styleOwner) {
        final IMindMap mindmap = (IMindMap) MindMapUIPlugin.getAdapter(editor,
                IMindMap.class);
        if (mindmap == null)
            return null;
        final String family = MindMapUtils.getFamily(styleOwner, mindmap);
        IStyle theme = mindmap.getSheet().getTheme();
        if (theme == null)
            return null;
        IStyle style = theme.getDefaultStyle(family);
        return style;
    }

    private static void editStyle(IStyle style, IWorkbenchPage page) {
        new StyleEditorDialog2(page.getWorkbenchWindow(), style).open();
    }
}
