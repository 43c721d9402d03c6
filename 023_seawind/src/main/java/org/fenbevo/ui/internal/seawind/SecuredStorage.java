/*
 * Wraps another IStorage so that entry contents are encrypted on write and decrypted on read,
 * using a given cipher algorithm and key. getInputSource and getOutputTarget wrap the underlying
 * source and target. Each entry stream they open passes through a CipherInputStream or
 * CipherOutputStream with its own fresh Cipher from createCipher. Entry names, listings, sizes,
 * times, deletion, renaming and clearing go straight to the wrapped storage, so only contents are
 * encrypted.
 */
package org.fenbevo.ui.internal.seawind;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;

import org.eclipse.core.runtime.Assert;
import org.fenbevo.core.io.IInputSource;
import org.fenbevo.core.io.IOutputTarget;
import org.fenbevo.core.io.IStorage;

public class SecuredStorage implements IStorage {

    /**
     * Read side: apart from the two stream getters, every method forwards unchanged to the wrapped
     * source.
     */
    private class SecuredInputSource implements IInputSource, Closeable {

        private IInputSource source;

        public SecuredInputSource(IInputSource source) {
            this.source = source;
        }

        @Override
        public void close() throws IOException {
            // Closing reaches the wrapped source only when it is Closeable; otherwise this does
            // nothing.
            if (source instanceof Closeable)
                ((Closeable) source).close();
        }

        @Override
        public boolean hasEntry(String entryName) {
            return source.hasEntry(entryName);
        }

        @Override
        public Iterator<String> getEntries() {
            return source.getEntries();
        }

        @Override
        public boolean isEntryAvailable(String entryName) {
            return source.isEntryAvailable(entryName);
        }

        @Override
        @Deprecated
        public InputStream getEntryStream(String entryName) {
            // The deprecated stream getters apply the cipher as the open ones do, and still give
            // null where the wrapped storage gives null.
            InputStream stream = source.getEntryStream(entryName);
            return stream == null ? null
                    : new CipherInputStream(stream, createCipher(Cipher.DECRYPT_MODE));
        }

        @Override
        public InputStream openEntryStream(String entryName)
                throws IOException {
            InputStream stream = source.openEntryStream(entryName);
            // Each stream gets a new Cipher because a Cipher holds per-stream state; decryption
            // happens as the caller reads.
            return new CipherInputStream(stream, createCipher(Cipher.DECRYPT_MODE));
        }

        @Override
        public long getEntrySize(String entryName) {
            // Returns the size stored by the wrapped storage, which is the ciphertext size and can
            // differ from the decrypted length, for example because of padding.
            return source.getEntrySize(entryName);
        }

        @Override
        public long getEntryTime(String entryName) {
            return source.getEntryTime(entryName);
        }

    }

    /**
     * Write side: apart from the two stream getters, every method forwards unchanged to the
     * wrapped target.
     */
    private class SecuredOutputTarget implements IOutputTarget, Closeable {

        private IOutputTarget target;

        public SecuredOutputTarget(IOutputTarget target) {
            this.target = target;
        }

        @Override
        public void close() throws IOException {
            if (target instanceof Closeable)
                ((Closeable) target).close();
        }

        @Override
        public boolean isEntryAvaialble(String entryName) {
            return target.isEntryAvaialble(entryName);
        }

        @Override
        @Deprecated
        public OutputStream getEntryStream(String entryName) {
            OutputStream stream = target.getEntryStream(entryName);
            return stream == null ? null
                    : new CipherOutputStream(stream, createCipher(Cipher.ENCRYPT_MODE));
        }

        @Override
        public OutputStream openEntryStream(String entryName)
                throws IOException {
            OutputStream stream = target.openEntryStream(entryName);
            // CipherOutputStream writes its final block only on close, so callers must close the
            // stream or the stored entry ends up incomplete.
            return new CipherOutputStream(stream, createCipher(Cipher.ENCRYPT_MODE));
        }

        @Override
        public void setEntryTime(String entryName, long time) {
            target.setEntryTime(entryName, time);
        }
    };

    /**
     * storage, cipherAlgorithm and secretKey together define identity in equals and hashCode, so
     * two wrappers over the same storage with different keys are unequal.
     */
    private IStorage storage;

    private String cipherAlgorithm;

    private Key secretKey;

    public SecuredStorage(IStorage storage, String cipherAlgorithm,
            Key secretKey) {
        Assert.isNotNull(storage);
        this.storage = storage;
        this.cipherAlgorithm = cipherAlgorithm;
        this.secretKey = secretKey;
    }

    public IStorage getStorage() {
        return storage;
    }

    /**
     * Turns the checked lookup and init exceptions into IllegalStateException, so an unknown
     * algorithm or unusable key shows up when a stream is opened, not in the constructor.
     */
    private Cipher createCipher(int mode) {
        try {
            Cipher cipher = Cipher.getInstance(cipherAlgorithm);
            cipher.init(mode, secretKey);
            return cipher;
        } catch (NoSuchAlgorithmException e) {
            // Should not happen
            throw new IllegalStateException("Should not happen", e); //$NON-NLS-1$
        } catch (NoSuchPaddingException e) {
            // Should not happen
            throw new IllegalStateException("Should not happen", e); //$NON-NLS-1$
        } catch (InvalidKeyException e) {
            // Should not happen
            throw new IllegalStateException("Should not happen", e); //$NON-NLS-1$
        }
    }

    @Override
    public IInputSource getInputSource() {
        return new SecuredInputSource(storage.getInputSource());
    }

    @Override
    public IOutputTarget getOutputTarget() {
        return new SecuredOutputTarget(storage.getOutputTarget());
    }

    @Override
    public String getName() {
        return storage.getName();
    }

    @Override
    public String getFullPath() {
        return storage.getFullPath();
    }

    @Override
    public void clear() {
        storage.clear();
    }

    @Override
    public void deleteEntry(String entryName) {
        storage.deleteEntry(entryName);
    }

    @Override
    public void renameEntry(String entryName, String newName) {
        storage.renameEntry(entryName, newName);
    }

    @Override
    public int hashCode() {
        return storage.hashCode() ^ cipherAlgorithm.hashCode()
                ^ secretKey.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (obj == null || !(obj instanceof SecuredStorage))
            return false;

        SecuredStorage that = (SecuredStorage) obj;
        if (!storage.equals(that.storage) || !cipherAlgorithm.equals(that.cipherAlgorithm) || !secretKey.equals(that.secretKey))
            return false;

        return true;
    }

}
