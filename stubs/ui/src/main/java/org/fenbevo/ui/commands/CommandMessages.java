// Host stand-in: the labels of the host's commands.
package org.fenbevo.ui.commands;

import org.eclipse.osgi.util.NLS;

public class CommandMessages extends NLS {

    private static final String BUNDLE_NAME = "org.fenbevo.ui.commands.messages"; //$NON-NLS-1$

    public static String Command_ModifySheetBackgroundColor;

    public static String Command_ModifyTopicTitle;

    static {
        NLS.initializeMessages(BUNDLE_NAME, CommandMessages.class);
    }

    private CommandMessages() {
    }

}
