/*
 * Supplies the seawind library with one IStorage that, on first use, settles on either a plain
 * directory or an encrypted one inside the workspace, and then forwards calls to it. Every public
 * method first calls ensureStorage, which chooses the working storage from the encryption
 * preference and the secret key. It moves content over from the other directory when the signed-in
 * user owns it, and then clears that directory and a legacy root. The AES key lives in an Equinox
 * secure preferences file under the workspace. It is generated and saved when none is stored or
 * the stored one cannot initialise the cipher.
 */
package org.fenbevo.ui.internal.seawind;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import net.fenbevo.core.AccountManager;

import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.equinox.security.storage.StorageException;
import org.fenbevo.core.IWorkspace;
import org.fenbevo.core.io.DirectoryStorage;
import org.fenbevo.core.io.IInputSource;
import org.fenbevo.core.io.IOutputTarget;
import org.fenbevo.core.io.IStorage;
import org.fenbevo.core.util.FileUtils;

public class SeawindLibraryStorage implements IStorage {

    /**
     * The root paths and the preferences file path are relative and resolved against the workspace
     * through getAbsolutePath.
     */
    private static final String PATH_LIBRARY_ROOT_NORMAL = "seawind/"; //$NON-NLS-1$

    private static final String PATH_LIBRARY_ROOT_ENCRYPTED = "secret/seawind/"; //$NON-NLS-1$

    private static final String PATH_SECRET_PREF_FILE = "secret/prefs/org.fenbevo.ui.seawind.pref"; //$NON-NLS-1$

    /**
     * Entry name inside the secure preferences node that holds the raw AES key bytes.
     */
    private static final String PREF_KEY_FOR_SECRET_KEY = "org.fenbevo.ui.seawind.security.key"; //$NON-NLS-1$

    private static final String CIPHER_ALGORITHM = "AES"; //$NON-NLS-1$

    private static final String SECRET_KEY_ALGORITHM = "AES"; //$NON-NLS-1$

    private final IWorkspace workspace;

    private final boolean encryptionPreferred;

    /**
     * Stays null until ensureStorage runs successfully; after that it is never reassigned, so the
     * choice holds for this object's lifetime.
     */
    private IStorage workingStorage;

    /**
     * Holds the directory not chosen for use. ensureStorage adds exactly one entry on each path
     * that sets workingStorage, and clear() wipes it together with the working storage.
     */
    private final Set<IStorage> otherStorages;

    /**
     * @param workspace
     *            The workspace that contains the project for which the caches
     *            of seawind library are to be managed. Cannot be
     *            <code>null</code>.
     * @param encryptionPreferred
     *            Defines whether to use an encrypted folder to store seawind
     *            library related data. If {@code true}, the data will be
     *            encrypted in the default normal way; if {@code false}, the
     *            data will not be encrypted.
     * @throws IllegalArgumentException
     *             {@code workspace == null}
     */
    public SeawindLibraryStorage(IWorkspace workspace,
            boolean encryptionPreferred) {
        // The workspace is dereferenced lazily in ensureStorage, so rejecting null here reports
        // the problem at construction rather than on first use.
        if (workspace == null)
            throw new IllegalArgumentException("workspace is null"); //$NON-NLS-1$

        this.workspace = workspace;
        this.encryptionPreferred = encryptionPreferred;

        // No directories are touched and no key is read here; all of that waits for the first call
        // into ensureStorage.
        this.workingStorage = null;
        this.otherStorages = new HashSet<IStorage>();
    }

    /*
     * (non-Javadoc)
     * @see org.fenbevo.core.io.IStorage#getInputSource()
     */
    public IInputSource getInputSource() {
        // The first call of any public method pays for directory selection, key lookup, migration
        // and clearing; later calls only read the field.
        ensureStorage();
        return workingStorage.getInputSource();
    }

    /*
     * (non-Javadoc)
     * @see org.fenbevo.core.io.IStorage#getOutputTarget()
     */
    public IOutputTarget getOutputTarget() {
        ensureStorage();
        return workingStorage.getOutputTarget();
    }

    /*
     * (non-Javadoc)
     * @see org.fenbevo.core.io.IStorage#getName()
     */
    public String getName() {
        ensureStorage();
        return workingStorage.getName();
    }

