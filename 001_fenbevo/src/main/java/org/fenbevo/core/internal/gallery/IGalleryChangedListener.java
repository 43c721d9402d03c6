package org.fenbevo.core.internal.gallery;

/**
 * Told when the gallery's groups or items change and when its loading status changes. Calls may
 * come on any thread.
 */
public interface IGalleryChangedListener {

    void galleryGroupChanged();

    /**
     * @see GalleryCore#getStatus()
     */
    void galleryStatusChanged(int oldStatus, int newStatus);

}
