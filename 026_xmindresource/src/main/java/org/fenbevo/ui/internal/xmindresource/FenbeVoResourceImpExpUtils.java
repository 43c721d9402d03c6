package org.fenbevo.ui.internal.xmindresource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IStatus;
import org.fenbevo.core.Core;
import org.fenbevo.core.internal.gallery.IGalleryGroup;
import org.fenbevo.core.internal.gallery.IGalleryItem;
import org.fenbevo.core.marker.IMarker;
import org.fenbevo.core.marker.IMarkerGroup;
import org.fenbevo.core.marker.IMarkerResource;
import org.fenbevo.core.marker.IMarkerSheet;
import org.fenbevo.core.style.IStyle;
import org.fenbevo.core.style.IStyleSheet;
import org.fenbevo.core.util.FileUtils;
import org.fenbevo.ui.mindmap.ITemplate;
import org.fenbevo.ui.xmindresource.FenbeVoResourcePlugin;

/**
 * Writes resource bundles (.xrb) and unpacks them and marker packages (.xmp). A resource bundle
 * is a zip of themes/styles.xml (the themes in "master-styles"), templates/&lt;name&gt;.fenbevo,
 * the clip art images in cliparts/ and markers/markerSheet.xml with the marker images beside it.
 * A marker package is a zip of markerSheet.xml with the marker images beside it.
 */
public class FenbeVoResourceImpExpUtils {

    private FenbeVoResourceImpExpUtils() {
    }

    /**
     * Writes the themes (IStyle), templates (ITemplate), clip art groups (IGalleryGroup) and
     * marker groups (IMarkerGroup) to a resource bundle at the path.
     * 
     * @return IStatus.OK, or IStatus.ERROR when the bundle could not be written
     */
    public static int exportResourceBundle(List<Object> elements, String targetPath) {
        IStyleSheet themes = Core.getStyleSheetBuilder().createStyleSheet();
        IMarkerSheet markers = Core.getMarkerSheetBuilder().createMarkerSheet(null);
        boolean hasThemes = false;
        boolean hasMarkers = false;
        Set<String> entryNames = new HashSet<String>();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(targetPath))) {
            for (Object element : elements) {
                if (element instanceof IStyle) {
                    themes.addStyle(themes.importStyle((IStyle) element), "master-styles"); //$NON-NLS-1$
                    hasThemes = true;
                } else if (element instanceof ITemplate) {
                    ITemplate template = (ITemplate) element;
                    putEntry(zip, entryNames, "templates/" + template.getName() + ".fenbevo", //$NON-NLS-1$ //$NON-NLS-2$
                            Files.newInputStream(Paths.get(template.getSourceWorkbookURI())));
                } else if (element instanceof IGalleryGroup) {
                    for (IGalleryItem item : ((IGalleryGroup) element).getItems()) {
                        URL url = item.getURL();
                        if (url != null)
                            putEntry(zip, entryNames, "cliparts/" //$NON-NLS-1$
                                    + new File(url.getPath()).getName(), url.openStream());
                    }
                } else if (element instanceof IMarkerGroup) {
                    markers.importGroup((IMarkerGroup) element);
                    for (IMarker marker : ((IMarkerGroup) element).getMarkers()) {
                        IMarkerResource resource = marker.getResource();
                        if (resource != null)
                            putEntry(zip, entryNames, "markers/" + marker.getResourcePath(), //$NON-NLS-1$
                                    resource.getInputStream());
                    }
                    hasMarkers = true;
                }
            }
            if (hasThemes) {
                zip.putNextEntry(new ZipEntry("themes/styles.xml")); //$NON-NLS-1$
                themes.save(zip);
                zip.closeEntry();
            }
            if (hasMarkers) {
                zip.putNextEntry(new ZipEntry("markers/markerSheet.xml")); //$NON-NLS-1$
                markers.save(zip);
                zip.closeEntry();
            }
            return IStatus.OK;
        } catch (IOException e) {
            FenbeVoResourcePlugin.getDefault().getLog().error(
                    "Cannot export resources to " + targetPath, e); //$NON-NLS-1$
            return IStatus.ERROR;
        }
    }

    /**
     * Writes the stream under the name, or under the name with a number when it is taken.
     */
    private static void putEntry(ZipOutputStream zip, Set<String> entryNames, String name,
            InputStream in) throws IOException {
        String entryName = name;
        for (int i = 2; !entryNames.add(entryName); i++) {
            int dot = name.lastIndexOf('.');
            entryName = name.substring(0, dot) + ' ' + i + name.substring(dot);
        }
        try (InputStream input = in) {
            zip.putNextEntry(new ZipEntry(entryName));
            input.transferTo(zip);
            zip.closeEntry();
        }
    }

    /**
     * Unpacks the resource bundle at the path into its special folder.
     * 
     * @return IStatus.OK, or IStatus.ERROR when it is no readable zip
     */
    public static int createTempDiretoryHasUnZipResource(String sourcePath) {
        return unzip(sourcePath);
    }

    /**
     * Unpacks the marker package at the path into its special folder.
     * 
     * @return IStatus.OK, or IStatus.ERROR when it is no readable zip
     */
    public static int createTempDiretoryHasUnZipMarkerPackage(String sourcePath) {
        return unzip(sourcePath);
    }

    /**
     * The folder that the file at the path is unpacked into, in the plug-in's state location.
     */
    public static File getSpecialDir(String sourcePath) {
        return FenbeVoResourcePlugin.getDefault().getStateLocation().append("unzipped") //$NON-NLS-1$
                .append(Integer.toHexString(new File(sourcePath).getAbsolutePath().hashCode()))
                .toFile();
    }

    private static int unzip(String sourcePath) {
        File dir = getSpecialDir(sourcePath);
        FileUtils.delete(dir);
        FileUtils.ensureDirectory(dir);
        int count = 0;
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(sourcePath))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
                File file = new File(dir, entry.getName());
                if (entry.isDirectory() || !file.getCanonicalPath()
                        .startsWith(dir.getCanonicalPath() + File.separator))
                    continue;
                FileUtils.ensureDirectory(file.getParentFile());
                Files.copy(zip, file.toPath());
                count++;
            }
        } catch (IOException e) {
            return IStatus.ERROR;
        }
        return count > 0 ? IStatus.OK : IStatus.ERROR;
    }

}
