/*
 * Abstract base for one section of the task info viewer. It reads the current task and command
 * stack from an ITaskInfoViewer input provider, which must be set with setInputProvider.
 * createControl stores the control built by the subclass's doCreateControl, and refresh redraws
 * the section from the provider's current task.
 */
package org.fenbevo.ui.internal.taskinfo;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.fenbevo.core.ITopic;
import org.fenbevo.gef.command.ICommandStack;
import org.fenbevo.ui.forms.WidgetFactory;

public abstract class TaskInfoViewerPart {

    private Control control;

    private ITaskInfoViewer inputProvider;

    public void setInputProvider(ITaskInfoViewer inputProvider) {
        this.inputProvider = inputProvider;
    }

    /**
     * Returns null until an input provider is set.
     */
    protected ITopic getTask() {
        return this.inputProvider == null ? null : this.inputProvider.getTask();
    }

    protected ICommandStack getCommandStack() {
        return this.inputProvider == null ? null
                : this.inputProvider.getCommandStack();
    }

    protected ITaskInfoViewer getInputProvider() {
        return inputProvider;
    }

    public abstract void refresh();

    /**
     * getControl returns null until this has run.
     */
    public void createControl(Composite parent, WidgetFactory factory) {
        this.control = doCreateControl(parent, factory);
    }

    public Control getControl() {
        return this.control;
    }

    protected abstract Control doCreateControl(Composite parent, WidgetFactory factory);

    /**
     * Unlike getTask, this has no null guard, so both colour getters require setInputProvider to
     * have been called.
     */
    protected Color getInvalidForeground() {
        return this.inputProvider.getInvalidForeground();
    }

    protected Color getValidForeground() {
        return this.inputProvider.getValidForeground();
    }

}
