/*
 * Fetches icon, iconset, category and style data from a remote API under one base URL, caches each
 * response as a JSON file under the plugin's state location, and tells per-session listeners when
 * data is ready. Request methods build a URI, choose a target file in a per-session directory
 * tree, and pass a download job plus a completion runnable to the shared DownloadJobPool. Each
 * runnable reads the downloaded file, fires an event with a numeric type, and often chains further
 * downloads such as icon previews. Static readers (getIcons, getCategories, getStyles,
 * getTotalIconsSize) rebuild model objects from those cached files, so they see new data only
 * after the matching request has completed. The singleton holds the job pool, the listener map
 * keyed by session id, and the model page handed to jobs as their caller.
 */
package org.fenbevo.ui.internal.iconfinder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fenbevo.verify.ui.VerifyUI20141031;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.util.SafeRunnable;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.fenbevo.core.net.util.LinkUtils;
import org.fenbevo.core.util.FileUtils;
import org.fenbevo.ui.internal.iconfinder.model.Category;
import org.fenbevo.ui.internal.iconfinder.model.Format;
import org.fenbevo.ui.internal.iconfinder.model.Icon;
import org.fenbevo.ui.internal.iconfinder.model.Iconset;
import org.fenbevo.ui.internal.iconfinder.model.Raster;
import org.fenbevo.ui.internal.iconfinder.model.Style;
import org.fenbevo.ui.io.DownloadJob;

/**
 * Event types fired by this class are 1 (a preview file exists, source is the Icon), 2 (an icons
 * page, source is its JSONObject or null), 4 (categories cached), 8 (styles cached) and 16 (an
 * Iconset, or null when its details could not be read).
 */
public class IconfinderCore {

    /**
     * Base URL placed in front of every request path below; it is computed once when the class
     * loads.
     */
    private static final String DOMAIN = LinkUtils
            .getLinkByLanguage(true, true, "/_api/iconfinder");

    /**
     * Request paths appended to DOMAIN; a {0} placeholder is filled by NLS.bind with an id or
     * identifier, which is inserted without URL encoding.
     */
    private static final String PATH_SEARCH_ICONS = "/icons/search"; //$NON-NLS-1$

    private static final String PATH_LIST_ICONS_WITH_ICONSET_IDENTIFIER = "/iconsets/{0}/icons"; //$NON-NLS-1$

    private static final String PATH_GET_ICON_DETAIL_WITH_ICON_ID = "/icons/{0}"; //$NON-NLS-1$

    private static final String PATH_DOWNLOAD_ICON = "/download?url={0}"; //$NON-NLS-1$

    private static final String PATH_SEARCH_ICONSET_ALL = "/iconsets"; //$NON-NLS-1$

    private static final String PATH_SEARCH_ICONSET_AUTHENTICATED = "/user/iconsets"; //$NON-NLS-1$

    private static final String PATH_SEARCH_ICONSET_WITH_STYLE_IDENTIFIER = "/styles/{0}/iconsets"; //$NON-NLS-1$

    private static final String PATH_SEARCH_ICONSET_WITH_CATEGORY_IDENTIFIER = "/categories/{0}/iconsets"; //$NON-NLS-1$

    private static final String PATH_SEARCH_ICONSET_WITH_USER_ID = "/users/{0}/iconsets"; //$NON-NLS-1$

    private static final String PATH_SEARCH_ICONSET_WITH_AUTHOR_ID = "/authors/{0}/iconsets"; //$NON-NLS-1$

    private static final String PATH_GET_ICON_SET_DETAIL_WITH_ID = "/iconsets/{0}"; //$NON-NLS-1$

    private static final String PATH_GET_ICON_SET_DETAIL_WITH_IDENTIFIER = "/iconsets/{0}"; //$NON-NLS-1$

    private static final String PATH_LIST_CATEGORY_ALL = "/categories"; //$NON-NLS-1$

    private static final String PATH_GET_CATEGORY_DETAIL_WITH_CATRGORY_IDENTIFIER = "/categories/{0}"; //$NON-NLS-1$

    private static final String PATH_LIST_STYLE_ALL = "/styles"; //$NON-NLS-1$

    private static final String PATH_GET_STYLE_DETAIL_WITH_STYLE_IDENTIFIER = "/styles/{0}"; //$NON-NLS-1$

    /**
     * Directory names that make up the cache tree: stateLocation/.iconfinderCached holds
     * .iconsCached for full-size icons and .iconfinderSessionCached, which holds styles,
     * categories and sessions/<sessionId>/ with icons/iconJsons, iconDetails, iconsetDetails,
     * iconPreview and one folder per iconset.
     */
    public static final String DIR_ICONFINDER_CACHED_ROOT = ".iconfinderCached"; //$NON-NLS-1$

    public static final String DIR_ICONS_CACHED = ".iconsCached"; //$NON-NLS-1$

    public static final String DIR_ICONFINDER_SESSION_CACHED = ".iconfinderSessionCached"; //$NON-NLS-1$

    public static final String DIR_SESSIONS = "sessions"; //$NON-NLS-1$

    public static final String DIR_CATEGORIES = "categories"; //$NON-NLS-1$

    public static final String DIR_STYLES = "styles"; //$NON-NLS-1$

    public static final String DIR_SESSION_ICONS = "icons"; //$NON-NLS-1$

    public static final String DIR_SESSION_ICON_DETAILS = "iconDetails"; //$NON-NLS-1$

    public static final String DIR_SESSION_ICONSET_DETAILS = "iconsetDetails"; //$NON-NLS-1$

    public static final String DIR_SESSION_ICON_PREVIEW = "iconPreview"; //$NON-NLS-1$

    public static final String DIR_SESSION_ICONS_ICONJSONS = "iconJsons"; //$NON-NLS-1$

    /**
     * Name and identifier of the synthetic first entry that getCategories and getStyles put in
     * front of the cached lists.
     */
    public static final String INTERNAL_CATEGORY_STYLE_IDENTIFIER_ALL = "All"; //$NON-NLS-1$

