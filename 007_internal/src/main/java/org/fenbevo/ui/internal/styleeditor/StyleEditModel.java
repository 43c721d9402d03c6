/*
 * Holds one style or theme being edited, as string properties behind a URI, and shares each model
 * through a static registry with reference counting: load and loadAnonymousStyle create or reuse a
 * model, and unload releases it. Edits go through modifyPropertyValue, which runs a
 * StylePropertyChangeOperation on the workbench operation history under this model's own undo
 * context; that operation writes the raw value back and fires a property change event. Dirtiness
 * means the top undo operation in this context differs from the one recorded by clean(). A history
 * listener compares dirtiness before and after each operation in this context and fires PROP_DIRTY
 * when it flips. readStyle and writeStyle copy values between an IStyle and the model.
 */
package org.fenbevo.ui.internal.styleeditor;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.eclipse.core.commands.operations.IOperationHistory;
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

    public static final String PROP_DISPLAY_NAME = "org.fenbevo.ui.displayname"; //$NON-NLS-1$

    public static final String PROP_NAME = "org.fenbevo.core.name"; //$NON-NLS-1$

    public static final String PROP_STYLE_FAMILY_PREFIX = "org.fenbevo.core.style.family."; //$NON-NLS-1$

    public static final String PREFIX_ANONYMOUS_STYLE = "style:anonymous/"; //$NON-NLS-1$

    public static final String PREFIX_ANONYMOUS_THEME = "theme:anonymous/"; //$NON-NLS-1$

    public static final String PROP_DIRTY = "__dirty__"; //$NON-NLS-1$

    /**
     * Live models keyed by URI; load and loadAnonymousStyle add to it, and unload removes an entry
     * once its reference count drops below 1.
     */
    private static final Map<String, StyleEditModel> MODEL_REGISTRY = new HashMap<String, StyleEditModel>();

    private final String uri;

    /**
     * True only when load found the URI as a registered IStyle resource; anonymous models are
     * created with false.
     */
    private final boolean exists;

    /**
     * True when the loaded style's owning sheet is the system style sheet or the system theme
     * sheet; anonymous models are never read-only.
     */
    private final boolean readOnly;

    private final String type;

    /**
     * Looked up once by type in the constructor; writeStyle writes only these ids, and operation
     * labels take their display names from them.
     */
    private final IPropertyDescriptor[] descriptors;

    /**
     * Baseline for isPropertySet and resetPropertyValue; recordDefaultValues fills it with only
     * the display name and the name, so every other key has a null default.
     */
    private final Properties defaults = new Properties();

    /**
     * Current values; getPropertyValue falls back to defaults for a key missing here.
     */
    private final Properties properties = new Properties();

    private final PropertyChangeSupport eventSupport = new PropertyChangeSupport(
            this);

    /**
     * Top undo operation of this context at the last clean(); it starts as null, which matches an
     * empty history, so a fresh model is not dirty.
     */
    private IUndoableOperation cleanOperation = null;

    private int references = 0;

    /**
     * Each StylePropertyChangeOperation adds this context, which keeps its undo and redo queries
     * and the dirty listener separate from other operations in the shared history.
     */
    private IUndoContext undoContext = new UndoContext();

    /**
     * Fires PROP_DIRTY only on a real change: the ABOUT_TO_* events cache the state, and each
     * later event for an operation in this context compares against that cache.
     */
    private IOperationHistoryListener operationHistoryListener = new IOperationHistoryListener() {
        // Dirtiness seen at the last ABOUT_TO_EXECUTE, ABOUT_TO_UNDO or ABOUT_TO_REDO event.
        boolean oldDirty = false;

        @Override
        public void historyNotification(OperationHistoryEvent event) {
            IUndoableOperation operation = event.getOperation();
            // Operations from other editors share the history, so anything without this model's
            // context is ignored.
            if (operation == null || !operation.hasContext(undoContext))
                return;

            int eventType = event.getEventType();
            if (eventType == OperationHistoryEvent.ABOUT_TO_EXECUTE
                    || eventType == OperationHistoryEvent.ABOUT_TO_REDO
                    || eventType == OperationHistoryEvent.ABOUT_TO_UNDO) {
                oldDirty = isDirty();
                return;
            }

            // Here the operation has finished, so the undo stack top may have moved and dirtiness
            // may have changed.
            boolean dirty = isDirty();
            if (oldDirty != dirty)
                fireDirtyChange(oldDirty, dirty);
        }
    };

    /**
     * Registers the history listener; it stays registered until dispose runs from unload, so every
     * load needs a matching unload.
     */
    private StyleEditModel(String uri, boolean exists, boolean readOnly,
            String type) {
        super();
        this.uri = uri;
        this.exists = exists;
        this.readOnly = readOnly;
        this.type = type;
        descriptors = StylePropertyDescriptors.getSingleton()
                .getPropertyDescriptors(type);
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
     * Returns the edited value, or the recorded default when the key is absent from properties, or
     * null when neither has the key.
     */
    public String getPropertyValue(String key) {
        return properties.getProperty(key, defaults.getProperty(key));
    }

    /**
     * Set means the edited value differs from the default; the reference check covers both being
     * null. For example, name "A" in both maps gives false.
     */
    public boolean isPropertySet(String key) {
        String value = properties.getProperty(key);
        String defaultValue = defaults.getProperty(key);
        if (value == defaultValue)
            return false;
        if (value != null && value.equals(defaultValue))
            return false;
        return true;
    }

    public void setPropertyValue(String key, String value,
            String propagationId) {
        modifyPropertyValue(key, value, propagationId);
    }

    /**
     * Writes straight into properties without an operation or an event, so the change cannot be
     * undone and does not affect dirtiness.
     */
    public void forceSetPropertyValue(String key, String value,
            String propagationId) {
        properties.setProperty(key, value);
    }

    /**
     * Only the two name keys have defaults, so resetting any other key passes null, and
     * doSetPropertyValue then removes that key.
     */
    public void resetPropertyValue(String key, String propagationId) {
        String value = defaults.getProperty(key);
        modifyPropertyValue(key, value, propagationId);
    }

    /**
     * Compares effective values, defaults included, and does nothing when they match, so an edit
     * that changes nothing never adds an undo step. Otherwise the change runs through the history
     * so it can be undone, and SafeRunner handles any exception from the run.
     */
    protected void modifyPropertyValue(final String key, final String value,
            String propagationId) {
        String oldValue = getPropertyValue(key);
        // Reference equality covers both values being null.
        if (oldValue == value)
            return;
        if (oldValue != null && oldValue.equals(value))
            return;

        final StylePropertyChangeOperation op = new StylePropertyChangeOperation(
                this, key, oldValue, value, propagationId);
        SafeRunner.run(new SafeRunnable() {
            @Override
            public void run() throws Exception {
                IOperationHistory oh = PlatformUI.getWorkbench()
                        .getOperationSupport().getOperationHistory();
                oh.execute(op, null, null);
            }
        });
    }

    /**
     * The display name cannot be reset; every other key can.
     */
    public boolean isPropertyResettable(String key) {
        if (PROP_DISPLAY_NAME.equals(key))
            return false;
        return true;
    }

    public void addListener(PropertyChangeListener listener) {
        eventSupport.addPropertyChangeListener(listener);
    }

    public void removeListener(PropertyChangeListener listener) {
        eventSupport.removePropertyChangeListener(listener);
    }

    /**
     * The history returns null when this context has nothing left to undo.
     */
    public IUndoableOperation getUndoOperation() {
        IOperationHistory oh = PlatformUI.getWorkbench().getOperationSupport()
                .getOperationHistory();
        IUndoableOperation operation = oh.getUndoOperation(undoContext);
        return operation;
    }

    public IUndoableOperation getRedoOperation() {
        IOperationHistory oh = PlatformUI.getWorkbench().getOperationSupport()
                .getOperationHistory();
        IUndoableOperation operation = oh.getRedoOperation(undoContext);
        return operation;
    }

    public boolean canUndo() {
        IOperationHistory oh = PlatformUI.getWorkbench().getOperationSupport()
                .getOperationHistory();
        return oh.canUndo(undoContext);
    }

    public boolean canRedo() {
        IOperationHistory oh = PlatformUI.getWorkbench().getOperationSupport()
                .getOperationHistory();
        return oh.canRedo(undoContext);
    }

    /**
     * Identity comparison: undoing back to the operation recorded at clean() makes the model clean
     * again, and any other top operation, null included, counts as dirty.
     */
    public boolean isDirty() {
        if (cleanOperation != this.getUndoOperation())
            return true;
        return false;
    }

    /**
     * Marks the current history position as saved and fires PROP_DIRTY only if that changes the
     * state.
     */
    public void clean() {
        boolean oldDirty = isDirty();
        cleanOperation = getUndoOperation();
        boolean dirty = isDirty();
        if (dirty != oldDirty)
            fireDirtyChange(oldDirty, dirty);
    }

    protected void fireDirtyChange(boolean oldDirty, boolean dirty) {
        eventSupport.firePropertyChange(PROP_DIRTY, oldDirty, dirty);
    }

    protected void firePropertyChange(PropertyChangeEvent evt) {
        eventSupport.firePropertyChange(evt);
    }

    /**
     * Raw read without the default fallback, used by StylePropertyChangeOperation to build the old
     * value of its event.
     */
    protected String doGetPropertyValue(String key) {
        return properties.getProperty(key);
    }

    /**
     * A null value removes the key, because Properties cannot store null; that key then falls back
     * to its default again.
     */
    protected void doSetPropertyValue(String key, String value) {
        if (value == null) {
            properties.remove(key);
        } else {
            properties.setProperty(key, value);
        }
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * Captures the two name values as defaults; load and loadAnonymousStyle call it after reading,
     * so a reset restores the names as loaded.
     */
    public void recordDefaultValues() {
        defaults.clear();
        defaults.setProperty(PROP_DISPLAY_NAME,
                properties.getProperty(PROP_DISPLAY_NAME));
        defaults.setProperty(PROP_NAME, properties.getProperty(PROP_NAME));
    }

    /**
     * Replaces all current values: both name keys take the style's name, and then each style
     * property is copied, overriding any key it shares with them.
     */
    public void readStyle(IStyle style) {
        properties.clear();
        properties.setProperty(PROP_DISPLAY_NAME, style.getName());
        properties.setProperty(PROP_NAME, style.getName());
        Iterator<Property> it = style.properties();
        while (it.hasNext()) {
            Property property = it.next();
            properties.setProperty(property.key, property.value);
        }
    }

    /**
     * Names the style from PROP_NAME rather than the display name, then writes each descriptor id;
     * an id missing from properties is passed as null.
     */
    public void writeStyle(IStyle style) {
        style.setName(properties.getProperty(PROP_NAME));
        IPropertyDescriptor[] descriptors2 = descriptors;
        int length = descriptors2.length;
        for (int i = 0; i < length; i++) {
            IPropertyDescriptor descriptor = descriptors2[i];
            style.setProperty(descriptor.getId(),
                    properties.getProperty(descriptor.getId()));
        }
    }

    /**
     * Releases one load; when the count drops below 1, the model leaves the registry and detaches
     * its listener, so a later load of the same URI builds a new model.
     */
    public void unload() {
        references--;
        if (references < 1) {
            MODEL_REGISTRY.remove(uri);
            dispose();
        }
    }

    private void dispose() {
        PlatformUI
                .getWorkbench()
                .getOperationSupport()
                .getOperationHistory()
                .removeOperationHistoryListener(operationHistoryListener);
    }

    /**
     * Returns the registered model for uri, adding a reference, or else builds one from a
     * registered IStyle resource, or else an anonymous model. Each call must be balanced by
     * unload.
     */
    public static StyleEditModel load(String uri, String anonymousName) {
        Assert.isNotNull(uri, "key is null"); //$NON-NLS-1$

        StyleEditModel model = MODEL_REGISTRY.get(uri);
        if (model != null) {
            model.references++;
            return model;
        }

        // Try load from registered style resources:
        if (!isAnonymousURI(uri)) {
            // Anonymous URIs are never looked up as resources.
            Object r = MindMapUI.getResourceManager().findResource(uri);
            if (r instanceof IStyle) {
                IStyle style = (IStyle) r;
                IStyleSheet ownedStyleSheet = style.getOwnedStyleSheet();
                model = new StyleEditModel(uri, true,
                        ownedStyleSheet == MindMapUI.getResourceManager()
                                .getSystemStyleSheet()
                                || ownedStyleSheet == MindMapUI
                                        .getResourceManager()
                                        .getSystemThemeSheet(),
                        style.getType());
                model.readStyle(style);
            }
        }

        // Otherwise create a new anonymous model:
        if (model == null) {
            // Also reached when a non-anonymous URI does not resolve to an IStyle; for example,
            // "foo" splits into one part, so its type becomes "topic".
            model = new StyleEditModel(uri, false, false,
                    getAnonymousType(uri));
            // The registry has no entry for uri at this point, so getAnonymousName falls back to
            // the untitled theme or style text chosen by the URI prefix.
            model.readAnonymousStyle(anonymousName != null ? anonymousName
                    : getAnonymousName(uri));
        }

        // Defaults are taken after the values are read, so the loaded names become the reset
        // baseline.
        model.recordDefaultValues();

        model.references++;
        MODEL_REGISTRY.put(uri, model);
        return model;
    }

    private void readAnonymousStyle(String anonymousName) {
        properties.clear();
        properties.setProperty(PROP_DISPLAY_NAME, anonymousName);
        properties.setProperty(PROP_NAME, anonymousName);
    }

    /**
     * Like load, but for an anonymous URI seeded from a given style. The name used is name when
     * given, then the style's name, then the untitled text. Returns the registered model unchanged
     * if one exists.
     */
    public static StyleEditModel loadAnonymousStyle(IStyle style, String uri,
            String name) {
        Assert.isTrue(isAnonymousURI(uri));

        StyleEditModel model = MODEL_REGISTRY.get(uri);
        if (model != null) {
            model.references++;
            return model;
        }

        model = new StyleEditModel(uri, false, false, getAnonymousType(uri));
        String anonymousName = name != null ? name : style.getName();
        model.readAnonymousStyle(anonymousName != null ? anonymousName
                : getAnonymousName(uri));
        // Copied after the names, so any style property with the same key as a name key replaces
        // it.
        Iterator<Property> it = style.properties();
        while (it.hasNext()) {
            Property property = it.next();
            model.properties.setProperty(property.key, property.value);
        }

        model.recordDefaultValues();

        model.references++;
        MODEL_REGISTRY.put(uri, model);
        return model;
    }

    /**
     * Builds prefix, type and style id; for type "theme" and id "abc" this gives
     * "theme:anonymous/theme/abc", and any other type takes the style prefix.
     */
    public static final String generateAnonymousURI(IStyle style) {
        String type = style.getType();
        if ("theme".equals(type)) { //$NON-NLS-1$
            return new StringBuilder(PREFIX_ANONYMOUS_THEME) //
                    .append(type).append("/") //$NON-NLS-1$
                    .append(style.getId()).toString();
        }
        return new StringBuilder(PREFIX_ANONYMOUS_STYLE) //
                .append(type).append("/") //$NON-NLS-1$
                .append(style.getId()).toString();
    }

    /**
     * Same layout with a random UUID in place of the id, so each call yields a fresh URI.
     */
    public static final String generateAnonymousURI(String type) {
        if ("theme".equals(type)) { //$NON-NLS-1$
            return new StringBuilder(PREFIX_ANONYMOUS_THEME) //
                    .append(type).append("/") //$NON-NLS-1$
                    .append(UUID.randomUUID().toString()).toString();
        }
        return new StringBuilder(PREFIX_ANONYMOUS_STYLE) //
                .append(type).append("/") //$NON-NLS-1$
                .append(UUID.randomUUID().toString()).toString();
    }

    public static final boolean isAnonymousURI(String uri) {
        if (uri.startsWith(PREFIX_ANONYMOUS_STYLE)
                || uri.startsWith(PREFIX_ANONYMOUS_THEME))
            return true;

        return false;
    }

    /**
     * Takes the second "/"-separated segment; "style:anonymous/topic/x" splits into
     * "style:anonymous", "topic" and "x", giving "topic". A URI without "/" also gives "topic".
     */
    private static final String getAnonymousType(String uri) {
        String[] parts = uri.split("/"); //$NON-NLS-1$
        if (parts.length > 1)
            return parts[1];

        return "topic"; //$NON-NLS-1$
    }

    /**
     * Prefers the display name of a registered model; otherwise the text depends only on whether
     * the URI starts with "theme:".
     */
    public static final String getAnonymousName(String uri) {
        StyleEditModel styleEditModel = MODEL_REGISTRY.get(uri);
        if (styleEditModel != null)
            return styleEditModel
                    .getPropertyValue(StyleEditModel.PROP_DISPLAY_NAME);

        if (uri.startsWith("theme:")) { //$NON-NLS-1$
            return StyleEditorMessages.UntitledTheme_displayName;
        }

        return StyleEditorMessages.UntitledStyle_displayName;
    }
}
