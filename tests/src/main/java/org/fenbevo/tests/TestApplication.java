/*
 * Runs the program's UI tests inside a real workbench. start builds the display and runs the
 * workbench with the program's own advisor, whose postStartup schedules runTests on the UI thread
 * a second later. runTests loads each class under org/fenbevo/tests whose file ends in Test.class
 * and runs them with a JUnit Platform launcher that knows only the Jupiter engine. It then prints
 * the failures and a pass/fail count and returns the failure count. The timer then closes the
 * editors and the workbench, which makes createAndRunWorkbench return, and that count sets the
 * exit code.
 */
package org.fenbevo.tests;

import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.fenbevo.ui.internal.app.ApplicationWorkbenchAdvisor;
import org.junit.jupiter.engine.JupiterTestEngine;
import org.junit.platform.engine.DiscoverySelector;
import org.junit.platform.engine.discovery.DiscoverySelectors;
import org.junit.platform.launcher.Launcher;
import org.junit.platform.launcher.core.LauncherConfig;
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder;
import org.junit.platform.launcher.core.LauncherFactory;
import org.junit.platform.launcher.listeners.SummaryGeneratingListener;
import org.junit.platform.launcher.listeners.TestExecutionSummary;
import org.osgi.framework.Bundle;

/**
 * Starts the program's workbench with the same advisor as the real start, runs every *Test class
 * of this bundle on the UI thread once the window is open, prints "N passed, N failed" and exits
 * with 1 when a test failed.
 */
public class TestApplication implements IApplication {

    /**
     * Starts at 1 so that a run whose tests throw before returning a count still exits with 1.
     */
    private long failed = 1;

    public Object start(IApplicationContext context) throws Exception {
        final Display display = PlatformUI.createDisplay();
        try {
            // Blocks in the workbench's event loop until PlatformUI.getWorkbench().close() below
            // ends it.
            PlatformUI.createAndRunWorkbench(display, new ApplicationWorkbenchAdvisor(null) {
                @Override
                public void postStartup() {
                    super.postStartup();
                    // After the workbench's own start-up events have been delivered.
                    display.timerExec(1000, new Runnable() {
                        public void run() {
                            try {
                                failed = runTests();
                            } finally {
                                // Runs even when runTests throws, so the workbench still closes;
                                // editors are closed with save set to false so that no save prompt
                                // holds up the close.
                                IWorkbenchPage page = PlatformUI.getWorkbench()
                                        .getActiveWorkbenchWindow().getActivePage();
                                if (page != null)
                                    page.closeAllEditors(false);
                                PlatformUI.getWorkbench().close();
                            }
                        }
                    });
                }
            });
        } finally {
            display.dispose();
        }
        // A failure count other than 0, e.g. 3, gives exit code 1; 0 gives EXIT_OK.
        return failed == 0 ? IApplication.EXIT_OK : Integer.valueOf(1);
    }

    private long runTests() {
        // Recorded before any test opens an editor, so that Workbench.closeOpenedEditors keeps
        // this one open.
        Workbench.startEditor = Workbench.page().getActiveEditor();
        Bundle bundle = Platform.getBundle("org.fenbevo.tests"); //$NON-NLS-1$
        List<DiscoverySelector> selectors = new ArrayList<DiscoverySelector>();
        Enumeration<URL> entries = bundle.findEntries("/org/fenbevo/tests", "*Test.class", true); //$NON-NLS-1$ //$NON-NLS-2$
        while (entries != null && entries.hasMoreElements()) {
            String path = entries.nextElement().getPath();
            // Turns the bundle path into a class name:
            // "/org/fenbevo/tests/audio/AudioNotesTest.class" loses its leading slash and ".class"
            // and becomes "org.fenbevo.tests.audio.AudioNotesTest".
            String name = path.substring(1, path.length() - ".class".length()).replace('/', '.'); //$NON-NLS-1$
            try {
                selectors.add(DiscoverySelectors.selectClass(bundle.loadClass(name)));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        // With every auto-registration off, the launcher looks up no engines or listeners through
        // ServiceLoader and runs only the JupiterTestEngine passed here.
        Launcher launcher = LauncherFactory.create(LauncherConfig.builder()
                .enableTestEngineAutoRegistration(false)
                .enableLauncherSessionListenerAutoRegistration(false)
                .enableLauncherDiscoveryListenerAutoRegistration(false)
                .enablePostDiscoveryFilterAutoRegistration(false)
                .enableTestExecutionListenerAutoRegistration(false)
                .addTestEngines(new JupiterTestEngine()).build());
        SummaryGeneratingListener listener = new SummaryGeneratingListener();
        launcher.execute(LauncherDiscoveryRequestBuilder.request().selectors(selectors).build(),
                listener);
        TestExecutionSummary summary = listener.getSummary();
        PrintWriter out = new PrintWriter(System.out, true);
        // Prints each failure with at most 30 stack-trace lines.
        summary.printFailuresTo(out, 30);
        long failures = summary.getTotalFailureCount();
        out.println(summary.getTestsSucceededCount() + " passed, " + failures + " failed"); //$NON-NLS-1$ //$NON-NLS-2$
        return failures;
    }

    public void stop() {
    }

}
