/*
 * Extracts a theme from the mind map of the contributing editor and opens it in the theme editor.
 * The work runs as a Runnable passed to runAction20141031. Inside it, the editor is adapted to
 * IMindMap, ThemeExtractor builds the theme, and the edit-theme command runs with the theme's
 * resource URI. The theme and its default styles are then taken out of the user theme sheet. Every
 * step after the adapter lookup runs inside SafeRunner.
 */
package org.fenbevo.ui.internal.meggy;

import java.util.Iterator;

import net.fenbevo.verify.ui.VerifyUI20141031;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IParameter;
import org.eclipse.core.commands.NotEnabledException;
import org.eclipse.core.commands.NotHandledException;
import org.eclipse.core.commands.Parameterization;
import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.commands.common.NotDefinedException;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.jface.util.SafeRunnable;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;
import org.fenbevo.core.style.IStyle;
import org.fenbevo.core.style.IStyleSheet;
import org.fenbevo.core.util.Property;
import org.fenbevo.ui.internal.MindMapUIPlugin;
import org.fenbevo.ui.internal.handlers.MindMapHandlerUtil;
import org.fenbevo.ui.mindmap.IMindMap;
import org.fenbevo.ui.mindmap.MindMapUI;

public class ExtractThemeHandler extends AbstractHandler {

    public Object execute(ExecutionEvent event) throws ExecutionException {
        final IEditorPart editor = MindMapHandlerUtil.findContributingEditor(event);
        if (editor == null)
            return null;

        VerifyUI20141031.runAction20141031("ExtractTheme", //$NON-NLS-1$
                Messages.ExtractThemeAction_name, 7, new Runnable() {
                    public void run() {
                        VerifyUI20141031.getUsageDataCollector().trackEvent(
                                "Theme", "ExtractTheme"); //$NON-NLS-1$ //$NON-NLS-2$
                        // The editor must adapt to IMindMap; if it does not, the Runnable returns
                        // without extracting anything.
                        final IMindMap mindmap = (IMindMap) MindMapUIPlugin
                                .getAdapter(editor, IMindMap.class);
                        if (mindmap == null)
                            return;
                        // SafeRunner catches whatever the block throws, including the checked
                        // exceptions declared by editTheme, so a failed command lookup or
                        // execution is handled by the runner instead of leaving the Runnable.
                        SafeRunner.run(new SafeRunnable() {
                            public void run() throws Exception {
                                IStyle theme = ThemeExtractor
                                        .extractThemeFrom(mindmap);
                                // A null theme from the extractor stops here, before any command
                                // runs or any style is removed.
                                if (theme == null)
                                    return;
                                editTheme(theme, editor.getSite().getPage());
                                // This also runs when editTheme returns early without running the
                                // command, so the extracted theme and its default styles leave
                                // the user theme sheet either way.
                                IStyleSheet userThemeSheet = MindMapUI
                                        .getResourceManager().getUserThemeSheet();
                                // defaultStyles() yields one Property per entry; each key is used
                                // to look up that entry's default style on the theme, and only the
                                // non-null results are removed from the sheet.
                                Iterator<Property> defaultStyles = theme.defaultStyles();
                                while (defaultStyles.hasNext()) {
                                    IStyle defaultStyle = theme
                                            .getDefaultStyle(defaultStyles.next().key);
                                    if (defaultStyle != null)
                                        userThemeSheet.removeStyle(defaultStyle);
                                }
                                // The theme itself is removed only after its default styles have
                                // been removed.
                                userThemeSheet.removeStyle(theme);
                            }
                        });
                    }
                }, null);
        return null;
    }

    /**
     * Runs the edit-theme command with the theme's resource URI as its single parameter, using
     * services from the page's workbench window. It returns without running anything when either
     * service is missing, the command is undefined, or it lacks the URI parameter. Exceptions from
     * execution are declared here and left to the caller's SafeRunner.
     */
    private static void editTheme(final IStyle theme, final IWorkbenchPage page)
            throws NotDefinedException, ExecutionException,
            NotEnabledException, NotHandledException {
        final IHandlerService handlers = (IHandlerService) page
                .getWorkbenchWindow().getService(IHandlerService.class);
        final ICommandService commands = (ICommandService) page
                .getWorkbenchWindow().getService(ICommandService.class);
        if (handlers == null || commands == null)
            return;
        final Command command = commands
                .getCommand("org.fenbevo.ui.command.theme.edit"); //$NON-NLS-1$
        if (command == null || !command.isDefined())
            return;
        final IParameter param = command
                .getParameter("org.fenbevo.ui.resource.uri"); //$NON-NLS-1$
        if (param == null)
            return;
        ParameterizedCommand pc = new ParameterizedCommand(command,
                new Parameterization[] { new Parameterization(param,
                        MindMapUI.getResourceManager().toResourceURI(theme)) });
        // No triggering event is passed; the theme reaches the command only through the URI
        // parameter.
        handlers.executeCommand(pc, null);
    }

}
