package org.fenbevo.ui.internal.presentation.slide;

import org.eclipse.draw2d.geometry.Rectangle;
import org.fenbevo.ui.mindmap.MindMapExportViewer;
import org.fenbevo.ui.mindmap.MindMapViewerExportSourceProvider;

/**
 * Exports only a slide: the figures outside it are filtered out of the export viewer, and the
 * area is the slide's.
 */
public class PresentationExportSourceProvider extends MindMapViewerExportSourceProvider {

    private static final int MARGIN = 20;

    private final Rectangle slideArea;

    public PresentationExportSourceProvider(MindMapExportViewer viewer, PresentationSlide slide) {
        super(viewer, MARGIN);
        new SlideFilter(viewer).show(slide);
        slideArea = new SlideBoundsCalculator(viewer).getSlideBounds(slide);
    }

    @Override
    public Rectangle getSourceArea() {
        return slideArea.getExpanded(MARGIN, MARGIN);
    }

}
