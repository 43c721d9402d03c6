// Host stand-in: the mind-map UI of org.fenbevo.ui.
package org.fenbevo.ui.internal.editor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.ui.IMemento;
import org.fenbevo.core.ISheet;
import org.fenbevo.core.IWorkbook;
import org.fenbevo.core.io.IStorage;
import org.fenbevo.gef.ui.editor.IInteractiveMessage;
import org.fenbevo.ui.mindmap.IWorkbookRef;

/**
 * The base of workbook refs: loads, saves and imports through the subclass's do... methods, keeps
 * the loaded workbook, states (2: busy), progress, messages and property events ("exists", "name",
 * "state", "progress", "messages", "modificationTime", and "fileChanged"/"fileRemoved" with the
 * notice for an open editor).
 */
public abstract class AbstractWorkbookRef implements IWorkbookRef {

    private final URI uri;

    private final ListenerList<IPropertyChangeListener> listeners = new ListenerList<IPropertyChangeListener>();

    private final List<IInteractiveMessage> messages = new ArrayList<IInteractiveMessage>();

    private IWorkbook workbook;

    private IStorage tempStorage;

    private int states;

    private int progress;

    private long modificationTime;

    protected AbstractWorkbookRef(URI uri, IMemento state) {
        this.uri = uri;
    }

    public URI getURI() {
        return uri;
    }

    public String getName() {
        return uri == null ? null : uri.getPath();
    }

    public String getDescription() {
        return getName();
    }

    /**
     * @return the id of the save wizard that chooses where this ref's workbook goes, or null
     */
    public String getSaveWizardId() {
        return null;
    }

    protected WorkbookRefEncryptable createEncryptable() {
        return null;
    }

    public boolean exists() {
        return true;
    }

    public boolean canSave() {
        return false;
    }

    public boolean canImportFrom(IWorkbookRef source) {
        return false;
    }

    public long getModificationTime() {
        return modificationTime;
    }

    protected void setModificationTime(long modificationTime) {
        long old = this.modificationTime;
        this.modificationTime = modificationTime;
        firePropertyChanged("modificationTime", Long.valueOf(old), //$NON-NLS-1$
                Long.valueOf(modificationTime));
    }

    public InputStream getPreviewImageData(String sheetId, MindMapPreviewOptions options)
            throws IOException {
        return null;
    }

    public <T> T getAdapter(Class<T> adapter) {
        if (adapter.isInstance(this))
            return adapter.cast(this);
        if (adapter == IWorkbook.class)
            return adapter.cast(workbook);
        return null;
    }

    public IWorkbook getWorkbook() {
        return workbook;
    }

    protected void setWorkbook(IWorkbook workbook) {
        this.workbook = workbook;
    }

    protected IStorage getTempStorage() {
        return tempStorage;
    }

    protected void setTempStorage(IStorage tempStorage) {
        this.tempStorage = tempStorage;
    }

    public void open(IProgressMonitor monitor) throws InterruptedException,
            InvocationTargetException {
        if (workbook == null)
            workbook = doLoadWorkbookFromURI(monitor(monitor), uri);
    }

    public void close(IProgressMonitor monitor) throws InterruptedException,
            InvocationTargetException {
        if (workbook != null) {
            doUnloadWorkbook(monitor(monitor), workbook);
        }
    }

    public void save(IProgressMonitor monitor) throws InterruptedException,
            InvocationTargetException {
        if (workbook == null)
            return;
        doSaveWorkbookToTempStorage(monitor(monitor), workbook);
        doSaveWorkbookToURI(monitor(monitor), workbook, uri);
    }

    public void importFrom(IProgressMonitor monitor, IWorkbookRef source)
            throws InterruptedException, InvocationTargetException {
        boolean opened = source.getWorkbook() == null;
        if (opened)
            source.open(monitor(monitor));
        try {
            doImportFrom(monitor(monitor), source);
        } finally {
            if (opened)
                source.close(monitor(monitor));
        }
    }