    /*
     * (non-Javadoc)
     * @see org.fenbevo.core.io.IStorage#getFullPath()
     */
    public String getFullPath() {
        ensureStorage();
        return workingStorage.getFullPath();
    }

    /*
     * (non-Javadoc)
     * @see org.fenbevo.core.io.IStorage#clear()
     */
    public void clear() {
        // Clearing covers both directories, so encrypted and plain copies are removed whichever
        // one is currently in use.
        ensureStorage();
        workingStorage.clear();
        for (IStorage storage : otherStorages) {
            storage.clear();
        }
    }

    /*
     * (non-Javadoc)
     * @see org.fenbevo.core.io.IStorage#deleteEntry(java.lang.String)
     */
    public void deleteEntry(String entryName) {
        ensureStorage();
        workingStorage.deleteEntry(entryName);
    }

    /*
     * (non-Javadoc)
     * @see
     * org.fenbevo.core.io.IStorage#renameEntry(java.lang.String,
     * java.lang.String)
     */
    public void renameEntry(String entryName, String newName) {
        ensureStorage();
        workingStorage.renameEntry(entryName, newName);
    }

    /**
     * Ensures that the {@link #workingStorage} is ready to use along with the
     * {@link #otherStorages} being correctly migrated and securely cleared.
     */
    private synchronized void ensureStorage() {
        // The method is synchronized and returns once the field is set, so concurrent first
        // callers build the storage only once. If obtainSecretKey throws before the field is set,
        // the next call tries again.
        if (workingStorage != null)
            return;

        String cipAlgo = CIPHER_ALGORITHM;

        IStorage normalStorage = obtainDirectoryStorageFor(
                PATH_LIBRARY_ROOT_NORMAL);
        IStorage secretStorage = obtainDirectoryStorageFor(
                PATH_LIBRARY_ROOT_ENCRYPTED);

        // Without encryption the plain directory is used. Encrypted content can only be pulled
        // across with a key that already exists, because migrateFromSecuredStorageToNormalStorage
        // asks obtainSecretKey not to create one.
        if (!encryptionPreferred) {
            this.workingStorage = normalStorage;
            this.otherStorages.add(secretStorage);
            migrateFromSecuredStorageToNormalStorage(secretStorage,
                    normalStorage, cipAlgo);
        } else {
            // Passing true asks obtainSecretKey to generate and save a key when none usable is
            // stored.
            SecretKeySpec secretKey = obtainSecretKey(cipAlgo, true);
            // If no key comes back, the plain directory is used, and the encrypted directory is
            // put in otherStorages to be cleared below.
            if (secretKey == null) {
                this.workingStorage = normalStorage;
                this.otherStorages.add(secretStorage);
                SeawindUIPlugin.log(
                        "The encrypted seawind local caches will be deleted, because we couldn't obtain a secret key to decrept it."); //$NON-NLS-1$
            } else {
                // The encrypted directory is wrapped in SecuredStorage with the cipher name and
                // key, and migration copies into that wrapper rather than the raw directory.
                this.workingStorage = new SecuredStorage(secretStorage, cipAlgo,
                        secretKey);
                this.otherStorages.add(normalStorage);
                migrateFromNormalStorageToSecuredStorage(normalStorage,
                        this.workingStorage);
            }
        }

        // Clearing has to come after migration, because migration reads from the directory that
        // ends up in otherStorages.
        for (IStorage storage : this.otherStorages) {
            storage.clear();
        }

        // Clears the old cache root directory.
        obtainDirectoryStorageFor("seawind37").clear(); //$NON-NLS-1$
    }

    /**
     * Builds a new DirectoryStorage on each call, so two calls with the same path give separate
     * objects over the same folder.
     */
    private IStorage obtainDirectoryStorageFor(String rootPathWithinWorkspace) {
        File rootDir = new File(
                this.workspace.getAbsolutePath(rootPathWithinWorkspace));
        return new DirectoryStorage(rootDir);
    }

