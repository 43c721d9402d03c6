// Host stand-in: the workbook model of org.fenbevo.core.
package org.fenbevo.core;

/**
 * The image that a topic shows above its title.
 */
public interface IImage {

    /**
     * @return the path of the image file, or <code>null</code> when the topic has no image
     */
    String getSource();

    /**
     * Fires the core event "imageSource" on the topic when the source changes.
     */
    void setSource(String source);

}
