package org.fenbevo.ui.internal.presentation.slide;

import org.fenbevo.ui.internal.mindmap.MindMapViewer;

/**
 * The mind-map viewer of a story page, on which PresentationSlideModeService shows one slide at a
 * time.
 */
public class PresentationSlideViewer extends MindMapViewer {

}