    public static final String INTERNAL_ICONSET_SEARCH_PREFIX = "iconset:"; //$NON-NLS-1$

    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    private static IconfinderCore INSTANCE = new IconfinderCore();

    /**
     * Raster sizes tried in this order when choosing a preview; the first size an icon offers
     * wins.
     */
    public static final int[] ICON_SIZE_PRIORITY_ARRAY = new int[] { 64, 96,
            128, 256 };

    /**
     * Replaced by cancelJobs, so completion runnables always schedule follow-up downloads on
     * whichever pool is current when they run.
     */
    private DownloadJobPool downloadJobPool;
    /**
     * Listeners grouped by session id; a session's entry exists only while it has at least one
     * listener.
     */
    private Map<String, ListenerList> listeners = new HashMap<String, ListenerList>();
    /**
     * Passed to preview and search-page jobs as their caller; stays null until setModelPage is
     * called.
     */
    private IconfinderModelPage modelPage;

    private IconfinderCore() {
        downloadJobPool = new DownloadJobPool();
    }

    public final static IconfinderCore getInstance() {
        return INSTANCE;
    }

    /**
     * Cancels queued pool downloads, then every job whose family is this core, then swaps in a
     * fresh pool so later requests are not caught by the cancellation.
     */
    public void cancelJobs() {
        downloadJobPool.cancelRemaining();
        Job.getJobManager().cancel(this);
        downloadJobPool = new DownloadJobPool();
    }

    /**
     * Returns at most atMost icons; atMost must not be negative, because a negative bound passes
     * through Math.min and makes subList throw. The result is a view of the freshly built list,
     * not a copy.
     */
    public static List<Icon> getIcons(String iconsetIdentifier, int atMost,
            String sessionId) {
        // A null identifier means the session's plain search results; otherwise the icons folder
        // of that iconset inside the session.
        File iconsDir = (iconsetIdentifier == null ? getIconsDiretoryBasedOn(sessionId)
                : getIconsDirOfIconset(sessionId, iconsetIdentifier));
        List<Icon> icons = getIcons(sessionId, iconsDir);
        int size = Math.min(atMost, icons.size());
        return icons.subList(0, size);
    }

    /**
     * Reports the server's total_count from the cached pages, or 0 when the iconJsons folder is
     * missing or no page carries that key.
     */
    public static int getTotalIconsSize(String iconsetIdentifier,
            String sessionId) {
        File iconsDir = (iconsetIdentifier == null ? getIconsDiretoryBasedOn(sessionId)
                : getIconsDirOfIconset(sessionId, iconsetIdentifier));

        List<Icon> icons = new ArrayList<Icon>();
        File iconJsonsDir = new File(iconsDir, IconfinderCore.DIR_SESSION_ICONS_ICONJSONS);
        if (iconJsonsDir.exists() && iconJsonsDir.isDirectory()) {
            File[] jsons = iconJsonsDir.listFiles();
            // listFiles gives no guaranteed order, so the value comes from whichever page carrying
            // total_count is seen first.
            for (File json : jsons) {
                JSONObject iconJsonObject = readObject(json);
                Object count = iconJsonObject.opt("total_count");
                if (count != null) {
                    return ((Integer) count).intValue();
                }
            }
            return 0;
        } else {
            return 0;
        }
    }

    /**
     * Merges every cached page under iconsDir/iconJsons into one list, ordered by page offset,
     * leaving out premium icons and icons already added.
     */
    public static List<Icon> getIcons(String sessionId, File iconsDir) {
        List<Icon> icons = new ArrayList<Icon>();
        File iconJsonsDir = new File(iconsDir, IconfinderCore.DIR_SESSION_ICONS_ICONJSONS);
        if (iconJsonsDir.exists() && iconJsonsDir.isDirectory()) {
            List<File> jsonFileList = Arrays.asList(iconJsonsDir.listFiles());
            // Page files are named after their numeric offset, so comparing base-name length first
            // gives numeric order: 25.json comes before 100.json because "25" is shorter than
            // "100", and 25.json before 50.json by plain name order since the lengths match.
            Collections.sort(jsonFileList, new Comparator<File>() {

                public int compare(File f1, File f2) {
                    if (f1 == null || f2 == null)
                        return 0;
                    String name1 = f1.getName();
                    String name2 = f2.getName();
                    int index1 = name1.lastIndexOf('.');
                    int index2 = name2.lastIndexOf('.');
                    // A name without a dot compares equal to everything, so such files keep no
                    // defined position.
                    if (index1 >= 0 && index2 >= 0) {
                        String base1 = name1.substring(0, index1);
                        String base2 = name2.substring(0, index2);
                        // Shorter offset names first, then by name
                        if (base1.length() != base2.length())
                            return base1.length() - base2.length();
                        return name1.compareTo(name2);
                    } else {
                        return 0;
                    }
                }
            });

            for (File json : jsonFileList) {
                JSONObject iconJsonObject = readObject(json);
                JSONArray iconsArray = iconJsonObject.optJSONArray("icons"); //$NON-NLS-1$
                for (int i = 0; i < iconsArray.length(); i++) {
                    Icon icon = new Icon(iconsArray.optJSONObject(i));
                    // Duplicates are judged by Icon.equals, so an icon on two overlapping pages
                    // appears once, at its first position.
                    if (!icon.isPremium() && !icons.contains(icon))
                        icons.add(icon);
                }
            }
            return icons;
        } else {
            return icons;
        }
    }

