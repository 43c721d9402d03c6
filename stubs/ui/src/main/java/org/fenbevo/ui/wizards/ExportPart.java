// Host stand-in: a piece that an Exporter writes, made for the exporter that writes it.
package org.fenbevo.ui.wizards;

public class ExportPart implements IExportPart {

    private final Exporter exporter;

    /**
     * @param exporter
     *            the exporter that writes the part, or <code>null</code>
     * @param element
     *            what the part writes (the subclass keeps it where it needs it)
     */
    public ExportPart(Exporter exporter, Object element) {
        this.exporter = exporter;
    }

    public Exporter getExporter() {
        return exporter;
    }

}
