// Host stand-in: draws the figure of an export source into an image.
package org.fenbevo.ui.mindmap;

import java.io.File;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.SWTGraphics;
import org.eclipse.draw2d.ScaledGraphics;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.widgets.Display;
import org.fenbevo.core.IWorkbook;
import org.fenbevo.ui.util.ImageFormat;

public class MindMapImageExporter {

    private Display display;

    private MindMapViewerExportSourceProvider sourceProvider = null;

    private int width = 0;

    private int height = 0;

    private ImageFormat imageFormat = ImageFormat.PNG;

    private File targetFile = null;

    public MindMapImageExporter(Display display) {
        this.display = display;
    }

    public void setSourceProvider(MindMapViewerExportSourceProvider sourceProvider) {
        this.sourceProvider = sourceProvider;
    }

    /**
     * The source area is drawn scaled to fit the width and height, keeping its proportions, and
     * centred; that is the one way (1) of resizing here.
     */
    public void setResize(int way, int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * The workbook whose resources the figures show; the stand-in's figures show none.
     */
    public void setTargetWorkbook(IWorkbook workbook) {
    }

    public void setImageFormat(ImageFormat imageFormat) {
        this.imageFormat = imageFormat;
    }

    public void setTargetFile(File targetFile) {
        this.targetFile = targetFile;
    }

    /**
     * Draws the source into a new image and writes it to the target file in the image format.
     */
    public void export() {
        Image image = createImage();
        try {
            export(image);
            ImageLoader loader = new ImageLoader();
            loader.data = new ImageData[] { image.getImageData() };
            loader.save(targetFile.getAbsolutePath(), imageFormat.getSWTFormat());
        } finally {
            image.dispose();
        }
    }

    public Image createImage() {
        return new Image(display, width, height);
    }

    public void export(Image image) {
        Rectangle area = sourceProvider.getSourceArea();
        org.eclipse.swt.graphics.Rectangle bounds = image.getBounds();
        double scale = Math.min((double) bounds.width / area.width,
                (double) bounds.height / area.height);
        GC gc = new GC(image);
        SWTGraphics graphics = new SWTGraphics(gc);
        graphics.setBackgroundColor(ColorConstants.white);
        graphics.fillRectangle(0, 0, bounds.width, bounds.height);
        graphics.translate((int) ((bounds.width - area.width * scale) / 2),
                (int) ((bounds.height - area.height * scale) / 2));
        ScaledGraphics scaled = new ScaledGraphics(graphics);
        scaled.scale(scale);
        scaled.translate(-area.x, -area.y);
        sourceProvider.getContents().paint(scaled);
        scaled.dispose();
        graphics.dispose();
        gc.dispose();
    }

}
