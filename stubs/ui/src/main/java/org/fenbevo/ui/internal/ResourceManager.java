// Host stand-in: the resource manager of the host's mind-map UI.
package org.fenbevo.ui.internal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.Path;
import org.fenbevo.core.Core;
import org.fenbevo.core.internal.dom.MarkerResourceProvider;
import org.fenbevo.core.io.DirectoryStorage;
import org.fenbevo.core.marker.IMarkerSheet;
import org.fenbevo.core.plain.StyleSheet;
import org.fenbevo.core.style.IStyle;
import org.fenbevo.core.style.IStyleSheet;
import org.fenbevo.ui.mindmap.IResourceManager;
import org.fenbevo.ui.mindmap.ITemplate;
import org.fenbevo.ui.util.Logger;

/**
 * The system styles and themes come from the files styles/systemStyles.xml and
 * styles/systemThemes.xml of this bundle; the user's ones are kept in userStyles.xml and
 * userThemes.xml in the bundle's state location, the user's templates as the workbook files of
 * its folder "templates" and the user's markers in "markers/markerSheet.xml" with their images
 * beside it.
 */
public class ResourceManager implements IResourceManager {

    private static final String SYSTEM = "system"; //$NON-NLS-1$

    private static final String USER = "user"; //$NON-NLS-1$

    private IStyleSheet systemStyleSheet = null;

    private IStyleSheet systemThemeSheet = null;

    private IStyleSheet userStyleSheet = null;

    private IStyleSheet userThemeSheet = null;

    private IMarkerSheet userMarkerSheet = null;

    private final ListenerList<Runnable> saveListeners = new ListenerList<Runnable>();

    private static final String TEMPLATE_EXTENSION = ".fenbevo"; //$NON-NLS-1$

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

    public List<ITemplate> getUserTemplates() {
        List<ITemplate> templates = new ArrayList<ITemplate>();
        File[] files = getUserFile("templates").listFiles(); //$NON-NLS-1$
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (file.getName().endsWith(TEMPLATE_EXTENSION))
                    templates.add(toTemplate(file));
            }
        }
        return templates;
    }

    private static ITemplate toTemplate(File file) {
        String name = file.getName();
        return new ClonedTemplate(file.toURI(), name.substring(0, name.length()
                - TEMPLATE_EXTENSION.length()));
    }

    public ITemplate addUserTemplate(ITemplate template) throws IOException {
        File dir = getUserFile("templates"); //$NON-NLS-1$
        dir.mkdirs();
        File target = new File(dir, template.getName() + TEMPLATE_EXTENSION);
        for (int i = 2; target.exists(); i++) {
            target = new File(dir, template.getName() + ' ' + i + TEMPLATE_EXTENSION);
        }
        Files.copy(Paths.get(template.getSourceWorkbookURI()), target.toPath());
        return toTemplate(target);
    }

    public synchronized IMarkerSheet getUserMarkerSheet() {
        if (userMarkerSheet == null) {
            File dir = getUserFile("markers"); //$NON-NLS-1$
            DirectoryStorage storage = new DirectoryStorage(dir);
            MarkerResourceProvider provider = new MarkerResourceProvider(
                    storage.getInputSource(), storage.getOutputTarget());
            File file = new File(dir, "markerSheet.xml"); //$NON-NLS-1$
            if (file.exists()) {
                try {
                    userMarkerSheet = Core.getMarkerSheetBuilder().loadFromFile(file, provider);
                } catch (Exception e) {
                    Logger.log(e, "Cannot read " + file); //$NON-NLS-1$
                }
            }
            if (userMarkerSheet == null)
                userMarkerSheet = Core.getMarkerSheetBuilder().createMarkerSheet(provider);
        }
        return userMarkerSheet;
    }

    public void saveUserMarkerSheet() {
        File file = new File(getUserFile("markers"), "markerSheet.xml"); //$NON-NLS-1$ //$NON-NLS-2$
        file.getParentFile().mkdirs();
        try (OutputStream output = new FileOutputStream(file)) {
            getUserMarkerSheet().save(output);
        } catch (Exception e) {
            Logger.log(e, "Cannot save " + file); //$NON-NLS-1$
        }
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
            Logger.log(e, "Cannot read " + path); //$NON-NLS-1$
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
                Logger.log(e, "Cannot read " + file); //$NON-NLS-1$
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
            Logger.log(e, "Cannot save " + file); //$NON-NLS-1$
        }
        for (Runnable listener : saveListeners) {
            listener.run();
        }
    }

}
