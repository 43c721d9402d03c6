// Host stand-in: the workbook model of org.fenbevo.core.
package org.fenbevo.core.plain;

import java.util.UUID;

import org.fenbevo.core.IIdFactory;

/**
 * Makes ids from random UUIDs: 32 lower-case hex digits.
 */
public class IdFactory implements IIdFactory {

    public String createId() {
        return UUID.randomUUID().toString().replace("-", ""); //$NON-NLS-1$ //$NON-NLS-2$
    }

}
