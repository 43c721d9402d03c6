package org.fenbevo.tests.seawind;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import net.fenbevo.core.IAccount;
import net.fenbevo.core.IAuthenticationListener;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.osgi.service.debug.DebugOptions;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.fenbevo.core.ISheet;
import org.fenbevo.core.ITopic;
import org.fenbevo.core.IWorkbook;
import org.fenbevo.tests.Workbench;
import org.fenbevo.tests.exports.Widgets;
import org.fenbevo.ui.internal.app.WorkbookFiles;
import org.fenbevo.ui.internal.dashboard.pages.IDashboardContext;
import org.fenbevo.ui.internal.seawind.SeawindLibrary;
import org.fenbevo.ui.internal.seawind.SeawindUIPlugin;
import org.fenbevo.ui.internal.seawind.SeawindWorkbookRef;
import org.fenbevo.ui.internal.seawind.dashboard.CloudDashboardContentPage;
import org.fenbevo.ui.mindmap.IWorkbookRef;
import org.fenbevo.ui.wizards.ISaveContext;
import org.fenbevo.ui.wizards.ISaveWizard;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.util.tracker.ServiceTracker;

/**
 * What the cloud tests share. The cloud plug-in is never started (its signature check would end
 * the program), so the tests begin behind that check: they do what SeawindUIPlugin.start does
 * once the check has passed, with the tests bundle's context.
 */
class Cloud {

    static final String USER = "ann";

    private static boolean started = false;

    static SeawindLibrary library() throws Exception {
        if (!started) {
            SeawindUIPlugin plugin = new SeawindUIPlugin();
            Bundle tests = FrameworkUtil.getBundle(Cloud.class);
            tests.start(Bundle.START_TRANSIENT);
            BundleContext context = tests.getBundleContext();
            ServiceTracker<DebugOptions, DebugOptions> tracker = new ServiceTracker<DebugOptions, DebugOptions>(
                    context, DebugOptions.class, null);
            tracker.open();
            set(plugin, "context", context);
            set(plugin, "debugTracker", tracker);
            set(null, "plugin", plugin);
            started = true;
        }
        return SeawindUIPlugin.getSeawindLibrary();
    }

    private static void set(SeawindUIPlugin plugin, String name, Object value) throws Exception {
        Field field = SeawindUIPlugin.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(plugin, value);
    }

    /** The signed-in account that the sign-in layer would hand in. */
    static IAccount account() {
        return new IAccount() {
            public Object getProperty(String key) {
                return "user".equals(key) ? USER : "token".equals(key) ? "t0k3n" : null; //$NON-NLS-1$ //$NON-NLS-2$
            }

            public boolean isAuthenticated() {
                return true;
            }

            public boolean isAuthenticationExpired() {
                return false;
            }

            public boolean isCnUser() {
                return false;
            }

            public void addAuthenticationListener(IAuthenticationListener listener) {
            }

            public void removeAuthenticationListener(IAuthenticationListener listener) {
            }
        };
    }

    static File tempDir() throws Exception {
        return Files.createTempDirectory("cloud").toFile(); //$NON-NLS-1$
    }

    /**
     * Saves a workbook file of one sheet whose central topic has the children.
     */
    static File workbookFile(String sheetTitle, String... children) throws Exception {
        IWorkbook workbook = WorkbookFiles.newWorkbook();
        ISheet sheet = workbook.getSheets().get(0);
        sheet.setTitleText(sheetTitle);
        for (String title : children)
            Workbench.addChild(sheet.getRootTopic(), title);
        File file = new File(tempDir(), sheetTitle + WorkbookFiles.EXTENSION);
        workbook.save(file.getAbsolutePath());
        return file;
    }

    /**
     * Imports the workbook file into the library as the dashboard's Import button does.
     */
    static SeawindWorkbookRef importMap(SeawindLibrary library, String title, String... children)
            throws Exception {
        File file = workbookFile(title, children);
        Method importFrom = CloudDashboardContentPage.class.getDeclaredMethod("importFrom", //$NON-NLS-1$
                URI.class);
        importFrom.setAccessible(true);
        importFrom.invoke(new CloudDashboardContentPage(null, library, account()), file.toURI());
        return (SeawindWorkbookRef) find(library, file.getName());
    }

