package org.fenbevo.ui.internal.iconfinder;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.swt.widgets.Composite;

/**
 * An e4 part (a POJO made from the application model): init, then the contents, and dispose when
 * the part goes.
 */
public abstract class ModelPart implements IAdaptable {

    @Inject
    private IEclipseContext context;

    @PostConstruct
    public void postConstruct(Composite parent) {
        init();
        createContent(parent);
    }

    @PreDestroy
    public void preDestroy() {
        dispose();
    }

    @Focus
    public void focus() {
        setFocus();
    }

    protected abstract void createContent(Composite parent);

    /**
     * Runs before the contents are made.
     */
    protected void init() {
    }

    protected void dispose() {
    }

    protected void setFocus() {
    }

    /**
     * What the part's context holds for the type, e.g. its IWorkbenchWindow.
     */
    public <T> T getAdapter(Class<T> adapter) {
        return context == null ? null : context.get(adapter);
    }

}
