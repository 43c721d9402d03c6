/*
 * Shares one edit model per style or theme URI, counting references, and holds the style's
 * properties as strings over a small set of recorded defaults. load and loadAnonymousStyle return
 * the registered model with its count raised, or build a new one from a found IStyle resource or
 * from the anonymous URI, record its defaults and register it. unload lowers the count and, once
 * it falls below one, drops the model and detaches its history listener. Edits run as
 * StylePropertyChangeOperation instances on the workbench operation history. A theme edit is first
 * executed on the registered anonymous models of its style families. The model is dirty when the
 * current undo operation in its context differs from the one recorded by clean, and dirty changes
 * reach listeners as PROP_DIRTY events.
 */
package org.fenbevo.ui.internal.styleeditor;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.eclipse.core.commands.operations.IOperationHistoryListener;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.commands.operations.OperationHistoryEvent;
import org.eclipse.core.commands.operations.UndoContext;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.jface.util.SafeRunnable;
import org.eclipse.ui.PlatformUI;
import org.fenbevo.core.style.IStyle;
import org.fenbevo.core.style.IStyleSheet;
import org.fenbevo.core.util.Property;
import org.fenbevo.ui.mindmap.MindMapUI;
import org.fenbevo.ui.properties.IPropertyDescriptor;

public class StyleEditModel {

    /**
     * A property change event of the {@link StyleEditModel} will be fired when
     * the model becomes dirty or clean
     */
    public static final String PROP_DIRTY = "__dirty__"; //$NON-NLS-1$

    public static final String PROP_DISPLAY_NAME = "org.fenbevo.ui.displayname"; //$NON-NLS-1$

    public static final String PROP_NAME = "org.fenbevo.core.name"; //$NON-NLS-1$

    public static final String PROP_STYLE_FAMILY_PREFIX = "org.fenbevo.core.style.family."; //$NON-NLS-1$

    public static final String PREFIX_ANONYMOUS_STYLE = "style:anonymous/"; //$NON-NLS-1$

    public static final String PREFIX_ANONYMOUS_THEME = "theme:anonymous/"; //$NON-NLS-1$

    /**
     * Entries are added only by load and loadAnonymousStyle and removed by unload, so while a
     * model stays registered, every load of its URI returns that same instance.
     */
    private static final Map<String, StyleEditModel> MODEL_REGISTRY = new HashMap<String, StyleEditModel>();

    private final String uri;

    /**
     * True only when load found an IStyle resource for a non-anonymous URI.
     */
    private final boolean exists;

    /**
     * True when the found style belongs to the system style sheet or the system theme sheet;
     * models built from anonymous URIs are never read-only.
     */
    private final boolean readOnly;

    private final String type;

    /**
     * Fixes which property ids writeStyle copies back into a style.
     */
    private final IPropertyDescriptor[] descriptors;

    /**
     * After recordDefaultValues this holds only the display name and the name. getPropertyValue
     * falls back to it, and resetPropertyValue writes its value back.
     */
    private final Properties defaults = new Properties();

    private final Properties properties = new Properties();

    private final PropertyChangeSupport eventSupport = new PropertyChangeSupport(
            this);

    /**
     * Compared by identity with the current undo operation. It starts as null, so a model with
     * nothing undoable in its context is clean until an operation runs.
     */
    private IUndoableOperation cleanOperation = null;

    /**
     * Raised by each load call that returns this model and lowered by unload.
     */
    private int references = 0;

    /**
     * True only while a theme edit is being executed on this family model.
     */
    private boolean isModifyByAll = false;

    /**
     * Each model has its own context, so undo, redo and dirty tracking see only operations
     * carrying this context.
     */
    private IUndoContext undoContext = new UndoContext();

    /**
     * Snapshots the dirty state in oldDirty before an operation in this context executes, undoes
     * or redoes. On the later event for that operation it fires PROP_DIRTY only if the state has
     * flipped.
     */
    private IOperationHistoryListener operationHistoryListener = new IOperationHistoryListener() {

        boolean oldDirty = false;

        public void historyNotification(OperationHistoryEvent event) {
            IUndoableOperation operation = event.getOperation();
            if (operation == null)
                return;
            if (!operation.hasContext(undoContext))
                return;

            int eventType = event.getEventType();

            // isDirty still reflects the state before the change during an ABOUT_TO event, so
            // oldDirty holds the "before" value for the comparison on the next event.
            if (eventType == OperationHistoryEvent.ABOUT_TO_EXECUTE
                    || eventType == OperationHistoryEvent.ABOUT_TO_REDO
                    || eventType == OperationHistoryEvent.ABOUT_TO_UNDO) {
                oldDirty = isDirty();
            } else {
                boolean newDirty = isDirty();
                if (oldDirty != newDirty)
                    fireDirtyChange(oldDirty, newDirty);
            }
        }

    };