    private static IProgressMonitor monitor(IProgressMonitor monitor) {
        return monitor == null ? new NullProgressMonitor() : monitor;
    }

    protected abstract IWorkbook doLoadWorkbookFromURI(IProgressMonitor monitor, URI uri)
            throws InterruptedException, InvocationTargetException;

    protected void doUnloadWorkbook(IProgressMonitor monitor, IWorkbook workbook)
            throws InterruptedException, InvocationTargetException {
        this.workbook = null;
    }

    protected void doImportFrom(IProgressMonitor monitor, IWorkbookRef source)
            throws InterruptedException, InvocationTargetException {
    }

    protected void doSaveWorkbookToURI(IProgressMonitor monitor, IWorkbook workbook, URI uri)
            throws InterruptedException, InvocationTargetException {
    }

    protected void doSaveWorkbookToTempStorage(IProgressMonitor monitor, IWorkbook workbook)
            throws InterruptedException, InvocationTargetException {
    }

    protected void saveStateForTempStorage(IMemento memento, IWorkbook workbook) {
    }

    public void addPropertyChangeListener(IPropertyChangeListener listener) {
        listeners.add(listener);
    }

    public void removePropertyChangeListener(IPropertyChangeListener listener) {
        listeners.remove(listener);
    }

    protected void firePropertyChanged(String property, Object oldValue, Object newValue) {
        PropertyChangeEvent event = new PropertyChangeEvent(this, property, oldValue, newValue);
        for (IPropertyChangeListener listener : listeners)
            listener.propertyChange(event);
    }

    protected void firePropertyChanged(String property, boolean oldValue, boolean newValue) {
        firePropertyChanged(property, Boolean.valueOf(oldValue), Boolean.valueOf(newValue));
    }

    /**
     * Tells an open editor that the kept workbook was changed elsewhere (title, message, buttons).
     */
    protected void fileChanged(String title, String message, String[] buttons) {
        firePropertyChanged("fileChanged", null, message); //$NON-NLS-1$
    }

    /**
     * Tells an open editor that the kept workbook was removed; it closes when forced to.
     */
    protected void fileRemoved(String title, String message, String[] buttons,
            boolean forceQuit) {
        firePropertyChanged("fileRemoved", null, message); //$NON-NLS-1$
    }

    protected void addMessage(IInteractiveMessage message) {
        messages.add(message);
        firePropertyChanged("messages", null, message); //$NON-NLS-1$
    }

    protected void removeMessage(IInteractiveMessage message) {
        if (messages.remove(message))
            firePropertyChanged("messages", message, null); //$NON-NLS-1$
    }

    public boolean isInState(int state) {
        return (states & state) != 0;
    }

    protected void addState(int state) {
        setStates(states | state);
    }

    protected void removeState(int state) {
        setStates(states & ~state);
    }

    private void setStates(int newStates) {
        int old = states;
        states = newStates;
        if (old != newStates)
            firePropertyChanged("state", Integer.valueOf(old), Integer.valueOf(newStates)); //$NON-NLS-1$
    }

    public int getProgress() {
        return progress;
    }

    protected void setProgress(int progress) {
        int old = this.progress;
        this.progress = progress;
        if (old != progress)
            firePropertyChanged("progress", Integer.valueOf(old), Integer.valueOf(progress)); //$NON-NLS-1$
    }

    /**
     * @return the generator of sheet pictures: a blank PNG
     */
    protected IMindMapPreviewGenerator findPreviewGenerator() {
        return new IMindMapPreviewGenerator() {
            public void generateMindMapPreview(IWorkbookRef workbookRef, ISheet sheet,
                    OutputStream output, MindMapPreviewOptions options) throws IOException {
                ImageData data = new ImageData(200, 120, 24,
                        new PaletteData(0xFF0000, 0xFF00, 0xFF));
                ImageLoader loader = new ImageLoader();
                loader.data = new ImageData[] { data };
                loader.save(output, SWT.IMAGE_PNG);
            }
        };
    }

}
