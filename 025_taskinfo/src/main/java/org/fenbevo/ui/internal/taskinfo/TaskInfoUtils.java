/*
 * Reads, computes and edits task scheduling data (start and end dates, duration, progress,
 * priority, assignee, checkpoint and predecessor links) kept in a topic's
 * "org.fenbevo.ui.taskInfo" extension and its markers. The getters read text children of that
 * extension and parse them into DateInfo, DurationInfo and Dependency objects. The calculate
 * methods combine stored values with predecessor links, recursing through linked topics while
 * tracking the current path so cycles stop. Every edit is built as a Command, often a
 * CompoundCommand, and run through a caller's ICommandStack, so model changes go through the stack
 * instead of being written directly. Dates are written in a fixed year-month-day form that
 * toDateInfo parses back, with a locale DateFormat as a second format.
 */
package org.fenbevo.ui.internal.taskinfo;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fenbevo.verify.ui.VerifyUI20141031;

import org.fenbevo.core.ISheet;
import org.fenbevo.core.ITopic;
import org.fenbevo.core.ITopicExtension;
import org.fenbevo.core.ITopicExtensionElement;
import org.fenbevo.core.IWorkbook;
import org.fenbevo.core.marker.IMarker;
import org.fenbevo.core.marker.IMarkerGroup;
import org.fenbevo.core.marker.IMarkerRef;
import org.fenbevo.gef.command.Command;
import org.fenbevo.gef.command.CompoundCommand;
import org.fenbevo.gef.command.ICommandStack;
import org.fenbevo.ui.commands.AddMarkerCommand;
import org.fenbevo.ui.commands.DeleteMarkerCommand;
import org.fenbevo.ui.internal.taskinfo.commands.AddDependencyCommand;
import org.fenbevo.ui.internal.taskinfo.commands.ModifyAssignCommand;
import org.fenbevo.ui.internal.taskinfo.commands.ModifyCheckPointCommand;
import org.fenbevo.ui.internal.taskinfo.commands.ModifyDependencyPredecessorCommand;
import org.fenbevo.ui.internal.taskinfo.commands.ModifyDependencyTypeCommand;
import org.fenbevo.ui.internal.taskinfo.commands.ModifyDurationCommand;
import org.fenbevo.ui.internal.taskinfo.commands.ModifyEndDateCommand;
import org.fenbevo.ui.internal.taskinfo.commands.ModifyProgressCommand;
import org.fenbevo.ui.internal.taskinfo.commands.ModifyStartDateCommand;
import org.fenbevo.ui.internal.taskinfo.commands.RemoveDependencyCommand;
import org.fenbevo.ui.mindmap.MindMapUI;

public class TaskInfoUtils {

    /**
     * Treats a bare Calendar as all-day, so only the year-month-day part is written.
     */
    public static String format(Calendar date) {
        return format(date, true);
    }

    /**
     * Keeps the DateInfo's own all-day flag, so timed values also get the time part; a null
     * DateInfo gives null instead of failing.
     */
    public static String format(DateInfo date) {
        return date == null ? null : format(date.date, date.allDay);
    }

    /**
     * Produces the form toDateInfo's pattern reads back: all-day gives year-month-day, otherwise a
     * 24-hour time with seconds follows after one space, which fills the pattern's optional group.
     */
    public static String format(Calendar date, boolean allDay) {
        return allDay ? String.format("%1$tY-%1$tm-%1$td", date) //$NON-NLS-1$
                : String.format("%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS", //$NON-NLS-1$
                        date);
    }

    /**
     * Weekday name, month name, day and year, in the default locale of String.format; for display
     * only, since toDateInfo cannot parse it back.
     */
    public static String formatDate(Calendar date) {
        return String.format("%1$ta, %1$tb %1$te, %1$tY", date); //$NON-NLS-1$
    }

    /**
     * Uses a 12-hour clock with an upper-case AM/PM marker (%Tp), two spaces after the year.
     */
    public static String formatDateAndTime(Calendar date) {
        return String.format("%1$ta, %1$tb %1$te, %1$tY" //$NON-NLS-1$
                + "  %1$tI:%1$tM %1$Tp", date); //$NON-NLS-1$
    }

    public static String formatTime(Calendar date) {
        return String.format("%1$tH:%1$tM:%1$tS", date); //$NON-NLS-1$
    }

    /**
     * All-day values reuse formatDate; timed ones use a similar layout without the comma after the
     * weekday and with a 24-hour time.
     */
    public static String formatAll(Calendar date, boolean allDay) {
        if (allDay) {
            return formatDate(date);
        }

        return String.format("%1$ta %1$tb %1$te, %1$tY" //$NON-NLS-1$
                + " %1$tH:%1$tM:%1$tS", date); //$NON-NLS-1$
    }

    /**
     * Drops the all-day flag; null when the text is null or neither format matches.
     */
    public static Calendar toDate(String formatted) {
        DateInfo dateInfo = toDateInfo(formatted);
        return dateInfo == null ? null : dateInfo.date;
    }

