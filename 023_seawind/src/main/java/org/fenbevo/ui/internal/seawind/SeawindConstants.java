/*
 * Holds shared compile-time constants for the sync UI. They cover timing intervals, an attachment
 * size cap, image file names, menu and data identifiers, and JSON key names. They also hold the
 * relative names and path templates that lay out the working directory, the repository and the
 * folder store. The class has no behaviour: each member is a public static final value that other
 * code reads directly.
 */
package org.fenbevo.ui.internal.seawind;

/**
 * Every field is a static final primitive or String set from a constant expression, so Java copies
 * the value into each class that reads it at compile time. After changing a value, recompile the
 * code that uses it, or that code keeps the old value.
 */
public class SeawindConstants {

    /**
     * 5 * 60 * 1000 = 300000 milliseconds, which fits easily in an int.
     */
    public final static int DEFAULT_SYNC_INTERVALS = 5 * 60 * 1000;//每隔5分钟同步一次(单位，毫秒)
    /**
     * 1000 milliseconds, 300 times shorter than the default interval above.
     */
    public final static int SHORT_SYNC_INTERVALS = 1000;//间隔1秒

    /**
     * 附件大小上限为20M
     */
    public static final int LIMIT_ATTACHMENT_SIZE = 20 * 1024 * 1024;

    /**
     * The $NON-NLS-1$ marker tells Eclipse's string externalisation tooling that the first literal
     * on the line is not user-visible text to translate, so keep it when editing these lines.
     */
    public static final String VAR_LIBRARY = "org.fenbevo.ui.seawind.library"; //$NON-NLS-1$


    /**
     * Image entries are bare file names with no directory, so where they are found depends on the
     * code that loads them.
     */
    public static final String IMAGE_SYNC_STATE_SYNCED = "synced.png"; //$NON-NLS-1$
    public static final String IMAGE_SYNC_STATE_SYNCING = "syncing.png"; //$NON-NLS-1$
    public static final String IMAGE_SYNC_STATE_DOWNLOAD = "sync_download.png"; //$NON-NLS-1$
    public static final String IMAGE_SYNC_STATE_UPLOAD = "sync_upload.png"; //$NON-NLS-1$
    public static final String IMAGE_SYNC_STATE_WARNING = "warning.png"; //$NON-NLS-1$

    public static final String IMAGE_ACCOUNT_INFO_USER_ICON = "icon_user.png"; //$NON-NLS-1$
    public static final String IMAGE_ACCOUNT_INFO_FREE_BADGE = "badge_free.png"; //$NON-NLS-1$
    public static final String IMAGE_ACCOUNT_INFO_PRO_BADGE = "badge_pro.png"; //$NON-NLS-1$
    public static final String IMAGE_ACCOUNT_INFO_CHECKED = "checked.png"; //$NON-NLS-1$
    public static final String IMAGE_DEFAULT_PREVIEW = "default_preview.png"; //$NON-NLS-1$
    public static final String IMAGE_ARROW_DOWN = "arrow_down.png"; //$NON-NLS-1$
    public static final String IMAGE_DEFAULT_AVATAR = "default_avatar.png"; //$NON-NLS-1$


