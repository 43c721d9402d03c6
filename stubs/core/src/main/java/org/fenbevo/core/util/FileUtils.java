// Host stand-in: the file helpers of org.fenbevo.core.
package org.fenbevo.core.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

import org.fenbevo.core.io.IInputSource;
import org.fenbevo.core.io.IOutputTarget;
import org.fenbevo.core.io.IStorage;

public class FileUtils {

    private FileUtils() {
    }

    /**
     * Makes the file's parent folder when it is missing.
     */
    /**
     * Makes the folder and its missing parents.
     */
    public static File ensureDirectory(File dir) {
        dir.mkdirs();
        return dir;
    }

    /**
     * Deletes the file, or the folder with all it holds.
     */
    public static boolean delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        return file.delete();
    }

    public static File ensureFileParent(File file) {
        file.getAbsoluteFile().getParentFile().mkdirs();
        return file;
    }

    /**
     * Copies the input to the output, and closes both when asked to.
     */
    public static void transfer(InputStream input, OutputStream output,
            boolean closeStreams) throws IOException {
        try {
            input.transferTo(output);
            output.flush();
        } finally {
            if (closeStreams) {
                input.close();
                output.close();
            }
        }
    }

    /**
     * Copies one entry of a source to an entry of a target.
     */
    public static void transfer(IInputSource source, String sourceEntry, IOutputTarget target,
            String targetEntry) throws IOException {
        transfer(source.openEntryStream(sourceEntry), target.openEntryStream(targetEntry), true);
    }

    /**
     * Copies every entry of one storage to another.
     */
    public static void transfer(IStorage source, IStorage target) throws IOException {
        Iterator<String> entries = source.getInputSource().getEntries();
        while (entries.hasNext()) {
            String entry = entries.next();
            transfer(source.getInputSource(), entry, target.getOutputTarget(), entry);
        }
    }

    /**
     * Copies the input to the output and closes both.
     */
    public static void transfer(InputStream input, OutputStream output)
            throws IOException {
        transfer(input, output, true);
    }

    /**
     * @return the extension of the file name with its dot, e.g. ".mp3", or "" when it has none
     */
    public static String getExtension(String fileName) {
        String name = new File(fileName).getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot); //$NON-NLS-1$
    }

    /**
     * @return the file name without its folders and extension
     */
    public static String getNoExtensionFileName(String fileName) {
        String name = new File(fileName).getName();
        return name.substring(0, name.length() - getExtension(name).length());
    }

}
