/*
 * Duplicates the styles found for a command into the user's own style or theme sheet and then
 * selects the copies. execute collects the styles and works inside a SafeRunner, which reports
 * exceptions instead of letting them escape. Each style goes to duplicateTheme when its type is
 * "theme" and to duplicateStyle otherwise, and the copies keep the input order. Plain styles are
 * copied through a StyleEditModel into the "normal-styles" group of the user style sheet. Themes
 * get fresh copies of each default style in "automatic-styles", plus the theme itself in
 * "master-styles".
 */
package org.fenbevo.ui.internal.handlers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.jface.util.SafeRunnable;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.IWorkbenchSite;
import org.eclipse.ui.handlers.HandlerUtil;
import org.fenbevo.core.style.IStyle;
import org.fenbevo.core.style.IStyleSheet;
import org.fenbevo.core.util.Property;
import org.fenbevo.ui.internal.styleeditor.StyleEditModel;
import org.fenbevo.ui.internal.styleeditor.StyleEditorMessages;
import org.fenbevo.ui.mindmap.MindMapUI;

public class DuplicateStyleHandler extends AbstractHandler {

    /**
     * Starts true, so the handler stays enabled until setBaseEnabled is called with false.
     */
    private boolean enable = true;

    public DuplicateStyleHandler() {
    }

    @Override
    public Object execute(final ExecutionEvent event)
            throws ExecutionException {
        final List<IStyle> duplicatableStyles = MindMapHandlerUtil
                .findStyles(event);
        // With no styles found there is nothing to duplicate, so no sheet is touched and the
        // selection stays as it is.
        if (duplicatableStyles.isEmpty())
            return null;

        SafeRunner.run(new SafeRunnable() {
            public void run() throws Exception {
                ArrayList<IStyle> newStyles = new ArrayList<IStyle>(
                        duplicatableStyles.size());
                for (IStyle originalStyle : duplicatableStyles) {
                    if ("theme".equals(originalStyle.getType())) { //$NON-NLS-1$
                        newStyles.add(duplicateTheme(originalStyle));
                    } else {
                        newStyles.add(duplicateStyle(originalStyle));
                    }
                }

                // The copies are already saved at this point. Without an active site or selection
                // provider the selection update is skipped, which leaves the duplicates in place
                // but unselected.
                IWorkbenchSite activeSite = HandlerUtil.getActiveSite(event);
                if (activeSite == null)
                    return;
                ISelectionProvider selectionProvider = activeSite
                        .getSelectionProvider();
                if (selectionProvider == null)
                    return;
                selectionProvider
                        .setSelection(new StructuredSelection(newStyles));
            }
        });

        return null;
    }

    private IStyle duplicateStyle(IStyle originalStyle) {
        IStyleSheet userStyleSheet = (IStyleSheet) MindMapUI
                .getResourceManager().getUserStyleSheet();
        // The copy keeps the original's type. Its content comes from the edit model loaded from
        // the original's resource URI, which is written into the new style and then unloaded.
        IStyle newStyle = userStyleSheet.createStyle(originalStyle.getType());

        StyleEditModel styleEditModel = StyleEditModel
                .load(MindMapUI.getResourceManager().toResourceURI(
                        originalStyle), originalStyle.getName());
        styleEditModel.writeStyle(newStyle);
        styleEditModel.unload();
        // The name comes from the message pattern, with the original name bound as its argument.
        newStyle.setName(NLS.bind(
                StyleEditorMessages.DuplicateStyleHandler_NewName,
                originalStyle.getName()));
        userStyleSheet.addStyle(newStyle, "normal-styles"); //$NON-NLS-1$
        // The sheet is saved once per duplicated style, so duplicating three styles writes it
        // three times.
        MindMapUI.getResourceManager().saveUserStyleSheet();
        return newStyle;
    }

    private IStyle duplicateTheme(IStyle originalStyle) {
        IStyleSheet userThemeSheet = (IStyleSheet) MindMapUI
                .getResourceManager().getUserThemeSheet();
        IStyle newTheme = userThemeSheet.createStyle(originalStyle.getType());

        newTheme.setName(NLS.bind(
                StyleEditorMessages.DuplicateStyleHandler_NewName,
                originalStyle.getName()));

        // Each entry's key names a style family, and the original keeps a default style for it.
        // The new theme must point to its own copies rather than to the original's style ids.
        Iterator it = originalStyle.defaultStyles();
        while (it.hasNext()) {
            Property property = (Property) it.next();
            IStyle defaultStyle = originalStyle
                    .getDefaultStyle(property.key);
            // Families without a default style are skipped, so the copy has no default style for
            // them either.
            if (defaultStyle == null)
                continue;

            // The new style's type comes from the family; for example "mainTopic" gives "topic"
            // and "relationship" stays "relationship". Only the default style's properties are
            // copied onto it.
            IStyle newStyle = userThemeSheet
                    .createStyle(transformStyleFamilyToStyleType(property.key));
            Iterator it2 = defaultStyle.properties();
            while (it2.hasNext()) {
                Property property2 = (Property) it2.next();
                newStyle.setProperty(property2.key, property2.value);
            }
            // Links the family to the copy by id, so later edits to the duplicated theme leave the
            // original theme's styles unchanged.
            newTheme.setDefaultStyleId(property.key, newStyle.getId());
            userThemeSheet.addStyle(newStyle, "automatic-styles"); //$NON-NLS-1$
        }

        // The theme is added after its automatic styles, and the sheet is saved once for the whole
        // theme.
        userThemeSheet.addStyle(newTheme, "master-styles"); //$NON-NLS-1$
        MindMapUI.getResourceManager().saveUserThemeSheet();
        return newTheme;
    }

    /**
     * All six topic families map to "topic", and an unknown family gives null.
     */
    private String transformStyleFamilyToStyleType(String styleFamily) {
        if ("centralTopic".equals(styleFamily) || "mainTopic" //$NON-NLS-1$//$NON-NLS-2$
                .equals(styleFamily) || "subTopic" //$NON-NLS-1$
                .equals(styleFamily) || "summaryTopic" //$NON-NLS-1$
                .equals(styleFamily) || "floatingTopic" //$NON-NLS-1$
                        .equals(styleFamily) || "calloutTopic" //$NON-NLS-1$
                        .equals(styleFamily)) {
            return "topic"; //$NON-NLS-1$

        } else if ("relationship".equals(styleFamily)) { //$NON-NLS-1$
            return "relationship"; //$NON-NLS-1$

        } else if ("boundary".equals(styleFamily)) { //$NON-NLS-1$
            return "boundary"; //$NON-NLS-1$

        } else if ("map".equals(styleFamily)) { //$NON-NLS-1$
            return "map"; //$NON-NLS-1$

        } else if ("summary".equals(styleFamily)) { //$NON-NLS-1$
            return "summary"; //$NON-NLS-1$

        }

        return null;
    }

    /**
     * Returns the flag kept by setBaseEnabled rather than any state derived from the current
     * selection.
     */
    public boolean isEnabled() {
        return this.enable;
    }

    @Override
    public void setBaseEnabled(boolean state) {
        // The local flag and the superclass state are updated together so that isEnabled and the
        // base enablement agree.
        this.enable = state;
        super.setBaseEnabled(state);
    }
}
