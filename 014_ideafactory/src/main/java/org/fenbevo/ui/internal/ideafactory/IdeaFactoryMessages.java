/*
 * Holds the localized label texts for the idea commands and actions; at class load, NLS fills each
 * public static field from the bundle entry of the same name.
 */
package org.fenbevo.ui.internal.ideafactory;

import org.eclipse.osgi.util.NLS;

public class IdeaFactoryMessages extends NLS {

    private static final String BUNDLE_NAME = "org.fenbevo.ui.internal.ideafactory.messages"; //$NON-NLS-1$

    public static String AddIdeaCommand_LabelText;

    public static String DeleteIdeaAction_Text;

    public static String DeleteIdeaCommand_LabelText;

    public static String IdeaCreator_Text;

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, IdeaFactoryMessages.class);
    }

    private IdeaFactoryMessages() {
    }
}