    /**
     * Always returns at least the synthetic "All" category first; the cached categories follow
     * only once categories.json has been downloaded.
     */
    public static List<Category> getCategories() {
        List<Category> categories = new ArrayList<Category>();
        JSONObject categoryJsonObject = new JSONObject();
        categoryJsonObject.put("name", IconfinderCore.INTERNAL_CATEGORY_STYLE_IDENTIFIER_ALL); //$NON-NLS-1$
        categoryJsonObject.put("identifier", IconfinderCore.INTERNAL_CATEGORY_STYLE_IDENTIFIER_ALL); //$NON-NLS-1$
        categories.add(new Category(categoryJsonObject));
        File categoriesDir = getCategoriesDir();
        File categoriesFile = new File(categoriesDir, "categories.json"); //$NON-NLS-1$
        if (categoriesFile.exists()) {
            JSONObject categoryObject = readObject(categoriesFile);
            JSONArray categoriesArray = categoryObject
                    .optJSONArray("categories"); //$NON-NLS-1$
            int length = categoriesArray.length();
            for (int i = 0; i < length; i++) {
                Category category = new Category(categoriesArray
                        .optJSONObject(i));
                categories.add(category);
            }
            return categories;
        } else {
            return categories;
        }
    }

    /**
     * Same shape as getCategories: the synthetic "All" style first, then the entries of
     * styles.json when it is cached.
     */
    public static List<Style> getStyles() {
        File stylesDir = getStylesDirectory();
        List<Style> styles = new ArrayList<Style>();
        JSONObject styleJsonObject = new JSONObject();
        styleJsonObject.put("name", IconfinderCore.INTERNAL_CATEGORY_STYLE_IDENTIFIER_ALL); //$NON-NLS-1$
        styleJsonObject.put("identifier", IconfinderCore.INTERNAL_CATEGORY_STYLE_IDENTIFIER_ALL); //$NON-NLS-1$
        styles.add(new Style(styleJsonObject));
        File stylesFile = new File(stylesDir, "styles.json"); //$NON-NLS-1$
        if (stylesFile.exists()) {
            JSONObject styleObject = readObject(stylesFile);
            JSONArray stylesArray = styleObject.optJSONArray("styles"); //$NON-NLS-1$
            int length = stylesArray.length();
            for (int i = 0; i < length; i++) {
                Style style = new Style(stylesArray.optJSONObject(i));
                styles.add(style);
            }
            return styles;
        } else {
            return styles;
        }
    }

    /**
     * Creates the session's ListenerList on first registration.
     */
    public void addIconfinderListener(String sessionId,
            IconfinderListener listener) {
        if (listeners.containsKey(sessionId)) {
            ListenerList listenerList = listeners.get(sessionId);
            listenerList.add(listener);
        } else {
            ListenerList listenerList = new ListenerList();
            listenerList.add(listener);
            listeners.put(sessionId, listenerList);
        }
    }

    /**
     * Drops the session's map entry once its last listener is gone, so later events for that
     * session are ignored.
     */
    public void removeIconfinderListener(String sessionId,
            IconfinderListener listener) {
        if (listeners.containsKey(sessionId)) {
            ListenerList listenerList = listeners.get(sessionId);
            listenerList.remove(listener);
            if (listenerList.isEmpty())
                listeners.remove(sessionId);
        }
    }

    /**
     * Calls each listener synchronously on the calling thread with one shared event; an exception
     * from a listener stops delivery to the rest.
     */
    private void fireIconfinderEvent(final String sessionId, int type,
            Object source) {
        if (listeners.containsKey(sessionId)) {
            ListenerList listenerList = listeners.get(sessionId);
            final IconfinderEvent event = new IconfinderEvent(type, source);
            for (Object listener : listenerList.getListeners()) {
                ((IconfinderListener) listener).handlerIconfinderEvent(event);
            }
        } else {
            return;
        }
    }

    /**
     * Downloads one page of search results for a session, fires type 2 with the page's JSON, then
     * fetches previews for the icons on that page.
     */
    @SuppressWarnings("boxing")
    public void requestIcons(String searchIconContent, String category,
            String style, final int offset, final String sessionId,
            final boolean deamon) {
        String sourceUri = generateUriForSearchIconsWith(searchIconContent,
                category, style, offset);
        final File iconsDir = getIconsDiretoryBasedOn(sessionId);
        File iconJsonDir = getIconJsonsBasedOn(sessionId);

        // The page file is named after the offset, e.g. offset 50 gives 50.json, which is the
        // naming getIcons relies on to restore page order.
        String jsonName = offset + ".json"; //$NON-NLS-1$
        final File targetJsonFile = new File(iconJsonDir, jsonName);
        String targetJsonUri = targetJsonFile.getAbsolutePath();

        IconfinderDownloadJob downloadJsonJob = new IconfinderDownloadJob(
                Messages.Iconfinder_DownloadIconsInfo_jobName, sourceUri,
                targetJsonUri, "org.fenbevo.ui.iconfinder"); //$NON-NLS-1$
        // When this page is already cached, its timestamp is passed to the job so the job can
        // compare it with the remote copy.
        if (targetJsonFile.exists())
            downloadJsonJob.setLastModificationTime(targetJsonFile
                    .lastModified());
        downloadJsonJob.setSystem(deamon);
        downloadJsonJob.setCaller(modelPage);

        // The runnable fires type 2 even when no file was written, with a null source, so
        // listeners learn the request finished; previews are fetched only when the page exists.
        downloadJobPool.scheduleDownloadJob(downloadJsonJob, new Runnable() {

            public void run() {

                JSONObject jsonObject = null;
                if (targetJsonFile.exists())
                    jsonObject = readObject(targetJsonFile);
                fireIconfinderEvent(sessionId, 2, jsonObject);

                if (!targetJsonFile.exists())
                    return;
                dowloadIconsBasedOnIconJsonFile(sessionId, iconsDir,
                        targetJsonFile, deamon);

            }
        });

    }

