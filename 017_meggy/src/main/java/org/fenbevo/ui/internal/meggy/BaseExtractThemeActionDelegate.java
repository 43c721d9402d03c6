/*
 * Builds a theme from the styles used in an open mind map and stores it in the user theme sheet.
 * extractTheme first asks whether to apply the result. It then walks the sheet, the whole topic
 * tree with its boundaries and summaries, and the relationships, and records into a
 * ThemeDescriptor the style of the first owner found for each family. Default styles of the
 * sheet's current theme are added last, with 1 instead of 2 as the final argument. The descriptor
 * becomes a theme against the workbook's style sheet, which is imported under a numbered name and
 * saved, and is set on the sheet through the command stack if the user chose to apply it.
 */
package org.fenbevo.ui.internal.meggy;

import java.io.IOException;
import java.util.Iterator;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Shell;
import org.fenbevo.core.IBoundary;
import org.fenbevo.core.IRelationship;
import org.fenbevo.core.ISheet;
import org.fenbevo.core.ISummary;
import org.fenbevo.core.ITopic;
import org.fenbevo.core.IWorkbookComponent;
import org.fenbevo.core.style.IStyle;
import org.fenbevo.core.style.IStyleSheet;
import org.fenbevo.core.style.IStyled;
import org.fenbevo.core.util.Property;
import org.fenbevo.gef.command.ICommandStack;
import org.fenbevo.ui.commands.ModifyThemeCommand;
import org.fenbevo.ui.mindmap.IMindMap;
import org.fenbevo.ui.mindmap.IResourceManager;
import org.fenbevo.ui.mindmap.MindMapUI;

@Deprecated
public class BaseExtractThemeActionDelegate {

    /**
     * Numbering for theme names, shared by all instances because it is static; it rises only after
     * a non-null import.
     */
    protected static int INDEX = 1;

    protected IStyle extractTheme(Shell shell, IMindMap mindmap,
            ICommandStack commandStack) {
        // Null means the dialog was dismissed, which cancels before anything is read; TRUE means
        // apply the theme after import.
        Boolean apply = confirmApplyAfterExtract(shell);
        if (apply == null)
            return null;
        ThemeDescriptor themeDescriptor = createThemeDescriptor(mindmap);
        if (themeDescriptor == null)
            return null;
        IStyleSheet sourceStyleSheet = mindmap.getSheet().getOwnedWorkbook()
                .getStyleSheet();
        IStyle theme;
        try {
            // A failure while building the theme ends the extraction with null; nothing has been
            // imported or saved at this point.
            theme = themeDescriptor.createTheme(sourceStyleSheet);
        } catch (IOException e) {
            return null;
        }
        IResourceManager resourceManager = MindMapUI.getResourceManager();
        IStyleSheet userThemeSheet = resourceManager.getUserThemeSheet();
        IStyle newTheme = userThemeSheet.importStyle(theme);
        // When importStyle returns null, no name is set, the counter stays, nothing is saved and
        // null is returned.
        if (newTheme != null) {
            newTheme.setName(NLS.bind(Messages.Theme_name, INDEX));
            INDEX++;
            resourceManager.saveUserThemeSheet();
            // apply is unboxed here and cannot be null, because a null answer returned earlier.
            // The sheet change runs as a ModifyThemeCommand on the given stack, keyed by the new
            // theme's id.
            if (apply) {
                commandStack.execute(new ModifyThemeCommand(mindmap.getSheet(),
                        newTheme.getId()));
            }
        }
        return newTheme;
    }

    /**
     * The order matters: sheet first, then topics depth first from the central topic, then
     * relationships, then the old theme. Because recordStyle skips a family that is already
     * present, the first owner met in this order supplies that family's style.
     */
    private ThemeDescriptor createThemeDescriptor(IMindMap mindmap) {
        if (mindmap == null)
            return null;
        ThemeDescriptor themeDescriptor = new ThemeDescriptor();
        recordStyle(themeDescriptor, mindmap.getSheet(), mindmap);
        recordTopic(themeDescriptor, mindmap.getCentralTopic(), mindmap);
        for (IRelationship r : mindmap.getSheet().getRelationships()) {
            recordStyle(themeDescriptor, r, mindmap);
        }
        recordOldTheme(themeDescriptor, mindmap);
        return themeDescriptor;
    }

    /**
     * Owners whose family is already recorded, or that have no resolvable style, no family or no
     * style type, add nothing.
     */
    private void recordStyle(ThemeDescriptor themeDescriptor,
            IStyled styleOwner, IMindMap mindmap) {
        String family = getFamily(styleOwner, mindmap);
        if (themeDescriptor.hasStyle(family))
            return;
        IStyle style = getStyle(styleOwner);
        if (style == null)
            return;
        String type = styleOwner.getStyleType();
        recordStyle(themeDescriptor, style, family, type);
    }

