// Host stand-in: the cache of a part in the host's mind-map editor.
package org.fenbevo.ui.mindmap;

/**
 * Values that a part keeps for others under a key.
 */
public interface ICacheManager {

    void setCache(String key, Object value);

    /**
     * Removes the value of the key.
     * 
     * @return the value that was kept, or <code>null</code>
     */
    Object flushCache(String key);

}
