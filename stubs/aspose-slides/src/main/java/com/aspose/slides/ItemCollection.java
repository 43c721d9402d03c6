// Stand-in for Aspose.Slides (not served): the members the presentation's PPTExporter calls; the
// slides are written with Apache POI.
package com.aspose.slides;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered collection; items are numbered from 0.
 */
public class ItemCollection<T> {

    final List<T> items = new ArrayList<T>();

    public T get_Item(int index) {
        return items.get(index);
    }

    public int getCount() {
        return items.size();
    }

    public void remove(T item) {
        items.remove(item);
    }

    T add(T item) {
        items.add(item);
        return item;
    }

}
