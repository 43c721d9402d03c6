// Host stand-in: the image button of the host's UI toolkit.
package org.fenbevo.ui.viewers;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;

/**
 * A button drawn as an image: the pressed image while the mouse button is down on it, the disabled
 * image while its control is disabled, else the normal one. A click (press and release on it)
 * tells the open listeners.
 */
public class ImageButton extends Viewer {

    private final Canvas canvas;

    private ImageDescriptor normal, pressed, disabled;

    private final Map<ImageDescriptor, Image> images = new HashMap<ImageDescriptor, Image>();

    private final ListenerList<IOpenListener> openListeners = new ListenerList<IOpenListener>();

    private boolean down = false;

    public ImageButton(Composite parent, int style) {
        canvas = new Canvas(parent, SWT.NONE) {
            public Point computeSize(int wHint, int hHint, boolean changed) {
                Image image = getImage(normal);
                if (image == null)
                    return super.computeSize(wHint, hHint, changed);
                Rectangle bounds = image.getBounds();
                return new Point(wHint == SWT.DEFAULT ? bounds.width : wHint,
                        hHint == SWT.DEFAULT ? bounds.height : hHint);
            }
        };
        canvas.addListener(SWT.Paint, this::handleEvent);
        canvas.addListener(SWT.MouseDown, this::handleEvent);
        canvas.addListener(SWT.MouseUp, this::handleEvent);
        canvas.addListener(SWT.Dispose, this::handleEvent);
    }

    private void handleEvent(Event event) {
        switch (event.type) {
        case SWT.Paint:
            Image image = getImage(!canvas.isEnabled() && disabled != null ? disabled
                    : down && pressed != null ? pressed : normal);
            if (image != null)
                event.gc.drawImage(image, 0, 0);
            break;
        case SWT.MouseDown:
            down = event.button == 1;
            canvas.redraw();
            break;
        case SWT.MouseUp:
            boolean clicked = down && canvas.getClientArea().contains(event.x, event.y);
            down = false;
            canvas.redraw();
            if (clicked) {
                OpenEvent open = new OpenEvent(this, getSelection());
                for (IOpenListener listener : openListeners)
                    listener.open(open);
            }
            break;
        case SWT.Dispose:
            for (Image i : images.values())
                i.dispose();
            images.clear();
            break;
        }
    }

    private Image getImage(ImageDescriptor descriptor) {
        if (descriptor == null || canvas.isDisposed())
            return null;
        return images.computeIfAbsent(descriptor, d -> d.createImage(false));
    }

    public void setNormalImageDescriptor(ImageDescriptor descriptor) {
        normal = descriptor;
        canvas.redraw();
    }

    public void setPressedImageDescriptor(ImageDescriptor descriptor) {
        pressed = descriptor;
    }

    public void setDisabledImageDescriptor(ImageDescriptor descriptor) {
        disabled = descriptor;
        canvas.redraw();
    }

    public void addOpenListener(IOpenListener listener) {
        openListeners.add(listener);
    }

    public Control getControl() {
        return canvas;
    }

    public Object getInput() {
        return null;
    }

    public ISelection getSelection() {
        return StructuredSelection.EMPTY;
    }

    public void refresh() {
        canvas.redraw();
    }

    public void setInput(Object input) {
    }

    public void setSelection(ISelection selection, boolean reveal) {
    }

}
