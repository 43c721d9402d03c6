/*
 * Acts as the OSGi activator for the seawind UI bundle. Start first checks that each installed
 * bundle from a fixed list is signed and has a signer certificate equal to one built from embedded
 * DER bytes, ending the JVM on any failure. Only after those checks does it publish the static
 * instance and open a DebugOptions tracker. The logging, dialog-settings and debug helpers read
 * that shared instance and fall back to defaults, null or standard streams before start finishes
 * or after stop clears it. Dialog settings and the SeawindLibrary are created lazily on first
 * request, and stop saves the settings before releasing the tracker.
 */
package org.fenbevo.ui.internal.seawind;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.osgi.service.debug.DebugOptions;
import org.eclipse.osgi.signedcontent.SignedContent;
import org.eclipse.osgi.signedcontent.SignedContentFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.fenbevo.core.Core;

/**
 * The activator class controls the plug-in life cycle
 */
public class SeawindUIPlugin implements BundleActivator {

    // The plug-in ID
    public static final String PLUGIN_ID = "org.fenbevo.ui.seawind"; //$NON-NLS-1$

    /**
     * These suffixes are appended to PLUGIN_ID, e.g. OPTION_MOCK is looked up as
     * "org.fenbevo.ui.seawind/debug/mock".
     */
    public static final String OPTION_MOCK = "/debug/mock"; //$NON-NLS-1$

    public static final String OPTION_MOCK_REPO_PATH = "/debug/mock/repoPath"; //$NON-NLS-1$

    /**
     * These sync keys, like the mock keys, are passed as the option argument to isDebugging or
     * getDebugOption, which prepend PLUGIN_ID before the lookup.
     */
    public static final String OPTION_SYNC_LOG_REQUESTS = "/debug/sync/log/requests"; //$NON-NLS-1$

    public static final String OPTION_SYNC_LOG_SNAPSHOTS = "/debug/sync/log/snapshots"; //$NON-NLS-1$

    public static final String OPTION_SYNC_LOG_JOBS = "/debug/sync/log/jobs"; //$NON-NLS-1$

    public static final String OPTION_SYNC_INTERVALS = "/debug/sync/intervals"; //$NON-NLS-1$

    /**
     * The same file name is used under the bundle's state location, which is read and written, and
     * as a bundle-relative default resource, which is only read.
     */
    private static final String FN_DIALOG_SETTINGS = "dialog_settings.xml"; //$NON-NLS-1$

    /**
     * System property "org.fenbevo.ui.seawind.encryptionEnabled".
     */
    private static final String KEY_ENCRYPTION_ENABLED = PLUGIN_ID
            + ".encryptionEnabled"; //$NON-NLS-1$

    /**
     * The $nl$ segment lets FileLocator.find resolve a locale-specific variant of an image before
     * falling back to the plain path.
     */
    private static final String IMAGE_URL_PREFIX = "platform:/plugin/" + PLUGIN_ID + "/$nl$/images/"; //$NON-NLS-1$ //$NON-NLS-2$

    /**
     * Set only after start's signature checks pass and cleared in stop, so static helpers treat
     * null as not running.
     */
    private static SeawindUIPlugin plugin;

    private BundleContext context;
    /**
     * Opened in start and closed and nulled in stop; the debug helpers query it on every call, so
     * they also see a DebugOptions service that registers later.
     */
    private ServiceTracker<DebugOptions, DebugOptions> debugTracker;

    /**
     * Built on the first getSeawindLibrary call; start and stop reset it so a restarted activator
     * builds a fresh one.
     */
    private SeawindLibrary library;
    /**
     * Loaded on first access and saved in stop only if it was ever loaded.
     */
    private IDialogSettings dialogSettings;