    /**
     * Tries the year-month-day pattern first and falls back to the locale DateFormat; returns null
     * for null text or when both fail.
     */
    public static DateInfo toDateInfo(String formatted) {
        if (formatted == null)
            return null;

        // find() is used, so the pattern may match inside longer text; groups 5 to 7 exist only
        // when group 4, the optional time part, matched.
        Pattern pPreviewDate = Pattern.compile(
                "(\\d+)-(\\d{1,2})-(\\d{1,2})( (\\d{1,2}):(\\d{1,2}):(\\d{1,2}))?"); //$NON-NLS-1$
        Matcher matcher = pPreviewDate.matcher(formatted);
        if (matcher.find()) {
            DateInfo info = new DateInfo();
            // Fields not set here keep what the new DateInfo's calendar already held, so
            // milliseconds are cleared explicitly.
            info.date.set(Calendar.MILLISECOND, 0);
            info.date.set(Calendar.YEAR, Integer.parseInt(matcher.group(1)));
            // Calendar months start at zero, so a month group of "3" becomes MONTH 2.
            info.date.set(Calendar.MONTH,
                    Integer.parseInt(matcher.group(2)) - 1);
            info.date.set(Calendar.DATE, Integer.parseInt(matcher.group(3)));

            // No time part means all-day, and the time of day is reset to midnight in the else
            // branch.
            info.allDay = matcher.group(4) == null;
            if (!info.allDay) {
                info.date.set(Calendar.HOUR_OF_DAY,
                        Integer.parseInt(matcher.group(5)));
                info.date.set(Calendar.MINUTE,
                        Integer.parseInt(matcher.group(6)));
                info.date.set(Calendar.SECOND,
                        Integer.parseInt(matcher.group(7)));
            } else {
                info.date.set(Calendar.HOUR_OF_DAY, 0);
                info.date.set(Calendar.MINUTE, 0);
                info.date.set(Calendar.SECOND, 0);
            }
            return info;
        }

        // Text in the locale date-time format always carries a time, so the result is never
        // all-day.
        try {
            Date date = getDateFormat().parse(formatted);
            DateInfo info = new DateInfo();
            info.date.setTime(date);
            info.allDay = false;
            return info;
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Shared parser and formatter behind getDateFormat; null until first use.
     */
    private static DateFormat dateFormat = null;

    /**
     * Created on first call with MEDIUM date style and SHORT time style for the default locale,
     * then reused by every later call, including formatDate(Date) and parseDate.
     */
    public static DateFormat getDateFormat() {
        if (dateFormat == null) {
            dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
                    DateFormat.SHORT);
        }
        return dateFormat;
    }

    /**
     * Null topic gives null instead of failing; the extension id is the one every getter and
     * command here uses.
     */
    public static ITopicExtension getExtension(ITopic topic) {
        if (topic == null)
            return null;

        return topic.getExtension("org.fenbevo.ui.taskInfo"); //$NON-NLS-1$
    }

    public static ITopicExtensionElement getContent(ITopic topic) {
        ITopicExtension ext = getExtension(topic);
        if (ext == null)
            return null;

        return ext.getContent();
    }

    /**
     * Returns only the first child with the given tag; null when the topic, extension or tag is
     * absent.
     */
    private static ITopicExtensionElement getElement(ITopic topic, String tag) {
        ITopicExtensionElement content = getContent(topic);
        if (content == null)
            return null;

        List<ITopicExtensionElement> children = content.getChildren(tag);
        if (children.isEmpty())
            return null;

        return children.get(0);
    }

    /**
     * Text of the first matching child, so callers can treat null as "value not set".
     */
    public static String getContent(ITopic topic, String tag) {
        ITopicExtensionElement element = getElement(topic, tag);
        if (element == null)
            return null;

        return element.getTextContent();
    }

    /**
     * Stored value only; calculateStartDateInfo adds the effect of predecessors.
     */
    public static DateInfo getStartDateInfo(ITopic topic) {
        String content = getContent(topic, "start-date"); //$NON-NLS-1$
        return content == null ? null : toDateInfo(content);
    }

    public static DateInfo getEndDateInfo(ITopic topic) {
        String content = getContent(topic, "end-date"); //$NON-NLS-1$
        return content == null ? null : toDateInfo(content);
    }

    public static DurationInfo getDurationInfo(ITopic topic) {
        String content = getContent(topic, "duration"); //$NON-NLS-1$
        return content == null ? null : DurationInfo.parseDuration(content);
    }

    /**
     * Builds a new list on each call from every "predecessor" child of the first "predecessors"
     * element; an empty list when there is none, so callers can loop without a null check.
     */
    public static List<Dependency> getDependencies(ITopic topic) {
        ArrayList<Dependency> predecessors = new ArrayList<Dependency>();

        ITopicExtensionElement element = getElement(topic,
                "predecessors"); //$NON-NLS-1$
        if (element != null) {
            List<ITopicExtensionElement> children = element
                    .getChildren("predecessor"); //$NON-NLS-1$
            for (ITopicExtensionElement child : children) {
                predecessors.add(Dependency.getInstance(child));
            }

            return predecessors;
        }

        return predecessors;
    }

    /**
     * Starts with an empty path set; the private overload shares it through every recursive step.
     */
    public static DateInfo calculateStartDateInfo(ITopic topic) {
        return calculateStartDateInfo(topic, new HashSet<ITopic>());
    }

    public static DateInfo calculateEndDateInfo(ITopic topic) {
        return calculateEndDateInfo(topic, new HashSet<ITopic>());
    }

    /**
     * Start comes from the stored start raised by FS and SS predecessors; failing that, from the
     * end, stored or raised by SF and FF predecessors, minus the duration.
     */
    private static DateInfo calculateStartDateInfo(ITopic topic,
            Set<ITopic> checkedTopics) {
        DateInfo date = getStartDateInfo(topic);
        date = calcDependentStartDateInfo(topic, checkedTopics, date);
        // The topic null test also makes a null topic fall through to the end-date branch.
        if (date != null && topic != null)
            return date;

        DateInfo endDate = getEndDateInfo(topic);
        // adjust by dependency
        endDate = calcDependentEndDateInfo(topic, checkedTopics, endDate);
        if (endDate != null) {
            // A checkpoint has no length, so its start equals its end.
            if (getCheckPoint(topic))
                return endDate;

            // A missing duration is replaced by DurationInfo.DEFAULT, so a topic with only an end
            // date still gets a start.
            DurationInfo duration = getDurationInfo(topic);
            if (duration == null) {
                duration = DurationInfo.DEFAULT;
            }

            return new DateInfo(endDate.date, endDate.allDay).remove(duration);
        }

        return null;
    }

    /**
     * Start is computed first, and that computation may itself be derived from the end date,
     * stored or raised by predecessors.
     */
    private static DateInfo calculateEndDateInfo(ITopic topic,
            Set<ITopic> checkedTopics) {
        DateInfo startDate = calculateStartDateInfo(topic, checkedTopics);

        if (getCheckPoint(topic) && startDate != null)
            return startDate;

        DurationInfo duration = getDurationInfo(topic);
        // With both a start and a stored duration, the end is start plus duration, then raised by
        // any SF or FF predecessor.
        if (duration != null && startDate != null) {
            DateInfo date = new DateInfo(startDate.date, startDate.allDay)
                    .add(duration);
            // adjust by dependency
            return calcDependentEndDateInfo(topic, checkedTopics, date);
        }

        // Without a duration, the stored end date is used, raised by predecessors.
        DateInfo date = getEndDateInfo(topic);
        // adjust by dependency
        date = calcDependentEndDateInfo(topic, checkedTopics, date);
        // If no end results, or it falls before the start, the end becomes start plus the stored
        // or default duration, so the end is never earlier than the start.
        if (startDate != null && (date == null
                || startDate.date.after(date.date))) {
            if (duration == null) {
                duration = DurationInfo.DEFAULT;
            }

            date = startDate.add(duration);
        }

        return date;
    }

    /**
     * checkedTopics holds the topics on the current recursion path: the topic is added before
     * visiting predecessors and removed afterwards, so a link back to a topic still on the path is
     * skipped while other paths may still reach it.
     */
    private static DateInfo calcDependentStartDateInfo(ITopic topic,
            Set<ITopic> checkedTopics, DateInfo userDate) {
        checkedTopics.add(topic);

        for (Dependency dependency : getDependencies(topic)) {
            String type = dependency.getType();
            ITopic predecessor = dependency.getPredecessor();
            if (predecessor != null && !checkedTopics.contains(predecessor)) {
                DateInfo predecessorDate = null;
                // FS uses the predecessor's end and SS its start; any other type leaves
                // predecessorDate null, which latter ignores.
                if ("FS".equals(type)) { //$NON-NLS-1$
                    predecessorDate = calculateEndDateInfo(predecessor,
                            checkedTopics);
                } else if ("SS".equals(type)) { //$NON-NLS-1$
                    predecessorDate = calculateStartDateInfo(predecessor,
                            checkedTopics);
                }

                // The latest constraint wins; for example, a stored start at Monday 09:00 and an
                // FS predecessor ending Tuesday 17:00 give Tuesday 17:00.
                userDate = latter(userDate, predecessorDate);
            }
        }

        checkedTopics.remove(topic);

        return userDate;
    }

    /**
     * Same path tracking as calcDependentStartDateInfo, but the constraint applies to the end
     * date: SF uses the predecessor's start and FF its end.
     */
    private static DateInfo calcDependentEndDateInfo(ITopic topic,
            Set<ITopic> checkedTopics, DateInfo userDate) {
        checkedTopics.add(topic);

        for (Dependency dependency : getDependencies(topic)) {
            String type = dependency.getType();
            ITopic predecessor = dependency.getPredecessor();
            if (predecessor != null && !checkedTopics.contains(predecessor)) {
                DateInfo predecessorDate = null;
                if ("SF".equals(type)) { //$NON-NLS-1$
                    predecessorDate = calculateStartDateInfo(predecessor,
                            checkedTopics);
                } else if ("FF".equals(type)) { //$NON-NLS-1$
                    predecessorDate = calculateEndDateInfo(predecessor,
                            checkedTopics);
                }

                userDate = latter(userDate, predecessorDate);
            }
        }

        checkedTopics.remove(topic);

        return userDate;
    }

    /**
     * Null means no constraint, so the other value is returned; if both times are equal, d1 is
     * kept.
     */
    private static DateInfo latter(DateInfo d1, DateInfo d2) {
        if (d1 == null)
            return d2;

        if (d2 == null)
            return d1;

        if (d2.date.after(d1.date))
            return d2;

        return d1;
    }

    /**
     * Prefers the span between the calculated start and end whenever both exist and it differs
     * from the stored duration; with neither, it uses the stored value or DurationInfo.DEFAULT.
     */
    public static DurationInfo calculateDuration(ITopic topic) {
        DurationInfo duration = getDurationInfo(topic);
        DateInfo startDate = calculateStartDateInfo(topic);
        DateInfo endDate = calculateEndDateInfo(topic);
        if (startDate != null && endDate != null) {
            DurationInfo calculatedDuration = DurationInfo
                    .calcDuration(startDate, endDate);
            if (duration == null
                    || calculatedDuration.compareTo(duration) != 0) {
                duration = calculatedDuration;
            }
        } else if (duration == null) {
            duration = DurationInfo.DEFAULT;
        }

        return duration;
    }

    /**
     * Same choice as calculateDuration, but the span comes from calcDurationExcludeWeekends.
     */
    public static DurationInfo calculateDurationExcludeWeekends(ITopic topic) {
        DurationInfo duration = getDurationInfo(topic);
        DateInfo startDate = calculateStartDateInfo(topic);
        DateInfo endDate = calculateEndDateInfo(topic);
        if (startDate != null && endDate != null) {
            DurationInfo calculatedDuration = DurationInfo
                    .calcDurationExcludeWeekends(startDate, endDate);
            if (duration == null
                    || calculatedDuration.compareTo(duration) != 0) {
                duration = calculatedDuration;
            }
        } else if (duration == null) {
            duration = DurationInfo.DEFAULT;
        }

        return duration;
    }

    /**
     * Boolean.parseBoolean gives true only for a case-insensitive "true"; a missing attribute or
     * extension gives false.
     */
    public static boolean getCheckPoint(ITopic topic) {
        ITopicExtensionElement content = getContent(topic);
        if (content != null) {
            return Boolean.parseBoolean(
                    content.getAttribute("check-point")); //$NON-NLS-1$
        }

        return false;
    }

    /**
     * 0 covers both a missing value and non-integer text, so callers cannot tell them apart from a
     * stored 0.
     */
    public static int getProgress(ITopic topic) {
        String content = getContent(topic, "progress"); //$NON-NLS-1$
        if (content != null) {
            try {
                return Integer.parseInt(content);
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        return 0;
    }

    /**
     * Returns -1 when the topic has no "taskMakers" marker. The stored progress wins, clamped to 0
     * to 100, only while it falls in the range of the marker shown; for example, 40 with
     * "task-3oct" gives 40, but 40 with "task-half" gives the marker's 50.
     */
    public static int calculateProgress(ITopic topic) {
        IMarker marker = findMarker(topic, "taskMakers"); //$NON-NLS-1$
        if (marker == null)
            return -1;

        int percentage = getProgress(topic);
        IMarker percentageMarker = findPercentageMarker(percentage, true);
        if (percentageMarker == null
                || !marker.getId().equals(percentageMarker.getId()))
            return getPercentage(marker.getId());

        return Math.min(Math.max(percentage, 0), 100);
    }

    /**
     * Null topic or stack is ignored; nothing is executed.
     */
    public static void changeAssigned(ITopic topic, ICommandStack commandStack,
            String value) {
        if (commandStack == null || topic == null)
            return;

        Command command = createChangeAssignCommand(topic, value);
        commandStack.execute(command);
    }

    public static Command createChangeAssignCommand(ITopic topic, String value) {
        return new ModifyAssignCommand(topic, value);
    }

    public static void changeProgress(ITopic topic, ICommandStack commandStack,
            int value, IMarker marker) {
        if (commandStack == null || topic == null)
            return;

        CompoundCommand command = createChangeProgressCommand(topic, value,
                marker);
        commandStack.execute(command);
    }

    /**
     * Writes the number and swaps the progress marker in one compound, labelled like the progress
     * edit.
     */
    public static CompoundCommand createChangeProgressCommand(ITopic topic,
            int value, IMarker marker) {
        ModifyProgressCommand modifyProgress = new ModifyProgressCommand(topic,
                value);
        Command replaceProgressMarker = createReplaceMarkerCommand(topic,
                marker);
        CompoundCommand command = new CompoundCommand(
                new Command[] { modifyProgress, replaceProgressMarker });
        command.setLabel(modifyProgress.getLabel());
        return command;
    }

    public static void deleteProgress(ITopic topic,
            ICommandStack commandStack) {
        if (commandStack == null || topic == null)
            return;

        Command command = createDeleteProgressCommand(topic);
        commandStack.execute(command);
    }

    /**
     * Writes -1 as the progress; marker deletion joins only when the topic carries "taskMakers"
     * markers, because createDeleteMarkersCommand returns null otherwise.
     */
    public static Command createDeleteProgressCommand(ITopic topic) {
        ModifyProgressCommand modifyProgress = new ModifyProgressCommand(topic,
                -1);
        Command deleteProgressMarkers = createDeleteMarkersCommand(topic,
                "taskMakers"); //$NON-NLS-1$
        Command command;
        if (deleteProgressMarkers != null) {
            command = new CompoundCommand(
                    new Command[] { modifyProgress, deleteProgressMarkers });
            command.setLabel(modifyProgress.getLabel());
        } else {
            command = modifyProgress;
        }
        return command;
    }

    /**
     * Deletes each marker of the new marker's group already on the topic, then adds the new one,
     * so at most one marker from that group remains; with nothing to delete, the add command is
     * returned alone.
     */
    public static Command createReplaceMarkerCommand(ITopic topic,
            IMarker marker) {
        AddMarkerCommand command = new AddMarkerCommand(topic, marker.getId());
        List<Command> list = new ArrayList<Command>();
        for (IMarker groupMarker : marker.getParent().getMarkers()) {
            String markerId = groupMarker.getId();
            if (topic.hasMarker(markerId)) {
                list.add(new DeleteMarkerCommand(topic, markerId));
            }
        }
        if (list.isEmpty())
            return command;
        list.add(command);
        return new CompoundCommand(list);
    }

    /**
     * Looks at every marker ref whose marker resolves and whose group id matches; returns null
     * rather than an empty compound when none match, so callers must check for null.
     */
    public static Command createDeleteMarkersCommand(ITopic topic,
            String groupId) {
        List<Command> list = new ArrayList<Command>();
        for (IMarkerRef markerRef : topic.getMarkerRefs()) {
            IMarker marker = markerRef.getMarker();
            if (marker != null) {
                IMarkerGroup group = marker.getParent();
                if (group != null && groupId.equals(group.getId())) {
                    list.add(
                            new DeleteMarkerCommand(topic,
                            markerRef.getMarkerId()));
                }
            }
        }
        return list.isEmpty() ? null : new CompoundCommand(list);
    }

    public static void changeCheckPoint(ITopic topic,
            ICommandStack commandStack, boolean value) {
        if (commandStack == null || topic == null)
            return;

        commandStack.execute(createChangeCheckPointCommand(topic, value));
    }

    public static Command createChangeCheckPointCommand(ITopic topic,
            boolean value) {
        return new ModifyCheckPointCommand(topic, value);
    }

    /**
     * Everything (duration change, dependency removal and the new start) goes into one compound
     * executed once. commandStack is not checked for null here, unlike most change methods.
     */
    public static void changeStartDate(ITopic topic,
            ICommandStack commandStack, DateInfo date) {
        CompoundCommand cc = new CompoundCommand(new ArrayList<Command>());

        int deltaNotFullWeekendsHours = 0;
        DateInfo startDate = calculateStartDateInfo(topic);
        // Runs only when the topic has no calculated start yet and a date is being set; it
        // stretches the stored duration so it covers the weekends the working time would cross.
        if (startDate == null && date != null) {
            Calendar start = Calendar.getInstance();
            start.setTimeInMillis(date.date.getTimeInMillis());
            int startDayOfWeek = start.get(Calendar.DAY_OF_WEEK);
            // A weekend start is moved to the following Monday at midnight;
            // deltaNotFullWeekendsHours holds the hours skipped, for example 38 from Saturday
            // 10:00.
            if (startDayOfWeek == Calendar.SATURDAY
                    || startDayOfWeek == Calendar.SUNDAY) {
                Calendar monday = Calendar.getInstance();
                monday.set(start.get(Calendar.YEAR), start.get(Calendar.MONTH),
                        start.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
                // forces the calendar fields to be recomputed
                monday.getTime();
                monday.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);

                // DAY_OF_WEEK moves within the calendar's current week, which may fall before
                // start, so a week is added in that case.
                if (monday.before(start)) {
                    monday.add(Calendar.WEEK_OF_YEAR, 1);
                }
                // hours from the weekend start to the following Monday
                deltaNotFullWeekendsHours = (int) ((monday.getTimeInMillis()
                        - start.getTimeInMillis()) / 1000 / 3600);
                start.setTimeInMillis(monday.getTimeInMillis());
            }

            // The next Saturday midnight marks the end of the first working stretch; deltaHours is
            // rounded up, so Monday 09:30 gives 110.5 hours, counted as 111.
            Calendar saturday = Calendar.getInstance();
            saturday.set(start.get(Calendar.YEAR), start.get(Calendar.MONTH),
                    start.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
            // forces the calendar fields to be recomputed
            saturday.getTime();
            saturday.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
            if (saturday.before(start)) {
                saturday.add(Calendar.WEEK_OF_YEAR, 1);
            }
            int deltaHours = (int) ((saturday.getTimeInMillis()
                    - start.getTimeInMillis()) / 1000 / 3600);
            deltaHours += (int) ((saturday.getTimeInMillis()
                    - start.getTimeInMillis()) / 1000 % 3600) == 0 ? 0 : 1;
            DurationInfo durationInfo = calculateDuration(topic);
            int totalHours = durationInfo.getTotalHours();
            int weeks = 0;
            totalHours -= deltaHours;
            // Each further 120 working hours, five days of 24, adds one week; for example,
            // getTotalHours() 144 with deltaHours 120 leaves 24, so weeks is 1.
            while (totalHours > 0) {
                weeks++;
                totalHours -= 120;
            }

            // Two days are added per week crossed, plus the skipped weekend hours; with getDays()
            // 6, getHours() 0 and one week, the new duration is 8 days 0 hours.
            int days = durationInfo.getDays() + weeks * 2;
            int hours = durationInfo.getHours() + deltaNotFullWeekendsHours;
            // Carries hours over into days so the hour part stays in 0 to 23.
            while (hours > 23) {
                hours -= 24;
                days++;
            }
            while (hours < 0) {
                hours += 24;
                days--;
            }
            DurationInfo newDurationInfo = new DurationInfo(days, hours);

            Command changeDurationCommand = TaskInfoUtils
                    .createChangeDurationCommand(topic, newDurationInfo);
            cc.append(changeDurationCommand);
        }

        // Clearing a start that was stored also queues removal of every predecessor link.
        if (getStartDate(topic) != null && date == null) {
            // Clear dependencies
            for (Dependency dependency : getDependencies(topic)) {
                cc.append(createRemoveDependencyCommand(dependency));
            }
        }

        // Runs on ICommandStack.NULL rather than commandStack, and only when start, end and
        // duration are all stored.
        checkDuration(topic, false);
        Command command = createChangeStartDateCommand(topic, date);
        cc.append(command);
        commandStack.execute(cc);
    }

    public static Command createChangeStartDateCommand(ITopic topic,
            DateInfo date) {
        // Null clears the stored value; otherwise format(DateInfo) keeps the all-day flag in the
        // text.
        String text = (date == null) ? null : format(date);
        return new ModifyStartDateCommand(topic, text);
    }

    /**
     * Same shape as changeStartDate without the weekend adjustment: removes dependencies when a
     * stored end is cleared, then sets the end, all in one compound.
     */
    public static void changeEndDate(ITopic topic, ICommandStack commandStack,
            DateInfo date) {
        CompoundCommand cc = new CompoundCommand(new Command[0]);

        if (getEndDate(topic) != null && date == null) {
            // Clear dependencies
            for (Dependency dependency : getDependencies(topic)) {
                cc.append(createRemoveDependencyCommand(dependency));
            }
        }
        checkDuration(topic, false);
        cc.append(createChangeEndDateCommand(topic, date));
        commandStack.execute(cc);
    }

    public static Command createChangeEndDateCommand(ITopic topic,
            DateInfo date) {
        String text = (date == null) ? null : format(date);
        return new ModifyEndDateCommand(topic, text);
    }

    public static void changePriorityMarker(ITopic topic,
            ICommandStack commandStack, IMarker marker) {
        if (commandStack == null || topic == null)
            return;
        Command command = createChangePriorityCommand(topic, marker);
        if (command != null) {
            commandStack.execute(command);
        }
    }

    /**
     * A null marker removes all "priorityMarkers" markers and may return null when there are none;
     * otherwise the group's marker is replaced.
     */
    public static Command createChangePriorityCommand(ITopic topic,
            IMarker marker) {
        Command command;
        if (marker == null) {
            command = createDeleteMarkersCommand(topic,
                    "priorityMarkers"); //$NON-NLS-1$
            if (command != null) {
                command.setLabel(TaskMessages.Command_ModifyPriority);
            }
        } else {
            command = createReplaceMarkerCommand(topic, marker);
            if (command != null) {
                command.setLabel(TaskMessages.Command_ModifyPriority);
            }
        }
        return command;
    }

    /**
     * Returns null for a null topic or one with nothing to clear; otherwise one labelled compound
     * clears assignee, priority, start, duration, end, progress, checkpoint and every dependency,
     * in that order.
     */
    public static Command createClearTaskInfoCommand(ITopic topic) {
        if (topic == null)
            return null;
        if (isAllTaskInfosClean(topic))
            return null;

        List<Command> commands = new ArrayList<Command>();
        Command deleteAssign = TaskInfoUtils.createChangeAssignCommand(topic,
                null);
        if (deleteAssign != null)
            commands.add(deleteAssign);

        Command deletePriority = TaskInfoUtils
                .createChangePriorityCommand(topic, null);
        if (deletePriority != null)
            commands.add(deletePriority);

        Command deleteStartDate = TaskInfoUtils
                .createChangeStartDateCommand(topic, (DateInfo) null);
        if (deleteStartDate != null)
            commands.add(deleteStartDate);

        Command deleteDuringDate = TaskInfoUtils
                .createChangeDurationCommand(topic, null);
        if (deleteDuringDate != null)
            commands.add(deleteDuringDate);

        Command deleteEndDate = TaskInfoUtils
                .createChangeEndDateCommand(topic, (DateInfo) null);
        if (deleteEndDate != null)
            commands.add(deleteEndDate);

        Command deleteProgress = TaskInfoUtils
                .createDeleteProgressCommand(topic);
        if (deleteProgress != null)
            commands.add(deleteProgress);

        Command deleteCheckPoint = TaskInfoUtils
                .createChangeCheckPointCommand(topic, false);
        if (deleteCheckPoint != null)
            commands.add(deleteCheckPoint);

        for (Dependency dependency : TaskInfoUtils.getDependencies(topic)) {
            commands.add(TaskInfoUtils.createRemoveDependencyCommand(
                    dependency));
        }

        if (commands.isEmpty())
            return null;

        CompoundCommand command = new CompoundCommand(commands);
        command.setLabel(TaskMessages.Command_ClearTaskInfo);
        return command;
    }

    /**
     * Checks the same items createClearTaskInfoCommand removes; a null topic counts as not clean.
     */
    public static boolean isAllTaskInfosClean(ITopic topic) {
        if (topic == null)
            return false;

        if (getAssignee(topic) != null) {
            return false;
        }

        if (getPriority(topic) != null) {
            return false;
        }

        if (getStartDateInfo(topic) != null) {
            return false;
        }

        if (getDurationInfo(topic) != null) {
            return false;
        }

        if (getEndDateInfo(topic) != null) {
            return false;
        }

        if (hasProgress(topic)) {
            return false;
        }

        if (getCheckPoint(topic)) {
            return false;
        }

        if (getDependencies(topic).size() != 0) {
            return false;
        }

        return true;
    }

    private static String getAssignee(ITopic topic) {
        return getContent(topic, "assigned-to"); //$NON-NLS-1$
    }

    /**
     * Name of the first "priorityMarkers" marker, or null.
     */
    private static String getPriority(ITopic topic) {
        IMarker marker = findMarker(topic, "priorityMarkers"); //$NON-NLS-1$
        return marker == null ? null : marker.getName();
    }

    /**
     * Counts as progress either a nonzero stored value or any "taskMakers" marker.
     */
    private static boolean hasProgress(ITopic topic) {
        if (topic == null)
            return false;

        int progress = getProgress(topic);
        if (progress != 0)
            return true;

        IMarker marker = TaskInfoUtils.findMarker(topic,
                "taskMakers"); //$NON-NLS-1$
        if (marker != null)
            return true;

        return false;
    }

    public static void clearTaskInfo(ITopic topic,
            ICommandStack commandStack) {
        if (commandStack == null || topic == null)
            return;
        Command command = createClearTaskInfoCommand(topic);
        if (command != null) {
            commandStack.execute(command);
        }
    }

    /**
     * Clears each non-null topic that has something to clear, all in one compound command executed
     * once; nothing runs when every topic is already clean.
     */
    public static void clearTaskInfos(List<ITopic> topics,
            ICommandStack commandStack) {
        if (commandStack == null || topics == null || topics.size() == 0)
            return;

        List<Command> commands = new ArrayList<Command>();
        for (ITopic topic : topics) {
            if (topic != null) {
                Command command = createClearTaskInfoCommand(topic);
                if (command != null) {
                    commands.add(command);
                }
            }
        }
        if (commands.size() == 0)
            return;

        CompoundCommand cc = new CompoundCommand(
                TaskMessages.Command_ClearTaskInfo, commands);
        commandStack.execute(cc);
    }

    public static Command createAddDependencyCommand(ITopic topic,
            ITopic predecessor, String type) {
        return new AddDependencyCommand(topic, predecessor, type);
    }

    public static Command createRemoveDependencyCommand(Dependency dependency) {
        return new RemoveDependencyCommand(dependency);
    }

    /**
     * Null predecessor or type means that part is left as is. A single change is returned
     * unwrapped; with none, a bare Command carrying only the label is returned.
     */
    public static Command createChangeDependencyCommand(Dependency dependency,
            ITopic predecessor, String type) {
        List<Command> commands = new ArrayList<Command>(2);
        if (predecessor != null) {
            commands.add(new ModifyDependencyPredecessorCommand(dependency,
                    predecessor.getId()));
        }
        if (type != null) {
            commands.add(new ModifyDependencyTypeCommand(dependency, type));
        }
        if (commands.isEmpty())
            return new Command(TaskMessages.Command_ChangeDependency);

        Command command = commands.size() == 1 ? commands.get(0)
                : new CompoundCommand(TaskMessages.Command_ChangeDependency,
                        commands);
        return command;
    }

    /**
     * Null type defaults to "FS". After executing, it records an event through VerifyUI20141031's
     * usage data collector.
     */
    public static void addDependency(ITopic topic, ITopic predecessor,
            String type, ICommandStack commandStack) {
        if (commandStack == null || topic == null || predecessor == null)
            return;

        if (type == null) {
            type = "FS"; //$NON-NLS-1$
        }
        commandStack.execute(new AddDependencyCommand(topic, predecessor, type));
        VerifyUI20141031.getUsageDataCollector().trackEvent("TaskInfo", //$NON-NLS-1$
                "AddPredecessor"); //$NON-NLS-1$
    }

    public static void removeDependency(Dependency dependency,
            ICommandStack commandStack) {
        if (commandStack == null || dependency == null)
            return;

        commandStack.execute(new RemoveDependencyCommand(dependency));
        VerifyUI20141031.getUsageDataCollector().trackEvent("TaskInfo", //$NON-NLS-1$
                "RemovePredecessor"); //$NON-NLS-1$
    }

    public static void changeDependency(Dependency dependency,
            ITopic predecessor, String type, ICommandStack commandStack) {
        if (commandStack == null || dependency == null)
            return;

        commandStack.execute(
                createChangeDependencyCommand(dependency, predecessor, type));
        VerifyUI20141031.getUsageDataCollector().trackEvent("TaskInfo", //$NON-NLS-1$
                "ChangePredecessor"); //$NON-NLS-1$
    }

    /**
     * Searches and returns the first marker on the specified topic whose
     * parent group id equals to the specified group id. The task pause marker
     * is ignored. If no such marker is found, returns <code>null</code>.
     * 
     * @param topic
     *            the owned topic
     * @param targetGroupId
     *            the target parent marker group id
     * @return the first marker that satisfies the criteria, or
     *         <code>null</code> if no such marker is found
     */
    public static IMarker findMarker(ITopic topic, String targetGroupId) {
        if (topic != null) {
            for (IMarkerRef markerRef : topic.getMarkerRefs()) {
                if ("task-pause".equals(markerRef.getMarkerId())) { //$NON-NLS-1$
                    continue;
                }
                IMarker marker = markerRef.getMarker();
                if (marker != null) {
                    IMarkerGroup group = marker.getParent();
                    if (group != null) {
                        String groupId = group.getId();
                        if (targetGroupId.equals(groupId)) {
                            return marker;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * A TreeSet gives sorted values without duplicates, collected from each sheet's root topic
     * down through every descendant.
     */
    public static Set<String> loadAllAssignees(IWorkbook workbook) {
        Set<String> assignees = new TreeSet<String>();
        List<ISheet> sheets = workbook.getSheets();
        for (ISheet sheet : sheets) {
            ITopic rootTopic = sheet.getRootTopic();
            loadAssigneesInTopic(assignees, rootTopic);
        }
        return assignees;
    }

    /**
     * Depth-first over getAllChildren; the assignee text is stored exactly as written.
     */
    private static void loadAssigneesInTopic(Set<String> assignees,
            ITopic topic) {
        String content = getContent(topic, "assigned-to"); //$NON-NLS-1$
        if (content != null) {
            assignees.add(content);
        }

        List<ITopic> children = topic.getAllChildren();
        if (!children.isEmpty()) {
            for (ITopic child : children) {
                loadAssigneesInTopic(assignees, child);
            }
        }
    }

    /**
     * Locale form from getDateFormat, not the year-month-day form the DateInfo overloads write;
     * toDateInfo still reads it through its fallback.
     */
    public static String formatDate(Date date) {
        if (date == null)
            return null;
        return getDateFormat().format(date);
    }

    /**
     * Null when the text is null or does not match the locale format.
     */
    public static Date parseDate(String text) {
        if (text == null)
            return null;
        try {
            return getDateFormat().parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Stored values only, with all-day dates set to midnight.
     */
    public static Date getStartDate(ITopic topic) {
        return toDateObj(getStartDateInfo(topic));
    }

    public static Date getEndDate(ITopic topic) {
        return toDateObj(getEndDateInfo(topic));
    }

    /**
     * For all-day values, the time is reset on the DateInfo passed in before it is converted.
     */
    private static Date toDateObj(DateInfo dateInfo) {
        if (dateInfo == null)
            return null;
        if (dateInfo.allDay)
            dateInfo.setTime(0, 0, 0);
        return dateInfo.date.getTime();
    }

    /**
     * Date variants write the locale format, while DateInfo variants write year-month-day; no
     * duration or dependency adjustments are made here.
     */
    public static void changeStartDate(ITopic topic,
            ICommandStack commandStack, Date date) {
        if (commandStack == null || topic == null)
            return;

        Command command = createChangeStartDateCommand(topic, date);
        commandStack.execute(command);
    }

    public static Command createChangeStartDateCommand(ITopic topic,
            Date date) {
        String text = (date == null) ? null : formatDate(date);
        ModifyStartDateCommand command = new ModifyStartDateCommand(topic, text);
        return command;
    }

    public static void changeEndDate(ITopic topic,
            ICommandStack commandStack, Date date) {
        if (commandStack == null || topic == null)
            return;

        Command command = createChangeEndDateCommand(topic, date);
        commandStack.execute(command);
    }

    public static Command createChangeEndDateCommand(ITopic topic, Date date) {
        String text = (date == null) ? null : formatDate(date);
        ModifyEndDateCommand command = new ModifyEndDateCommand(topic, text);
        return command;
    }

    /**
     * Walks the predecessors of predecessor; true if the chain reaches successor, meaning a link
     * successor-to-predecessor would close a loop.
     */
    public static boolean isCircularDependencies(ITopic successor,
            ITopic predecessor) {
        return checkCircularDependencies(successor, predecessor, new HashSet<ITopic>());
    }

    /**
     * testedPredecessors holds the current path: entries are removed on return, so another branch
     * can revisit a topic and only loops back onto the path are cut.
     */
    private static boolean checkCircularDependencies(ITopic successor,
            ITopic predecessor, Set<ITopic> testedPredecessors) {
        for (Dependency dependency : TaskInfoUtils
                .getDependencies(predecessor)) {
            ITopic nextPredecessor = dependency.getPredecessor();
            if (nextPredecessor != null) {
                if (nextPredecessor == successor) {
                    return true;
                }
                if (!testedPredecessors.contains(nextPredecessor)) {
                    testedPredecessors.add(nextPredecessor);

                    if (checkCircularDependencies(successor, nextPredecessor,
                            testedPredecessors)) {
                        return true;
                    }

                    testedPredecessors.remove(nextPredecessor);
                }
            }
        }
        return false;
    }

    public static IMarker findPercentageMarker(int percentage,
            boolean ranged) {
        String markerId = getPercentageMarkerId(percentage, ranged);
        if (markerId != null) {
            return MindMapUI.getResourceManager().getSystemMarkerSheet()
                    .findMarker(markerId);
        }
        return null;
    }

    /**
     * Null for negative values. Ranged mode maps bands (0–12 "task-start", 13–24 "task-oct", and
     * so on up to 100 and above "task-done"); exact mode maps only 0, 13, 25, 38, 50, 63, 75, 88
     * and 100, and null otherwise.
     */
    public static String getPercentageMarkerId(int percentage,
            boolean ranged) {
        if (percentage < 0) {
            return null;
        }

        if (ranged ? percentage < 13 : percentage == 0) {
            return "task-start"; //$NON-NLS-1$
        }
        if (ranged ? percentage < 25 : percentage == 13) {
            return "task-oct"; //$NON-NLS-1$
        }
        if (ranged ? percentage < 38 : percentage == 25) {
            return "task-quarter"; //$NON-NLS-1$
        }
        if (ranged ? percentage < 50 : percentage == 38) {
            return "task-3oct"; //$NON-NLS-1$
        }
        if (ranged ? percentage < 63 : percentage == 50) {
            return "task-half"; //$NON-NLS-1$
        }
        if (ranged ? percentage < 75 : percentage == 63) {
            return "task-5oct"; //$NON-NLS-1$
        }
        if (ranged ? percentage < 88 : percentage == 75) {
            return "task-3quar"; //$NON-NLS-1$
        }
        if (ranged ? percentage < 100 : percentage == 88) {
            return "task-7oct"; //$NON-NLS-1$
        }
        if (ranged ? percentage >= 100 : percentage == 100) {
            return "task-done"; //$NON-NLS-1$
        }
        return null;
    }

    /**
     * Inverse of the exact mapping in getPercentageMarkerId; -1 for any other id, including null.
     */
    public static int getPercentage(String markerId) {
        if ("task-start".equals(markerId)) { //$NON-NLS-1$
            return 0;
        }
        if ("task-oct".equals(markerId)) { //$NON-NLS-1$
            return 13;
        }
        if ("task-quarter".equals(markerId)) { //$NON-NLS-1$
            return 25;
        }
        if ("task-3oct".equals(markerId)) { //$NON-NLS-1$
            return 38;
        }
        if ("task-half".equals(markerId)) { //$NON-NLS-1$
            return 50;
        }
        if ("task-5oct".equals(markerId)) { //$NON-NLS-1$
            return 63;
        }
        if ("task-3quar".equals(markerId)) { //$NON-NLS-1$
            return 75;
        }
        if ("task-7oct".equals(markerId)) { //$NON-NLS-1$
            return 88;
        }
        if ("task-done".equals(markerId)) { //$NON-NLS-1$
            return 100;
        }
        return -1;
    }

    /**
     * checkDuration runs before the null checks, so it runs even when commandStack is null.
     */
    public static void changeDuration(ITopic task, ICommandStack commandStack,
            DurationInfo duration) {
        checkDuration(task, true);
        if (commandStack == null || task == null) {
            return;
        }

        Command command = createChangeDurationCommand(task, duration);
        if (command != null) {
            commandStack.execute(command);
        }
    }

    /**
     * Null duration removes the stored value instead of writing one.
     */
    public static Command createChangeDurationCommand(ITopic task,
            DurationInfo duration) {
        if(duration == null){
            return ModifyDurationCommand.createRemoveDurationCommand(task);
        }

        return new ModifyDurationCommand(task, duration);
    }

    /**
     * Acts only when start, end and duration are all stored, handing the choice to
     * changeDurationActive with ICommandStack.NULL.
     */
    public static void checkDuration(ITopic topic, boolean active) {
        if (getStartDateInfo(topic) != null && getEndDateInfo(topic) != null
                && getDurationInfo(topic) != null) {
            changeDurationActive(topic, ICommandStack.NULL, active);
        }
    }

    /**
     * Active: stores the calculated duration and clears the end date. Inactive: stores the
     * calculated end and clears the duration. Values are calculated before any command runs, so
     * the removal does not affect them.
     */
    public static void changeDurationActive(ITopic task,
            ICommandStack commandStack, boolean active) {
        if (task == null || commandStack == null)
            return;

        Command command;
        if (active) {
            DurationInfo duration = calculateDuration(task);
            List<Command> commands = new ArrayList<Command>(2);
            commands.add(createChangeDurationCommand(task, duration));
            commands.add(createChangeEndDateCommand(task, (DateInfo) null));
            command = new CompoundCommand(
                    TaskMessages.ActivateDurationCommand_label, commands);
        } else {
            DateInfo endDate = calculateEndDateInfo(task);
            List<Command> commands = new ArrayList<Command>(2);
            commands.add(createChangeEndDateCommand(task, endDate));
            commands.add(createChangeDurationCommand(task, null));
            command = new CompoundCommand(
                    TaskMessages.DeactivateDurationCommand_label, commands);
        }
        commandStack.execute(command);
    }

    /**
     * True only when a start or end date is stored; a duration alone does not count.
     */
    public static boolean hasTaskInfo(ITopic task) {
        if (task == null)
            return false;

        if (getStartDateInfo(task) == null && getEndDateInfo(task) == null)
            return false;

        return true;
    }

    /**
     * True if the topic or any descendant has a start or end date, stopping at the first one
     * found.
     */
    public static boolean hasCascadeTaskInfo(ITopic task) {
        if (task == null) {
            return false;
        }
        if (hasTaskInfo(task)) {
            return true;
        }
        List<ITopic> topics = task.getAllChildren();
        if (topics != null && topics.size() != 0) {
            for (ITopic topic : topics) {
                if (hasCascadeTaskInfo(topic)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Like hasCascadeTaskInfo but skips the topic itself and looks only at its descendants.
     */
    public static boolean hasCascadeTaskInfo2(ITopic task) {
        if (task == null) {
            return false;
        }
        List<ITopic> topics = task.getAllChildren();
        if (topics != null && topics.size() != 0) {
            for (ITopic topic : topics) {
                if (hasCascadeTaskInfo(topic)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Earliest calculated start across the topic and all its descendants; topics without one are
     * ignored, so null means none in the subtree has a start.
     */
    public static Date getEarliestStartDate(ITopic topic) {
        if (topic == null) {
            return null;
        }
        Date earliestDate = TaskInfoUtils
                .toDateObj(calculateStartDateInfo(topic));
        List<ITopic> topics = topic.getAllChildren();
        if (topics != null && topics.size() != 0) {
            for (ITopic t : topics) {
                Date date = getEarliestStartDate(t);
                if (date != null) {
                    if (earliestDate == null || date.before(earliestDate)) {
                        earliestDate = date;
                    }
                }
            }
        }
        return earliestDate;
    }

    /**
     * Latest calculated end across the whole subtree, with null ends ignored in the same way.
     */
    public static Date getLatestEndDate(ITopic topic) {
        if (topic == null) {
            return null;
        }
        Date latestDate = TaskInfoUtils.toDateObj(calculateEndDateInfo(topic));
        List<ITopic> topics = topic.getAllChildren();
        if (topics != null && topics.size() != 0) {
            for (ITopic t : topics) {
                Date date = getLatestEndDate(t);
                if (date != null) {
                    if (latestDate == null || date.after(latestDate)) {
                        latestDate = date;
                    }
                }
            }
        }
        return latestDate;
    }

}