    private StyleEditModel(String uri, boolean exists, boolean readOnly,
            String type) {
        this.uri = uri;
        this.exists = exists;
        this.readOnly = readOnly;
        this.type = type;
        this.descriptors = StylePropertyDescriptors.getSingleton()
                .getPropertyDescriptors(type);

        // The listener is removed only in dispose, which runs only from unload. A model dropped
        // without matching unload calls keeps its listener registered on the history.
        PlatformUI.getWorkbench().getOperationSupport().getOperationHistory()
                .addOperationHistoryListener(operationHistoryListener);
    }

    public String getURI() {
        return uri;
    }

    public boolean exists() {
        return exists;
    }

    public String getType() {
        return type;
    }

    public IPropertyDescriptor[] getPropertyDescriptors() {
        return descriptors;
    }

    public IUndoContext getUndoContext() {
        return undoContext;
    }

    /**
     * Falls back to the recorded default, so a name never set explicitly still reads as its
     * default. It returns null when neither map has the id.
     */
    public String getPropertyValue(String propertyId) {
        return properties.getProperty(propertyId,
                defaults.getProperty(propertyId));
    }

    /**
     * True when the explicit value differs from the default. If both are null, the reference check
     * makes it false. An explicit value of null with a default of "X" gives true. An explicit
     * value of "Red" with no default also gives true.
     */
    public boolean isPropertySet(String propertyId) {
        String value = properties.getProperty(propertyId);
        String defaultValue = defaults.getProperty(propertyId);
        return value != defaultValue
                && (value == null || !value.equals(defaultValue));
    }

    /**
     * Goes through the operation history, so the change can be undone and the dirty state is
     * tracked.
     */
    public void setPropertyValue(final String propertyId, String value,
            final String propagationId) {
        modifyPropertyValue(propertyId, value, propagationId);
    }

    /**
     * Writes straight into the properties, with no operation, no undo entry and no dirty
     * notification.
     */
    public void forceSetPropertyValue(String propertyId, String value,
            String propagationId) {
        doSetPropertyValue(propertyId, value);
    }

    /**
     * Only the display name and the name have non-null defaults, so for any other id the change
     * requested is to null, which removes the property.
     */
    public void resetPropertyValue(String propertyId,
            final String propagationId) {
        modifyPropertyValue(propertyId, defaults.getProperty(propertyId),
                propagationId);
    }

    protected void modifyPropertyValue(String propertyId, String value,
            final String propagationId) {
        // Compares against the effective value, defaults included. Setting a value equal to it, or
        // null when both are null, does nothing and creates no operation.
        final String oldValue = getPropertyValue(propertyId);
        if (oldValue == value
                || (oldValue != null && oldValue.equals(value)))
            return;

        // In a theme, the property named after a family holds a style id. For example, family
        // "mainTopic" with id "abc" gives the URI "style:anonymous/topic/abc". If a model is
        // registered under that URI and describes this property, the same change is executed on it
        // as a separate operation. The map family is skipped.
        if ("theme".equals(getType())) { //$NON-NLS-1$
            List<String> styleFamilyNames = getStyleFamilyNames();
            for (String familyName : styleFamilyNames) {
                if (familyName.equals("map")) { //$NON-NLS-1$
                    continue;
                }
                String styleId = properties.getProperty(familyName);
                if (styleId != null) {
                    String uri = generateAnonymousURI(styleId,
                            transformStyleFamilyToStyleType(familyName));
                    StyleEditModel model = MODEL_REGISTRY.get(uri);
                    if (model != null) {
                        for (IPropertyDescriptor descriptor : model
                                .getPropertyDescriptors()) {
                            if (descriptor.getId().equals(propertyId)) {
                                // shape-class is not propagated to the relationship, boundary or
                                // summary families. The break leaves only the descriptor loop for
                                // that model.
                                if (descriptor.getId()
                                        .equals("shape-class") //$NON-NLS-1$
                                        && ("relationship" //$NON-NLS-1$
                                                .equals(familyName)
                                                || "boundary" //$NON-NLS-1$
                                                        .equals(familyName)
                                                || "summary" //$NON-NLS-1$
                                                        .equals(familyName))) {
                                    break;
                                }
                                // Set on the family model just for the duration of its execute
                                // call. SafeRunner handles any exception from execute, so the flag
                                // is still reset afterwards.
                                model.isModifyByAll = true;
                                final StylePropertyChangeOperation op = new StylePropertyChangeOperation(
                                        model, propertyId,
                                        model.getPropertyValue(propertyId), value,
                                        propagationId);
                                // SafeRunnable handles any exception thrown by execute, so one
                                // failing family edit does not stop the rest of the loop or the
                                // theme's own edit.
                                SafeRunner.run(new SafeRunnable() {
                                    public void run() throws Exception {
                                        PlatformUI.getWorkbench()
                                                .getOperationSupport()
                                                .getOperationHistory()
                                                .execute(op, null, null);
                                    }
                                });
                                model.isModifyByAll = false;
                            }
                        }
                    }
                }
            }
        }

        // The theme's own change runs last. Its old value was captured before any family edit ran.
        final StylePropertyChangeOperation op = new StylePropertyChangeOperation(
                this, propertyId, oldValue, value, propagationId);
        SafeRunner.run(new SafeRunnable() {
            public void run() throws Exception {
                PlatformUI.getWorkbench().getOperationSupport()
                        .getOperationHistory().execute(op, null, null);
            }
        });
    }

