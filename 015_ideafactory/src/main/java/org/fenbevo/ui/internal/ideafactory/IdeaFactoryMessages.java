/*
 * Holds the localized strings for the idea factory UI. The static initializer asks NLS to fill
 * each public static field from the "messages" bundle in this package, matching every key to the
 * field of the same name. The private constructor keeps the class from being instantiated, so it
 * is used only through its fields.
 */
package org.fenbevo.ui.internal.ideafactory;

import org.eclipse.osgi.util.NLS;

public class IdeaFactoryMessages extends NLS {
    private static final String BUNDLE_NAME = "org.fenbevo.ui.internal.ideafactory.messages";//$NON-NLS-1$

    public static String AddIdeaCommand_LabelText;

    public static String DeleteIdeaAction_Text;
    public static String DeleteIdeaCommand_LabelText;

    public static String IdeaCreator_Text;

    public static String IdeaFactoryViewer_Action_Copy;
    public static String IdeaFactoryViewer_Action_Cut;
    public static String IdeaFactoryViewer_Action_Delete_Group;
    public static String IdeaFactoryViewer_Action_Modify_Group;
    public static String IdeaFactoryViewer_Action_Paste;

    public static String IdeaFactoryViewer_Command_Paste_Ideas;

    public static String IdeaFactoryViewer_Copy_Cut_Ideas;

    public static String IdeaFactoryViewer_Group_Name;

    public static String AddIdeaGroupCommand_Name;

    public static String AddIdeasToGroupCommand_Label;

    public static String DeleteIdeaGroupCommand_Name;

    /**
     * Template bound with a number by IdeaFactoryBody to name new groups.
     */
    public static String IdeaFactoryBody_Group_Name;

    public static String ModifyIdeaContentCommand_Modify_Idea_Content;

    public static String ModifyIdeaFontSizeCommand_Modify_Idea_Font;

    public static String ModifyIdeaGroupTitleCommand_Modify_Idea_Title;

    public static String ReorderIdeaGroupsCommand_Reorder_Idea_Group;

    static {
        NLS.initializeMessages(BUNDLE_NAME, IdeaFactoryMessages.class);
    }

    private IdeaFactoryMessages() {
    }
}