    /*
     * (non-Javadoc)
     * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.
     * BundleContext)
     */
    public void start(BundleContext context) throws Exception {
        // The host bundle is looked up by id instead of using the context argument; its context
        // supplies the signed-content service and its log receives every failure message.
        Bundle hostBundle = Platform.getBundle(PLUGIN_ID);
        if (hostBundle == null) {
            System.err.println(
                    "[SIP] Failed to find host bundle: 'org.fenbevo.ui.seawind'"); //$NON-NLS-1$
            System.exit(23);
            return;
        }
        BundleContext hostContext = hostBundle.getBundleContext();
        ILog log = Platform.getLog(hostBundle);

        X509Certificate cert;

        // DER-encoded X.509 certificate of the trusted signer
        byte[] encodedCert = new byte[] { /* placeholder */ };

        // The embedded bytes are parsed as a single X.509 certificate; any parse error is logged
        // and ends the JVM before any bundle is examined.
        ByteArrayInputStream bais = new ByteArrayInputStream(encodedCert);
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            cert = (X509Certificate) cf.generateCertificate(bais);
        } catch (Exception e) {
            log.log(new Status(IStatus.ERROR, PLUGIN_ID,
                    "[SIP] Unexpected error occurred during building trusted certificate." //$NON-NLS-1$
                    , e));
            System.exit(23);
            return;
        } finally {
            bais.close();
        }

        // The factory is looked up by class name; if no such service is registered, this is
        // handled like a failed signature: logged and exited.
        ServiceReference<?> sr = hostContext
                .getServiceReference("org.eclipse.osgi.signedcontent.SignedContentFactory"); //$NON-NLS-1$
        if (sr == null) {
            log.log(new Status(IStatus.ERROR, PLUGIN_ID,
                    "[SIP] Failed to retrieve signed content factory in bundle: org.fenbevo.ui.seawind")); //$NON-NLS-1$
            System.exit(23);
            return;
        }
        SignedContentFactory scFactory = (SignedContentFactory) hostContext
                .getService(sr);
        try {
            String[] bundleIds = new String[] { "org.fenbevo.ui.seawind", "net.fenbevo.verify", //$NON-NLS-1$ //$NON-NLS-2$
                    "org.fenbevo.core.net", "net.fenbevo.core", "org.fenbevo.cathy" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            };
            // Bundles that are not installed are skipped, so only installed ones must pass both
            // checks; e.g. if net.fenbevo.verify is absent, the loop moves straight on to
            // org.fenbevo.core.net.
            for (String bundleId : bundleIds) {
                Bundle bundle = Platform.getBundle(bundleId);
                if (bundle != null) {
                    // valid stays false when getSignedContent throws, so a verification exception
                    // leads to the same exit as an unsigned bundle, after its own log entry.
                    boolean valid = false;
                    try {
                        SignedContent sc = scFactory.getSignedContent(bundle);
                        // isSigned only reports that signatures exist; whether the signer matches
                        // is checked separately against the embedded certificate below.
                        valid = sc != null && sc.isSigned();
                        if (!valid) {
                            log.log(new Status(IStatus.ERROR, PLUGIN_ID,
                                    "[SIP] Invalid signature detected in bundle " //$NON-NLS-1$
                                            + bundleId));
                        }
                    } catch (Exception e) {
                        log.log(new Status(IStatus.ERROR, PLUGIN_ID,
                                "[SIP] Unexpected error occurred during verifying signature of bundle " //$NON-NLS-1$
                                        + bundleId, e));
                    }
                    if (!valid) {
                        System.exit(23);
                        return;
                    }
                    boolean trusted = false;
                    // SIGNERS_ALL maps each signer certificate to its chain; only the keys are
                    // compared, and one equal key is enough, so a bundle with several signers
                    // passes if any of them equals the embedded certificate.
                    for (X509Certificate signerCert : bundle.getSignerCertificates(
                            Bundle.SIGNERS_ALL).keySet()) {
                        if (signerCert.equals(cert)) {
                            trusted = true;
                            break;
                        }
                    }
                    if (!trusted) {
                        log.log(new Status(IStatus.ERROR, PLUGIN_ID,
                                "[SIP] Invalid certificate detected in bundle " //$NON-NLS-1$
                                        + bundleId));
                        System.exit(23);
                        return;
                    }
                }
            }
        } finally {
            hostContext.ungetService(sr);
        }

        // Reached only when every installed listed bundle passed both checks; until here getPlugin
        // returns null.
        plugin = this;
        this.context = context;

