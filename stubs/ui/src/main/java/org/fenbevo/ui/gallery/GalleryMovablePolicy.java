// Host stand-in: the mind-map UI of org.fenbevo.ui.
package org.fenbevo.ui.gallery;

import org.fenbevo.gef.Request;
import org.fenbevo.gef.policy.AbstractEditPolicy;

/**
 * Moves a gallery's frame: the "move" request's primary target goes before or after (parameter
 * "insertPosition", true for before) the frame of the parameter "insertTarget". A gallery's edit
 * domain installs it under KEY.
 */
public abstract class GalleryMovablePolicy extends AbstractEditPolicy {

    public static final String KEY = "org.fenbevo.ui.gallery.editPolicy.movable"; //-NLS-1$

    public static final String REQ_MOVE = "move"; //-NLS-1$

    @Override
    public boolean understands(String requestType) {
        return REQ_MOVE.equals(requestType);
    }

    @Override
    public void handle(Request request) {
        moveGallery(request);
    }

    protected abstract void moveGallery(Request request);

}
