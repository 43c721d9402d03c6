// Stand-in for Aspose.Slides (not served): the members the presentation's PPTExporter calls; the
// slides are written with Apache POI.
package com.aspose.slides;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hslf.usermodel.HSLFSlideShow;
import org.apache.poi.sl.usermodel.PictureData;
import org.apache.poi.sl.usermodel.SlideShow;

/**
 * A presentation in the PowerPoint 97-2003 format (.ppt). A new one holds one empty slide.
 * Slide positions count from 1; picture ids count from 1.
 */
public class Presentation {

    private final ItemCollection<Slide> slides = new ItemCollection<Slide>();

    private final List<Picture> pictures = new ArrayList<Picture>();

    public Presentation() {
        addBodySlide();
    }

    public Slide addTitleSlide() {
        return slides.add(new Slide(true));
    }

    public Slide addBodySlide() {
        return slides.add(new Slide(false));
    }

    public Slide getSlideByPosition(int position) {
        return slides.get_Item(position - 1);
    }

    public ItemCollection<Slide> getSlides() {
        return slides;
    }

    public Pictures getPictures() {
        return new Pictures();
    }

    /**
     * Adds pictures to the presentation.
     */
    public class Pictures {

        public int add(Picture picture) {
            pictures.add(picture);
            return pictures.size();
        }

    }

    public void write(String path) {
        write(path, new HSLFSlideShow());
    }

    void write(String path, SlideShow<?, ?> show) {
        try (SlideShow<?, ?> target = show; OutputStream out = new FileOutputStream(path)) {
            List<PictureData> data = new ArrayList<PictureData>();
            for (Picture picture : pictures)
                data.add(target.addPicture(picture.data, picture.type));
            for (Slide slide : slides.items)
                slide.write(target.createSlide(), data);
            target.write(out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

}