        // With a null customizer, getService returns null until a DebugOptions service appears,
        // which the debug helpers turn into their default values.
        debugTracker = new ServiceTracker<DebugOptions, DebugOptions>(context,
                DebugOptions.class, null);
        debugTracker.open();

        library = null;
    }

    /*
     * (non-Javadoc)
     * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.
     * BundleContext)
     */
    public void stop(BundleContext context) throws Exception {
        // Saving must come before context is cleared, because saveDialogSettings reaches the state
        // location through getBundle, which reads context.
        saveDialogSettings();

        library = null;

        if (debugTracker != null) {
            debugTracker.close();
            debugTracker = null;
        }

        this.context = null;
        plugin = null;
    }

    /**
     * synchronized so that concurrent first callers build one SeawindLibrary; encryption is on
     * only if the system property equals "true" (ignoring case) at that first call, and later
     * changes to the property do not affect the cached instance.
     */
    private synchronized SeawindLibrary lazyLoadSeawindLibrary() {
        if (library == null) {
            library = new SeawindLibrary(new SeawindLibraryStorage(
                    Core.getWorkspace(),
                    Boolean.getBoolean(KEY_ENCRYPTION_ENABLED)));
        }
        return library;
    }

    public static SeawindUIPlugin getPlugin() {
        return plugin;
    }

    /**
     * Requires start to have run, since context is null before start and after stop.
     */
    private Bundle getBundle() {
        return context.getBundle();
    }

    public ILog getLog() {
        return Platform.getLog(getBundle());
    }

    private IDialogSettings getDialogSettings() {
        if (dialogSettings == null) {
            loadDialogSettings();
        }
        return dialogSettings;
    }

    /**
     * A null section name returns the root settings; an unknown name adds and returns a new empty
     * section, e.g. the first call with "Export" creates that section. The result is null only
     * when the plugin is not running.
     */
    public static IDialogSettings getDialogSettings(String sectionName) {
        SeawindUIPlugin instance = getPlugin();
        if (instance == null)
            return null;

        IDialogSettings settings = instance.getDialogSettings();
        if (sectionName == null)
            return settings;

        IDialogSettings section = settings.getSection(sectionName);
        if (section == null) {
            section = settings.addNewSection(sectionName);
        }
        return section;
    }

    /**
     * Lookup order: a state-location file wins even if it fails to parse, in which case empty
     * settings are used; otherwise the bundled default is read as UTF-8; if neither exists, the
     * settings stay empty.
     */
    private void loadDialogSettings() {
        dialogSettings = new DialogSettings("Workbench"); //$NON-NLS-1$

        IPath dataLocation = Platform.getStateLocation(getBundle());
        if (dataLocation != null) {
            String readWritePath = dataLocation.append(FN_DIALOG_SETTINGS)
                    .toOSString();
            File settingsFile = new File(readWritePath);
            if (settingsFile.exists()) {
                try {
                    dialogSettings.load(readWritePath);
                } catch (IOException e) {
                    // start over with empty dialog settings
                    dialogSettings = new DialogSettings("Workbench"); //$NON-NLS-1$
                }
                // Returning here stops a damaged user file from falling back to the bundled
                // defaults.
                return;
            }
        }

        URL dsURL = FileLocator.find(getBundle(), new Path(
                FN_DIALOG_SETTINGS), null);
        if (dsURL == null)
            return;

        InputStream is = null;
        try {
            is = dsURL.openStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    is, "utf-8")); //$NON-NLS-1$
            dialogSettings.load(reader);
        } catch (IOException e) {
            dialogSettings = new DialogSettings("Workbench"); //$NON-NLS-1$
        } finally {
            // A close failure is ignored because the settings are already loaded or reset at this
            // point.
            try {
                if (is != null)
                    is.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Nothing is written if the settings were never requested; write errors are swallowed so stop
     * can still close the tracker.
     */
    private void saveDialogSettings() {
        if (dialogSettings == null)
            return;

        try {
            IPath path = Platform.getStateLocation(getBundle());
            if (path == null)
                return;

            String readWritePath = path.append(FN_DIALOG_SETTINGS).toOSString();
            dialogSettings.save(readWritePath);
        } catch (IOException e) {
        } catch (IllegalStateException e) {
            // No state location
            return;
        }
    }

    /**
     * For "a.png" the URL is "platform:/plugin/org.fenbevo.ui.seawind/$nl$/images/a.png". If
     * FileLocator finds no match, the unresolved URL is used as is.
     */
    public static ImageDescriptor getImageDescriptor(String path) {
        URL url;
        try {
            // A path that gives a malformed URL returns null instead of throwing, so callers must
            // handle a null descriptor.
            url = new URL(IMAGE_URL_PREFIX + path);
        } catch (MalformedURLException e) {
            return null;
        }
        URL loc = FileLocator.find(url);
        if (loc != null)
            url = loc;
        return ImageDescriptor.createFromURL(url);
    }

    public static SeawindLibrary getSeawindLibrary() {
        // Unlike the logging helpers, this does not check for a missing instance and needs a
        // started plugin.
        return getPlugin().lazyLoadSeawindLibrary();
    }

    /**
     * A null message becomes empty so the Status gets a message; with no running instance, the
     * message and stack trace go to standard error instead of the platform log.
     */
    public static void log(Throwable e, String message) {
        if (message == null) {
            message = ""; //$NON-NLS-1$
        }
        SeawindUIPlugin instance = getPlugin();
        if (instance != null) {
            Platform.getLog(instance.getBundle()).log(
                    new Status(IStatus.ERROR, PLUGIN_ID, message, e));
        } else {
            System.err.println(message);
            e.printStackTrace();
        }
    }

    /**
     * Logs at INFO, not ERROR, and falls back to standard output when the plugin is not running.
     */
    public static void log(String message) {
        if (message == null) {
            message = ""; //$NON-NLS-1$
        }
        SeawindUIPlugin instance = getPlugin();
        if (instance != null) {
            Platform.getLog(instance.getBundle()).log(
                    new Status(IStatus.INFO, PLUGIN_ID, message));
        } else {
            System.out.println(message);
        }
    }

    /**
     * Resolution order: a direct type match, then the object's own getAdapter, then the global
     * adapter manager. The manager is skipped for PlatformObject because its getAdapter already
     * consults the manager, so the lookup would repeat. E.g. a String asked for CharSequence
     * returns itself in the first step.
     */
    public static <T> T getAdapter(Object adaptable, Class<T> adapterType) {
        if (adapterType.isAssignableFrom(adaptable.getClass())) {
            return adapterType.cast(adaptable);
        }
        if (adaptable instanceof IAdaptable) {
            T t = (T) ((IAdaptable) adaptable).getAdapter(adapterType);
            if (t != null)
                return t;
        }
        if (!(adaptable instanceof PlatformObject)) {
            T t = (T) Platform.getAdapterManager()
                    .getAdapter(adaptable, adapterType);
            if (t != null)
                return t;
        }
        return null;
    }

    /**
     * option is a slash-prefixed suffix; e.g. isDebugging(OPTION_SYNC_LOG_JOBS, false) reads
     * "org.fenbevo.ui.seawind/debug/sync/log/jobs". The default is returned when the plugin is not
     * running or no DebugOptions service is tracked.
     */
    public static boolean isDebugging(String option, boolean defaultValue) {
        SeawindUIPlugin ins = getPlugin();
        if (ins == null)
            return defaultValue;

        DebugOptions options = ins.debugTracker.getService();
        if (options == null)
            return defaultValue;

        return options.getBooleanOption(PLUGIN_ID + option, defaultValue);
    }

    /**
     * Same key building and fallbacks as isDebugging, but returns the raw string, as a value
     * option such as OPTION_MOCK_REPO_PATH needs.
     */
    public static String getDebugOption(String option, String defaultValue) {
        SeawindUIPlugin ins = getPlugin();
        if (ins == null)
            return defaultValue;

        DebugOptions options = ins.debugTracker.getService();
        if (options == null)
            return defaultValue;

        return options.getOption(PLUGIN_ID + option, defaultValue);
    }

}
