// Stand-in for Aspose.Slides (not served): the members the presentation's PPTExporter calls; the
// slides are written with Apache POI.
package com.aspose.slides;

/**
 * The portions of a paragraph: runs of text with one font height each.
 */
public class PortionCollection extends ItemCollection<Portion> {
}
