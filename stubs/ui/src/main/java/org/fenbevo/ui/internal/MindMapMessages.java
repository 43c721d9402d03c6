// Host stand-in: the texts of the host's mind-map UI.
package org.fenbevo.ui.internal;

import org.eclipse.osgi.util.NLS;

public class MindMapMessages extends NLS {

    private static final String BUNDLE_NAME = "org.fenbevo.ui.internal.messages"; //$NON-NLS-1$

    public static String ActualSize_text;
    public static String MultipageSetupDialog_Content;
    public static String AlignmentMenu;
    public static String AlignLeft_text;
    public static String AlignCenter_text;
    public static String AlignRight_text;
    public static String AlignTop_text;
    public static String AlignMiddle_text;
    public static String AlignBottom_text;
    public static String Collapse_text;
    public static String CollapseAll_text;
    public static String DrillDown_text;
    public static String EditTitle_text;
    public static String EditLabel_text;
    public static String EditNotes_text;
    public static String Extend_text;
    public static String ExtendAll_text;
    public static String NewTopic_title;

    static {
        NLS.initializeMessages(BUNDLE_NAME, MindMapMessages.class);
    }

    private MindMapMessages() {
    }

}
