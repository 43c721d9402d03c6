/*
 * Renders a PNG image of the sheet that owns a slide's parent element, using an off-screen mind
 * map viewer and an image exporter. One path writes a 360 by 200 image to a workspace temp file,
 * copies it into the workbook's manifest as an attachment, and returns a "file-entry" resource
 * reference to it. regeneratePreview then swaps that reference in for the slide's old one, both on
 * the slide and in the element's extension. The other path writes an image of caller-chosen size
 * straight to a given path. In both paths the viewer's control is disposed right after export.
 */
package org.fenbevo.ui.internal.presentation.slide;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

import org.eclipse.swt.widgets.Display;
import org.fenbevo.core.Core;
import org.fenbevo.core.IAdaptable;
import org.fenbevo.core.IBoundary;
import org.fenbevo.core.IFileEntry;
import org.fenbevo.core.IManifest;
import org.fenbevo.core.IRelationship;
import org.fenbevo.core.IResourceRef;
import org.fenbevo.core.ISheet;
import org.fenbevo.core.ISummary;
import org.fenbevo.core.ITopic;
import org.fenbevo.core.IWorkbook;
import org.fenbevo.core.IWorkbookExtension;
import org.fenbevo.ui.internal.presentation.Presentation;
import org.fenbevo.ui.mindmap.GhostShellProvider;
import org.fenbevo.ui.mindmap.MindMap;
import org.fenbevo.ui.mindmap.MindMapExportViewer;
import org.fenbevo.ui.mindmap.MindMapImageExporter;
import org.fenbevo.ui.mindmap.MindMapViewerExportSourceProvider;
import org.fenbevo.ui.util.ImageFormat;

public class SlidePreviewGenerator {

    private SlidePreviewGenerator() {
    }

    /**
     * When generation returns null, the slide and the extension keep their old reference.
     * Otherwise the old reference is removed from the extension before the new one is stored on
     * the slide and registered, so the extension holds only the current preview.
     */
    public static void regeneratePreview(PresentationSlide slide) {
        IResourceRef newRef = generate(slide);
        if (newRef == null)
            return;

        IWorkbookExtension ext = slide.getElement().getExtension();
        IResourceRef oldRef = slide.getResourceRef();
        if (oldRef != null) {
            ext.removeResourceRef(oldRef);
        }
        slide.setResourceRef(newRef);
        if (newRef != null) {
            ext.addResourceRef(newRef);
        }
    }

    /**
     * Returns null in two cases: the slide's parent is not a topic, boundary, relationship or
     * summary, or copying the temp image into the workbook fails.
     */
    public static IResourceRef generate(PresentationSlide slide) {
        IAdaptable parent = slide.getParent();
        ISheet ownedSheet = getOwnedSheet(parent);
        if (ownedSheet == null)
            return null;

        File temp = createTempFile();
        MindMapExportViewer viewer = new MindMapExportViewer(
                new GhostShellProvider(null), new MindMap(ownedSheet), null);
        MindMapImageExporter exporter = createImageExporter(
                createProvider(slide, viewer), temp);
        exporter.export();
        // The viewer exists only to feed the exporter, so its control is disposed as soon as the
        // export call returns.
        viewer.getControl().dispose();

        IWorkbook wb = slide.getOwnedWorkbook();
        IFileEntry entry = createFileEntry(wb, temp);
        if (entry == null)
            return null;

        // The reference points at the manifest entry's path inside the workbook, not at the temp
        // file on disk.
        return wb.createResourceRef("file-entry", entry.getPath()); //$NON-NLS-1$
    }

    /**
     * Only these four element types are asked for their sheet. Any other object yields null, and
     * so does null, because instanceof is false for null.
     */
    private static ISheet getOwnedSheet(IAdaptable object) {
        if (object instanceof ITopic)
            return ((ITopic) object).getOwnedSheet();
        if (object instanceof IBoundary)
            return ((IBoundary) object).getOwnedSheet();
        if (object instanceof IRelationship)
            return ((IRelationship) object).getOwnedSheet();
        if (object instanceof ISummary)
            return ((ISummary) object).getOwnedSheet();
        return null;
    }

    private static MindMapImageExporter createImageExporter(
            MindMapViewerExportSourceProvider provider, File temp) {
        MindMapImageExporter exporter = new MindMapImageExporter(Display
                .getDefault());
        exporter.setSourceProvider(provider);
        exporter.setImageFormat(ImageFormat.PNG);
        // The output size here is fixed at 360 by 200; the overload further down takes width and
        // height from its caller instead.
        exporter.setResize(1, 360, 200);
        exporter.setTargetFile(temp);
        return exporter;
    }

    /**
     * If File.createTempFile throws, for example because the directory cannot be written, the
     * fallback is a path named slide_ followed by the current year, month, day, hour, minute and
     * second. That fallback file is not created here, and two calls within the same second get the
     * same name.
     */
    private static File createTempFile() {
        String tempDir = Core.getWorkspace().getTempDir("slide"); //$NON-NLS-1$
        File temp;
        try {
            temp = File.createTempFile("slide", ".png", new File(tempDir)); //$NON-NLS-1$ //$NON-NLS-2$
        } catch (IOException e) {
            temp = new File(
                    tempDir,
                    String.format(
                            "slide_%1$tY%1$tm%1$td%1$tH%1$tM%1$tS.png", Calendar.getInstance())); //$NON-NLS-1$
        }
        return temp;
    }

    private static MindMapViewerExportSourceProvider createProvider(
            PresentationSlide slide, MindMapExportViewer viewer) {
        return new PresentationExportSourceProvider(viewer, slide);
    }

    /**
     * An IOException during the copy is logged together with the temp file's absolute path, and
     * null is returned so that generate gives up.
     */
    private static IFileEntry createFileEntry(IWorkbook workbook, File tempFile) {
        IManifest manifest = workbook.getManifest();
        IFileEntry entry = null;
        try {
            entry = manifest.createAttachmentFromFilePath(tempFile
                    .getAbsolutePath());
        } catch (IOException e) {
            Presentation
                    .log(e,
                            "Error occurred while copying temp file into workbook: " //$NON-NLS-1$
                            + tempFile.getAbsolutePath());
            return null;
        }
        return entry;
    }

    /**
     * Unlike the no-size generate, nothing is attached to the workbook here; the image is left at
     * path for the caller. The result is false only when no owning sheet is found, and true once
     * export has run.
     */
    public static boolean generate(PresentationSlide slide, int width,
            int height, String path) {
        IAdaptable parent = slide.getParent();
        ISheet ownedSheet = getOwnedSheet(parent);
        if (ownedSheet == null)
            return false;

        File temp = new File(path);
        MindMapExportViewer viewer = new MindMapExportViewer(
                new GhostShellProvider(null), new MindMap(ownedSheet), null);
        MindMapImageExporter exporter = createImageExporter(
                createProvider(slide, viewer), temp, width, height);
        exporter.export();
        viewer.getControl().dispose();
        return true;
    }

    /**
     * Same setup as the fixed-size createImageExporter, except the resize bounds come from width
     * and height.
     */
    private static MindMapImageExporter createImageExporter(
            MindMapViewerExportSourceProvider provider, File temp, int width,
            int height) {
        MindMapImageExporter exporter = new MindMapImageExporter(Display
                .getDefault());
        exporter.setSourceProvider(provider);
        exporter.setImageFormat(ImageFormat.PNG);
        exporter.setResize(1, width, height);
        exporter.setTargetFile(temp);
        return exporter;
    }
}