    /**
     * Only the display name is excluded from reset.
     */
    public boolean isPropertyResettable(String propertyId) {
        return !PROP_DISPLAY_NAME.equals(propertyId);
    }

    public void addListener(PropertyChangeListener listener) {
        eventSupport.addPropertyChangeListener(listener);
    }

    public void removeListener(PropertyChangeListener listener) {
        eventSupport.removePropertyChangeListener(listener);
    }

    public IUndoableOperation getUndoOperation() {
        return PlatformUI.getWorkbench().getOperationSupport()
                .getOperationHistory().getUndoOperation(undoContext);
    }

    public IUndoableOperation getRedoOperation() {
        return PlatformUI.getWorkbench().getOperationSupport()
                .getOperationHistory().getRedoOperation(undoContext);
    }

    /**
     * By operator precedence this reads as (!canUndo(context) || isTheme) ? false : true. It is
     * true only when the history can undo in this context and the model is not a theme.
     */
    public boolean canUndo() {
        return !PlatformUI.getWorkbench().getOperationSupport()
                .getOperationHistory().canUndo(undoContext)
                || "theme".equals(getType()) ? false : true; //$NON-NLS-1$
    }

    /**
     * Same rule as canUndo: true only when the history can redo in this context and the type is
     * not "theme".
     */
    public boolean canRedo() {
        return !PlatformUI.getWorkbench().getOperationSupport()
                .getOperationHistory().canRedo(undoContext)
                || "theme".equals(getType()) ? false : true; //$NON-NLS-1$
    }

    /**
     * Identity comparison: after one edit, the undo operation is that edit while cleanOperation is
     * still null, so the model is dirty.
     */
    public boolean isDirty() {
        return cleanOperation != getUndoOperation() ? true : false;
    }

    /**
     * Records the current undo operation as the clean point and fires only if the state changes.
     * After clean, undoing the last edit makes the current undo operation differ from the recorded
     * one, so the model becomes dirty again.
     */
    public void clean() {
        boolean oldDirty = isDirty();
        cleanOperation = getUndoOperation();
        boolean newDirty = isDirty();
        if (newDirty != oldDirty) {
            fireDirtyChange(oldDirty, newDirty);
        }
    }

    protected void fireDirtyChange(boolean oldDirty, boolean newDirty) {
        eventSupport.firePropertyChange(PROP_DIRTY, oldDirty, newDirty);
    }

    protected void firePropertyChange(PropertyChangeEvent event) {
        eventSupport.firePropertyChange(event);
    }

    /**
     * Raw explicit value, without the default fallback.
     */
    protected String doGetPropertyValue(String propertyId) {
        return properties.getProperty(propertyId);
    }

