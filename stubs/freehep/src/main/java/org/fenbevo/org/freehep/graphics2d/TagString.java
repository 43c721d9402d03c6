// Stand-in for the relocated freehep class of this name: hands on to the served freehep 2.4 one.
package org.fenbevo.org.freehep.graphics2d;

public class TagString extends org.freehep.graphics2d.TagString {

    public TagString(String value) {
        super(value);
    }

}
