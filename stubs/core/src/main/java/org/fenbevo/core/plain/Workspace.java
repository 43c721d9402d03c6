// Host stand-in: the workbook model of org.fenbevo.core.
package org.fenbevo.core.plain;

import java.io.File;

import org.eclipse.core.runtime.Platform;
import org.fenbevo.core.IWorkspace;

/**
 * Temporary folders under the system's temporary folder; the program's data in its instance
 * location (-data).
 */
public class Workspace implements IWorkspace {

    public String getTempDir(String name) {
        File dir = new File(System.getProperty("java.io.tmpdir"), "fenbevo/" + name); //$NON-NLS-1$ //$NON-NLS-2$
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    public String getTempFile(String name) {
        return new File(System.getProperty("java.io.tmpdir"), "fenbevo/" + name) //$NON-NLS-1$
                .getAbsolutePath();
    }

    public String getAbsolutePath(String path) {
        return new File(Platform.getInstanceLocation().getURL().getFile(), path)
                .getAbsolutePath();
    }

}
