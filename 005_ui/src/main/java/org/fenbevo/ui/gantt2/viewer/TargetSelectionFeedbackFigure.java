/*
 * A glow feedback figure in the dummy target-selection color around a host figure; the host is
 * null after the no-argument constructor.
 */
package org.fenbevo.ui.gantt2.viewer;

import org.eclipse.draw2d.IFigure;
import org.fenbevo.ui.gantt2.gefext.GlowFeedbackFigure;

public class TargetSelectionFeedbackFigure extends GlowFeedbackFigure {

    public TargetSelectionFeedbackFigure(IFigure host) {
        setForegroundColor(Colors.dummyTargetSelection());
        setHost(host);
    }

    public TargetSelectionFeedbackFigure() {
        this(null);
    }

}
