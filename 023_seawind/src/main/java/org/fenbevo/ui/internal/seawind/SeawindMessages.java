/*
 * Holds the user-visible texts for the seawind UI as public static String fields. Eclipse NLS
 * fills them from a properties bundle when the class is first initialised. Other classes read the
 * fields directly, and nothing in this class formats or changes the values after loading.
 */
package org.fenbevo.ui.internal.seawind;

import org.eclipse.osgi.util.NLS;

/**
 * NLS fills these fields from the "org.fenbevo.ui.internal.seawind.messages" bundle. Each field name
 * is its lookup key, so a field must be renamed together with its key in every locale file,
 * spelled exactly as it stands here.
 */
public class SeawindMessages extends NLS {

    /**
     * NLS resolves this base name as a resource path. With a default locale of de_CH it looks for
     * org/fenbevo/ui/internal/seawind/messages_de_CH.properties, then messages_de.properties, then
     * messages.properties, and more specific files override less specific ones.
     */
    private static final String BUNDLE_NAME = "org.fenbevo.ui.internal.seawind.messages"; //$NON-NLS-1$

    /**
     * NLS sets these by reflection, so each must stay public, static, non-final and of type
     * String. A final field would not receive its bundle value. Field order and the blank-line
     * groups mean nothing to NLS.
     */
    public static String AccountInfoDialog_downloadAvatar_jobName;
    /**
     * A field with no matching key in any of the bundle files still gets a value: NLS stores a
     * placeholder text naming the missing key and reports it, so the gap shows up in the UI
     * instead of as a null.
     */
    public static String CloudDashboardContentPage_Arrange_By;
    public static String CloudDashboardContentPage_Button_New_Folder;
    public static String CloudDashboardContentPage_Default_Folder;
    public static String CloudDashboardContentPage_Sort_By_Name;
    public static String CloudDashboardContentPage_Sort_By_Time;
    public static String CloudDashboardContentPage_Tooltip_Show_As_Icons;
    public static String CloudDashboardContentPage_Tooltip_Show_As_List;
    public static String CloudDashboardContentPage_FenbeVo_Cloud;
    public static String CloudDashboardPage_title;
    public static String CloudDashboardPage_LibrarySummary_withMapCount_items;
    public static String CloudDashboardPage_LibrarySummary_withMapCound_item;
    public static String CloudDashboardPage_Intro_message;
    public static String CloudDashboardPage_SyncButton_text;
    public static String CloudDashboardPage_SyncButton_text_whenSyncing;
    public static String CloudDashboardPage_SignInButton_text;
    public static String CloudDashboardPage_SignUpButton_text;
    public static String CloudDashboardPage_ImportButton_tooltip;
    public static String CloudDashboardPage_ImportErrorDialog_title;
    public static String CloudDashboardPage_ImportErrorDialog_WrongPassword_message_withWorkbookName;
    public static String CloudDashboardPage_Connecting_message;
    public static String CloudDashboardPage_FatalError_message;
    public static String CloudDashboardPage_RetryButton_text;
    public static String CloudDashboardPage_UpgradeToProButton_text;
    public static String CloudDashboardPage_UseAnotherAccountButton_text;
    public static String CloudDashboardPage_DropFileHere_message;
    public static String CloudFolderPageSection_Item;
    public static String CloudFolderPageSection_Items;
    public static String CloudFolderPageSection_ToolTip_Sync_Error;
    public static String CloudFolderPageSection_Tooltip_Syncing;
    public static String CloudMapFolderListPage_Title_LastModified;
    public static String CloudMapFolderListPage_Title_Name;
    public static String CloudMapFolderListPage_Title_Type;
    public static String CloudMapFolderListPage_Type_Folder;
    public static String CloudMapFolderListPage_Type_Workbook;

    /**
     * The values are the raw bundle text; NLS does no argument substitution while loading, so any
     * placeholders in a value are filled wherever the string is used.
     */
    public static String SeawindWorkbookRef_UntitledWorkbookName;
    public static String SeawindWorkbookRef_WorkbookDescription_withName;
    public static String SeawindWorkbookRef_SyncStatus_Syncing;

