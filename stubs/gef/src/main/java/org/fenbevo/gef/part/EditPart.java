// Host stand-in: the base part of the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef.part;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.fenbevo.gef.EditDomain;
import org.fenbevo.gef.IViewer;
import org.fenbevo.gef.Request;
import org.fenbevo.gef.policy.IEditPolicy;
import org.fenbevo.gef.status.IPartStatus;
import org.fenbevo.gef.status.IStatusListener;
import org.fenbevo.gef.status.StatusEvent;

/**
 * A part with a model, a parent and child parts. While it is in a viewer (from addNotify to
 * removeNotify) its children follow the objects that getModelChildren returns for its model: the
 * viewer's part factory makes a part for each new object, and parts of objects that are gone are
 * removed.
 */
public abstract class EditPart implements IPart {

    private Object model = null;

    private IPart parent = null;

    private List<IPart> children = new ArrayList<IPart>();

    private boolean added = false;

    private PartStatus status = new PartStatus();

    private PartSite site = new PartSite();

    private RequestHandler requestHandler = null;

    public EditPart() {
    }

    public Object getModel() {
        return model;
    }

    public void setModel(Object model) {
        this.model = model;
    }

    public IPart getParent() {
        return parent;
    }

    public void setParent(IPart parent) {
        this.parent = parent;
    }

    public List<IPart> getChildren() {
        return Collections.unmodifiableList(children);
    }

    public IPartSite getSite() {
        return site;
    }

    public IPartStatus getStatus() {
        return status;
    }

    /**
     * The part's edit policies, declared on first use (declareEditPolicies).
     */
    public IRequestHandler getRequestHandler() {
        if (requestHandler == null) {
            requestHandler = new RequestHandler();
            declareEditPolicies(requestHandler);
        }
        return requestHandler;
    }

    protected void declareEditPolicies(IRequestHandler reqHandler) {
    }

    public void addNotify() {
        register();
        installModelListeners();
        added = true;
        refresh();
    }

    /**
     * Child parts are removed with the part, so a part that is added again builds them anew.
     */
    public void removeNotify() {
        for (IPart child : new ArrayList<IPart>(children)) {
            removeChild(child);
        }
        added = false;
        removeFromViewerSelection();
        uninstallModelListeners();
        unregister();
    }

    private void removeFromViewerSelection() {
        IViewer viewer = getSite().getViewer();
        if (viewer == null)
            return;
        if (viewer.getPreselectedPart() == this)
            viewer.setPreselected(null);
        if (getStatus().isSelected()) {
            List<Object> rest = new ArrayList<Object>();
            ISelection selection = viewer.getSelection();
            if (selection instanceof IStructuredSelection) {
                for (Object element : ((IStructuredSelection) selection)
                        .toList()) {
                    if (!Objects.equals(element, getModel()))
                        rest.add(element);
                }
            }
            viewer.setSelection(new StructuredSelection(rest), false);
        }
    }

    /**
     * Brings the child parts in line with getModelChildren, keeping the parts of objects that are
     * still there, then refreshes the kept children and updates the part itself. Does nothing
     * while the part is not in a viewer.
     */
    public void refresh() {
        if (!added)
            return;
        Object[] modelChildren = getModelChildren(getModel());
        List<Object> models = new ArrayList<Object>(modelChildren.length);
        Collections.addAll(models, modelChildren);

        for (IPart child : new ArrayList<IPart>(children)) {
            if (!models.contains(child.getModel()))
                removeChild(child);
        }

        int index = 0;
        for (Object childModel : modelChildren) {
            int found = -1;
            for (int i = index; i < children.size(); i++) {
                if (Objects.equals(children.get(i).getModel(), childModel)) {
                    found = i;
                    break;
                }
            }
            if (found >= 0) {
                IPart child = children.get(found);
                if (found != index)
                    reorderChild(child, index);
                child.refresh();
            } else {
                IPart child = createChild(childModel);
                if (child == null)
                    continue;
                addChild(child, index);
            }
            index++;
        }
        update();
    }

    /**
     * Brings the part's own view in line with its model; nothing by default.
     */
    public void update() {
    }

    /**
     * True when the part installed an edit policy, or a policy key, under the role.
     */
    public boolean hasRole(String role) {
        getRequestHandler();
        return requestHandler.policies.containsKey(role);
    }

    public void handleRequest(Request request, String role) {
        getRequestHandler().handleRequest(request, role);
    }

    /**
     * The objects to show as child parts; none by default.
     */
    protected Object[] getModelChildren(Object model) {
        return new Object[0];
    }

    protected IPart createChild(Object childModel) {
        IViewer viewer = getSite().getViewer();
        IPartFactory factory = viewer == null ? null : viewer.getPartFactory();
        return factory == null ? null : factory.createPart(this, childModel);
    }

    protected void addChild(IPart child, int index) {
        children.add(index, child);
        child.setParent(this);
        addChildView(child, index);
        child.addNotify();
        if (getStatus().isActive())
            child.getStatus().activate();
    }

