// Host stand-in: the workbook model of org.fenbevo.core.
package org.fenbevo.core.plain;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.fenbevo.core.Core;
import org.fenbevo.core.IResourceRef;
import org.fenbevo.core.ISheet;
import org.fenbevo.core.ITopic;
import org.fenbevo.core.IWorkbook;
import org.fenbevo.core.IWorkbookExtension;
import org.fenbevo.core.IWorkbookExtensionManager;
import org.fenbevo.core.event.ICoreEventListener;
import org.fenbevo.core.event.ICoreEventRegistration;
import org.fenbevo.core.event.ICoreEventSource2;
import org.fenbevo.core.event.ICoreEventSupport;
import org.fenbevo.core.io.IStorage;
import org.fenbevo.core.marker.IMarkerSheet;
import org.fenbevo.core.style.IStyleSheet;
import org.fenbevo.core.util.ObjectRefManager;

/**
 * The in-memory workbook. All its sheets and topics share its event support.
 */
public class Workbook implements IWorkbook, ICoreEventSource2 {

    private final CoreEventSupport eventSupport = new CoreEventSupport();

    private final List<ISheet> sheets = new ArrayList<ISheet>();

    private final Manifest manifest = new Manifest();

    private final List<IWorkbookExtension> extensions = new ArrayList<IWorkbookExtension>();

    private final IWorkbookExtensionManager extensionManager = new IWorkbookExtensionManager() {

        public List<IWorkbookExtension> getExtensions() {
            return new ArrayList<IWorkbookExtension>(extensions);
        }

        public IWorkbookExtension createExtension(final String providerName) {
            IWorkbookExtension extension = getExtension(providerName);
            if (extension == null) {
                extension = new WorkbookExtension(Workbook.this, providerName);
                extensions.add(extension);
            }
            return extension;
        }

        public IWorkbookExtension getExtension(String providerName) {
            for (IWorkbookExtension extension : extensions) {
                if (extension.getProviderName().equals(providerName))
                    return extension;
            }
            return null;
        }
    };

    private long modificationTime;

    private String modifiedBy;

    private final StyleSheet styleSheet = new StyleSheet();

    private String password = null;

    /**
     * Creates a workbook without sheets.
     */
    public Workbook() {
    }

    /**
     * Creates a workbook kept in a storage (not read here), with one new sheet unless it is to be
     * filled (<code>empty</code>).
     * 
     * @param version
     *            the content format version
     * @param resourcePath
     *            the storage's folder of attachments
     */
    public Workbook(IStorage storage, String version, boolean empty, String resourcePath) {
        if (!empty)
            addSheet(createSheet());
    }

    /**
     * Records when and by whom the workbook was last changed.
     */
    public void setModificationInfo(long time, String by) {
        this.modificationTime = time;
        this.modifiedBy = by;
    }

    public ICoreEventSupport getCoreEventSupport() {
        return eventSupport;
    }

    public ICoreEventRegistration registerOnceCoreEventListener(String type,
            ICoreEventListener listener) {
        return eventSupport.registerOnceCoreEventListener(this, type,
                listener);
    }

    public <T> T getAdapter(Class<T> adapter) {
        if (adapter.isInstance(this))
            return adapter.cast(this);
        if (adapter == ICoreEventSupport.class)
            return adapter.cast(eventSupport);
        if (adapter == IWorkbookExtensionManager.class)
            return adapter.cast(extensionManager);
        if (adapter == ObjectRefManager.class)
            return adapter.cast(new ObjectRefManager());
        return null;
    }

    public List<ISheet> getSheets() {
        return new ArrayList<ISheet>(sheets);
    }

    public ISheet createSheet() {
        return createSheet(Core.getIdFactory().createId(),
                createTopic(Core.getIdFactory().createId()));
    }

    Sheet createSheet(String id, Topic rootTopic) {
        return new Sheet(this, id, rootTopic);
    }

    public void addSheet(ISheet sheet) {
        addSheet(sheet, -1);
    }

    public void addSheet(ISheet sheet, int index) {
        if (sheet.getOwnedWorkbook() != this)
            throw new IllegalArgumentException(
                    "The sheet belongs to another workbook"); //$NON-NLS-1$
        if (sheets.contains(sheet))
            return;
        if (index < 0 || index > sheets.size())
            index = sheets.size();
        sheets.add(index, sheet);
        eventSupport.dispatchIndexedTargetChange(this, "sheetAdd", sheet, //$NON-NLS-1$
                index);
    }

    public ITopic createTopic() {
        return createTopic(Core.getIdFactory().createId());
    }

    Topic createTopic(String id) {
        return new Topic(this, id);
    }

    public Object getElementById(String id) {
        if (id == null)
            return null;
        for (ISheet sheet : sheets) {
            if (id.equals(sheet.getId()))
                return sheet;
            ITopic topic = findTopic(sheet.getRootTopic(), id);
            if (topic != null)
                return topic;
        }
        return null;
    }

    private static ITopic findTopic(ITopic topic, String id) {
        if (id.equals(topic.getId()))
            return topic;
        for (ITopic child : topic.getAllChildren()) {
            ITopic found = findTopic(child, id);
            if (found != null)
                return found;
        }
        return null;
    }

    public IMarkerSheet getMarkerSheet() {
        return Core.getSystemMarkerSheet();
    }

    public Manifest getManifest() {
        return manifest;
    }

    public IResourceRef createResourceRef(String type, String resourceId) {
        return new ResourceRef(this, type, resourceId);
    }

    public IStyleSheet getStyleSheet() {
        return styleSheet;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    public void save(OutputStream output) throws IOException {
        eventSupport.dispatchTargetChange(this, "workbookPreSaveOnce", null); //$NON-NLS-1$
        WorkbookContent.write(this, output);
    }

    public void save(String path) throws IOException {
        OutputStream output = new FileOutputStream(path);
        try {
            save(output);
        } finally {
            output.close();
        }
    }

}
