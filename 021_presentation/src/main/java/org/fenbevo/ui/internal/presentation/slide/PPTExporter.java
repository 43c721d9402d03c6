/*
 * Builds a PowerPoint file with Aspose Slides from a list of presentation stories. init calls
 * append to queue parts: for each story with slides, a title-slide part plus a TitlePart, then for
 * each slide whose preview image renders, a body-slide part plus an ImagePart. start sets the
 * license, creates the shared Presentation and removes its first slide. write hands that
 * Presentation to each PPTExportPart, so a SlidePart must be written before the parts that look up
 * its slide. end saves through PresentationEx when version is PPT_2007, otherwise through
 * Presentation.write.
 */
package org.fenbevo.ui.internal.presentation.slide;

import com.aspose.slides.AsposeLicenseException;
import com.aspose.slides.License;
import com.aspose.slides.Link;
import com.aspose.slides.Paragraph;
import com.aspose.slides.ParagraphCollection;
import com.aspose.slides.Picture;
import com.aspose.slides.Placeholder;
import com.aspose.slides.Portion;
import com.aspose.slides.PortionCollection;
import com.aspose.slides.Presentation;
import com.aspose.slides.PresentationEx;
import com.aspose.slides.Slide;
import com.aspose.slides.TextHolder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.fenbevo.core.Core;
import org.fenbevo.core.util.FileUtils;
import org.fenbevo.ui.internal.aspose.AsposePlugin;
import org.fenbevo.ui.wizards.ExportPart;
import org.fenbevo.ui.wizards.Exporter;
import org.fenbevo.ui.wizards.IExportPart;

public class PPTExporter extends Exporter {

    /**
     * Version codes chosen by the wizard. end compares only against PPT_2007, so every other value
     * is saved through Presentation.write.
     */
    public static final int PPT_97_2003 = 1;
    public static final int PPT_2007 = 2;
    public static final int ODP = 3;

    private static final String TEMP_PATH = "export/ppt/"; //$NON-NLS-1$
    private static final String PPTX_FILE_NAME = ".pptx"; //$NON-NLS-1$

    /**
     * Layout codes for SlidePart: title slide or body slide.
     */
    private static final int LAYOUT_TITLE = 1;
    private static final int LAYOUT_TEXT = 2;

    /**
     * Pixel size of each rendered slide preview, also used as the starting Dimension that picture
     * scales into the body placeholder.
     */
    private static final int IMAGE_WIDTH = 1080;
    private static final int IMAGE_HEIGHT = 600;

    /**
     * Base for every queued part. write(Presentation) stores pres before calling the abstract
     * write, so subclasses may use pres only inside write.
     */
    private static abstract class PPTExportPart extends ExportPart {

        protected Presentation pres;

        /**
         * Placeholder indices on a slide. Code that fills one placeholder minimizes the other
         * through 1 - position.
         */
        protected static final int SHAPE_TITLE_POSITION = 0;
        protected static final int SHAPE_BODY_POSITION = 1;

        public PPTExportPart() {
            super(null, null);
        }

        public PPTExporter getExporter() {
            return (PPTExporter) super.getExporter();
        }

        public void write(Presentation pres) {
            this.pres = pres;
            write();
        }

        protected abstract void write();

        /**
         * The link covers the first occurrence of text within the holder's text, from that index
         * for text.length() characters.
         */
        protected void setHyperlink(TextHolder holder, String text,
                String hyperlink) {
            Link link = holder.getLinks().addLink();
            link.setBegin(holder.getText().indexOf(text));
            link.setEnd(link.getBegin() + text.length());
            link.setExternalHyperlink(hyperlink);
        }

        /**
         * Adds the image to the presentation's picture collection, scales it into the placeholder
         * at position and centres a picture frame on the slide. If the image cannot be loaded, the
         * slide is left unchanged.
         */
        protected void picture(Slide slide, String imagePath, int position,
                Dimension dimen) {
            Picture pic = null;
            try {
                pic = new Picture(pres, imagePath);
            } catch (Exception e) {
                // when the image path is not right, return directly.
                return;
            }
            int picId = pres.getPictures().add(pic);
            TextHolder holder = ((TextHolder) slide.getPlaceholders()
                    .get_Item(position));
            // 1 - position selects the other placeholder: placing the picture in the body (1)
            // minimizes the title (0).
            minimizePlaceholder(slide.getPlaceholders().get_Item(1 - position));

            dimen = pictureFillShape(holder, dimen);

            // set the picture to the center of the Slide.
            int slideWidth = slide.getBackground().getWidth();
            int slideHeight = slide.getBackground().getHeight();

            // These are the frame's x and y, not its size. For example, a slide 1000 wide and a
            // picture 600 wide give x = 500 - 300 = 200.
            int picFrameWidth = slideWidth / 2 - dimen.width / 2;
            int picFrameHeight = slideHeight / 2 - dimen.height / 2;

            slide.getShapes().addPictureFrame(picId, picFrameWidth,
                    picFrameHeight, dimen.width, dimen.height);
        }

