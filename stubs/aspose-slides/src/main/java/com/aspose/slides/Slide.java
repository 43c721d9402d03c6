// Stand-in for Aspose.Slides (not served): the members the presentation's PPTExporter calls; the
// slides are written with Apache POI.
package com.aspose.slides;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.sl.usermodel.PictureData;

/**
 * A slide of 720 x 540 points with two text placeholders: a title slide's title and subtitle, or
 * a body slide's title and body. Picture frames name a picture of the presentation by its id.
 */
public class Slide {

    private final ItemCollection<Placeholder> placeholders = new ItemCollection<Placeholder>();

    private final List<int[]> pictureFrames = new ArrayList<int[]>();

    Slide(boolean title) {
        if (title) {
            placeholders.add(new TextHolder(this, 54, 168, 612, 116, 44));
            placeholders.add(new TextHolder(this, 108, 306, 504, 138, 32));
        } else {
            placeholders.add(new TextHolder(this, 36, 22, 648, 90, 44));
            placeholders.add(new TextHolder(this, 36, 126, 648, 356, 32));
        }
    }

    public ItemCollection<Placeholder> getPlaceholders() {
        return placeholders;
    }

    public Background getBackground() {
        return new Background();
    }

    public Shapes getShapes() {
        return new Shapes();
    }

    /**
     * The slide's background, as large as the slide.
     */
    public static class Background {

        public int getWidth() {
            return 720;
        }

        public int getHeight() {
            return 540;
        }

    }

    /**
     * Adds shapes to the slide.
     */
    public class Shapes {

        public void addPictureFrame(int pictureId, int x, int y, int width, int height) {
            pictureFrames.add(new int[] { pictureId, x, y, width, height });
        }

    }

    void write(org.apache.poi.sl.usermodel.Slide<?, ?> target, List<PictureData> pictures) {
        for (Placeholder placeholder : placeholders.items) {
            TextHolder holder = (TextHolder) placeholder;
            if (holder.width > 0 && holder.height > 0 && holder.getText().length() > 0)
                holder.write(target.createTextBox());
        }
        for (int[] frame : pictureFrames)
            target.createPicture(pictures.get(frame[0] - 1)).setAnchor(
                    new Rectangle2D.Double(frame[1], frame[2], frame[3], frame[4]));
    }

}