    /**
     * Categories are fetched once per cache lifetime: if categories.json exists, type 4 fires at
     * once and nothing is downloaded.
     */
    @SuppressWarnings("boxing")
    public void requestAllCategories(final String sessionId) {
        File categoriesDir = getCategoriesDir();
        File targetJsonFile = new File(categoriesDir, "categories.json"); //$NON-NLS-1$
        if (targetJsonFile.exists()) {
            fireIconfinderEvent(sessionId, 4, null);
            return;
        }
        String sourceUri = generateUriForAllCategories();
        String targetJsonUri = targetJsonFile.getAbsolutePath();

        DownloadJob downloadCategoriesJob = new IconfinderDownloadJob(
                "Download all categories from iconfinder", //$NON-NLS-1$
                sourceUri, targetJsonUri, "org.fenbevo.ui.iconfinder"); //$NON-NLS-1$
        downloadCategoriesJob.setSystem(true);

        // Type 4 fires whether or not the download succeeded; listeners are expected to read the
        // result through getCategories.
        downloadJobPool.scheduleDownloadJob(downloadCategoriesJob,
                new Runnable() {

                    public void run() {
                        fireIconfinderEvent(sessionId, 4, null);
                    }
                });
    }

    /**
     * Same flow as requestAllCategories with styles.json and event type 8.
     */
    @SuppressWarnings("boxing")
    public void requestAllStyles(final String sessionId) {
        File stylesDir = getStylesDirectory();
        File targetJsonFile = new File(stylesDir, "styles.json"); //$NON-NLS-1$
        if (targetJsonFile.exists()) {
            fireIconfinderEvent(sessionId, 8, null);
            return;
        }
        String sourceUri = generateUriForAllStyles();
        String targetJsonUri = targetJsonFile.getAbsolutePath();
        DownloadJob downloadStylesJob = new IconfinderDownloadJob(
                "Download styles info from iconfinder", //$NON-NLS-1$
                sourceUri, targetJsonUri, "org.fenbevo.ui.iconfinder"); //$NON-NLS-1$
        downloadStylesJob.setSystem(true);

        downloadJobPool.scheduleDownloadJob(downloadStylesJob, new Runnable() {

            public void run() {
                fireIconfinderEvent(sessionId, 8, null);
            }
        });
    }

    // 获取iconset 的详细信息并将其转存为Iconset，方便界面创建
    @SuppressWarnings("boxing")
    public void requestIconsByIconset(String searchIconsetContent, int after,
            final int existedCount, final String sessionId, final boolean deamon) {

        // Paging goes by the server's after cursor in the URI, but the local page file is named by
        // existedCount, e.g. existedCount 25 gives 25.json, so pages sort in arrival order.
        String sourceUri = generateUriForSearchIconsByIconset(
                searchIconsetContent, after);
        final File iconsDirOfIconset = getIconsDirOfIconset(sessionId,
                searchIconsetContent);
        File iconJsonsDirOfIconset = getIconJsonsDirOfIconset(sessionId,
                searchIconsetContent);
        String jsonName = existedCount + ".json"; //$NON-NLS-1$
        final File targetJsonFile = new File(iconJsonsDirOfIconset, jsonName);
        String targetJsonUri = targetJsonFile.getAbsolutePath();
        File iconsetDetailsDir = getIconsetDetailsDirBasedOn(sessionId);
        // resolveInside throws IllegalArgumentException when the identifier would put the file
        // outside the iconsetDetails folder, e.g. one containing "../".
        final File iconsetDetailFile = resolveInside(iconsetDetailsDir,
                searchIconsetContent + ".json"); //$NON-NLS-1$
        // A cached detail file fires type 16 straight away; otherwise the details are downloaded
        // and type 16 follows, with a null Iconset if the file is still missing.
        if (iconsetDetailFile.exists()) {
            Iconset iconset = null;
            JSONObject jsonObject = readObject(iconsetDetailFile);
            if (jsonObject != null)
                iconset = new Iconset(jsonObject);
            fireIconfinderEvent(sessionId, 16, iconset);
        } else {
            IconfinderDownloadJob downloadIconsetDetailJob = new IconfinderDownloadJob(
                    Messages.Iconfinder_DownloadIconsetDetail_jobName,
                    generateUriForIconsetDetails(searchIconsetContent),
                    iconsetDetailFile.getAbsolutePath(), "org.fenbevo.ui.iconfinder"); //$NON-NLS-1$
            downloadIconsetDetailJob.setSystem(deamon);

            downloadJobPool.scheduleDownloadJob(downloadIconsetDetailJob,
                    new Runnable() {

                        public void run() {

                            Iconset iconset = null;
                            if (iconsetDetailFile.exists()) {
                                JSONObject jsonObject = readObject(iconsetDetailFile);
                                if (jsonObject != null)
                                    iconset = new Iconset(jsonObject);
                            }
                            fireIconfinderEvent(sessionId, 16, iconset);
                        }
                    });
        }

        // The icons page is requested every time, independent of the details branch above, and its
        // completion mirrors requestIcons: type 2 first, then preview downloads.
        DownloadJob downloadJsonJob = new IconfinderDownloadJob(
                Messages.Iconfinder_DownloadIconsInfo_OfIconset_jobName,
                sourceUri, targetJsonUri, "org.fenbevo.ui.iconfinder"); //$NON-NLS-1$
        downloadJobPool.scheduleDownloadJob(downloadJsonJob, new Runnable() {

            public void run() {

                JSONObject jsonObject = null;
                if (targetJsonFile.exists())
                    jsonObject = readObject(targetJsonFile);
                fireIconfinderEvent(sessionId, 2, jsonObject);

                if (!targetJsonFile.exists())
                    return;
                dowloadIconsBasedOnIconJsonFile(sessionId, iconsDirOfIconset,
                        targetJsonFile, deamon);

            }
        });
    }

