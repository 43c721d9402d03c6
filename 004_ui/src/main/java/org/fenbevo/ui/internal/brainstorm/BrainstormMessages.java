/*
 * Loads the localized brainstorm UI strings through the Eclipse NLS class.
 */
package org.fenbevo.ui.internal.brainstorm;

import org.eclipse.osgi.util.NLS;

public class BrainstormMessages extends NLS {

    /**
     * NLS fills each public static String below from the key of the same name in this bundle.
     */
    private static final String BUNDER_NAME = "org.fenbevo.ui.internal.brainstorm.messages"; //$NON-NLS-1$

    public static String Brainstorming_Toolbar_DayMode_tooltip;

    public static String Brainstorming_Toolbar_Ideafactory_tooltip;

    public static String Brainstorming_Toolbar_NightMode_tooltip;

    public static String Brainstorming_Toolbar_Quit_tooltip;

    public static String Brainstorming_Toolbar_TimerSetting_tooltip;

    public static String TimerAction_HideText;

    public static String TimerAction_ShowText;

    public static String TimerSettingsDialog_DiDaButton_text;

    public static String TimerSettingsDialog_HoursLabel_text;

    public static String TimerSettingsDialog_MinutesLabel_text;

    public static String TimerSettingsDialog_StartButton_text;

    public static String TimerSettingsDialog_title;

    public static String ShowBrianstormAction_Name;
    
    public static String clockFigure_toolTip;
    
    public static String startStopFigure_toolTip;
    
    public static String resetFigure_toolTip;
    
    public static String closeFigure_toolTip;
    
    public static String didaSwitchFigure_toolTip;
    
    public static String IdeaFactoryWrapper_Close_tooltip;

    public static String IdeaFactoryWrapper_Ideafactory_description;

    public static String IdeaFactoryWrapper_Ideafactory_title;

    public static String Zoom_toolTip;

    public static String Slider_barTip;

    static {
        // Runs once when the class is loaded, before any field is read.
        NLS.initializeMessages(BUNDER_NAME, BrainstormMessages.class);
    }

    /**
     * Private so the class is used only through its static fields.
     */
    private BrainstormMessages() {
    }
}
