/*
 * Creates a new theme in the user theme sheet and opens it in the theme editor. execute passes a
 * Runnable to runAction20141031 with the number 7. The Runnable reads the active site from the
 * event and records a "Theme"/"CreateTheme" usage event. It then builds a theme seeded from the
 * default theme's default-style entries and runs the edit-theme command with that theme's resource
 * URI inside SafeRunner.
 */
package org.fenbevo.ui.internal.meggy;

import java.util.Iterator;

import net.fenbevo.verify.ui.VerifyUI20141031;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IParameter;
import org.eclipse.core.commands.Parameterization;
import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.jface.util.SafeRunnable;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchSite;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.handlers.IHandlerService;
import org.fenbevo.core.style.IStyle;
import org.fenbevo.core.style.IStyleSheet;
import org.fenbevo.core.util.Property;
import org.fenbevo.ui.mindmap.MindMapUI;

public class NewThemeHandler extends AbstractHandler {

    public Object execute(final ExecutionEvent event) throws ExecutionException {
        VerifyUI20141031.runAction20141031("CreateTheme", //$NON-NLS-1$
                Messages.NewThemeHandler_newThemeAction_name, 7,
                new Runnable() {
                    public void run() {
                        IWorkbenchSite activeSite = HandlerUtil
                                .getActiveSite(event);
                        // Without an active site there is no page to open the editor on, so
                        // nothing is created or tracked.
                        if (activeSite == null)
                            return;
                        VerifyUI20141031.getUsageDataCollector().trackEvent(
                                "Theme", "CreateTheme"); //$NON-NLS-1$ //$NON-NLS-2$
                        IStyle newTheme = newTheme();
                        editTheme(newTheme, activeSite.getPage());
                    }
                }, null);
        return null;
    }

    /**
     * Creates a style of type "theme" in the user theme sheet and names it from the messages
     * bundle. Each default-style Property of the default theme is then copied onto it with
     * setProperty, keys and values unchanged. For example, if the default theme has default-style
     * entries for two families, the new theme gets those same two keys and values. If there are
     * none, the new theme carries only its name.
     */
    private IStyle newTheme() {
        IStyleSheet userThemeSheet = MindMapUI.getResourceManager()
                .getUserThemeSheet();
        IStyle themeCreated = userThemeSheet.createStyle("theme"); //$NON-NLS-1$
        themeCreated.setName(Messages.NewThemeHandler_newTheme_name);
        // Add default style
        IStyle defaultStyle = MindMapUI.getResourceManager().getDefaultTheme();
        Iterator<Property> properties = defaultStyle.defaultStyles();
        while (properties.hasNext()) {
            Property property = properties.next();
            themeCreated.setProperty(property.key, property.value);
        }
        return themeCreated;
    }

    /**
     * Missing services or an undefined command end the method before anything runs. Only the
     * parameter lookup and the command execution are wrapped in SafeRunner, so exceptions thrown
     * there are handled by the runner instead of leaving the Runnable.
     */
    private void editTheme(final IStyle theme, final IWorkbenchPage page) {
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
        SafeRunner.run(new SafeRunnable() {
            public void run() throws Exception {
                final IParameter param = command
                        .getParameter("org.fenbevo.ui.resource.uri"); //$NON-NLS-1$
                if (param == null)
                    return;
                ParameterizedCommand pc = new ParameterizedCommand(command,
                        new Parameterization[] {
                                new Parameterization(param, MindMapUI
                                        .getResourceManager().toResourceURI(
                                                theme)) });
                handlers.executeCommand(pc, null);
            }
        });
    }
}