    /**
     * Resolves the iconset that contains the given icon, via the icon's detail JSON cached as
     * iconDetails/<iconId>.json, and then loads that iconset's first icons page.
     */
    public void requestIconsetBy(Icon icon, final String sessionId,
            final boolean deamon) {

        int iconId = icon.getIconId();
        String sourceIconDetailsUri = generateUriForIconDetails(iconId);
        File iconDetailsDir = getIconDetailsDirBasedOn(sessionId);
        final File targetIconDetailsFile = new File(iconDetailsDir, iconId + ".json"); //$NON-NLS-1$
        // With cached details the chain runs on the calling thread right away; otherwise it runs
        // in the job's completion runnable, and only if the file was written.
        if (targetIconDetailsFile.exists()) {
            downloadIconsBasedOnIconDetailsFile(sessionId,
                    targetIconDetailsFile, deamon);
        } else {
            String targetIconDetailsPath = targetIconDetailsFile
                    .getAbsolutePath();
            DownloadJob downloadIconDetailJsonJob = new IconfinderDownloadJob(
                    Messages.Iconfinder_DownloadIconDetails_jobName + iconId,
                    sourceIconDetailsUri, targetIconDetailsPath,
                    "org.fenbevo.ui.iconfinder"); //$NON-NLS-1$
            downloadIconDetailJsonJob.setSystem(deamon);

            downloadJobPool.scheduleDownloadJob(downloadIconDetailJsonJob,
                    new Runnable() {

                        public void run() {
                            if (!targetIconDetailsFile.exists())
                                return;
                            downloadIconsBasedOnIconDetailsFile(sessionId,
                                    targetIconDetailsFile, deamon);
                        }
                    });
        }

    }

    @SuppressWarnings("boxing")
    private void downloadIconsBasedOnIconDetailsFile(final String sessionId,
            final File targetIconDetailsFile, final boolean deamon) {
        JSONObject iconDetailObject = readObject(targetIconDetailsFile);
        if (iconDetailObject == null) {
            return;
        }
        JSONObject iconsetObject = iconDetailObject.optJSONObject("iconset"); //$NON-NLS-1$
        // iconsetObject may be null if the details lack an "iconset" key; the Iconset is built
        // from it regardless.
        Iconset iconset = new Iconset(iconsetObject);
        final String iconsetIdentifier = iconset.getIdentifier();
        fireIconfinderEvent(sessionId, 16, iconset);
        String sourceIconsFromIconsetUri = generateUriForListIconsWith(iconsetIdentifier);
        final File iconsDirOfIconset = getIconsDirOfIconset(sessionId,
                iconsetIdentifier);
        File iconJsonsDirOfIconset = getIconJsonsDirOfIconset(sessionId,
                iconsetIdentifier);
        // Only the first page is fetched here; the URI carries no cursor and asks for 25 icons,
        // matching the 0.json name.
        final File targetIconJsonFile = new File(iconJsonsDirOfIconset,
                "0.json"); //$NON-NLS-1$

        if (!targetIconJsonFile.exists()) {
            String targetIconJsonPath = targetIconJsonFile.getAbsolutePath();
            DownloadJob downloadIconsJsonJob = new IconfinderDownloadJob(
                    Messages.Iconfinder_DownloadIconsInfo_jobName,
                    sourceIconsFromIconsetUri, targetIconJsonPath,
                    "org.fenbevo.ui.iconfinder"); //$NON-NLS-1$
            downloadIconsJsonJob.setSystem(deamon);

            downloadJobPool.scheduleDownloadJob(downloadIconsJsonJob,
                    new Runnable() {

                        public void run() {

                            JSONObject jsonObject = null;
                            if (targetIconJsonFile.exists())
                                jsonObject = readObject(targetIconJsonFile);
                            fireIconfinderEvent(sessionId, 2, jsonObject);

                            if (!targetIconJsonFile.exists())
                                return;
                            dowloadIconsBasedOnIconJsonFile(sessionId,
                                    iconsDirOfIconset, targetIconJsonFile,
                                    deamon);

                        }
                    });
        } else {
            // Cached page: fire type 2 and start preview downloads synchronously, just as the
            // runnable above does after a download.
            JSONObject jsonObject = null;
            if (targetIconJsonFile.exists())
                jsonObject = readObject(targetIconJsonFile);
            fireIconfinderEvent(sessionId, 2, jsonObject);

            dowloadIconsBasedOnIconJsonFile(sessionId, iconsDirOfIconset,
                    targetIconJsonFile, deamon);

        }
        File iconsetDetailsDir = getIconsetDetailsDirBasedOn(sessionId);
        final File iconsetDetailFile = resolveInside(iconsetDetailsDir, iconsetIdentifier
                + ".json"); //$NON-NLS-1$
        if (iconsetDetailFile.exists()) {
            // This path builds the Iconset from readObject's result without the null check used in
            // the runnable below.
            fireIconfinderEvent(sessionId, 16, new Iconset(readObject(iconsetDetailFile)));
        } else {
            IconfinderDownloadJob downloadIconsetDetailJob = new IconfinderDownloadJob(
                    Messages.Iconfinder_DownloadIconsetDetail_jobName,
                    generateUriForIconsetDetails(iconsetIdentifier),
                    iconsetDetailFile.getAbsolutePath(), "org.fenbevo.ui.iconfinder"); //$NON-NLS-1$

            downloadIconsetDetailJob.setSystem(deamon);

            downloadJobPool.scheduleDownloadJob(downloadIconsetDetailJob,
                    new Runnable() {

                        public void run() {
                            Iconset iconset = null;
                            if (iconsetDetailFile.exists()) {
                                JSONObject jsonObject = readObject(iconsetDetailFile);
                                if (jsonObject != null)
                                    iconset = new Iconset(jsonObject);
                            }
                            fireIconfinderEvent(sessionId, 16, iconset);

                        }
                    });
        }

    }

