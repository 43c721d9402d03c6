// Host stand-in: the request of the graphical editing framework of org.fenbevo.gef.
package org.fenbevo.gef;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.fenbevo.gef.command.ICommandStack;
import org.fenbevo.gef.part.IPart;

/**
 * A typed message with named parameters, sent to an edit domain. The setters return the request
 * itself so calls can be chained.
 */
public class Request {

    private String type;

    private EditDomain domain;

    private IViewer viewer;

    private IPart primaryTarget;

    private List<IPart> targets = new ArrayList<IPart>();

    private Map<String, Object> parameters = new HashMap<String, Object>();

    private boolean handled = false;

    public Request(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public Request setDomain(EditDomain domain) {
        this.domain = domain;
        return this;
    }

    public Request setViewer(IViewer viewer) {
        this.viewer = viewer;
        return this;
    }

    public IViewer getTargetViewer() {
        return viewer;
    }

    /**
     * The command stack of the request's domain, or of its viewer's domain; null without either.
     */
    public ICommandStack getTargetCommandStack() {
        EditDomain d = domain;
        if (d == null && viewer != null)
            d = viewer.getEditDomain();
        return d == null ? null : d.getCommandStack();
    }

    public Request setPrimaryTarget(IPart target) {
        this.primaryTarget = target;
        return this;
    }

    /**
     * The primary target if one is set, otherwise the first of the targets.
     */
    public IPart getPrimaryTarget() {
        if (primaryTarget != null)
            return primaryTarget;
        return targets.isEmpty() ? null : targets.get(0);
    }

    public Request setTargets(List<? extends IPart> targets) {
        this.targets = new ArrayList<IPart>(targets);
        return this;
    }

    /**
     * The targets; a primary target that is not among them comes first.
     */
    public List<IPart> getTargets() {
        if (primaryTarget != null && !targets.contains(primaryTarget)) {
            List<IPart> list = new ArrayList<IPart>(targets.size() + 1);
            list.add(primaryTarget);
            list.addAll(targets);
            return list;
        }
        return Collections.unmodifiableList(targets);
    }

    public Request setParameter(String name, Object value) {
        parameters.put(name, value);
        return this;
    }

    public Object getParameter(String name) {
        return parameters.get(name);
    }

    public int getIntParameter(String name, int defaultValue) {
        Object value = parameters.get(name);
        return value instanceof Number ? ((Number) value).intValue()
                : defaultValue;
    }

    public boolean isHandled() {
        return handled;
    }

    public void markHandled() {
        this.handled = true;
    }

}
