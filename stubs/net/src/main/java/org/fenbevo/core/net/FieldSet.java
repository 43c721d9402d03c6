// Host stand-in: the network layer of org.fenbevo.core.net.
package org.fenbevo.core.net;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The fields of a request, in the order added.
 */
public class FieldSet implements Iterable<Field> {

    private final List<Field> fields = new ArrayList<Field>();

    public FieldSet add(String name, Object value) {
        fields.add(new Field(name, value));
        return this;
    }

    public Iterator<Field> iterator() {
        return fields.iterator();
    }

}