    /**
     * Schedules a preview download for each non-premium icon in the page that has no preview file
     * yet, so previews already on disk are not fetched again.
     */
    private void dowloadIconsBasedOnIconJsonFile(String sessionId,
            File iconsDir, final File targetIconJsonFile, boolean deamon) {
        JSONObject iconJsonObject = readObject(targetIconJsonFile);
        if (iconJsonObject == null) {
            return;
        }

        // Icons are collected first and scheduled in a second loop, so every preview-file check
        // finishes before any job is queued.
        List<Icon> icons = new ArrayList<Icon>();
        JSONArray iconsArray = iconJsonObject.optJSONArray("icons"); //$NON-NLS-1$
        for (int i = 0; i < iconsArray.length(); i++) {
            Icon icon = new Icon(iconsArray.optJSONObject(i));
            File previewFile = IconfinderCore.getIconPreviewFile(sessionId,
                    icon.getIconId());
            if (!icon.isPremium() && !previewFile.exists())
                icons.add(icon);
        }
        for (Icon icon : icons) {
            downloadIconPreview(sessionId, icon, deamon);
        }

    }

    /**
     * Queues a download of the icon's preview into iconPreview/<iconId>_preview.png and fires type
     * 1 once the file exists; an icon without a usable PNG preview is skipped silently.
     */
    public void downloadIconPreview(final String sessionId, final Icon icon,
            boolean deamon) {
        String sourceUri = getIconPreviewUri(icon);
        if (sourceUri != null) {
            File iconPreviewFile = getIconPreviewFile(sessionId,
                    icon.getIconId());
            final String targetPath = iconPreviewFile.getAbsolutePath();
            IconfinderDownloadJob downloadIconsJob = new IconfinderDownloadJob(
                    Messages.Iconfinder_DownloadIcon_jobName, sourceUri,
                    targetPath);
            if (iconPreviewFile.exists())
                downloadIconsJob.setLastModificationTime(iconPreviewFile
                        .lastModified());
            downloadIconsJob.setSystem(deamon);
            downloadIconsJob.setCaller(modelPage);
            downloadJobPool.scheduleDownloadJob(downloadIconsJob,
                    new Runnable() {

                        // Type 1 depends on the file being present, not on the job's result, so a
                        // preview that was already on disk still produces the event.
                        public void run() {
                            if (new File(targetPath).exists()) {
                                fireIconfinderEvent(sessionId, 1, icon);
                            }
                        }
                    });
        } else {
            return;
        }
    }

