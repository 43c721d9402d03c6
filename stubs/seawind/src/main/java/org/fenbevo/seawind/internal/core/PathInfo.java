// Host stand-in: the cloud client of org.fenbevo.seawind.internal.core (not served anywhere).
package org.fenbevo.seawind.internal.core;

/**
 * The parts of an attachment's entry path "resources/<hash><.ext>": the hash names the attachment
 * in the shared resource storage.
 */
public class PathInfo {

    public final String hash;

    public PathInfo(String entryPath) {
        String name = entryPath.substring(entryPath.lastIndexOf('/') + 1);
        int dot = name.indexOf('.');
        this.hash = dot < 0 ? name : name.substring(0, dot);
    }

}