    /**
     * @return the library's map of the name, or null
     */
    static IWorkbookRef find(SeawindLibrary library, String name) {
        for (IWorkbookRef ref : library.getWorkbookRefs()) {
            if (name.equals(ref.getName()))
                return ref;
        }
        return null;
    }

    static List<String> childTitles(IWorkbook workbook) {
        List<String> titles = new ArrayList<String>();
        for (ITopic topic : workbook.getSheets().get(0).getRootTopic().getChildren(ITopic.ATTACHED))
            titles.add(topic.getTitleText());
        return titles;
    }

    /**
     * @return the handler that the cloud plug-in registers for the command with the class
     */
    static IHandler handler(String commandId, Class<?> type) throws Exception {
        for (IConfigurationElement handler : Platform.getExtensionRegistry()
                .getConfigurationElementsFor("org.eclipse.ui.handlers")) { //$NON-NLS-1$
            if (commandId.equals(handler.getAttribute("commandId")) //$NON-NLS-1$
                    && type.getName().equals(handler.getAttribute("class"))) //$NON-NLS-1$
                return (IHandler) handler.createExecutableExtension("class"); //$NON-NLS-1$
        }
        throw new AssertionError("No handler " + type.getName() + " for " + commandId); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * @return the cloud plug-in's registered save wizard
     */
    static ISaveWizard saveWizard() throws Exception {
        for (IConfigurationElement wizard : Platform.getExtensionRegistry()
                .getConfigurationElementsFor("org.fenbevo.ui.saveWizards")) { //$NON-NLS-1$
            if ("org.fenbevo.ui.saveWizards.seawind".equals(wizard.getAttribute("id"))) //$NON-NLS-1$ //$NON-NLS-2$
                return (ISaveWizard) wizard.createExecutableExtension("class"); //$NON-NLS-1$
        }
        throw new AssertionError("No cloud save wizard"); //$NON-NLS-1$
    }

    /**
     * @return the context of a save by the signed-in account
     */
    static ISaveContext saveContext() {
        return new ISaveContext() {
            public Object getContextVariable(String name) {
                return "net.fenbevo.ui.primaryAccount".equals(name) ? account() : null; //$NON-NLS-1$
            }

            public <T> T getContextVariable(Class<T> type) {
                return type.isInstance(Workbench.window().getShell())
                        ? type.cast(Workbench.window().getShell()) : null;
            }
        };
    }

    /**
     * @return a dashboard context that answers null to everything: no account, no stored state
     */
    static IDashboardContext emptyDashboardContext() {
        return (IDashboardContext) Proxy.newProxyInstance(Cloud.class.getClassLoader(),
                new Class<?>[] { IDashboardContext.class }, (proxy, method, args) -> null);
    }

    /**
     * Runs the handler as the workbench runs it, with the elements selected.
     */
    static Object execute(IHandler handler, Object... selected) throws Exception {
        EvaluationContext context = new EvaluationContext(null, new Object());
        context.addVariable("selection", new StructuredSelection(selected)); //$NON-NLS-1$
        context.addVariable("activeShell", Workbench.window().getShell()); //$NON-NLS-1$
        context.addVariable("activeWorkbenchWindow", Workbench.window()); //$NON-NLS-1$
        return handler.execute(new ExecutionEvent(null, java.util.Collections.emptyMap(), null, context));
    }

    /**
     * Runs the action and answers the dialog that it opens by pressing its button with the label,
     * and records the dialog's texts in the list.
     */
    static void answer(String button, List<String> texts, Callable<?> action) throws Exception {
        Widgets.whenOpen(Dialog.class, shell -> press(shell, button, texts), action);
    }

    private static boolean press(Composite composite, String button, List<String> texts) {
        for (Control control : composite.getChildren()) {
            if (control instanceof Label && ((Label) control).getText().length() > 0)
                texts.add(((Label) control).getText());
            if (control instanceof Composite && press((Composite) control, button, texts))
                return true;
            if (control instanceof Button && button.equals(((Button) control).getText())) {
                control.notifyListeners(SWT.Selection, null);
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the display's events until the condition holds (at most a minute).
     */
    static void await(BooleanSupplier condition) {
        if (!Widgets.waitUntil(condition, 60))
            throw new AssertionError("Timed out"); //$NON-NLS-1$
    }

}
