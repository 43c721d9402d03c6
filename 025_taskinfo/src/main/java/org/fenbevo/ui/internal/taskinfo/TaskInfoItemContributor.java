/*
 * Builds the task info item shown on mind map topics and the action that opens the task info part.
 * getContent is the core: it joins a topic's "assigned-to" value with its start and end dates, and
 * returns null when there is neither. createAction uses that null to decide whether the item
 * exists, and uses the text as the tooltip. The action is only created when the
 * "org.fenbevo.product.license_type" system property is "Pro" or "Sub". registerTopicEvent
 * subscribes to "taskInfoChange", and both handleTopicEvent overloads redraw the part when that
 * event arrives.
 */
package org.fenbevo.ui.internal.taskinfo;

import java.util.Calendar;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.fenbevo.core.ITopic;
import org.fenbevo.core.event.CoreEvent;
import org.fenbevo.core.event.ICoreEventRegister;
import org.fenbevo.ui.internal.utils.E4Utils;
import org.fenbevo.ui.mindmap.AbstractInfoItemContributor;
import org.fenbevo.ui.mindmap.IInfoPart;
import org.fenbevo.ui.mindmap.ITopicPart;

public class TaskInfoItemContributor extends AbstractInfoItemContributor {

    /**
     * Indexed directly by Calendar.MONTH, which counts from 0, so the order must run January to
     * December; for example, a date in March gives index 2.
     */
    private static final String[] monthNames = {
            TaskMessages.TaskInfoItemContributor_January,
            TaskMessages.TaskInfoItemContributor_February,
            TaskMessages.TaskInfoItemContributor_March,
            TaskMessages.TaskInfoItemContributor_April,
            TaskMessages.TaskInfoItemContributor_May,
            TaskMessages.TaskInfoItemContributor_June,
            TaskMessages.TaskInfoItemContributor_July,
            TaskMessages.TaskInfoItemContributor_Auguest,
            TaskMessages.TaskInfoItemContributor_September,
            TaskMessages.TaskInfoItemContributor_October,
            TaskMessages.TaskInfoItemContributor_November,
            TaskMessages.TaskInfoItemContributor_December };

    public TaskInfoItemContributor() {
        super();
    }

    @Override
    public IAction createAction(final ITopicPart topicPart, final ITopic topic) {
        if (getContent(topic) == null) {
            return null;
        }
        // If the license property is unset or any other value, no action is returned even though
        // the topic has task content.
        if (isProOrSub()) {
            IAction action = new ShowTaskInfoViewAction(topicPart);
            action.setToolTipText(getContent(topic));
            return action;
        } else {
            return null;
        }
    }

    /**
     * Opens the task info model part in the right-hand stack of the active workbench window, using
     * the icon from the "org.fenbevo.ui.taskinfo" bundle.
     */
    private static class ShowTaskInfoViewAction extends Action {

        private ITopicPart topicPart;

        public ShowTaskInfoViewAction(ITopicPart topicPart) {
            super(TaskMessages.ShowTaskInfoAction_name,
                    AbstractUIPlugin.imageDescriptorFromPlugin("org.fenbevo.ui.taskinfo", //$NON-NLS-1$
                            "icons/taskinfo.png")); //$NON-NLS-1$
            this.topicPart = topicPart;
        }

        @Override
        public void run() {
            // Clicks on a topic part whose status is not active are ignored.
            if (!topicPart.getStatus().isActive()) {
                return;
            }

            E4Utils.showPart("org.fenbevo.ui.command.showModelPart", //$NON-NLS-1$
                    PlatformUI.getWorkbench().getActiveWorkbenchWindow(),
                    "org.fenbevo.ui.modelPart.taskinfo", null, //$NON-NLS-1$
                    "org.fenbevo.ui.stack.right"); //$NON-NLS-1$
        }
    }

    /**
     * System.getProperty returns null when the property is missing, and both equals checks are
     * then false.
     */
    private boolean isProOrSub() {
        String type = System
                .getProperty("org.fenbevo.product.license_type");//$NON-NLS-1$
        if ("Pro".equals(type) || "Sub".equals(type)) {//$NON-NLS-1$//$NON-NLS-2$
            return true;
        } else {
            return false;
        }
    }

    /**
     * Example: assignee "QA" with a start date of 5 March and an end date of 9 March gives "QA " +
     * monthNames[2] + " 5 ~ " + monthNames[2] + " 9". With only an assignee, the result is "QA"
     * followed by a trailing space.
     */
    public String getContent(ITopic topic) {
        DateInfo start = TaskInfoUtils.calculateStartDateInfo(topic);
        String assignedTo = TaskInfoUtils.getContent(topic,
                "assigned-to"); //$NON-NLS-1$

        if (start == null && assignedTo == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder();

        if (assignedTo != null) {
            sb.append(assignedTo).append(" "); //$NON-NLS-1$

        }

        if (start != null) {
            // The end date is looked up only when a start date exists, so a topic with an end date
            // and no start date shows no dates.
            DateInfo end = TaskInfoUtils.calculateEndDateInfo(topic);
            sb.append(getFormatTime(start.date)).append(" ~ ") //$NON-NLS-1$
                    .append(getFormatTime(end.date));
        }

        return sb.toString();
    }

    /**
     * Both arguments are ignored, and the same bundle-relative SVG is returned for every topic.
     */
    public String getSVGFilePath(ITopic topic, IAction action) {
        return "platform:/plugin/org.fenbevo.ui.taskinfo/icons/taskinfo.svg"; //$NON-NLS-1$
    }

    private String getFormatTime(Calendar date) {
        StringBuilder sb = new StringBuilder();
        sb.append(monthNames[date.get(Calendar.MONTH)]).append(" ") //$NON-NLS-1$
                .append(date.get(Calendar.DAY_OF_MONTH));
        return sb.toString();
    }

    @Override
    public boolean isCardModeAvailable(ITopic topic,
            ITopicPart part) {
        // Card mode is offered only when the inherited isIconTipOnly test says the part is not
        // limited to an icon tip.
        return !isIconTipOnly(part);
    }

    @Override
    protected void registerTopicEvent(ITopicPart part, ITopic topic,
            ICoreEventRegister register) {
        register.register("taskInfoChange"); //$NON-NLS-1$
    }

    protected void handleTopicEvent(ITopicPart part, org.fenbevo.core.event.CoreEvent event) {
        part.refresh();
    }

    @Override
    protected void handleTopicEvent(IInfoPart part,
            CoreEvent event) {
        part.refresh();
    }
}
