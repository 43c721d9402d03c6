package org.fenbevo.ui.internal.taskinfo;

import org.eclipse.swt.graphics.Color;
import org.fenbevo.core.ITopic;
import org.fenbevo.gef.command.ICommandStack;

/**
 * What the sections of the task info viewer read from the viewer that hosts them.
 */
public interface ITaskInfoViewer {

    /**
     * The topic whose task info is shown, or null when there is none.
     */
    ITopic getTask();

    /**
     * The stack that runs the sections' edits, or null when editing is not possible.
     */
    ICommandStack getCommandStack();

    /**
     * The colour of values that are calculated or missing rather than stored.
     */
    Color getInvalidForeground();

    /**
     * The colour of values that the task stores.
     */
    Color getValidForeground();

}
