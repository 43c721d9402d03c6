// Host stand-in: the feedback service of the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef.service;

/**
 * Shows feedbacks in a viewer's feedback layer.
 */
public interface IFeedbackService {

    void addFeedback(IFeedback feedback);

    void removeFeedback(IFeedback feedback);

}
