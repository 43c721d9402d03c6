/*
 * Wraps a checkbox table of templates, themes or marker groups, where the checked rows form the
 * selection. getImageOf makes an image for an element the first time it is asked and caches it in
 * the images map. The label provider and getSelectedMap therefore hand out the same Image object
 * for an element, and all of them are disposed together with the table control. Check changes
 * reach listeners as selection changes that carry every checked element, not only the one that
 * changed.
 */
package org.fenbevo.ui.internal.xmindresource;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.fenbevo.core.marker.IMarkerGroup;
import org.fenbevo.core.style.IStyle;
import org.fenbevo.ui.mindmap.ITemplate;
import org.fenbevo.ui.xmindresource.FenbeVoResourcePlugin;

/**
 * A check list of templates, themes or marker groups. Each element has an image of its own, so
 * that the confirm page can tell them apart by image.
 */
public class ResourceViewer {

    private final CheckboxTableViewer viewer;

    /**
     * One Image per element, keyed by the element itself through equals and hashCode; this class
     * owns the images and disposes them.
     */
    private final Map<Object, Image> images = new HashMap<Object, Image>();

    public ResourceViewer(Composite parent) {
        viewer = CheckboxTableViewer.newCheckList(parent, SWT.BORDER | SWT.V_SCROLL);
        viewer.setContentProvider(ArrayContentProvider.getInstance());
        viewer.setLabelProvider(new LabelProvider() {
            public String getText(Object element) {
                if (element instanceof ITemplate)
                    return ((ITemplate) element).getName();
                if (element instanceof IStyle)
                    return ((IStyle) element).getName();
                if (element instanceof IMarkerGroup)
                    return ((IMarkerGroup) element).getName();
                return super.getText(element);
            }

            public Image getImage(Object element) {
                return getImageOf(element);
            }
        });
        viewer.getControl().addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                // The images come straight from createImage and no resource manager tracks them,
                // so this is the only place their system handles are freed.
                for (Image image : images.values())
                    image.dispose();
            }
        });
    }

    private Image getImageOf(Object element) {
        // Anything that is neither a template nor a theme, such as a marker group, gets the marker
        // icon.
        String path = element instanceof ITemplate ? "xmindresource/template.png" //$NON-NLS-1$
                : element instanceof IStyle ? "xmindresource/theme.png" //$NON-NLS-1$
                        : "xmindresource/mar.png"; //$NON-NLS-1$
        Image image = images.get(element);
        // The path is worked out on each call but is used only the first time an element is seen.
        if (image == null) {
            image = FenbeVoResourcePlugin.imageFrom(path).createImage();
            images.put(element, image);
        }
        return image;
    }

    public void setInput(Collection<?> input) {
        viewer.setInput(input);
    }

    public List<Object> getSelectedItems() {
        // A fixed-size list from Arrays.asList, in table order; adding to or removing from it
        // throws.
        return Arrays.asList(viewer.getCheckedElements());
    }

    public void selectAllItems(boolean selected) {
        // Setting checks from code does not fire the check state listeners, so listeners added
        // through addSelectionChangedListener are not told of this change.
        viewer.setAllChecked(selected);
    }

    public Map<Object, Image> getSelectedMap() {
        Map<Object, Image> map = new LinkedHashMap<Object, Image>();
        for (Object element : viewer.getCheckedElements()) {
            // Reuses the cached image that the table shows, so the map adds no image that needs
            // disposing.
            map.put(element, getImageOf(element));
        }
        return map;
    }

    /**
     * Told whenever an element is checked or unchecked, with the checked elements as selection.
     */
    public void addSelectionChangedListener(final ISelectionChangedListener listener) {
        viewer.addCheckStateListener(new ICheckStateListener() {
            public void checkStateChanged(CheckStateChangedEvent e) {
                // The event's source is the viewer and its selection is every element checked at
                // that moment, not just the element in e.
                listener.selectionChanged(new SelectionChangedEvent(viewer,
                        new StructuredSelection(viewer.getCheckedElements())));
            }
        });
    }

}
