package org.fenbevo.core.internal.gallery;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.core.runtime.Assert;

/**
 * Answers the "group" expression test for local gallery items. It is true when the item's group
 * matches the expected value and the item's file path does not contain the bundled resource folder
 * name. Any other receiver or property falls through to a failing assertion.
 */
public class GalleryItemPropertyTester extends PropertyTester {

    private static final String PROP_GROUP = "group"; //$NON-NLS-1$

    public boolean test(Object receiver, String property, Object[] args,
            Object expectedValue) {
        if (receiver instanceof LocalGalleryItem) {
            LocalGalleryItem item = (LocalGalleryItem) receiver;
            if (PROP_GROUP.equals(property)) {
                if (matchGroup(item, expectedValue)) {
                    // Items stored under a path containing this folder name never match, whatever
                    // their group.
                    if (item.getFile().getAbsolutePath().contains("org.fenbevo.ui.gallery.resources")) { //$NON-NLS-1$
                        return false;
                    } else {
                        return true;
                    }
                } else {
                    return false;
                }
            }
        }
        // Reached for any receiver that is not a LocalGalleryItem and for any other property;
        // Assert.isTrue(false) throws, so the return below is not reached.
        Assert.isTrue(false);
        return false;
    }

    /**
     * A missing group matches only "none". A local group matches whenever it is one of the user
     * groups, ignoring the value. A downloaded group matches "downloaded:" plus its symbolic name,
     * for example "downloaded:animals".
     */
    private boolean matchGroup(IGalleryItem item, Object value) {
        IGalleryGroup group = item.getParent();
        if (group == null) {
            return "none".equals(value); //$NON-NLS-1$
        } else if (group instanceof LocalGalleryGroup) {
            return GalleryCore.getInstance().getUserGalleryGroups()
                    .contains(group);
        } else if (group instanceof DownloadedGalleryGroup) {
            return ("downloaded:" + ((DownloadedGalleryGroup) group) //$NON-NLS-1$
                    .getSymbolicName()).equals(value);
        } else {
            return false;
        }
    }

}
