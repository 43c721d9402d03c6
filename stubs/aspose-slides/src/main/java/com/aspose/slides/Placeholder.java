// Stand-in for Aspose.Slides (not served): the members the presentation's PPTExporter calls; the
// slides are written with Apache POI.
package com.aspose.slides;

/**
 * A placeholder of a slide, placed in points.
 */
public class Placeholder {

    int x, y, width, height;

    Placeholder(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

}
