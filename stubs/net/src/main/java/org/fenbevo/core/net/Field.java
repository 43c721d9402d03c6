// Host stand-in: the network layer of org.fenbevo.core.net.
package org.fenbevo.core.net;

/**
 * A named value of a form or multipart request.
 */
public class Field {

    public final String name;

    public final Object value;

    public Field(String name, Object value) {
        this.name = name;
        this.value = value;
    }

}
