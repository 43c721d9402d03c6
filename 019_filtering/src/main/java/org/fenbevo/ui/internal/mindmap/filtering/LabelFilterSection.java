package org.fenbevo.ui.internal.mindmap.filtering;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.fenbevo.core.ISheet;
import org.fenbevo.core.event.CoreEvent;
import org.fenbevo.core.event.CoreEventRegister;
import org.fenbevo.core.event.ICoreEventListener;
import org.fenbevo.core.event.ICoreEventRegister;
import org.fenbevo.core.util.ILabelRefCounter;
import org.fenbevo.gef.IGraphicalViewer;
import org.fenbevo.ui.forms.WidgetFactory;

public class LabelFilterSection extends FilterSection implements
        ICoreEventListener {

    private ICoreEventRegister register;

    private ILabelRefCounter counter;

    public LabelFilterSection() {
        setTitle(Messages.LabelFilterSection_title);
    }

    public LabelFilterSection(int creationFlags) {
        super(creationFlags);
        setTitle(Messages.LabelFilterSection_title);
    }

    /**
     * contributingViewer must be non-null; it is dereferenced directly.
     */
    @Override
    protected PropertyFilter findFilter(IGraphicalViewer contributingViewer) {
        FilterService service = (FilterService) contributingViewer
                .getService(FilterService.class);
        if (service != null)
            return service.getLabelFilter();
        return null;
    }

    /**
     * Side effect: re-targets the event registration to the current sheet's label counter. Returns
     * an empty array when there is no sheet or no counter.
     */
    @Override
    protected Object[] getAllPropertyFilters(IGraphicalViewer contributingViewer) {
        ILabelRefCounter labelRefCounter = null;
        ISheet sheet = (ISheet) contributingViewer.getAdapter(ISheet.class);
        if (sheet != null) {
            labelRefCounter = (ILabelRefCounter) sheet
                    .getAdapter(ILabelRefCounter.class);
        }
        setLabelRefCounter(labelRefCounter);
        if (labelRefCounter != null) {
            return (labelRefCounter.getCountedRefs().toArray());
        }
        return new Object[0];
    }

    private void setLabelRefCounter(ILabelRefCounter labelRefCounter) {
        // The same counter keeps its registration, so repeated refreshes do not re-register.
        if (labelRefCounter == counter)
            return;

        if (register != null) {
            register.unregisterAll();
            register = null;
        }

        this.counter = labelRefCounter;

        if (counter != null) {
            // Label reference changes on the sheet trigger a full refresh through handleCoreEvent.
            register = new CoreEventRegister(counter, this);
            register.register("resourceRefs"); //$NON-NLS-1$
        }
    }

    @Override
    protected void handleDispose() {
        if (register != null) {
            register.unregisterAll();
            register = null;
        }
        super.handleDispose();
    }

    @Override
    protected String getMessage() {
        return Messages.LabelFilterSection_message;
    }

    @Override
    protected void createMessagePart(Composite parent, WidgetFactory factory,
            String href, boolean hasMessage) {
        // Always passes true, whatever the caller gave for hasMessage.
        super.createMessagePart(parent, factory, href, true);
    }

    public void handleCoreEvent(final CoreEvent event) {
        // Events after disposal are dropped. syncExec runs the refresh on the UI thread and blocks
        // the sender until it is done.
        final Control control = getControl();
        if (control != null && !control.isDisposed()) {
            control.getDisplay().syncExec(new Runnable() {
                public void run() {
                    refresh();
                }
            });
        }
    }
}
