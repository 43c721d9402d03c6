// Host stand-in: the texts of the host's dialogs.
package org.fenbevo.ui.internal.dialogs;

public class DialogMessages {

    public static String AllFilesFilterName = "All Files"; //$NON-NLS-1$

    public static String Save_title = "Save"; //$NON-NLS-1$

    public static String PageSetupDialog_windowTitle = "Page Setup"; //$NON-NLS-1$

    public static String PageSetupDialog_title = "Page Setup"; //$NON-NLS-1$

    public static String PageSetupDialog_PageSetup = "Page Setup"; //$NON-NLS-1$

    public static String PageSetupDialog_Landscape = "Landscape"; //$NON-NLS-1$

    public static String PageSetupDialog_Portrait = "Portrait"; //$NON-NLS-1$

    public static String PageSetupDialog_Left = "Left:"; //$NON-NLS-1$

    public static String PageSetupDialog_Right = "Right:"; //$NON-NLS-1$

    public static String PageSetupDialog_Top = "Top:"; //$NON-NLS-1$

    public static String PageSetupDialog_Bottom = "Bottom:"; //$NON-NLS-1$

    public static String PageSetupDialog_Header = "Header"; //$NON-NLS-1$

    public static String PageSetupDialog_Footer = "Footer"; //$NON-NLS-1$

    public static String PageSetupDialog_Border = "Border"; //$NON-NLS-1$

    public static String PageSetupDialog_AlignLeft_text = "Left"; //$NON-NLS-1$

    public static String PageSetupDialog_AlignLeft_toolTip = "Align Left"; //$NON-NLS-1$

    public static String PageSetupDialog_AlignCenter_text = "Center"; //$NON-NLS-1$

    public static String PageSetupDialog_AlignCenter_toolTip = "Align Center"; //$NON-NLS-1$

    public static String PageSetupDialog_AlignRight_text = "Right"; //$NON-NLS-1$

    public static String PageSetupDialog_AlignRight_toolTip = "Align Right"; //$NON-NLS-1$

    public static String PageSetupDialog_Font_text = "Font"; //$NON-NLS-1$

    public static String PageSetupDialog_Font_toolTip = "Change Font"; //$NON-NLS-1$

    private DialogMessages() {
    }

}
