// Host stand-in: the line widths of the host's styles.
package org.fenbevo.ui.internal.properties;

public enum LineWidth {

    None("0pt"); //$NON-NLS-1$

    private final String value;

    private LineWidth(String value) {
        this.value = value;
    }

    /**
     * The width as a style value.
     */
    public String getValue() {
        return value;
    }

}
