/*
 * Holds the merging plug-in's localized strings; the static block below fills each public String
 * field from the bundle entry of the same name.
 */
package org.fenbevo.ui.internal.mindmap.merging;

import org.eclipse.osgi.util.NLS;

public class MergeMessages extends NLS {

    private static final String BUNDLE_NAME = "org.fenbevo.ui.internal.mindmap.merging.messages"; //$NON-NLS-1$

    public static String MergeDialog_title;
    public static String MergeDialog_description;
    public static String MergeDialog_windowTitle;
    public static String MergeDialog_SameAsSource_message;

    public static String Merge_consoleName;
    public static String MergeAction_name;
    public static String Command_MergeMap;

    static {
        // Runs once when the class loads, before any field is read.
        NLS.initializeMessages(BUNDLE_NAME, MergeMessages.class);
    }

    private MergeMessages() {
    }
}
