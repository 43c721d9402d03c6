/*
 * Maps each timeline model object to a part: a Tick gives a TimelineTickPart, a DateRange gives a
 * TimelineSectionPart, and any other object, such as the viewer, gives a TimelinePart.
 */
package org.fenbevo.ui.gantt2.viewer;

import org.fenbevo.gef.part.IPart;
import org.fenbevo.gef.part.IPartFactory;

public class TimelinePartFactory implements IPartFactory {

    public static final TimelinePartFactory DEFAULT = new TimelinePartFactory();

    public IPart createPart(IPart context, Object model) {
        if (model instanceof Tick) {
            return new TimelineTickPart(model);
        }
        if (model instanceof DateRange) {
            return new TimelineSectionPart(model);
        }
        return new TimelinePart(model);
    }

}