    /**
     * Returns a key only after it has initialised a Cipher for encryption. A stored key that
     * cannot be decrypted, or that fails that test, is discarded. With createsKey false a missing
     * or unusable key yields null; with true a 16-byte key is generated, so the result is then
     * non-null or an IllegalStateException is thrown. Every key returned, old or new, is written
     * back and flushed.
     */
    private SecretKeySpec obtainSecretKey(String cipherAlgorithm,
            boolean createsKey) {
        // Checks whether the cipher algorithm is available.
        Cipher testingCipher;
        try {
            // The cipher instance is used only to test candidate keys; an unavailable algorithm
            // aborts with IllegalStateException.
            testingCipher = Cipher.getInstance(cipherAlgorithm);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(
                    "The cipher algorithm is not available: " + cipherAlgorithm, //$NON-NLS-1$
                    e);
        }

        URL prefFileURL;
        try {
            prefFileURL = getPrefFileURL();
        } catch (Exception e) {
            throw new IllegalStateException(
                    "Failed to obtain a location to store the secret key for seawind.", //$NON-NLS-1$
                    e);
        }

        ISecurePreferences prefs;
        try {
            // Null options open the secure preferences file with the library's default settings.
            prefs = SecurePreferencesFactory.open(prefFileURL, null);
        } catch (IOException e) {
            throw new IllegalStateException(
                    "Failed to open the file containing the secret key for seawind: " //$NON-NLS-1$
                            + prefFileURL,
                    e);
        }

        byte[] key = null;
        try {
            // An absent entry gives the null default. A StorageException is logged and treated the
            // same way, so a fresh key replaces one that can't be read.
            key = prefs.getByteArray(PREF_KEY_FOR_SECRET_KEY, null);
        } catch (StorageException e) {
            SeawindUIPlugin.log(e,
                    "A new secret key for seawind will be generated, because we failed to decrypt an existing one from file: " //$NON-NLS-1$
                            + prefFileURL);
        }

        if (key != null) {
            try {
                // Initialising the test cipher is how an existing key is checked against the
                // algorithm, for example against its length.
                testingCipher.init(Cipher.ENCRYPT_MODE,
                        new SecretKeySpec(key, SECRET_KEY_ALGORITHM));
            } catch (InvalidKeyException e) {
                SeawindUIPlugin.log(e,
                        "A new secret key for seawind will be generated, because the existing one is inappropriate for initializing our cipher: " //$NON-NLS-1$
                                + cipherAlgorithm);
                key = null;
            }
        }

        if (key == null) {
            // Callers that pass false treat null as "no usable key" and give up on the encrypted
            // content.
            if (!createsKey)
                return null;

            try {
                key = generateSecretKey();
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(
                        "No available SecureRandom algorithm for generating secret key for seawind", //$NON-NLS-1$
                        e);
            }
        }

        // Repeated here so that a freshly generated key goes through the same check as a stored
        // one.
        try {
            testingCipher.init(Cipher.ENCRYPT_MODE,
                    new SecretKeySpec(key, SECRET_KEY_ALGORITHM));
        } catch (InvalidKeyException e) {
            throw new IllegalStateException(
                    "Generated secret key is still inappropriate for the given cipher: " //$NON-NLS-1$
                            + cipherAlgorithm,
                    e);
        }
        try {
            // The third argument asks the secure storage to encrypt the value. The write happens
            // even when the key was just read from the same entry.
            prefs.putByteArray(PREF_KEY_FOR_SECRET_KEY, key, true);
        } catch (StorageException e) {
            throw new IllegalStateException(
                    "Failed to store the secret key for seawind", e); //$NON-NLS-1$
        }
        try {
            // A failed flush is only logged, so the key is still returned for this session even
            // though it may not have reached disk.
            prefs.flush();
        } catch (IOException e) {
            SeawindUIPlugin.log(e,
                    "Failed to save secret preferences for seawind"); //$NON-NLS-1$
        }

        return new SecretKeySpec(key, SECRET_KEY_ALGORITHM);
    }

    /**
     * The file path comes from the workspace and is turned into a file URL, the form
     * SecurePreferencesFactory.open takes.
     */
    private URL getPrefFileURL() throws IOException {
        String prefFilePath = workspace
                .getAbsolutePath(PATH_SECRET_PREF_FILE);
        return new File(prefFilePath).toURL();
    }

