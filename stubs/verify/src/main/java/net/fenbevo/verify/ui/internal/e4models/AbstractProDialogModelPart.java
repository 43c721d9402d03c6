// Host stand-in: the base of the host's pro dialog parts (e4 parts shown in their own window by
// the command org.fenbevo.ui.command.showDialogPart, behind the licence check).
package net.fenbevo.verify.ui.internal.e4models;

import javax.inject.Inject;

import net.fenbevo.verify.IValidity;

import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.ui.IWorkbenchPart;

/**
 * A pro model part that also knows whether its licence was found, and that is configured with the
 * workbench part wrapping it once its controls exist.
 */
public abstract class AbstractProDialogModelPart extends AbstractProViewModelPart {

    @Inject
    private MPart part;

    private boolean verified = false;

    /**
     * Lets the part take services and action handlers from the workbench part that wraps it (the
     * workbench's wrapper of the part, once the part has been active); the part calls it.
     * 
     * @return true when the part was configured
     */
    protected boolean postConfiguration(IWorkbenchPart workbenchPart, MPart part) {
        return true;
    }

    /**
     * True once the licence check found one of the required features.
     */
    protected boolean isVerifyed() {
        return verified;
    }

    public void notifyValidity(IValidity validity) {
        verified = (validity.getCode() & getRequiredFeatures()) != 0;
        super.notifyValidity(validity);
    }

    /**
     * The provider of the part's selection, or <code>null</code>.
     */
    public ISelectionProvider getSelectionProvider() {
        return null;
    }

    /**
     * Also answers the part's model element and its selection provider.
     */
    public <T> T getAdapter(Class<T> adapter) {
        if (adapter == MPart.class)
            return adapter.cast(part);
        if (adapter == ISelectionProvider.class)
            return adapter.cast(getSelectionProvider());
        return super.getAdapter(adapter);
    }

}
