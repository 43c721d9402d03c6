// Host stand-in: the colours of the host's palette.
package org.fenbevo.ui.color;

import java.util.List;

import org.eclipse.swt.graphics.RGB;

public class PaletteContents {

    private static PaletteContents defaultContents = null;

    private final List<RGB> colors;

    public PaletteContents(List<RGB> colors) {
        this.colors = colors;
    }

    public List<RGB> getColors() {
        return colors;
    }

    /**
     * Sixteen plain colours.
     */
    public static synchronized PaletteContents getDefault() {
        if (defaultContents == null) {
            int[] values = { 0x000000, 0x808080, 0xc0c0c0, 0xffffff, 0x800000, 0xff0000,
                    0x808000, 0xffff00, 0x008000, 0x00ff00, 0x008080, 0x00ffff, 0x000080,
                    0x0000ff, 0x800080, 0xff00ff };
            RGB[] colors = new RGB[values.length];
            for (int i = 0; i < values.length; i++)
                colors[i] = new RGB(values[i] >> 16 & 0xff, values[i] >> 8 & 0xff,
                        values[i] & 0xff);
            defaultContents = new PaletteContents(List.of(colors));
        }
        return defaultContents;
    }

}