    protected void removeChild(IPart child) {
        if (child.getStatus().isActive())
            child.getStatus().deactivate();
        child.removeNotify();
        removeChildView(child);
        child.setParent(null);
        children.remove(child);
    }

    protected void reorderChild(IPart child, int index) {
        removeChildView(child);
        children.remove(child);
        children.add(index, child);
        addChildView(child, index);
    }

    protected void addChildView(IPart child, int index) {
    }

    protected void removeChildView(IPart child) {
    }

    /**
     * Makes the part findable by its model in the viewer.
     */
    protected void register() {
        registerModel(getModel());
    }

    protected void unregister() {
        unregisterModel(getModel());
    }

    protected void registerModel(Object model) {
        IViewer viewer = getSite().getViewer();
        if (viewer != null)
            viewer.getPartRegistry().register(model, this);
    }

    protected void unregisterModel(Object model) {
        IViewer viewer = getSite().getViewer();
        if (viewer != null)
            viewer.getPartRegistry().unregister(model, this);
    }

    protected void installModelListeners() {
    }

    protected void uninstallModelListeners() {
    }

    /**
     * Activates the children after the part itself.
     */
    protected void onActivated() {
        for (IPart child : new ArrayList<IPart>(children)) {
            child.getStatus().activate();
        }
    }

    /**
     * Deactivates the children before the part itself.
     */
    protected void onDeactivated() {
        for (IPart child : new ArrayList<IPart>(children)) {
            child.getStatus().deactivate();
        }
    }

    /**
     * The part itself, its model, or what the platform's adapter manager gives.
     */
    public <T> T getAdapter(Class<T> adapter) {
        if (adapter.isInstance(this))
            return adapter.cast(this);
        if (adapter.isInstance(getModel()))
            return adapter.cast(getModel());
        return Platform.getAdapterManager().getAdapter(this, adapter);
    }

    private class PartStatus implements IPartStatus {

        private int flags = 0;

        private List<IStatusListener> listeners = new ArrayList<IStatusListener>();

        public boolean isActive() {
            return (flags & ACTIVE) != 0;
        }

        public boolean isSelected() {
            return (flags & SELECTED) != 0;
        }

        public boolean isPreSelected() {
            return (flags & PRESELECTED) != 0;
        }

        public void activate() {
            if (isActive())
                return;
            flags |= ACTIVE;
            onActivated();
            fire(ACTIVE, true);
        }

        public void deactivate() {
            if (!isActive())
                return;
            onDeactivated();
            flags &= ~ACTIVE;
            fire(ACTIVE, false);
        }

        public void setSelected(boolean selected) {
            change(SELECTED, selected);
        }

        public void setPreSelected(boolean preselected) {
            change(PRESELECTED, preselected);
        }

        private void change(int key, boolean value) {
            if (((flags & key) != 0) == value)
                return;
            if (value)
                flags |= key;
            else
                flags &= ~key;
            fire(key, value);
        }

        private void fire(int key, boolean value) {
            if (listeners.isEmpty())
                return;
            StatusEvent event = new StatusEvent(this, key, value);
            for (IStatusListener listener : new ArrayList<IStatusListener>(
                    listeners)) {
                listener.statusChanged(event);
            }
        }

        public void addStatusListener(IStatusListener listener) {
            if (listener != null && !listeners.contains(listener))
                listeners.add(listener);
        }

        public void removeStatusListener(IStatusListener listener) {
            listeners.remove(listener);
        }

    }

    private class PartSite implements IPartSite {

        public IRootPart getRoot() {
            IPart part = EditPart.this;
            while (part != null && !(part instanceof IRootPart)) {
                part = part.getParent();
            }
            return (IRootPart) part;
        }

        public IViewer getViewer() {
            IRootPart root = getRoot();
            return root == null ? null : root.getViewer();
        }

        public EditDomain getDomain() {
            IViewer viewer = getViewer();
            return viewer == null ? null : viewer.getEditDomain();
        }

        public Control getViewerControl() {
            IViewer viewer = getViewer();
            return viewer == null ? null : viewer.getControl();
        }

        public Shell getShell() {
            Control control = getViewerControl();
            return control == null || control.isDisposed() ? null
                    : control.getShell();
        }

    }

    private class RequestHandler implements IRequestHandler {

        private final Map<String, Object> policies = new HashMap<String, Object>();

        public void installEditPolicy(String role, IEditPolicy policy) {
            policies.put(role, policy);
        }

        public void installEditPolicy(String role, String policyKey) {
            policies.put(role, policyKey);
        }

        public void handleRequest(Request request, String role) {
            Object policy = policies.get(role);
            if (policy instanceof String) {
                EditDomain domain = getSite().getDomain();
                policy = domain == null ? null : domain.getEditPolicy(role, (String) policy);
            }
            if (policy instanceof IEditPolicy
                    && ((IEditPolicy) policy).understands(request.getType()))
                ((IEditPolicy) policy).handle(request);
        }

    }

}
