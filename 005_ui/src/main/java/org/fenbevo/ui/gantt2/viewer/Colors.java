/*
 * Central palette for the Gantt viewer. Each method returns a Color that ColorUtils resolves from
 * a hex string. taskBar and progress choose by priority key from lookup tables filled in static
 * initializers, falling back to the table's NO_PRIORITY entry.
 */
package org.fenbevo.ui.gantt2.viewer;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;
import org.fenbevo.ui.resources.ColorUtils;

public class Colors {

    public static Color header() {
        return ColorUtils.getColor("#e0e0e0");
    }

    public static Color chevron() {
        return ColorUtils.getColor("#aabbee");
    }

    /**
     * Key of the fallback entry in both tables; a null priority is mapped to it.
     */
    private static final String NO_PRIORITY = ""; //$NON-NLS-1$


    /**
     * Same as taskBar(null): the fallback entry.
     */
    public static Color taskBar() {
        return taskBar(NO_PRIORITY);
    }

    public static Color preselected() {
        return ColorUtils.getColor("#f2f2f2");
    }

    public static Color selected() {
        return ColorUtils.getColor("#def0f8");
    }

    public static Color tooltipTitle() {
        return ColorUtils.getColor("#444444");
    }

    public static Color moveHandleBackground() {
        return ColorUtils.getColor("#d8d8d8");
    }

    public static Color moveHandleBorder() {
        return ColorUtils.getColor("#888888");
    }

    public static Color taskTreeItemTitle() {
        return ColorUtils.getColor("#000000");
    }

    public static Color taskTreeItemTitleDisabled() {
        return ColorUtils.getColor("#aaaaaa");
    }

    public static Color timelineLabel() {
        return ColorUtils.getColor("#000000");
    }

    public static Color timelineLabelShadow() {
        return ColorUtils.getColor("#f0f0f0");
    }

    public static Color timelineTick() {
        return ColorUtils.getColor("#a6a6a6");
    }

    public static Color timelineTickShadow() {
        return ColorUtils.getColor("#f0f0f0");
    }

    public static Color timelineLabelBorder() {
        return ColorUtils.getColor("#81a8d8");
    }

    public static Color dependency() {
        return ColorUtils.getColor("#888888");
    }

    public static Color progress() {
        return progress(NO_PRIORITY);
    }

    public static Color dummyDependency() {
        return ColorUtils.getColor("#e86666");
    }

    public static Color dependencyPreselection() {
        return ColorUtils.getColor("#ee9999");
    }

    public static Color dependencySelection() {
        return ColorUtils.getColor("#dd8888");
    }

    public static Color dummyTargetSelection() {
        return ColorUtils.getColor("#f04040");
    }

    public static Color split() {
        return ColorUtils.getColor("#e8f1fb");
    }

    public static Color taskTreeParentTopic() {
        return ColorUtils.getColor("#fafafa");
    }

    public static Color timeline() {
        return ColorUtils.getColor("#f2f2f2");
    }

    /**
     * Taken from the default display's system colors rather than through ColorUtils.
     */
    public static Color splitBar() {
        return Display.getDefault().getSystemColor(16);
    }

    /**
     * Keys "priority-1" to "priority-9"; priorities 5 to 9 share one value.
     */
    private static Map<String, String> taskBarColors = new HashMap<String, String>();

    static {
        taskBarColors.put("priority-1", "#e88f8e");//$NON-NLS-1$ //$NON-NLS-2$
        taskBarColors.put("priority-2", "#ffd581");//$NON-NLS-1$//$NON-NLS-2$
        taskBarColors.put("priority-3", "#a3c4f9");//$NON-NLS-1$//$NON-NLS-2$
        taskBarColors.put("priority-4", "#6ede9c");//$NON-NLS-1$//$NON-NLS-2$
        taskBarColors.put("priority-5", "#a1cbd1");//$NON-NLS-1$//$NON-NLS-2$
        taskBarColors.put("priority-6", "#a1cbd1");//$NON-NLS-1$//$NON-NLS-2$
        taskBarColors.put("priority-7", "#a1cbd1");//$NON-NLS-1$//$NON-NLS-2$
        taskBarColors.put("priority-8", "#a1cbd1");//$NON-NLS-1$//$NON-NLS-2$
        taskBarColors.put("priority-9", "#a1cbd1");//$NON-NLS-1$//$NON-NLS-2$
        taskBarColors.put(NO_PRIORITY, "#d9d8d8");//$NON-NLS-1$//$NON-NLS-2$
    }

    /**
     * Same keys and fallback rule as taskBarColors, with its own values.
     */
    private static Map<String, String> progressColors = new HashMap<String, String>();

    static {
        progressColors.put("priority-1", "#e53935");//$NON-NLS-1$ //$NON-NLS-2$
        progressColors.put("priority-2", "#ffab00");//$NON-NLS-1$ //$NON-NLS-2$
        progressColors.put("priority-3", "#3d83f6");//$NON-NLS-1$ //$NON-NLS-2$
        progressColors.put("priority-4", "#00c050");//$NON-NLS-1$ //$NON-NLS-2$
        progressColors.put("priority-5", "#75a2a9");//$NON-NLS-1$ //$NON-NLS-2$
        progressColors.put("priority-6", "#75a2a9");//$NON-NLS-1$ //$NON-NLS-2$
        progressColors.put("priority-7", "#75a2a9");//$NON-NLS-1$ //$NON-NLS-2$
        progressColors.put("priority-8", "#75a2a9");//$NON-NLS-1$ //$NON-NLS-2$
        progressColors.put("priority-9", "#75a2a9");//$NON-NLS-1$ //$NON-NLS-2$
        progressColors.put(NO_PRIORITY, "#b3b2b1");//$NON-NLS-1$//$NON-NLS-2$
    }

    /**
     * Lookup in two steps: null becomes the fallback key, and an unknown key such as "priority-12"
     * misses and also resolves to the fallback entry.
     */
    public static Color taskBar(String priority) {
        if (priority == null) {
            priority = NO_PRIORITY;
        }
        String value = taskBarColors.get(priority);
        if (value == null) {
            value = taskBarColors.get(NO_PRIORITY);
        }
        return ColorUtils.getColor(value);
    }

    /**
     * Same two-step lookup as taskBar, on progressColors.
     */
    public static Color progress(String priority) {
        if (priority == null) {
            priority = NO_PRIORITY;
        }

        String value = progressColors.get(priority);
        if (value == null) {
            value = progressColors.get(NO_PRIORITY);
        }
        return ColorUtils.getColor(value);

    }

}
