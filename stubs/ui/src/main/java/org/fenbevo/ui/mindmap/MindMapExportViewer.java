// Host stand-in: the mind-map UI of org.fenbevo.ui.
package org.fenbevo.ui.mindmap;

import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.fenbevo.gef.util.Properties;
import org.fenbevo.ui.internal.mindmap.MindMapViewer;

/**
 * A mind-map viewer made only to be exported: its control lies on the provider's invisible shell,
 * laid out at once, and disposing the control disposes that shell.
 */
public class MindMapExportViewer extends MindMapViewer {

    /**
     * @param properties
     *            the viewer's properties, or <code>null</code>
     */
    public MindMapExportViewer(IShellProvider shellProvider, Object input, Properties properties) {
        setProperties(properties);
        final Shell shell = shellProvider.getShell();
        Control control = createControl(shell);
        control.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                shell.dispose();
            }
        });
        control.setSize(800, 600);
        setInput(input);
    }

}
