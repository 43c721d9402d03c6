/*
 * Shows a resizable popup holding a colour palette. Each colour picked there becomes a "modify
 * style" request that sets svg:fill on the parts selected in the graphical viewer. The palette's
 * selection listener calls setSelection, then changeBackgroundColor builds the request with
 * targets from fillParts and hands it to the viewer's edit domain. While the native colour dialog
 * is open, a shared flag makes close() refuse, so the popup is not closed when that dialog takes
 * focus. Only the constructor that takes a graphical viewer sets the viewer; popups built from a
 * window or shell show the palette but apply nothing.
 */
package org.fenbevo.ui.internal.brainstorm;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.PopupDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.fenbevo.gef.IGraphicalViewer;
import org.fenbevo.gef.Request;
import org.fenbevo.gef.part.IPart;
import org.fenbevo.ui.color.IColorSelection;
import org.fenbevo.ui.color.PaletteContents;
import org.fenbevo.ui.color.PaletteViewer;
import org.fenbevo.ui.commands.CommandMessages;
import org.fenbevo.ui.resources.ColorUtils;
import org.fenbevo.ui.richtext.RichTextUtils;

public class BackgroundPopup extends PopupDialog {

    /**
     * Forwards every palette selection change to setSelection.
     */
    private class SelectionChangedListener implements
            ISelectionChangedListener {
        public void selectionChanged(SelectionChangedEvent event) {
            setSelection(event.getSelection());
        }
    }

    private IGraphicalViewer viewer;
    private PaletteViewer paletteViewer;

    /**
     * True only while the palette's native colour dialog is running; close() reads it.
     */
    boolean isOpenColorDialog = false;

    /**
     * The chained constructor must come first, so the viewer is assigned only after the shell has
     * been taken from the viewer's control.
     */
    public BackgroundPopup(IGraphicalViewer viewer) {
        this(viewer.getControl().getShell());
        this.viewer = viewer;
    }

    public BackgroundPopup(IWorkbenchWindow window) {
        this(window.getShell());
    }

    /**
     * Resizable, bordered shell that takes focus on open and persists its size and location, with
     * no dialog menu or persist actions, titled "Background" and with no info text.
     */
    public BackgroundPopup(Shell parentShell) {
        super(parentShell, SWT.RESIZE | SWT.BORDER, true, true,
                true, false, false, "Background", //$NON-NLS-1$
                null);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        // The container fills the popup, with no vertical margin or spacing.
        Composite container = (Composite) super.createDialogArea(parent);
        container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        GridLayout layout = new GridLayout();
        layout.marginHeight = 0;
        layout.verticalSpacing = 0;
        container.setLayout(layout);

        createColorContents(container);

        return container;
    }

    private void createColorContents(Composite parent) {
        GridLayoutFactory glf = GridLayoutFactory.fillDefaults()
                .spacing(0, 0);
        GridDataFactory gdf = GridDataFactory.fillDefaults().grab(true, false);

        // This replaces the layout just set in createDialogArea with a zero-spacing one that has
        // 4-pixel margins.
        glf.copy().margins(4, 4).applyTo(parent);
        // The palette viewer is built once and reused if the dialog area is created again, so the
        // selection listener is added only once.
        if (paletteViewer == null) {
            paletteViewer = new PaletteViewer() {
                // Brackets the modal dialog call with the flag, so close() refuses while the user
                // is picking a custom colour.
                protected RGB openNativeColorDialog(Shell shell,
                        RGB defaultRGB) {
                    isOpenColorDialog = true;
                    RGB rgb = super.openNativeColorDialog(shell, defaultRGB);
                    isOpenColorDialog = false;
                    return rgb;
                }
            };
            // Only the custom item is shown besides the palette colours.
            paletteViewer.setShowAutoItem(false);
            paletteViewer.setShowNoneItem(false);
            paletteViewer.setShowCustomItem(true);
            paletteViewer
                    .addSelectionChangedListener(new SelectionChangedListener());
        }
        paletteViewer.createControl(parent);
        gdf.applyTo(paletteViewer.getControl());
        paletteViewer.setAutoColor(RichTextUtils.DEFAULT_FOREGROUND.getRGB());
        paletteViewer.setInput(PaletteContents.getDefault());
    }

    @Override
    protected Point getInitialLocation(Point initialSize) {
        // Always opens the popup at (50, 50), whatever its size.
        return new Point(50, 50);
    }

    @Override
    public boolean close() {
        // Returning false reports that the popup stayed open.
        if (isOpenColorDialog)
            return false;
        return super.close();
    }

    /**
     * Null and non-colour selections are ignored, as is every selection when no viewer is set.
     */
    private void setSelection(ISelection selection) {
        if (selection == null || viewer == null) {
            return;
        }
        if (selection instanceof IColorSelection) {
            changeBackgroundColor((IColorSelection) selection);
        }
    }

    /**
     * The request carries the command label, the chosen colour as a string under the svg:fill
     * style property, and the selected parts as targets.
     */
    private void changeBackgroundColor(IColorSelection selection) {
        Request request = new Request("modify style") //$NON-NLS-1$
                .setViewer(viewer);
        request.setParameter("commandLabel", //$NON-NLS-1$
                CommandMessages.Command_ModifySheetBackgroundColor);
        request.setParameter("styleProperty.svg:fill", //$NON-NLS-1$
                ColorUtils.toString(selection.getColor()));
        request.setTargets(fillParts());
        viewer.getEditDomain().handleRequest(request);
    }

    /**
     * Maps each element of the viewer's structured selection to its part, in selection order; two
     * selected elements give a two-entry list, and a non-structured selection gives an empty list.
     */
    private List<IPart> fillParts() {
        List<IPart> parts = new ArrayList<IPart>();
        ISelection selection = viewer.getSelection();
        if (selection instanceof IStructuredSelection) {
            for (Object element : ((IStructuredSelection) selection).toArray()) {
                parts.add(viewer.findPart(element));
            }
        }
        return parts;
    }
}
