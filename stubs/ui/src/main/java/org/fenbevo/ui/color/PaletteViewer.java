// Host stand-in: the host's colour palette.
package org.fenbevo.ui.color;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * A grid of the colours of its input (PaletteContents; each swatch keeps its RGB as its data), with optional items for the automatic
 * colour, no colour and a colour of the native colour dialog. Clicking an item selects its colour
 * (an IColorSelection).
 */
public class PaletteViewer implements ISelectionProvider {

    private final List<ISelectionChangedListener> listeners = new ArrayList<ISelectionChangedListener>();

    private boolean showAutoItem = true;

    private boolean showNoneItem = true;

    private boolean showCustomItem = true;

    private RGB autoColor = new RGB(0, 0, 0);

    private PaletteContents input = null;

    private Composite control = null;

    private IColorSelection selection = new ColorSelection(null);

    public void setShowAutoItem(boolean show) {
        this.showAutoItem = show;
    }

    public void setShowNoneItem(boolean show) {
        this.showNoneItem = show;
    }

    public void setShowCustomItem(boolean show) {
        this.showCustomItem = show;
    }

    public void setAutoColor(RGB autoColor) {
        this.autoColor = autoColor;
    }

    public void setInput(Object input) {
        this.input = input instanceof PaletteContents ? (PaletteContents) input : null;
        fill();
    }

    public Control createControl(Composite parent) {
        control = new Composite(parent, SWT.NONE);
        control.setLayout(new GridLayout(8, true));
        fill();
        return control;
    }

    public Control getControl() {
        return control;
    }

    private void fill() {
        if (control == null || control.isDisposed())
            return;
        for (Control child : control.getChildren())
            child.dispose();
        if (showAutoItem)
            addButton("Automatic", autoColor, false); //$NON-NLS-1$
        if (input != null) {
            for (final RGB rgb : input.getColors()) {
                Canvas item = new Canvas(control, SWT.BORDER);
                item.setData(rgb);
                item.addPaintListener(event -> {
                    event.gc.setBackground(new Color(rgb));
                    event.gc.fillRectangle(item.getClientArea());
                });
                item.setLayoutData(new GridData(16, 16));
                item.addListener(SWT.MouseUp, event -> setSelection(new ColorSelection(rgb)));
            }
        }
        if (showNoneItem)
            addButton("None", null, false); //$NON-NLS-1$
        if (showCustomItem)
            addButton("More Colors...", null, true); //$NON-NLS-1$
        control.layout();
    }

    private void addButton(String text, final RGB rgb, final boolean custom) {
        Button button = new Button(control, SWT.PUSH);
        button.setText(text);
        button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 8, 1));
        button.addListener(SWT.Selection, event -> {
            RGB color = custom ? openNativeColorDialog(control.getShell(), selection.getColor())
                    : rgb;
            if (!custom || color != null)
                setSelection(new ColorSelection(color));
        });
    }

    /**
     * The colour picked in the native colour dialog, or null when it is cancelled.
     */
    protected RGB openNativeColorDialog(Shell shell, RGB defaultRGB) {
        ColorDialog dialog = new ColorDialog(shell);
        if (defaultRGB != null)
            dialog.setRGB(defaultRGB);
        return dialog.open();
    }

    public ISelection getSelection() {
        return selection;
    }

    public void setSelection(ISelection selection) {
        if (!(selection instanceof IColorSelection))
            return;
        this.selection = (IColorSelection) selection;
        SelectionChangedEvent event = new SelectionChangedEvent(this, selection);
        for (ISelectionChangedListener listener : new ArrayList<ISelectionChangedListener>(
                listeners))
            listener.selectionChanged(event);
    }

    public void addSelectionChangedListener(ISelectionChangedListener listener) {
        listeners.add(listener);
    }

    public void removeSelectionChangedListener(ISelectionChangedListener listener) {
        listeners.remove(listener);
    }

    private static class ColorSelection implements IColorSelection {

        private final RGB color;

        ColorSelection(RGB color) {
            this.color = color;
        }

        public RGB getColor() {
            return color;
        }

        public boolean isEmpty() {
            return false;
        }

    }

}
