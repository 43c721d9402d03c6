/*
 * Wraps a TableViewer that lists the resources chosen for export, each row labelled with its kind
 * and name. initViewer has to run before setNeedConfirmSelection, because it installs the array
 * content provider and the label provider that the input needs. Clip art rows show the item's own
 * image loaded from its URL; the other rows show a bundled icon for their kind. All images come
 * from a LocalResourceManager tied to the table control, so they are released when the control is
 * disposed.
 */
package org.fenbevo.ui.internal.xmindresource;

import java.net.URL;
import java.util.List;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.fenbevo.core.internal.gallery.IGalleryItem;
import org.fenbevo.core.marker.IMarkerGroup;
import org.fenbevo.core.style.IStyle;
import org.fenbevo.ui.mindmap.ITemplate;
import org.fenbevo.ui.xmindresource.FenbeVoResourcePlugin;

/**
 * Lists the resources to confirm, one row each: themes, templates, clip art items and marker
 * groups.
 */
public class ResourceConfirmPageViewer {

    private final TableViewer viewer;

    public ResourceConfirmPageViewer(Composite parent, int style) {
        viewer = new TableViewer(parent, style);
    }

    public void initViewer() {
        // Owned by the table control: every image created through it is freed together with the
        // table, so getImage never disposes anything itself.
        final LocalResourceManager resources = new LocalResourceManager(
                JFaceResources.getResources(), viewer.getControl());
        viewer.setContentProvider(ArrayContentProvider.getInstance());
        viewer.setLabelProvider(new LabelProvider() {
            public String getText(Object element) {
                if (element instanceof IStyle)
                    return Messages.ResourceConfirmPageViewer_Theme + ": " //$NON-NLS-1$
                            + ((IStyle) element).getName();
                if (element instanceof ITemplate)
                    return Messages.ResourceConfirmPageViewer_Template + ": " //$NON-NLS-1$
                            + ((ITemplate) element).getName();
                if (element instanceof IMarkerGroup)
                    return Messages.ResourceConfirmPageViewer_Marker + ": " //$NON-NLS-1$
                            + ((IMarkerGroup) element).getName();
                if (element instanceof IGalleryItem) {
                    // Only the file name is shown: for the path "/a/b/star.png", lastIndexOf('/')
                    // is 4 and substring(5) gives "star.png"; a path with no slash gives -1 and is
                    // shown whole.
                    String path = ((IGalleryItem) element).getURL().getPath();
                    return Messages.ResourceConfirmPageViewer_Clip_Art + ": " //$NON-NLS-1$
                            + path.substring(path.lastIndexOf('/') + 1);
                }
                // Any other element falls back to LabelProvider's text, which is its toString.
                return super.getText(element);
            }

            public Image getImage(Object element) {
                URL url = element instanceof IGalleryItem ? ((IGalleryItem) element).getURL()
                        : null;
                // A style gets the theme icon, a template the template icon, and anything else,
                // such as a marker group, the marker icon.
                ImageDescriptor descriptor = url != null ? ImageDescriptor.createFromURL(url)
                        : FenbeVoResourcePlugin.imageFrom(element instanceof IStyle
                                ? "xmindresource/theme.png" //$NON-NLS-1$
                                : element instanceof ITemplate ? "xmindresource/template.png" //$NON-NLS-1$
                                        : "xmindresource/mar.png"); //$NON-NLS-1$
                return resources.createImage(descriptor);
            }
        });
    }

    public Control getControl() {
        return viewer.getControl();
    }

    public void setNeedConfirmSelection(List<Object> needConfirmSelection) {
        // The list is shown as is, in list order, through ArrayContentProvider.
        viewer.setInput(needConfirmSelection);
    }

}
