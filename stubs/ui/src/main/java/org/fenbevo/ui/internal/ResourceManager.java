// Host stand-in: the resource manager of the host's mind-map UI.
package org.fenbevo.ui.internal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.fenbevo.core.Core;
import org.fenbevo.core.marker.IMarkerSheet;
import org.fenbevo.core.plain.StyleSheet;
import org.fenbevo.core.style.IStyle;
import org.fenbevo.core.style.IStyleSheet;
import org.fenbevo.ui.mindmap.IResourceManager;

/**
 * The system styles and themes come from the files styles/systemStyles.xml and
 * styles/systemThemes.xml of this bundle; the user's ones are kept in userStyles.xml and
 * userThemes.xml in the bundle's state location.
 */
public class ResourceManager implements IResourceManager {

    private static final String SYSTEM = "system"; //$NON-NLS-1$

    private static final String USER = "user"; //$NON-NLS-1$

    private IStyleSheet systemStyleSheet = null;

    private IStyleSheet systemThemeSheet = null;

    private IStyleSheet userStyleSheet = null;

    private IStyleSheet userThemeSheet = null;

    private final ListenerList<Runnable> saveListeners = new ListenerList<Runnable>();

    public IMarkerSheet getSystemMarkerSheet() {
        return Core.getSystemMarkerSheet();
    }

    public synchronized IStyleSheet getSystemStyleSheet() {
        if (systemStyleSheet == null)
            systemStyleSheet = loadSystemSheet("styles/systemStyles.xml"); //$NON-NLS-1$
        return systemStyleSheet;
    }

    public synchronized IStyleSheet getSystemThemeSheet() {
        if (systemThemeSheet == null)
            systemThemeSheet = loadSystemSheet("styles/systemThemes.xml"); //$NON-NLS-1$
        return systemThemeSheet;
    }

    public synchronized IStyleSheet getUserStyleSheet() {
        if (userStyleSheet == null)
            userStyleSheet = loadUserSheet(getUserFile("userStyles.xml")); //$NON-NLS-1$
        return userStyleSheet;
    }

    public synchronized IStyleSheet getUserThemeSheet() {
        if (userThemeSheet == null)
            userThemeSheet = loadUserSheet(getUserFile("userThemes.xml")); //$NON-NLS-1$
        return userThemeSheet;
    }

    public void saveUserStyleSheet() {
        save(getUserStyleSheet(), getUserFile("userStyles.xml")); //$NON-NLS-1$
    }

    public void saveUserThemeSheet() {
        save(getUserThemeSheet(), getUserFile("userThemes.xml")); //$NON-NLS-1$
    }

    /**
     * The listener runs after each save of a user sheet.
     */
    public void addSaveListener(Runnable listener) {
        saveListeners.add(listener);
    }

    public void removeSaveListener(Runnable listener) {
        saveListeners.remove(listener);
    }

    public IStyle getBlankTheme() {
        return getSystemThemeSheet().findStyle("blankTheme"); //$NON-NLS-1$
    }

    public IStyle getDefaultTheme() {
        return getSystemThemeSheet().findStyle("defaultTheme"); //$NON-NLS-1$
    }

    public String toResourceURI(IStyle style) {
        IStyleSheet sheet = style.getOwnedStyleSheet();
        String place = null;
        if (sheet == getSystemStyleSheet() || sheet == getSystemThemeSheet())
            place = SYSTEM;
        else if (sheet == getUserStyleSheet() || sheet == getUserThemeSheet())
            place = USER;
        if (place == null)
            return null;
        return ("theme".equals(style.getType()) ? "theme:" : "style:") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                + place + "/" + style.getId(); //$NON-NLS-1$
    }

    public Object findResource(String uri) {
        if (uri == null)
            return null;
        boolean theme = uri.startsWith("theme:"); //$NON-NLS-1$
        if (!theme && !uri.startsWith("style:")) //$NON-NLS-1$
            return null;
        String[] segments = uri.substring(uri.indexOf(':') + 1).split("/"); //$NON-NLS-1$
        if (segments.length != 2)
            return null;
        IStyleSheet sheet = null;
        if (SYSTEM.equals(segments[0]))
            sheet = theme ? getSystemThemeSheet() : getSystemStyleSheet();
        else if (USER.equals(segments[0]))
            sheet = theme ? getUserThemeSheet() : getUserStyleSheet();
        return sheet == null ? null : sheet.findStyle(segments[1]);
    }

    private static IStyleSheet loadSystemSheet(String path) {
        try {
            InputStream input = FileLocator.openStream(MindMapUIPlugin.getDefault().getBundle(),
                    new Path(path), false);
            try {
                return Core.getStyleSheetBuilder().loadFromStream(input);
            } finally {
                input.close();
            }
        } catch (Exception e) {
            log("Cannot read " + path, e); //$NON-NLS-1$
            return Core.getStyleSheetBuilder().createStyleSheet();
        }
    }

    private static File getUserFile(String name) {
        return MindMapUIPlugin.getDefault().getStateLocation().append(name).toFile();
    }

    private static IStyleSheet loadUserSheet(File file) {
        if (file.exists()) {
            try {
                return Core.getStyleSheetBuilder().loadFromFile(file);
            } catch (Exception e) {
                log("Cannot read " + file, e); //$NON-NLS-1$
            }
        }
        return Core.getStyleSheetBuilder().createStyleSheet();
    }

    private void save(IStyleSheet sheet, File file) {
        try {
            OutputStream output = new FileOutputStream(file);
            try {
                ((StyleSheet) sheet).save(output);
            } finally {
                output.close();
            }
        } catch (Exception e) {
            log("Cannot save " + file, e); //$NON-NLS-1$
        }
        for (Runnable listener : saveListeners) {
            listener.run();
        }
    }

    private static void log(String message, Exception e) {
        ILog.of(MindMapUIPlugin.getDefault().getBundle()).log(
                new Status(IStatus.ERROR, MindMapUIPlugin.PLUGIN_ID, message, e));
    }

}