    public static final String IMAGE_HERO_AUTH = "login.png";//$NON-NLS-1$
    public static final String IMAGE_HERO_WELCOME = "welcome.png";//$NON-NLS-1$
    public static final String IMAGE_DND = "drop_files.png";//$NON-NLS-1$
    public static final String IMAGE_UNCONNECT = "unconnect.png";//$NON-NLS-1$
    public static final String IMAGE_CONNECTION = "connecting.png";//$NON-NLS-1$
    public static final String IMAGE_UNACTIVATED = "unactivated.png";//$NON-NLS-1$
    public static final String IMAGE_DEFAULT_ACCOUNT = "default_account.png";//$NON-NLS-1$
    /**
     * The import, sync, sort, new-folder and view-mode icons come in sets of state variants such
     * as plain, hover, click and highlight, told apart only by a file-name suffix.
     */
    public static final String IMAGE_IMPORT_BUTTON_HOVER = "ic_import_hover.png";//$NON-NLS-1$
    public static final String IMAGE_IMPORT_BUTTON = "ic_import.png";//$NON-NLS-1$
    public static final String IMAGE_IMPORT_BUTTON_CLICK = "ic_import_click.png";//$NON-NLS-1$
    public static final String IMAGE_SYNC_BUTTON_HOVER = "ic_sync_hover.png";//$NON-NLS-1$
    public static final String IMAGE_SYNC_BUTTON = "ic_sync.png";//$NON-NLS-1$
    public static final String IMAGE_SORT_BY_NAME_ASC = "ic_sort_by_name_asc.png";//$NON-NLS-1$
    public static final String IMAGE_SORT_BY_NAME_ASC_HOVER = "ic_sort_by_name_asc_hover.png";//$NON-NLS-1$
    public static final String IMAGE_SORT_BY_NAME_DESC = "ic_sort_by_name_desc.png";//$NON-NLS-1$
    public static final String IMAGE_SORT_BY_NAME_DESC_HOVER = "ic_sort_by_name_desc_hover.png";//$NON-NLS-1$
    public static final String IMAGE_SORT_BY_NAME_HIGHLIGHT = "ic_sort_by_name_highlight.png";//$NON-NLS-1$
    public static final String IMAGE_SORT_BY_NAME_REVERSE_HIGHLIGHT = "ic_sort_by_name_reverse_highlight.png";//$NON-NLS-1$
    public static final String IMAGE_SORT_BY_TIME_ASC = "ic_sort_by_time_asc.png";//$NON-NLS-1$
    public static final String IMAGE_SORT_BY_TIME_ASC_HOVER = "ic_sort_by_time_asc_hover.png";//$NON-NLS-1$
    public static final String IMAGE_SORT_BY_TIME_DESC = "ic_sort_by_time_desc.png";//$NON-NLS-1$
    public static final String IMAGE_SORT_BY_TIME_DESC_HOVER = "ic_sort_by_time_desc_hover.png";//$NON-NLS-1$
    public static final String IMAGE_SORT_BY_TIME_HIGHLIGHT = "ic_sort_by_time_highlight.png";//$NON-NLS-1$
    public static final String IMAGE_SORT_BY_TIME_REVERSE_HIGHLIGHT = "ic_sort_by_time_reverse_highlight.png";//$NON-NLS-1$
    public static final String IMAGE_NEW_FOLDER = "ic_Folder.png";//$NON-NLS-1$
    public static final String IMAGE_NEW_FOLDER_CLICK = "ic_Folder_click.png";//$NON-NLS-1$
    public static final String IMAGE_NEW_FOLDER_HOVER = "ic_Folder_hover.png";//$NON-NLS-1$
    public static final String IMAGE_LIST_VIEW_MODE = "ic_List_view.png";//$NON-NLS-1$
    public static final String IMAGE_LIST_VIEW_MODE_HOVER = "ic_List_view_hover.png";//$NON-NLS-1$
    public static final String IMAGE_GRID_VIEW_MODE = "ic_grid_view.png";//$NON-NLS-1$
    public static final String IMAGE_GRID_VIEW_MODE_HOVER = "ic_grid_view_hover.png";//$NON-NLS-1$
 
    public static final String POPUP_MENU_ID = "org.fenbevo.ui.popup.dashboard.cloud.mapCollection";//$NON-NLS-1$

    public static final String DATA_DASHBOARD_RENAME_MAP_HELPER = "org.fenbevo.ui.seawind.dashboard.renameMapHelper";//$NON-NLS-1$
    public static final String DATA_DASHBOARD_RENAME_FOLDER_HELPER = "org.fenbevo.ui.seawind.dashboard.renameFolderHelper";//$NON-NLS-1$

    public static final String WORKBOOK_VERSION = "3.0";//$NON-NLS-1$

    // working-directory

