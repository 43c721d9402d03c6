// Host stand-in: the viewer of the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.fenbevo.gef.part.IPart;
import org.fenbevo.gef.part.IPartFactory;
import org.fenbevo.gef.part.IRootPart;
import org.fenbevo.gef.part.PartRegistry;
import org.fenbevo.gef.util.Properties;

/**
 * Shows an input through a tree of parts that a part factory builds. As a selection provider it
 * deals in the models of the selected parts.
 */
public interface IViewer extends ISelectionProvider, IAdaptable {

    /**
     * Tells which parts a hit test may find.
     */
    interface IPartSearchCondition {

        boolean evaluate(IPart part);

    }

    Control createControl(Composite parent);

    Control getControl();

    Object getInput();

    void setInput(Object input);

    void addInputChangedListener(IInputChangedListener listener);

    void removeInputChangedListener(IInputChangedListener listener);

    EditDomain getEditDomain();

    void setEditDomain(EditDomain editDomain);

    IPartFactory getPartFactory();

    void setPartFactory(IPartFactory partFactory);

    IRootPart getRootPart();

    void setRootPart(IRootPart rootPart);

    PartRegistry getPartRegistry();

    /**
     * The part that shows the model, or null.
     */
    IPart findPart(Object model);

    /**
     * The elements may be models or parts. With reveal set, the viewer scrolls to the first
     * selected part.
     */
    void setSelection(ISelection selection, boolean reveal);

    /**
     * Marks the part (or the part of the model) under the mouse; null clears the mark.
     */
    void setPreselected(Object element);

    IPart getPreselectedPart();

    /**
     * @return the viewer's named values (e.g. its layout), which its parts read
     */
    Properties getProperties();

    /**
     * The condition that hit tests at a point obey; null lets them find any part.
     */
    IPartSearchCondition getPartSearchCondition();

    void setPartSearchCondition(IPartSearchCondition condition);

    /**
     * Shows the tooltip for the mouse's last position again.
     */
    void updateToolTip();

}
