// Host stand-in: the workbook model of org.fenbevo.core.
package org.fenbevo.core;

import org.fenbevo.core.marker.IMarkerSheet;
import org.fenbevo.core.marker.IMarkerSheetBuilder;
import org.fenbevo.core.plain.IdFactory;
import org.fenbevo.core.plain.MarkerSheet;
import org.fenbevo.core.plain.MarkerSheetBuilder;
import org.fenbevo.core.plain.StyleSheetBuilder;
import org.fenbevo.core.plain.WorkbookBuilder;
import org.fenbevo.core.plain.Workspace;
import org.fenbevo.core.style.IStyleSheetBuilder;

/**
 * Static entry to the workbook model.
 */
public class Core {

    private static IWorkbookBuilder workbookBuilder = null;

    private static IIdFactory idFactory = null;

    private static IStyleSheetBuilder styleSheetBuilder = null;

    private static IMarkerSheetBuilder markerSheetBuilder = null;

    private static IMarkerSheet systemMarkerSheet = null;

    private static IWorkspace workspace = null;

    private Core() {
    }

    public static synchronized IWorkbookBuilder getWorkbookBuilder() {
        if (workbookBuilder == null) {
            workbookBuilder = new WorkbookBuilder();
        }
        return workbookBuilder;
    }

    public static synchronized IStyleSheetBuilder getStyleSheetBuilder() {
        if (styleSheetBuilder == null) {
            styleSheetBuilder = new StyleSheetBuilder();
        }
        return styleSheetBuilder;
    }

    public static synchronized IMarkerSheetBuilder getMarkerSheetBuilder() {
        if (markerSheetBuilder == null) {
            markerSheetBuilder = new MarkerSheetBuilder();
        }
        return markerSheetBuilder;
    }

    public static synchronized IIdFactory getIdFactory() {
        if (idFactory == null) {
            idFactory = new IdFactory();
        }
        return idFactory;
    }

    /**
     * @return the built-in marker sheet (priority and task markers); every workbook resolves its
     *         marker refs against it
     */
    public static synchronized IMarkerSheet getSystemMarkerSheet() {
        if (systemMarkerSheet == null) {
            systemMarkerSheet = MarkerSheet.createSystemMarkerSheet();
        }
        return systemMarkerSheet;
    }

    public static synchronized IWorkspace getWorkspace() {
        if (workspace == null) {
            workspace = new Workspace();
        }
        return workspace;
    }

}