    public static final String PATH_INFO = "info.json";//$NON-NLS-1$
    /**
     * Directory names end with a slash and file names do not, so a directory name followed
     * directly by a file name forms a child path: "repo/" then "base.json" gives "repo/base.json".
     */
    public static final String PATH_LOCAL_REPOSITORY = "repo/";//$NON-NLS-1$
    public static final String PATH_WORKING_DIRECTORY = "working/";//$NON-NLS-1$
    public static final String PATH_SHARED_RESOURCES = "resources/";//$NON-NLS-1$
    // working-directory-children for workbooks

    public static final String PATH_WORKBOOKS_JSON = "workbooks.json";//$NON-NLS-1$

    // repository

    public static final String PATH_BASE_JSON = "base.json";//$NON-NLS-1$
    public static final String PATH_INDEX_JSON = "index.json";//$NON-NLS-1$
    /**
     * The %s placeholder takes an identifier through String.format-style formatting, and the
     * trailing slash keeps the result a directory: an id of "w1" gives "workbooks/w1/".
     */
    public static final String PATH_WORKBOOK_WITH_ID = "workbooks/%s/";//$NON-NLS-1$
    // repo-working-directory-children for sheets

    public static final String PATH_SHEET_WITH_ID = "sheets/%s/";//$NON-NLS-1$
    public static final String PATH_SHEET_CONTENT = "content.json";//$NON-NLS-1$
    public static final String PATH_SHEET_PREVIEW = "preview.png";//$NON-NLS-1$
    public static final String PATH_SHEET_THUMBNAIL = "thumbnail.png";//$NON-NLS-1$
    // repo-working-directory-revision-children for sheets

    public static final String PATH_SHEET_CONTENT_WITH_REV = "revs/%s/content.json";//$NON-NLS-1$
    public static final String PATH_SHEET_PREVIEW_WITH_REV = "revs/%s/preview.png";//$NON-NLS-1$
    public static final String PATH_SHEET_THUMBNAIL_WITH_REV = "revs/%s/thumbnail.png";//$NON-NLS-1$
    // repo-working-directory-revision-hash-children for sheets

    public static final String PATH_SHEET_CONTENT_WITH_HASH = "hashs/%s/content.json";//$NON-NLS-1$
    public static final String PATH_SHEET_PREVIEW_WITH_HASH = "hashs/%s/preview.png";//$NON-NLS-1$
    public static final String PATH_SHEET_THUMBNAIL_WITH_HASH = "hashs/%s/thumbnail.png";//$NON-NLS-1$
    // repo-working-directory-children for workbook

    public static final String PATH_WORKBOOK_EXTENSIONS = "extensions.json";//$NON-NLS-1$
    public static final String PATH_WORKBOOK_EXTENSIONS_WITH_HASH = "hashs/%s/extensions.json";//$NON-NLS-1$
    public static final String PATH_WORKBOOK_EXTENSIONS_WITH_REV = "revs/%s/extensions.json";//$NON-NLS-1$
    // folders
    public static final String PATH_FOLDERS_DIRECTORY = "folders/";//$NON-NLS-1$
    public static final String PATH_FOLDERS_JSON = "folders.json";//$NON-NLS-1$
    public static final String PATH_FOLDERS_BASE_JSON = "folders_base.json";//$NON-NLS-1$
    //JSON keyword
    public static final String KEY_USER_NAME = "user_name";//$NON-NLS-1$
    public static final String KEY_SYNCED_RESOURCES = "synced_resources";//$NON-NLS-1$
    public static final String KEY_TIME = "time";//$NON-NLS-1$
    public static final String KEY_SIZE = "size";//$NON-NLS-1$
    public static final String KEY_CAPACITY_MAX = "capacity_max";//$NON-NLS-1$
    public static final String KEY_CAPACITY_USED = "capacity_used";//$NON-NLS-1$
    public static final String KEY_CLOUD_ACTIVED = "cloud_actived";//$NON-NLS-1$
    public static final String KEY_ACTIVE = "active";//$NON-NLS-1$
}