        /**
         * Scales by the longer side of the image, then lets pictureResize shrink any side that
         * still overflows. For example, holder 500x200 and image 1080x600: scale 500/1080 =
         * 0.4629629629 gives 499x277. Height 277 > 200 then gives scale 0.7220216606, resulting in
         * 360x199. The Dimension passed in is changed and returned.
         */
        private Dimension pictureFillShape(TextHolder holder, Dimension dimen) {
            int dimenWidth = dimen.width;
            int dimenHeight = dimen.height;
            int holderWidth = holder.getWidth();
            int holderHeight = holder.getHeight();

            double scale;
            if (dimenWidth > dimenHeight) {
                scale = getpictureScale(holderWidth, dimenWidth);
            } else {
                scale = getpictureScale(holderHeight, dimenHeight);
            }

            dimen.width = (int) (dimenWidth * scale);
            dimen.height = (int) (dimenHeight * scale);

            pictureResize(holder, dimen);

            return dimen;
        }

        private double getpictureScale(int shapeSize, int imgSize) {
            return getDivide(shapeSize, imgSize);
        }

        /**
         * Each check shrinks both sides by the same factor, keeping the aspect ratio. The second
         * check catches a height that is still too tall after the width fits.
         */
        private Dimension pictureResize(TextHolder holder, Dimension dimen) {
            if (dimen.width > holder.getWidth()) {
                double scale = getDivide(holder.getWidth(), dimen.width);
                dimen.width = (int) (dimen.width * scale);
                dimen.height = (int) (dimen.height * scale);
            }
            if (dimen.height > holder.getHeight()) {
                double scale = getDivide(holder.getHeight(), dimen.height);
                dimen.width = (int) (dimen.width * scale);
                dimen.height = (int) (dimen.height * scale);
            }
            return dimen;
        }

        /**
         * Divides to 10 decimal places rounding down, so the scale never exceeds the exact ratio
         * and a scaled size cast to int cannot exceed the holder. A zero divisor makes
         * BigDecimal.divide throw ArithmeticException.
         */
        private double getDivide(int value01, int value02) {
            BigDecimal val01 = new BigDecimal(value01);
            BigDecimal val02 = new BigDecimal(value02);
            return val01.divide(val02, 10, BigDecimal.ROUND_DOWN)
                    .doubleValue();
        }

        /**
         * 最小化占位符。
         * 
         * @param placeholder
         *            : 高、宽、x 坐标、y 坐标设置为 0。
         */
        protected void minimizePlaceholder(Placeholder placeholder) {
            placeholder.setWidth(0);
            placeholder.setHeight(0);
            placeholder.setX(0);
            placeholder.setY(0);
        }

    }

    /**
     * Base for text parts. It finds its placeholder on the slide created by its SlidePart within
     * the shared Presentation.
     */
    protected static abstract class ShapePart extends PPTExportPart {

        private SlidePart slide;
        private TextHolder textHolder;

        public ShapePart(SlidePart slide) {
            this.slide = slide;
        }

        protected TextHolder getTextHolder(int position) {
            TextHolder holder = (TextHolder) pres
                    .getSlideByPosition(slide.getSlideIndex()).getPlaceholders()
                    .get_Item(position);
            return holder;
        }

