// Host stand-in: the workbook model of org.fenbevo.core.
package org.fenbevo.core;

/**
 * A model object that can hand out other views of itself, e.g. its event support.
 */
public interface IAdaptable {

    /**
     * @return an object of the given type standing for this one, or <code>null</code>
     */
    <T> T getAdapter(Class<T> adapter);

}
