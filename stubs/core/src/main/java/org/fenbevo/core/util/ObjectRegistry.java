// Host stand-in: the workbook model's utilities of org.fenbevo.core.
package org.fenbevo.core.util;

import java.util.UUID;

public class ObjectRegistry {

    private ObjectRegistry() {
    }

    public static String createUniversalUniqueId() {
        return UUID.randomUUID().toString();
    }

}