    /**
     * A null value removes the entry, because Properties, being a Hashtable, rejects null values.
     */
    protected void doSetPropertyValue(String propertyId, String value) {
        if (value == null)
            properties.remove(propertyId);
        else
            properties.setProperty(propertyId, value);
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * Both name properties must hold values when this runs, because Properties.setProperty rejects
     * null. Defaults are rebuilt from scratch, so every other id ends up with no default.
     */
    public void recordDefaultValues() {
        defaults.clear();
        defaults.setProperty(PROP_DISPLAY_NAME,
                properties.getProperty(PROP_DISPLAY_NAME));
        defaults.setProperty(PROP_NAME, properties.getProperty(PROP_NAME));
    }

    /**
     * Replaces all properties. A non-null style name fills both name ids before the style's own
     * properties are copied.
     */
    public void readStyle(IStyle style) {
        properties.clear();
        if (style.getName() != null) {
            properties.setProperty(PROP_DISPLAY_NAME, style.getName());
            properties.setProperty(PROP_NAME, style.getName());
        }
        for (Iterator<Property> ps = style.properties(); ps.hasNext();) {
            Property p = ps.next();
            properties.setProperty(p.key, p.value);
        }
    }

    /**
     * Theme propagation visits families in this order.
     */
    private List<String> getStyleFamilyNames() {
        List<String> styleFamilyNames = new ArrayList<String>();
        styleFamilyNames.add("centralTopic"); //$NON-NLS-1$
        styleFamilyNames.add("mainTopic"); //$NON-NLS-1$
        styleFamilyNames.add("subTopic"); //$NON-NLS-1$
        styleFamilyNames.add("calloutTopic"); //$NON-NLS-1$
        styleFamilyNames.add("floatingTopic"); //$NON-NLS-1$
        styleFamilyNames.add("map"); //$NON-NLS-1$
        styleFamilyNames.add("boundary"); //$NON-NLS-1$
        styleFamilyNames.add("relationship"); //$NON-NLS-1$
        styleFamilyNames.add("summary"); //$NON-NLS-1$
        styleFamilyNames.add("summaryTopic"); //$NON-NLS-1$
        return styleFamilyNames;
    }

    /**
     * The six topic families map to "topic", and the other four map to their own name. An unlisted
     * family gives null.
     */
    private String transformStyleFamilyToStyleType(String family) {
        if ("centralTopic".equals(family) //$NON-NLS-1$
                || "mainTopic".equals(family) //$NON-NLS-1$
                || "subTopic".equals(family) //$NON-NLS-1$
                || "summaryTopic".equals(family) //$NON-NLS-1$
                || "floatingTopic".equals(family) //$NON-NLS-1$
                || "calloutTopic".equals(family)) { //$NON-NLS-1$
            return "topic"; //$NON-NLS-1$
        } else if ("relationship".equals(family)) { //$NON-NLS-1$
            return "relationship"; //$NON-NLS-1$
        } else if ("boundary".equals(family)) { //$NON-NLS-1$
            return "boundary"; //$NON-NLS-1$
        } else if ("map".equals(family)) { //$NON-NLS-1$
            return "map"; //$NON-NLS-1$
        } else if ("summary".equals(family)) { //$NON-NLS-1$
            return "summary"; //$NON-NLS-1$
        } else {
            return null;
        }
    }

    /**
     * Copies only explicit values, not defaults, for the name and for each descriptor id. An id
     * absent from the properties is passed to the style as null.
     */
    public void writeStyle(IStyle style) {
        style.setName(properties.getProperty(PROP_NAME));
        for (IPropertyDescriptor d : descriptors)
            style.setProperty(d.getId(), properties.getProperty(d.getId()));
    }

    /**
     * Counts can go negative if unload is called more often than load. The model is removed and
     * its listener detached as soon as the count falls below one.
     */
    public void unload() {
        references--;
        if (references < 1) {
            MODEL_REGISTRY.remove(uri);
            dispose();
        }
    }

    private void dispose() {
        PlatformUI.getWorkbench().getOperationSupport().getOperationHistory()
                .removeOperationHistoryListener(operationHistoryListener);
    }

    /**
     * Reuses a registered model when there is one. Otherwise it looks up a real resource for a
     * non-anonymous URI, and if that fails it treats the URI as anonymous. The model is registered
     * with a count of one.
     */
    public static StyleEditModel load(String uri, String displayName) {
        Assert.isNotNull(uri, "key is null"); //$NON-NLS-1$

        StyleEditModel model = MODEL_REGISTRY.get(uri);
        if (model != null) {
            model.references++;
            return model;
        }

        // Anonymous URIs skip the resource lookup entirely.
        if (!isAnonymousURI(uri)) {
            Object resource = MindMapUI.getResourceManager().findResource(uri);
            if (resource instanceof IStyle) {
                IStyle style = (IStyle) resource;
                IStyleSheet styleSheet = style.getOwnedStyleSheet();
                model = new StyleEditModel(uri, true, styleSheet == MindMapUI
                        .getResourceManager().getSystemStyleSheet()
                        || styleSheet == MindMapUI.getResourceManager()
                                .getSystemThemeSheet(), style.getType());

                model.readStyle(style);
            }
        }

        // This covers anonymous URIs and non-anonymous URIs whose lookup did not yield an IStyle.
        // The type is the second "/" segment of the URI, or "topic" when there is none.
        if (model == null) {
            model = new StyleEditModel(uri, false, false,
                    getAnonymousType(uri));
            String name = displayName != null ? displayName
                    : getAnonymousName(uri);
            model.readAnonymousStyle(name);
        }

        // Runs after the properties are read, so the name values at load time become the targets
        // of resetPropertyValue.
        model.recordDefaultValues();

        model.references++;

        MODEL_REGISTRY.put(uri, model);

        return model;
    }

    private void readAnonymousStyle(String displayName) {
        properties.clear();
        properties.setProperty(PROP_DISPLAY_NAME, displayName);
        properties.setProperty(PROP_NAME, displayName);
    }

    /**
     * The URI must be anonymous, otherwise the assert fails. The name is chosen in order from
     * displayName, then the style's own name, then the untitled name for the URI.
     */
    public static StyleEditModel loadAnonymousStyle(IStyle style,
            String uri, String displayName) {
        Assert.isTrue(isAnonymousURI(uri));

        StyleEditModel model = MODEL_REGISTRY.get(uri);
        if (model != null) {
            model.references++;
            return model;
        }

        model = new StyleEditModel(uri, false, false, getAnonymousType(uri));
        String name = displayName != null ? displayName
                : style.getName() != null ? style.getName()
                        : getAnonymousName(uri);
        // readStyle runs first so that the two writes after it override any name it set with the
        // chosen one.
        model.readStyle(style);
        model.doSetPropertyValue(PROP_DISPLAY_NAME, name);
        model.doSetPropertyValue(PROP_NAME, name);
        model.recordDefaultValues();

        model.references++;

        MODEL_REGISTRY.put(uri, model);
        return model;
    }

    public static final String generateAnonymousURI(IStyle style) {
        String type = style.getType();
        String styleId = style.getId();
        return generateAnonymousURI(styleId, type);
    }

    /**
     * Uses the theme prefix only for type "theme". For example, ("xyz", "theme") gives
     * "theme:anonymous/theme/xyz".
     */
    private static final String generateAnonymousURI(String styleId,
            String styleType) {
        String prefix = "theme".equals(styleType) ? PREFIX_ANONYMOUS_THEME //$NON-NLS-1$
                : PREFIX_ANONYMOUS_STYLE;
        return prefix + styleType + "/" + styleId; //$NON-NLS-1$
    }

    /**
     * A random UUID makes each call return a new URI, which is therefore never already in the
     * registry.
     */
    public static final String generateAnonymousURI(String type) {
        if ("theme".equals(type)) { //$NON-NLS-1$
            return PREFIX_ANONYMOUS_THEME + type + "/" //$NON-NLS-1$
                    + UUID.randomUUID().toString();
        }
        return PREFIX_ANONYMOUS_STYLE + type + "/" //$NON-NLS-1$
                + UUID.randomUUID().toString();
    }

    public static final boolean isAnonymousURI(String uri) {
        if (!uri.startsWith(PREFIX_ANONYMOUS_STYLE)
                && !uri.startsWith(PREFIX_ANONYMOUS_THEME))
            return false;
        return true;
    }

    /**
     * "style:anonymous/topic/abc" splits into ["style:anonymous", "topic", "abc"], giving "topic".
     */
    private static final String getAnonymousType(String uri) {
        String[] segments = uri.split("/"); //$NON-NLS-1$
        if (segments.length > 1)
            return segments[1];
        return "topic"; //$NON-NLS-1$
    }

    /**
     * Takes the third "/" segment, so "theme:anonymous/theme/xyz" gives "xyz". It returns null
     * when there are fewer than three segments.
     */
    public static final String getAnonymousStyleId(String uri) {
        String[] segments = uri.split("/"); //$NON-NLS-1$
        if (segments.length > 2)
            return segments[2];
        return null;
    }

    /**
     * A registered model's display name wins, defaults included. Otherwise the localized untitled
     * theme or style name is chosen by the "theme:" prefix.
     */
    public static final String getAnonymousName(String uri) {
        StyleEditModel model = MODEL_REGISTRY.get(uri);
        if (model != null)
            return model.getPropertyValue(StyleEditModel.PROP_DISPLAY_NAME);

        if (uri.startsWith("theme:")) { //$NON-NLS-1$
            return StyleEditorMessages.UntitledTheme_displayName;
        }
        return StyleEditorMessages.UntitledStyle_displayName;
    }

    public boolean isModifyByAll() {
        return isModifyByAll;
    }

}