    /**
     * Sixteen random bytes from SHA1PRNG make a 128-bit key, a size the AES check in
     * obtainSecretKey accepts.
     */
    private byte[] generateSecretKey() throws NoSuchAlgorithmException {
        final byte[] dummy = new byte[16];
        SecureRandom sr = SecureRandom.getInstance("SHA1PRNG"); //$NON-NLS-1$
        sr.nextBytes(dummy);
        return dummy;
    }

    /**
     * Decides what the encrypted directory keeps, using the owners reported by
     * SeawindLibrary.peekLibraryUserName and the primary account's "user" property. It only clears
     * or fills the encrypted side; ensureStorage clears the plain directory afterwards in every
     * case.
     */
    private static void migrateFromNormalStorageToSecuredStorage(
            IStorage normalStorage, IStorage securedStorage) {
        // Determines which user uses each storage.
        String normalLibraryOwner = SeawindLibrary
                .peekLibraryUserName(normalStorage);
        String securedLibraryOwner = SeawindLibrary
                .peekLibraryUserName(securedStorage);

        String currentUser = (String) AccountManager.getPrimaryAccount()
                .getProperty("user"); //$NON-NLS-1$
        // With nobody signed in, the encrypted content is wiped here and the plain content is
        // wiped later by ensureStorage.
        if (currentUser == null) {
            // Nobody signed in anymore
            if (securedLibraryOwner != null)
                SeawindUIPlugin.log(
                        "The encrypted seawind local caches will be deleted because the user has signed out from fenbevo."); //$NON-NLS-1$
            if (normalLibraryOwner != null)
                SeawindUIPlugin.log(
                        "The legacy seawind local caches will be deleted because the user has signed out from fenbevo."); //$NON-NLS-1$
            securedStorage.clear();
            return;
        }

        // When the current user already owns the encrypted library, it is kept as is and the plain
        // copy is not merged into it.
        if (currentUser.equals(securedLibraryOwner)) {
            // As current user is already using an encrypted library
            if (normalLibraryOwner != null)
                SeawindUIPlugin.log(
                        "The legacy seawind local caches will be deleted because we should not migrate them to an encrypted storage with existing content: " //$NON-NLS-1$
                                + "currentUser=" + currentUser //$NON-NLS-1$
                                + ", securedLibraryOwner=" + securedLibraryOwner //$NON-NLS-1$
                                + ", normalLibraryOwner=" + normalLibraryOwner); //$NON-NLS-1$
            return;
        }

        // Current user is not using any encrypted storage.
        SeawindUIPlugin.log(
                "The encrypted seawind local caches will be deleted because the user has signed out from it: " //$NON-NLS-1$
                        + "currentUser=" + currentUser //$NON-NLS-1$
                        + ", securedLibraryOwner=" + securedLibraryOwner); //$NON-NLS-1$
        // Emptying the target before copying means the transfer never mixes with content from
        // another owner.
        securedStorage.clear();

        // Example: current user alice, encrypted owner bob, plain owner alice. The encrypted
        // directory is cleared, alice's plain library is copied into it, and ensureStorage then
        // clears the plain directory. A failed transfer is only logged, and the plain directory is
        // still cleared afterwards.
        if (currentUser.equals(normalLibraryOwner)) {
            try {
                SeawindUIPlugin
                        .log("Migrating seawind library to an encrypted folder."); //$NON-NLS-1$
                FileUtils.transfer(normalStorage, securedStorage);
                SeawindUIPlugin.log(
                        "Seawind library migrated to an encrypted folder."); //$NON-NLS-1$
            } catch (Exception e) {
                SeawindUIPlugin.log(e,
                        "Failed to migrate seawind library to an encrypted folder."); //$NON-NLS-1$
            }
        } else if (normalLibraryOwner != null) {
            SeawindUIPlugin.log(
                    "The normal seawind local caches will be deleted because the user has signed out from it."); //$NON-NLS-1$
        }
    }

