// Stand-in for Aspose.Slides (not served): the members the presentation's PPTExporter calls; the
// slides are written with Apache POI.
package com.aspose.slides;

/**
 * The paragraphs of a text holder.
 */
public class ParagraphCollection extends ItemCollection<Paragraph> {
}