    /**
     * Checks run in this order, so an owner matching several interfaces gets the first family. For
     * example, an attached child of the central topic gives mainTopic, and a detached child gives
     * floatingTopic. Deeper topics, and children of other types, give subTopic. Unlisted owner
     * types give null, which the four-argument recordStyle then drops.
     */
    private String getFamily(IStyled styleOwner, IMindMap mindmap) {
        if (styleOwner instanceof ISheet) {
            return "map"; //$NON-NLS-1$
        }
        if (styleOwner instanceof IBoundary) {
            return "boundary"; //$NON-NLS-1$
        }
        if (styleOwner instanceof ISummary) {
            return "summary"; //$NON-NLS-1$
        }
        if (styleOwner instanceof IRelationship) {
            return "relationship"; //$NON-NLS-1$
        }
        if (styleOwner instanceof ITopic) {
            ITopic topic = (ITopic) styleOwner;
            if (topic.equals(mindmap.getCentralTopic()))
                return "centralTopic"; //$NON-NLS-1$
            if (mindmap.getCentralTopic().equals(topic.getParent())) {
                if (topic.isAttached())
                    return "mainTopic"; //$NON-NLS-1$
                if ("callout".equals(topic.getType())) //$NON-NLS-1$
                    return "calloutTopic"; //$NON-NLS-1$
                if ("detached".equals(topic.getType())) //$NON-NLS-1$
                    return "floatingTopic"; //$NON-NLS-1$
                if ("summary".equals(topic.getType())) //$NON-NLS-1$
                    return "summaryTopic"; //$NON-NLS-1$
            }
            return "subTopic"; //$NON-NLS-1$
        }
        return null;
    }

    /**
     * styleOwner must be non-null. The id is looked up in the style sheet of the owner's workbook,
     * and owners that are not workbook components give null.
     */
    private IStyle getStyle(IStyled styleOwner) {
        String styleId = styleOwner.getStyleId();
        if (styleId == null)
            return null;
        if (styleOwner instanceof IWorkbookComponent)
            return ((IWorkbookComponent) styleOwner).getOwnedWorkbook()
                    .getStyleSheet().findStyle(styleId);
        return null;
    }

    private void recordStyle(ThemeDescriptor themeDescriptor, IStyle style,
            String family, String type) {
        if (style == null || family == null || type == null)
            return;
        try {
            themeDescriptor.add(style, family, type, 2);
        } catch (IOException e) {
            // A style that cannot be cloned adds nothing.
        }
    }

    /**
     * Preorder walk: a topic is recorded before its children, and its boundaries and summaries
     * come only after its whole subtree, so for each family the first owner reached this way wins.
     */
    private void recordTopic(ThemeDescriptor themeDescriptor, ITopic topic,
            IMindMap mindmap) {
        recordStyle(themeDescriptor, topic, mindmap);
        for (ITopic child : topic.getAllChildren()) {
            recordTopic(themeDescriptor, child, mindmap);
        }
        for (IBoundary b : topic.getBoundaries()) {
            recordStyle(themeDescriptor, b, mindmap);
        }
        for (ISummary s : topic.getSummaries()) {
            recordStyle(themeDescriptor, s, mindmap);
        }
    }

    /**
     * Each default style maps a family (the property key) to a style id. Entries without an id, or
     * with an id the workbook sheet lacks, are skipped. The style's own type is used, and no
     * hasStyle check is made here.
     */
    private void recordOldTheme(ThemeDescriptor themeDescriptor,
            IMindMap mindmap) {
        IStyle oldTheme = mindmap.getSheet().getTheme();
        if (oldTheme == null)
            return;
        IStyleSheet styleSheet = mindmap.getSheet().getOwnedWorkbook()
                .getStyleSheet();
        for (Iterator<Property> dsIt = oldTheme.defaultStyles(); dsIt
                .hasNext();) {
            Property ds = dsIt.next();
            String family = ds.key;
            String styleId = ds.value;
            if (styleId == null)
                continue;
            IStyle style = styleSheet.findStyle(styleId);
            if (style == null)
                continue;
            try {
                themeDescriptor.add(style, family, style.getType(), 1);
            } catch (IOException e) {
                // A style that cannot be cloned adds nothing.
            }
        }
    }

    /**
     * Button 0 is Extract and Apply and is the default, button 1 is Extract Only. A negative
     * result from open, such as closing without a button, maps to null.
     */
    private Boolean confirmApplyAfterExtract(Shell shell) {
        MessageDialog dialog = new MessageDialog(shell,
                Messages.ExtractThemeDialog_title, null,
                Messages.ExtractThemeDialog_message, MessageDialog.NONE,
                new String[] { Messages.ExtractThemeDialog_ExtractAndApply,
                        Messages.ExtractThemeDialog_ExtractOnly },
                0);
        int ret = dialog.open();
        if (ret < 0)
            return null;
        return ret == 0;
    }

}