    /**
     * Downloads the full-size PNG of the requested raster size into the shared .iconsCached folder
     * and blocks the caller until the job ends. Nothing happens when the icon offers no matching
     * PNG format.
     */
    public static void downloadIconImage(Icon icon,
            boolean deamon, Integer size) {
        Format format = getRequiredFormat(icon, size);
        if (format == null)
            return;
        String downloadUri = format.getDownloadUrl();
        // The icon's own download URL is encoded and passed as a query parameter to the base URL's
        // download path rather than fetched directly.
        String sourceUri = generateUriForDownloadIcon(downloadUri);
        File targetFile = getIconFile(icon.getIconId());
        // The old file is removed first, so the timestamp branch below runs only if that delete
        // did not succeed.
        if (targetFile.exists())
            targetFile.delete();
        String targetPath = targetFile.getAbsolutePath();
        IconfinderDownloadJob downloadIconJob = new IconfinderDownloadJob(
                Messages.Iconfinder_DownloadIcon_jobName, sourceUri, targetPath);
        if (targetFile.exists()) {
            long lastModifiedTime = targetFile.lastModified();
            downloadIconJob.setLastModificationTime(lastModifiedTime);
        }
        downloadIconJob.setSystem(deamon);
        downloadIconJob.schedule();
        try {
            // An interrupt while waiting is printed and the method continues; the usage event
            // below is recorded either way.
            downloadIconJob.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        VerifyUI20141031.getUsageDataCollector().trackEvent("Iconfinder",
                "DownloadIcon");
    }

    /**
     * Must be called on the SWT UI thread, since the dialog's parent shell comes from
     * Display.getCurrent(), which is null on other threads. The downloads run one after another in
     * a forked thread while the progress dialog is open.
     */
    public static void blockDowloadIconImage(final Icon[] icons, final Integer size) {
        final ProgressMonitorDialog runner = new ProgressMonitorDialog(Display
                .getCurrent().getActiveShell());
        runner.setCancelable(true);
        runner.setOpenOnRun(true);
        // SafeRunner catches anything thrown by the dialog run and hands it to the SafeRunnable's
        // handleException instead of letting it reach the caller.
        SafeRunner.run(new SafeRunnable() {
            public void run() throws Exception {
                runner.run(true, true, new IRunnableWithProgress() {
                    public void run(IProgressMonitor monitor)
                            throws InvocationTargetException,
                            InterruptedException {
                        // The monitor is never checked, so every icon in the array is attempted in
                        // turn.
                        for (Icon icon : icons) {
                            IconfinderCore.downloadIconImage(icon, false, size);
                        }
                    }
                });
            }
        });
    }

    /**
     * Returns the preview URL of the PNG chosen by ICON_SIZE_PRIORITY_ARRAY, or null when the
     * chosen raster has no PNG or the icon has no rasters.
     */
    public static String getIconPreviewUri(Icon icon) {
        Format format = getRequiredFormat(icon, null);
        return format == null ? null : format.getPreviewUrl();
    }

    /**
     * Picks a raster and returns its PNG format. With a size, the first raster of exactly that
     * size wins; e.g. asked for 64 with rasters 16, 32 and 48, there is no match and the largest,
     * 48, is used. With a null size, each priority size is tried across all rasters; e.g. with
     * rasters 32, 128 and 512, the 64 and 96 passes fail and the 128 pass picks 128.
     */
    private static Format getRequiredFormat(Icon icon, Integer size) {
        List<Raster> rasters = icon.getRasterSizes();
        Raster priorityRaster = null;
        Raster maxSizeRaster = null;
        if (size != null) {
            for (Raster r : rasters) {
                if (r.getSize() == size.intValue()) {
                    priorityRaster = r;
                    break;
                } else if (maxSizeRaster != null && r != null
                        && r.getSize() > maxSizeRaster.getSize()
                        || maxSizeRaster == null) {
                    maxSizeRaster = r;
                    continue;
                }
            }
        } else {
            for (int prioritySize : ICON_SIZE_PRIORITY_ARRAY) {
                if (priorityRaster != null)
                    break;
                for (Raster r : rasters) {
                    if (r.getSize() == prioritySize) {
                        priorityRaster = r;
                        break;
                    } else if (maxSizeRaster != null && r != null
                            && r.getSize() > maxSizeRaster.getSize()
                            || maxSizeRaster == null) {
                        maxSizeRaster = r;
                        continue;
                    }
                }
            }
        }
        // The largest raster is the fallback only when no preferred size matched.
        priorityRaster = priorityRaster != null ? priorityRaster : maxSizeRaster;
        if (priorityRaster != null) {
            List<Format> formats = priorityRaster.getFormats();
            // Only the chosen raster is searched; if it has no "png" format the result is null and
            // no other raster is tried.
            for (Format f : formats) {
                if ("png".equals(f.getFormatType())) { //$NON-NLS-1$
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * Parses a whole file as one JSON object. A missing file gives null after printing the stack
     * trace; malformed content raises the JSONObject constructor's unchecked exception to the
     * caller. The stream is closed in every case.
     */
    public static JSONObject readObject(File file) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            JSONTokener jsonTokener = new JSONTokener(fis);
            JSONObject jsonObject = new JSONObject(jsonTokener);
            return jsonObject;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;

    }

    private static String generateUriForAllCategories() {
        // Asks for up to 60 entries in one request, the only page requestAllCategories ever
        // fetches.
        return DOMAIN + PATH_LIST_CATEGORY_ALL + "?count=" + 60; //$NON-NLS-1$
    }

    private static String generateUriForAllStyles() {
        // Same single request of up to 60 entries, for styles.
        return DOMAIN + PATH_LIST_STYLE_ALL + "?count=" + 60; //$NON-NLS-1$
    }

    @SuppressWarnings("boxing")
    private static String generateUriForIconDetails(int iconId) {
        return DOMAIN
                + NLS.bind(PATH_GET_ICON_DETAIL_WITH_ICON_ID, iconId);
    }

    private static String generateUriForIconsetDetails(String iconsetIdentifier) {
        return DOMAIN
                + NLS.bind(PATH_GET_ICON_SET_DETAIL_WITH_IDENTIFIER,
                        iconsetIdentifier);
    }

    /**
     * First page only, 25 icons, with no after cursor.
     */
    private static String generateUriForListIconsWith(String iconsetIdentifier) {
        return DOMAIN
                + NLS.bind(PATH_LIST_ICONS_WITH_ICONSET_IDENTIFIER,
                        iconsetIdentifier) + "?count=" + 25; //$NON-NLS-1$
    }

    /**
     * UTF-8 is a charset every Java runtime must support, so the empty fallback in the catch block
     * is not reached in practice.
     */
    private final static String generateUriForDownloadIcon(String downloadUrl) {
        String iconUrl = ""; //$NON-NLS-1$
        try {
            iconUrl = URLEncoder.encode(downloadUrl, "UTF-8"); //$NON-NLS-1$
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return DOMAIN + NLS.bind(PATH_DOWNLOAD_ICON, iconUrl);
    }

    /**
     * The after cursor is added only when it is non-zero, so 0 requests the first page, e.g.
     * identifier "abc" with after 0 gives DOMAIN/iconsets/abc/icons?count=25.
     */
    private static String generateUriForSearchIconsByIconset(
            String searchIconsetContent, int after) {
        StringBuffer uri = new StringBuffer();
        uri.append(DOMAIN);
        uri.append(
                NLS.bind(PATH_LIST_ICONS_WITH_ICONSET_IDENTIFIER,
                        searchIconsetContent)).append("?count=").append(25); //$NON-NLS-1$
        if (after != 0)
            uri.append("&after=").append(after); //$NON-NLS-1$
        return uri.toString();
    }

    /**
     * Only the query text is URL-encoded; category and style go in as given. E.g. "red car", no
     * category, style "flat", offset 25 gives
     * DOMAIN/icons/search?query=red+car&style=flat&offset=25&count=25&premium=0&vector=0&license=commercial-nonattribution.
     */
    private static String generateUriForSearchIconsWith(
            String searchIconContent, String category, String style, int offset) {
        StringBuffer result = new StringBuffer();
        result.append(DOMAIN);
        result.append(IconfinderCore.PATH_SEARCH_ICONS);
        result.append("?query=").append( //$NON-NLS-1$
                URLEncoder.encode(searchIconContent, StandardCharsets.UTF_8));
        if (category != null)
            result.append("&category=").append(category); //$NON-NLS-1$
        if (style != null)
            result.append("&style=").append(style); //$NON-NLS-1$
        result.append("&offset=").append(offset); //$NON-NLS-1$
        result.append("&count=").append(25);//$NON-NLS-1$
        // These fixed filters ask the server for free, non-vector icons under one licence;
        // getIcons and the preview code still skip anything marked premium.
        result.append("&premium=").append(0); //$NON-NLS-1$
        result.append("&vector=").append(0); //$NON-NLS-1$
        result.append("&license=").append("commercial-nonattribution"); //$NON-NLS-1$ //$NON-NLS-2$
        return result.toString();
    }

    /**
     * Each directory getter below builds on its parent getter and passes its folder to
     * FileUtils.ensureDirectory before returning it, so callers can write into it at once.
     */
    public static File getIconfinderRootDirectory() {
        File root = IconfinderActivator.getDefault().getStateLocation()
                .toFile();
        File cachedDir = new File(root,
                IconfinderCore.DIR_ICONFINDER_CACHED_ROOT);
        FileUtils.ensureDirectory(cachedDir);
        return cachedDir;
    }

    public static File getIconfinderCachedIconsDirectory() {
        File cachedRootDir = getIconfinderRootDirectory();
        File cachedIcons = new File(cachedRootDir,
                IconfinderCore.DIR_ICONS_CACHED);
        FileUtils.ensureDirectory(cachedIcons);
        return cachedIcons;
    }

    public static File getIconfinderSessionDirectory() {
        File cachedRootDir = getIconfinderRootDirectory();
        File cachedSessionDir = new File(cachedRootDir,
                IconfinderCore.DIR_ICONFINDER_SESSION_CACHED);
        FileUtils.ensureDirectory(cachedSessionDir);
        return cachedSessionDir;
    }

    public static File getStylesDirectory() {
        File cachedRootDir = getIconfinderSessionDirectory();
        File stylesDir = new File(cachedRootDir, DIR_STYLES);
        FileUtils.ensureDirectory(stylesDir);
        return stylesDir;
    }

    public static File getCategoriesDir() {
        File cachedRootDir = getIconfinderSessionDirectory();
        File categoriesDir = new File(cachedRootDir, DIR_CATEGORIES);
        FileUtils.ensureDirectory(categoriesDir);
        return categoriesDir;
    }

    public static File getSessionsDirectory() {
        File cachedRootDir = getIconfinderSessionDirectory();
        File sessions = new File(cachedRootDir, DIR_SESSIONS);
        FileUtils.ensureDirectory(sessions);
        return sessions;
    }

    public static File getSessionDir(String sessionId) {
        File sessionsDir = getSessionsDirectory();
        // resolveInside keeps a session id such as "../x" from pointing outside the sessions
        // folder, throwing IllegalArgumentException instead.
        File session = resolveInside(sessionsDir, sessionId);
        FileUtils.ensureDirectory(session);
        return session;
    }

    public static File getIconsDiretoryBasedOn(String sessionId) {
        File session = getSessionDir(sessionId);
        File iconsDir = new File(session, DIR_SESSION_ICONS);
        FileUtils.ensureDirectory(iconsDir);
        return iconsDir;
    }

    public static File getIconDetailsDirBasedOn(String sessionId) {
        File session = getSessionDir(sessionId);
        File detailsDir = new File(session, DIR_SESSION_ICON_DETAILS);
        FileUtils.ensureDirectory(detailsDir);
        return detailsDir;
    }

    public static File getIconJsonsBasedOn(String sessionId) {
        File iconsDir = getIconsDiretoryBasedOn(sessionId);
        File iconJsons = new File(iconsDir, DIR_SESSION_ICONS_ICONJSONS);
        FileUtils.ensureDirectory(iconJsons);
        return iconJsons;
    }

    /**
     * Iconset folders sit directly inside the session folder, next to icons, iconDetails and the
     * other fixed subfolders.
     */
    public static File getIconsetDirBasedOn(String sessionId,
            String iconsetIdentifier) {
        File session = getSessionDir(sessionId);
        File iconset = resolveInside(session, iconsetIdentifier);
        FileUtils.ensureDirectory(iconset);
        return iconset;
    }

    /**
     * Compares canonical paths, so "..", symbolic links and separators in name are all caught; a
     * name that resolves to baseDir itself is allowed. When the canonical paths cannot be
     * computed, the IOException is wrapped in an IllegalArgumentException.
     */
    private static File resolveInside(File baseDir, String name) {
        File file = new File(baseDir, name);
        try {
            String basePath = baseDir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            if (!filePath.equals(basePath)
                    && !filePath.startsWith(basePath + File.separator))
                throw new IllegalArgumentException(name);
        } catch (IOException e) {
            throw new IllegalArgumentException(name, e);
        }
        return file;
    }

    public static File getIconsetDetailsDirBasedOn(String sessionId) {
        File session = getSessionDir(sessionId);
        File detailsDir = new File(session, DIR_SESSION_ICONSET_DETAILS);
        FileUtils.ensureDirectory(detailsDir);
        return detailsDir;
    }

    /**
     * Unlike the getters above, this one and getIconJsonsDirOfIconset return their path without
     * calling FileUtils.ensureDirectory on it; only the iconset folder itself is ensured.
     */
    public static File getIconsDirOfIconset(String sessionId,
            String iconsetIdentifier) {
        File iconsetDir = getIconsetDirBasedOn(sessionId, iconsetIdentifier);
        return new File(iconsetDir, DIR_SESSION_ICONS);
    }

    public static File getIconJsonsDirOfIconset(String sessionId,
            String iconsetIdentifier) {
        File iconsDirOfIconset = getIconsDirOfIconset(sessionId,
                iconsetIdentifier);
        return new File(iconsDirOfIconset, DIR_SESSION_ICONS_ICONJSONS);
    }

    /**
     * Full-size icons are cached by id in one folder shared by all sessions, e.g. id 42 gives
     * .iconsCached/42.png.
     */
    public static File getIconFile(int iconId) {
        File cachedIconsDir = getIconfinderCachedIconsDirectory();
        return new File(cachedIconsDir, iconId + ".png"); //$NON-NLS-1$
    }

    public static File getIconPreviewDir(String sessionId) {
        File sessionDir = getSessionDir(sessionId);
        File iconPreviewDir = new File(sessionDir, DIR_SESSION_ICON_PREVIEW);
        FileUtils.ensureDirectory(iconPreviewDir);
        return iconPreviewDir;
    }

    /**
     * Previews are per session, e.g. icon 42 gives iconPreview/42_preview.png;
     * dowloadIconsBasedOnIconJsonFile checks this path to skip icons already fetched.
     */
    public static File getIconPreviewFile(String sessionId, int iconId) {
        File iconPreviewDir = getIconPreviewDir(sessionId);
        return new File(iconPreviewDir, iconId + "_preview.png"); //$NON-NLS-1$
    }

    /**
     * Jobs take the page current at the time they are created, so setting it later does not reach
     * jobs already queued.
     */
    public void setModelPage(IconfinderModelPage modelPage) {
        this.modelPage = modelPage;
    }

    public IconfinderModelPage getModelPage() {
        return this.modelPage;
    }

}