    /**
     * Each field here and below is independent: renaming or removing one does not affect the
     * others. A key left in the properties files without a field is simply not loaded.
     */
    public static String Sync_jobName;
    public static String RemoveLocalData_jobName;

    public static String SyncError_LargeAttachment;
    public static String SyncError_StorageFull;
    public static String SyncError_NetworkError;
    public static String SyncError_UnexpectedError_withErrorCode;

    public static String SyncStatus_Activating;
    public static String SyncStatus_DeletingWorkbook_withWorkbookName;
    public static String SyncStatus_UploadingNewWorkbook_withWorkbookName;
    public static String SyncStatus_UploadingWorkbookChanges_withWorkbookName;
    public static String SyncStatus_DeletingSheet_withSheetName;
    public static String SyncStatus_UploadingNewSheet_withSheetName;
    public static String SyncStatus_UploadingSheetChanges_withSheetName;
    public static String SyncStatus_DownloadingSheetContent_withSheetName;
    public static String SyncStatus_DownloadingSheetPreviewImage_withSheetName;
    public static String SyncStatus_UploadingAttachments;
    public static String SyncStatus_DownloadingAttachments;
    public static String SyncStatus_DeterminingAttachmentsForWorkbook_withWorkbookName;
    public static String SyncStatus_FetchingWorkbookList;
    public static String SyncStatus_GatheringData;
    public static String SyncStatus_UploadingWorkbookExtensionsChanges;
    public static String SyncStatus_DownloadingWorkbookExtensions;

    public static String ConflictedWorkbookName_withOldWorkbookName_andConflictTime;

    public static String SignOutConfirmationDialog_title;
    public static String SignOutConfirmationDialog_DeleteAndSignOutButton_text;
    public static String SignOutConfirmationDialog_mainMessage;
    public static String SignOutConfirmationDialog_subMessage;
    public static String SignOutConfirmationDialog_subMessage2;

    public static String DeleteCloudFolderHandler_Button_Delete;
    public static String DeleteCloudFolderHandler_Delete_Batch_Message;
    public static String DeleteCloudFolderHandler_Delete_One_Message;
    public static String DeleteCloudFolderHandler_Dialog_Title;

    public static String DeleteCloudMapConfirmationDialog_title;
    public static String DeleteCloudMapConfirmationDialog_message_forSingleMap;
    public static String DeleteCloudMapConfirmationDialog_message_forMultipleMaps;
    public static String DeleteCloudMapConfirmationDialog_DeleteButton_text;

    public static String DuplicatedWorkbookName_withOldWorkbookName;

    public static String EncrptionWarningDialog_title;
    public static String EncrptionWarningDialog_message;

    public static String EncryptWithPasswordDialog_message;

    public static String FileModificationNotificationDialog_CancelButton_text;
    public static String FileModificationNotificationDialog_message;
    public static String FileModificationNotificationDialog_UpdateButton_text;
    public static String FileModificationNotificationDialog_title;

    public static String FileDeletionNotificationDialog_DeleteButton_text;
    public static String FileDeletionNotificationDialog_message;
    public static String FileDeletionNotificationDialog_SaveAsButton_text;
    public static String FileDeletionNotificationDialog_title;

    public static String MoveToDialog_Menu_MoveTo;
    public static String MoveToDialog_Message_Choose_Cloud_Folder;
    public static String MoveToDialog_Title_Select;
    public static String OpenCloudFileHandler_Dialog_Button_Label;
    public static String OpenCloudFileHandler_Dialog_Message;
    public static String OpenCloudFileHandler_Dialog_Title;

    public static String SaveWizardNotAvailable_CloudNotActivated;

    public static String SortByNameTip_ASC;
    public static String SortByNameTip_DESC;
    public static String SortByTimeTip_ASC;
    public static String SortByTimeTip_DESC;

    public static String WaitForCloudActivationDialog_title;
    public static String WaitForCloudActivationDialog_message;

    static {
        // This runs once, the first time the class is initialised, which is normally when any of
        // these fields is first read. From then on the values stay fixed unless code assigns a
        // field, and such an assignment changes that text for every reader.
        NLS.initializeMessages(BUNDLE_NAME, SeawindMessages.class);
    }

    /**
     * The class only carries static fields, so it is never instantiated.
     */
    private SeawindMessages() {
    }
}
