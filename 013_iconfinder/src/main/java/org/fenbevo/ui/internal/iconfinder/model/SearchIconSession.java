package org.fenbevo.ui.internal.iconfinder.model;

/**
 * One search of the history: its id (under which its results are cached), the text searched,
 * the category and style filters and how many pages of results are shown.
 */
public class SearchIconSession {

    private final String id;

    private final String key;

    private final boolean iconset;

    private final String category;

    private final String style;

    private int showCount = 1;

    /**
     * A key that starts with "iconset:" makes an iconset search.
     */
    public SearchIconSession(String id, String key, String category, String style) {
        this(id, key, key != null && key.startsWith("iconset:"), category, style); //$NON-NLS-1$
    }

    public SearchIconSession(String id, String key, boolean iconset, String category,
            String style) {
        this.id = id;
        this.key = key;
        this.iconset = iconset;
        this.category = category;
        this.style = style;
    }

    public String getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public boolean isIconset() {
        return iconset;
    }

    public String getCategory() {
        return category;
    }

    public String getStyle() {
        return style;
    }

    public int getShowCount() {
        return showCount;
    }

    public void setShowCount(int showCount) {
        this.showCount = showCount;
    }

}
