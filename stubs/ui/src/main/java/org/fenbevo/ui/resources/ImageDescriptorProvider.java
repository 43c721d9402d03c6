// Host stand-in: the image descriptor provider of the host's mind-map UI.
package org.fenbevo.ui.resources;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * A label provider that also gives its images as descriptors.
 */
public interface ImageDescriptorProvider {

    ImageDescriptor getImageDescriptor(Object element);

}