        /**
         * 调整框体大小, 自适应内容
         * 
         * @param holder
         * @param defaultHeight
         * @param position
         */
        protected void fitShapeToText(TextHolder holder, int defaultHeight,
                int position) {
            double aveFontSize = 0;
            ParagraphCollection paras = holder.getParagraphs();
            try {
                // Each pass lowers every portion's font height by one and refits the text. Passes
                // repeat while the holder is taller than its height before the text was set, and
                // stop once the running font average drops below 8.
                while (defaultHeight < holder.getHeight()) {
                    int paraIndex = paras.getCount();
                    for (int i = 0; i < paraIndex; i++) {
                        Paragraph para = holder.getParagraphs().get_Item(i);
                        PortionCollection ports = para.getPortions();
                        int portIndex = ports.getCount();
                        for (int j = 0; j < portIndex; j++) {
                            Portion port = ports.get_Item(j);
                            short fontSize = port.getFontHeight();
                            port.setFontHeight(--fontSize);
                            // The average is taken from the already lowered size, because fontSize
                            // was decremented before setFontHeight.
                            aveFontSize = averageFontSize(fontSize,
                                    aveFontSize);
                            holder.fitTextToShape();
                        }
                    }
                    if (aveFontSize < 8) {
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            int slideWidth = holder.getSlide().getBackground().getWidth();
            int slideHeight = holder.getSlide().getBackground().getHeight();

            // Centres the resized holder. For example, a slide 1000 wide and a holder 400 wide
            // give x = 300.
            int x = slideWidth / 2 - holder.getWidth() / 2;
            int y = slideHeight / 2 - holder.getHeight() / 2;

            holder.setX(x);
            holder.setY(y);

            minimizePlaceholder(slide.getSlide().getPlaceholders()
                    .get_Item(1 - position));
        }

        protected void setText(String text, int position) {
            try {
                textHolder = getTextHolder(position);
                // The height is read before the text is set, so the loop can shrink fonts until
                // the holder is back to its original height.
                int defaultHeight = textHolder.getHeight();
                textHolder.setText(text);
                fitShapeToText(defaultHeight, position);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void fitShapeToText(int defaultHeight, int position) {
            // Wrapping and fit-shape-to-text let the holder grow with the text first; the overload
            // then shrinks the fonts.
            textHolder.setWrapText(true);
            textHolder.setFitShapeToText(true);
            fitShapeToText(textHolder, defaultHeight, position);
        }

        /**
         * Not a true mean: each new size is averaged with the previous result, with 0.0 meaning no
         * value yet. Sizes 20, 18, 16 give 20, 19, 17.5.
         */
        private double averageFontSize(int fontSize, double aveFontSize) {
            if (aveFontSize == 0.0) {
                return fontSize;
            }
            return (aveFontSize + fontSize) / 2.0;
        }
    }

    /**
     * Adds one title or body slide to the shared Presentation. Later parts find that slide through
     * slideIndex.
     */
    protected static class SlidePart extends PPTExportPart {

        private int slideIndex;

        // TITLE or CONTENT
        private int layout;

        public SlidePart(int slideIndex, int layout) {
            this.slideIndex = slideIndex;
            this.layout = layout;
        }

        public int getSlideIndex() {
            return this.slideIndex;
        }

        /**
         * Any layout value other than the two codes adds no slide.
         */
        @Override
        protected void write() {
            if (layout == LAYOUT_TITLE) {
                pres.addTitleSlide();
            } else if (layout == LAYOUT_TEXT) {
                pres.addBodySlide();
            }
        }

        public Slide getSlide() {
            return pres.getSlideByPosition(slideIndex);
        }
    }

    /**
     * Writes the story name into the title placeholder of its title slide.
     */
    private static class TitlePart extends ShapePart {

        private String title;

        public TitlePart(String title, SlidePart slide) {
            super(slide);
            this.title = title;
        }

        @Override
        protected void write() {
            setText(this.title, SHAPE_TITLE_POSITION);
        }
    }

    /**
     * Places a rendered preview in the body placeholder of its slide, then deletes the temporary
     * image file. The file is also deleted when picture could not load it.
     */
    private static class ImagePart extends PPTExportPart {

        private String path;
        private SlidePart slide;

        public ImagePart(String path, SlidePart slide) {
            this.path = path;
            this.slide = slide;
        }

        @Override
        protected void write() {
            if (path != null) {
                Dimension size = new Dimension(IMAGE_WIDTH, IMAGE_HEIGHT);
                picture(slide.getSlide(), path, SHAPE_BODY_POSITION, size);
                new File(path).delete();
            }
        }
    }

    /**
     * Incremented before each use, so the first slide part gets index 1.
     */
    private int slideCount = 0;

    private String targetPath;

    private int version;

    private Presentation pres;

    private PresentationEx presx;

    private List<PresentationStory> stories;

    private Display display;

    public PPTExporter(List<PresentationStory> stories, String targetPath,
            int version, Display display) {
        super(null, null);
        this.targetPath = targetPath;
        this.version = version;
        // The list is copied, so later changes to the caller's list do not affect the export.
        this.stories = new ArrayList<PresentationStory>(stories);
        this.display = display;
    }

    public void init() {
        for (PresentationStory story : this.stories) {
            // Null stories and stories without slides are skipped entirely, so they get no title
            // slide either.
            if (story == null || story.getSlidesSize() <= 0) {
                continue;
            }
            appendTitle(story.getName());
            appendStory(story);
        }
    }

    private void appendTitle(String name) {
        SlidePart slidePart = appendSlide(LAYOUT_TITLE);
        append(new TitlePart(name, slidePart));
    }

    private void appendStory(PresentationStory story) {

        if (story == null || story.getSlidesSize() == 0) {
            return;
        }
        for (PresentationSlide slide : story.getSlides()) {
            appendPresentationSlide(slide);
        }
    }

    private void appendPresentationSlide(PresentationSlide slide) {
        String imagePath = generateImage(slide);
        // A slide whose preview could not be rendered gets no slide part, and slideCount stays
        // unchanged for it.
        if (imagePath == null) {
            return;
        }
        SlidePart slidePart = appendSlide(LAYOUT_TEXT);
        append(new ImagePart(imagePath, slidePart));
    }

    /**
     * @return the path of the generated preview image, or null if the
     *         generation failed
     */
    private String generateImage(final PresentationSlide slide) {
        // A random UUID under slide_ppt/ gives each preview its own temporary file.
        final String path = createTempPath();
        FileUtils.ensureFileParent(new File(path));
        // The preview is drawn on widgets, so it is made in the display's thread.
        final boolean[] success = new boolean[1];
        display.syncExec(new Runnable() {
            public void run() {
                success[0] = SlidePreviewGenerator.generate(slide, IMAGE_WIDTH,
                        IMAGE_HEIGHT, path);
            }
        });
        return success[0] ? path : null;
    }

    private String createTempPath() {
        String tempPath = Core
                .getWorkspace()
                .getTempFile(
                        "slide_ppt/" + UUID.randomUUID().toString() + ".png"); //$NON-NLS-1$ //$NON-NLS-2$
        return tempPath;
    }

    private SlidePart appendSlide(int layout) {
        SlidePart slidePart = new SlidePart(++slideCount, layout);
        append(slidePart);
        return slidePart;
    }

    @Override
    public void start(Display display, Shell shell)
            throws InvocationTargetException {
        // Order matters: the license is set before the Presentation is created, and the first
        // slide is removed before any part writes slides.
        super.start(display, shell);
        setLicense();
        try {
            pres = new Presentation();
        } catch (IllegalArgumentException e) {
            // Retry with the English locale if the current locale is rejected.
            Locale.setDefault(new Locale("en"));
            pres = new Presentation();
        }
        // Drops the slide at item 0 of the new Presentation, so the file begins with the first
        // queued slide.
        removeFirstSlide();
    }

    /**
     * The license is read from AsposePlugin's bytes. A license failure is only printed and the
     * export continues.
     */
    private void setLicense() {
        try {
            new License()
                    .setLicense(new ByteArrayInputStream(AsposePlugin
                            .getAsposeLicense()));
        } catch (AsposeLicenseException e) {
            e.printStackTrace();
        }
    }

    private void removeFirstSlide() {
        if (pres != null) {
            Slide slide = pres.getSlides().get_Item(0);
            pres.getSlides().remove(slide);
        }

    }

    @Override
    protected void write(IProgressMonitor monitor, IExportPart part)
            throws InvocationTargetException, InterruptedException {
        // Parts that are not PPTExportPart instances are ignored.
        if (part instanceof PPTExportPart) {
            ((PPTExportPart) part).write(pres);
        }
    }

    @Override
    public void end() throws InvocationTargetException {
        // PPT_2007 wraps the finished Presentation in a PresentationEx to write it. The file is
        // written before super.end runs.
        if (version == PPT_2007) {
            presx = new PresentationEx(pres);
            presx.write(targetPath);
        } else {
            pres.write(targetPath);
        }
        super.end();
    }

    /**
     * Joins the workspace temp directory for export/ppt/ with the given id.
     */
    private String getTempPath(String id) {
        return Core.getWorkspace().getTempDir(TEMP_PATH) + id;
    }

}