    /**
     * This is the reverse of the method above and is not static, because it needs obtainSecretKey
     * to read the encrypted side. It only clears or fills the plain directory; ensureStorage
     * clears the encrypted one afterwards.
     */
    private void migrateFromSecuredStorageToNormalStorage(
            IStorage secretStorage, IStorage normalStorage,
            String cipherAlgorithm) {
        // Determines which user uses each storage.
        String normalLibraryOwner = SeawindLibrary
                .peekLibraryUserName(normalStorage);

        String currentUser = (String) AccountManager.getPrimaryAccount()
                .getProperty("user"); //$NON-NLS-1$
        // The raw directory is checked for "info.json" without decrypting anything; the flag only
        // decides which messages get logged.
        boolean hasSecuredInfo = secretStorage.getInputSource()
                .hasEntry("info.json"); //$NON-NLS-1$

        // With nobody signed in, the plain content is wiped here and the encrypted content is
        // wiped later by ensureStorage.
        if (currentUser == null) {
            // Nobody signed in anymore
            if (hasSecuredInfo)
                SeawindUIPlugin.log(
                        "The encrypted seawind local caches will be deleted because the user has signed out from fenbevo."); //$NON-NLS-1$
            if (normalLibraryOwner != null)
                SeawindUIPlugin.log(
                        "The legacy seawind local caches will be deleted because the user has signed out from fenbevo."); //$NON-NLS-1$
            normalStorage.clear();
            return;
        }

        // When the current user already owns the plain library, it is kept and the encrypted copy
        // is discarded rather than merged.
        if (currentUser.equals(normalLibraryOwner)) {
            // As current user is already using a normal library
            if (hasSecuredInfo)
                SeawindUIPlugin.log(
                        "The encrypted seawind local caches will be deleted because we should not migrate them into an unencrypted one with existing content: " //$NON-NLS-1$
                                + "currentUser=" + currentUser //$NON-NLS-1$
                                + ", normalLibraryOwner=" + normalLibraryOwner); //$NON-NLS-1$
            return;
        }

        // Current user is not using any normal storage.
        SeawindUIPlugin.log(
                "The normal seawind local caches will be deleted because the user has signed out from it: " //$NON-NLS-1$
                        + "currentUser=" + currentUser //$NON-NLS-1$
                        + ", normalLibraryOwner=" + normalLibraryOwner); //$NON-NLS-1$
        // The plain directory is emptied before any copy, so nothing left from another owner
        // remains whichever way the steps below turn out.
        normalStorage.clear();

        SecretKeySpec secretKey;
        try {
            // Passing false means no key is created just to read old data. Any exception,
            // including the IllegalStateException thrown by obtainSecretKey, is treated as having
            // no key.
            secretKey = obtainSecretKey(cipherAlgorithm, false);
        } catch (Exception e) {
            if (hasSecuredInfo)
                SeawindUIPlugin.log(e,
                        "The encrypted seawind local caches will be deleted because we couldn't obtain a secret key to decrypt it."); //$NON-NLS-1$
            return;
        }

        if (secretKey == null) {
            if (hasSecuredInfo)
                SeawindUIPlugin.log(
                        "The encrypted seawind local caches will be deleted because we couldn't obtain a secret key to decrypt it."); //$NON-NLS-1$
            return;
        }

        IStorage securedStorage = new SecuredStorage(secretStorage,
                cipherAlgorithm, secretKey);
        String securedLibraryOwner = SeawindLibrary
                .peekLibraryUserName(securedStorage);

        // A null owner, meaning no library could be read through the key, also ends here without
        // copying.
        if (!currentUser.equals(securedLibraryOwner)) {
            if (securedLibraryOwner != null)
                SeawindUIPlugin.log(
                        "The encrypted seawind local caches will be deleted because the user has signed out from it"); //$NON-NLS-1$
            return;
        }

        try {
            SeawindUIPlugin
                    .log("Migrating seawind library to a decrypted folder."); //$NON-NLS-1$
            // A failed transfer is only logged; ensureStorage still clears the encrypted directory
            // afterwards.
            FileUtils.transfer(securedStorage, normalStorage);
            SeawindUIPlugin.log(
                    "Seawind library migrated to a decrypted folder."); //$NON-NLS-1$
        } catch (Exception e) {
            SeawindUIPlugin.log(e,
                    "Failed to migrate seawind library to a decrypted folder."); //$NON-NLS-1$
        }
    }

}
