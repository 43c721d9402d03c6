package org.fenbevo.ui.internal.iconfinder;

/**
 * One result of IconfinderCore: the type (1 preview ready, 2 page of icons, 4 categories, 8
 * styles, 16 iconset) and what it carries.
 */
public class IconfinderEvent {

    private final int type;

    private final Object source;

    public IconfinderEvent(int type, Object source) {
        this.type = type;
        this.source = source;
    }

    public int getType() {
        return type;
    }

    public Object getSource() {
        return source;
    }

}
