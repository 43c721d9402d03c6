/*
 * Edits one style at a time. setStyle unloads the current StyleEditModel and loads one for the new
 * style. showModel turns that model's property descriptors into PropertyEntry rows and points the
 * undo and redo actions at the model. The model listener refreshes the table and the Save button
 * after each change. Choosing another style in the list goes through confirmLeave. When the user
 * cancels there, the old style is selected again with the selecting flag set, so the list's
 * listener ignores it. Handlers for copy, paste, undo, redo and rename are activated in
 * createDialogArea and withdrawn in close, which also unloads the model.
 */
package org.fenbevo.ui.internal.styleeditor;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.IHandler;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.commands.ActionHandler;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ActiveShellExpression;
import org.eclipse.ui.IWorkbenchCommandConstants;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.IHandlerActivation;
import org.eclipse.ui.handlers.IHandlerService;
import org.fenbevo.core.style.IStyle;
import org.fenbevo.core.style.IStyleSheet;
import org.fenbevo.ui.internal.handlers.CopyPropertyValueHandler;
import org.fenbevo.ui.internal.handlers.PastePropertyValueHandler;
import org.fenbevo.ui.internal.handlers.RedoStylePropertyChangeAction;
import org.fenbevo.ui.internal.handlers.RenameStyleHandler;
import org.fenbevo.ui.internal.handlers.UndoStylePropertyChangeAction;
import org.fenbevo.ui.mindmap.IResourceManager;
import org.fenbevo.ui.mindmap.MindMapUI;
import org.fenbevo.ui.properties.IPropertyDescriptor;
import org.fenbevo.ui.properties.IPropertyEditingEntry;
import org.fenbevo.ui.properties.IPropertySource;

/**
 * Edits the properties of a style through its {@link StyleEditModel}: a list of styles to choose
 * from, undo and redo, and a table of the style's properties whose values are edited in place
 * and copied and pasted with the workbench's copy and paste. Save writes the model into the
 * style, Save As New Style into a new user style; closing a changed style asks whether to save
 * it.
 */
public class StyleEditorDialog extends Dialog {

    /**
     * The key under which the dialog's shell keeps its styles viewer, which renames in place.
     */
    public static final String STYLES_VIEWER_KEY = "org.fenbevo.ui.styleEditorDialog.StylesViewer"; //$NON-NLS-1$

    /**
     * Above CLIENT_ID, so it cannot clash with the standard JFace button ids; buttonPressed sends
     * it to saveAs.
     */
    protected static final int SAVE_AS_ID = IDialogConstants.CLIENT_ID + 1;

    private final IWorkbenchWindow window;

    /**
     * Replaced by setStyle, so after Save As it is the new user style.
     */
    private IStyle style;

    /**
     * Null before createDialogArea and after close.
     */
    private StyleEditModel model;

    /**
     * The model whose listener is attached and whose rows are shown, kept so showModel can detach
     * the listener from the one it replaces.
     */
    private StyleEditModel shownModel;

    private Viewer styleViewer;

    private TableViewer propertyViewer;

    /**
     * True only while selectInViewer sets the list's selection in code.
     */
    private boolean selecting = false;

    private final UndoStylePropertyChangeAction undoAction = new UndoStylePropertyChangeAction();

    private final RedoStylePropertyChangeAction redoAction = new RedoStylePropertyChangeAction();

    /**
     * Kept so close withdraws exactly the activations this dialog made.
     */
    private final List<IHandlerActivation> activations = new ArrayList<IHandlerActivation>();

    private final PropertyChangeListener modelListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent event) {
            // Model events can come after the dialog's controls are gone; then nothing is
            // refreshed.
            if (propertyViewer != null && !propertyViewer.getControl().isDisposed()) {
                propertyViewer.refresh();
                updateButtons();
            }
        }
    };

    /**
     * A row of the property table; it is the property source of its model, too.
     */
    private static final class PropertyEntry implements IPropertyEditingEntry, IPropertySource {

        private final StyleEditModel model;

        private final IPropertyDescriptor descriptor;

        PropertyEntry(StyleEditModel model, IPropertyDescriptor descriptor) {
            this.model = model;
            this.descriptor = descriptor;
        }

        /**
         * The row adapts to itself as a property source and to its descriptor; any other type
         * gives null.
         */
        public <T> T getAdapter(Class<T> adapter) {
            if (adapter == IPropertySource.class)
                return adapter.cast(this);
            if (adapter == IPropertyDescriptor.class)
                return adapter.cast(descriptor);
            return null;
        }

        public Object getPropertyValue(Object id) {
            // Property ids must be strings; any other id fails the cast.
            return model.getPropertyValue((String) id);
        }

        public void setPropertyValue(Object id, Object value) {
            // The value is cast to a string; the editing support passes null for an empty text.
            model.setPropertyValue((String) id, (String) value, null);
        }

    }

    public StyleEditorDialog(IWorkbenchWindow window, IStyle style) {
        this(window, style, null);
    }

    /**
     * @param owner
     *            the trigger of the command that opens the dialog; the dialog does not use it
     */
    public StyleEditorDialog(IWorkbenchWindow window, IStyle style, Object owner) {
        super(window.getShell());
        this.window = window;
        this.style = style;
        // Keeps the default shell style and adds resizing.
        setShellStyle(getShellStyle() | SWT.RESIZE);
    }

    protected IWorkbenchWindow getWindow() {
        return window;
    }

    protected IStyle getStyle() {
        return style;
    }

    protected StyleEditModel getModel() {
        return model;
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(StyleEditorMessages.StyleEditorDialog_dialogTitle);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        // The superclass gives a GridLayout composite, changed here to two columns: the style list
        // on the left and the editor on the right.
        Composite area = (Composite) super.createDialogArea(parent);
        ((GridLayout) area.getLayout()).numColumns = 2;
        Composite left = new Composite(area, SWT.NONE);
        left.setLayout(new GridLayout(1, false));
        // The left side takes no extra width, so resizing the dialog widens the property side.
        left.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
        styleViewer = createStyleViewer(left);
        if (styleViewer != null) {
            GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
            data.widthHint = 200;
            data.heightHint = 300;
            styleViewer.getControl().setLayoutData(data);
            // MindMapHandlerUtil.findStyles reads this key from the active shell and takes the
            // list's selection instead of the workbench selection.
            getShell().setData(STYLES_VIEWER_KEY, styleViewer);
            styleViewer.addSelectionChangedListener(new ISelectionChangedListener() {
                public void selectionChanged(SelectionChangedEvent event) {
                    Object chosen = ((IStructuredSelection) event.getSelection())
                            .getFirstElement();
                    // Skips selections made in code, elements that are not styles, and a
                    // reselection of the style already edited.
                    if (!selecting && chosen instanceof IStyle && chosen != style)
                        chooseStyle((IStyle) chosen);
                }
            });
        }

        Composite right = new Composite(area, SWT.NONE);
        right.setLayout(new GridLayout(1, false));
        right.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        new Label(right, SWT.NONE).setText(getEditorTitle());
        ToolBarManager toolBar = new ToolBarManager(SWT.FLAT);
        toolBar.add(undoAction);
        toolBar.add(redoAction);
        toolBar.createControl(right);
        createPropertyViewer(right);

        // Must come after createPropertyViewer, because showModel sets that table's input.
        setStyle(style);
        // Comes after the table exists, since the copy and paste handlers are built on it.
        activateHandlers();
        return area;
    }

    protected String getEditorTitle() {
        return StyleEditorMessages.StyleEditorDialog_EditorTopSection_title;
    }

    /**
     * @return the viewer of the styles to choose from, or <code>null</code> for none
     */
    protected Viewer createStyleViewer(Composite parent) {
        // A subclass can return null; then there is no list and nothing is stored under
        // STYLES_VIEWER_KEY.
        return new AdvancedStylesViewer2(parent);
    }

    private void createPropertyViewer(Composite parent) {
        propertyViewer = new TableViewer(parent, SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER);
        propertyViewer.getTable().setHeaderVisible(true);
        GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
        data.widthHint = 380;
        data.heightHint = 300;
        propertyViewer.getControl().setLayoutData(data);
        propertyViewer.setContentProvider(ArrayContentProvider.getInstance());
        TableViewerColumn nameColumn = new TableViewerColumn(propertyViewer, SWT.NONE);
        nameColumn.getColumn().setWidth(180);
        nameColumn.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                return ((PropertyEntry) element).descriptor.getDisplayName();
            }
        });
        TableViewerColumn valueColumn = new TableViewerColumn(propertyViewer, SWT.NONE);
        valueColumn.getColumn().setWidth(180);
        valueColumn.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                // A null value means the property is not set, and the default text is shown.
                Object value = getValue((PropertyEntry) element);
                return value == null ? StyleEditorMessages.StyleProperty_PropertyValue_Default
                        : value.toString();
            }
        });
        valueColumn.setEditingSupport(new EditingSupport(propertyViewer) {
            protected boolean canEdit(Object element) {
                return true;
            }

            // One text editor serves every row; it is made on the first edit.
            private CellEditor editor;

            protected CellEditor getCellEditor(Object element) {
                if (editor == null)
                    editor = new TextCellEditor(propertyViewer.getTable());
                return editor;
            }

            protected Object getValue(Object element) {
                Object value = StyleEditorDialog.getValue((PropertyEntry) element);
                // The text cell editor takes only a non-null string, so an unset value is edited
                // as an empty text.
                return value == null ? "" : value; //$NON-NLS-1$
            }

            protected void setValue(Object element, Object value) {
                PropertyEntry entry = (PropertyEntry) element;
                // An emptied text is stored as null, which clears the value, and the table then
                // shows the default text.
                entry.setPropertyValue(entry.descriptor.getId(),
                        "".equals(value) ? null : value); //$NON-NLS-1$
            }
        });
    }

    private static Object getValue(PropertyEntry entry) {
        return entry.getPropertyValue(entry.descriptor.getId());
    }

    /**
     * Copy, paste, undo, redo and rename act in this dialog while its shell is active.
     */
    private void activateHandlers() {
        activate(IWorkbenchCommandConstants.EDIT_COPY,
                new CopyPropertyValueHandler(propertyViewer));
        activate(IWorkbenchCommandConstants.EDIT_PASTE,
                new PastePropertyValueHandler(propertyViewer));
        activate(IWorkbenchCommandConstants.EDIT_UNDO, new ActionHandler(undoAction));
        activate(IWorkbenchCommandConstants.EDIT_REDO, new ActionHandler(redoAction));
        activate(IWorkbenchCommandConstants.FILE_RENAME, new RenameStyleHandler());
    }

    private void activate(String commandId, IHandler handler) {
        // Each activation is kept for close.
        IHandlerService handlers = window.getService(IHandlerService.class);
        activations.add(handlers.activateHandler(commandId, handler,
                new ActiveShellExpression(getShell())));
    }

    /**
     * Makes the style the one edited, after asking to save the changes of the one edited so far.
     */
    private void chooseStyle(IStyle chosen) {
        // Yes saves and No drops the changes; in both cases the next style is loaded. On Cancel
        // the list goes back to the edited style.
        if (confirmLeave())
            setStyle(chosen);
        else
            selectInViewer(style);
    }

    private void selectInViewer(IStyle selected) {
        if (styleViewer == null)
            return;
        // Reset in finally, so a failing setSelection cannot leave the listener muted.
        selecting = true;
        try {
            styleViewer.setSelection(new StructuredSelection(selected));
        } finally {
            selecting = false;
        }
    }

    /**
     * Edits the style in place of the one edited so far, whose changes are dropped.
     */
    protected void setStyle(IStyle newStyle) {
        // The first call has no model yet.
        if (model != null)
            unloadModels();
        style = newStyle;
        loadModels(newStyle);
        selectInViewer(newStyle);
        // The title uses the loaded model's display name, so it must come after loadModels.
        getShell().setText(NLS.bind(
                StyleEditorMessages.StyleEditorDialog_dialogTitle_withStyleDisplayName,
                model.getPropertyValue(StyleEditModel.PROP_DISPLAY_NAME)));
        // On the first call the buttons do not exist yet; createButtonsForButtonBar calls
        // updateButtons again.
        updateButtons();
    }

    /**
     * Loads the model of the style, under its resource URI, or an anonymous one for a style of
     * neither the system nor the user sheets.
     */
    protected static StyleEditModel loadModel(IStyle style, String displayName) {
        // A style without a resource URI is given a generated one by the model.
        String uri = MindMapUI.getResourceManager().toResourceURI(style);
        if (uri == null)
            return StyleEditModel.loadAnonymousStyle(style,
                    StyleEditModel.generateAnonymousURI(style), displayName);
        return StyleEditModel.load(uri, displayName);
    }

    protected void loadModels(IStyle newStyle) {
        // The style's name is used as the model's display name.
        model = loadModel(newStyle, newStyle.getName());
        showModel(model);
    }

    protected void unloadModels() {
        // The listener is detached before unload, so any event fired while unloading no longer
        // reaches the table.
        showModel(null);
        model.unload();
    }

    /**
     * Shows the properties of the model in the table; undo and redo act on it.
     */
    protected void showModel(StyleEditModel shown) {
        if (shownModel != null)
            shownModel.removeListener(modelListener);
        shownModel = shown;
        // A null model gives an empty table, and undo and redo are set to null.
        List<PropertyEntry> entries = new ArrayList<PropertyEntry>();
        if (shown != null) {
            shown.addListener(modelListener);
            for (IPropertyDescriptor descriptor : shown.getPropertyDescriptors()) {
                entries.add(new PropertyEntry(shown, descriptor));
            }
        }
        propertyViewer.setInput(entries);
        undoAction.setModel(shown);
        redoAction.setModel(shown);
    }

    protected boolean isDirty() {
        return model.isDirty();
    }

    protected void updateButtons() {
        // Save is enabled only for a writable model.
        if (getButton(IDialogConstants.OK_ID) != null)
            getButton(IDialogConstants.OK_ID).setEnabled(!model.isReadOnly());
    }

    /**
     * @return the texts of the Save As and the Save buttons
     */
    protected String[] getSaveLabels() {
        return new String[] { StyleEditorMessages.StyleEditorDialog_SaveAsNewStyle_buttonText,
                StyleEditorMessages.StyleEditorDialog_Save_buttonText };
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Save is the default button; Close uses CANCEL_ID, so it goes through cancelPressed and
        // its question.
        createButton(parent, SAVE_AS_ID, getSaveLabels()[0], false);
        createButton(parent, IDialogConstants.OK_ID, getSaveLabels()[1], true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CLOSE_LABEL, false);
        updateButtons();
    }

    @Override
    protected void buttonPressed(int buttonId) {
        // Save As keeps the dialog open; other buttons go to the superclass, which calls okPressed
        // or cancelPressed.
        if (buttonId == SAVE_AS_ID)
            saveAs();
        else
            super.buttonPressed(buttonId);
    }

    /**
     * Writes the model into the style and saves the user style sheet.
     */
    protected void save() {
        // Only a style of the user sheet causes that sheet to be written. clean then makes isDirty
        // false, so no question follows.
        model.writeStyle(style);
        IResourceManager resources = MindMapUI.getResourceManager();
        if (style.getOwnedStyleSheet() == resources.getUserStyleSheet())
            resources.saveUserStyleSheet();
        model.clean();
    }

    /**
     * Writes the model into a new style of the user style sheet, which is then edited.
     */
    protected void saveAs() {
        IResourceManager resources = MindMapUI.getResourceManager();
        IStyleSheet sheet = resources.getUserStyleSheet();
        // The new style takes the model's type and is added to the user sheet under the given
        // group id.
        IStyle newStyle = sheet.createStyle(model.getType());
        model.writeStyle(newStyle);
        sheet.addStyle(newStyle, "normal-styles"); //$NON-NLS-1$
        resources.saveUserStyleSheet();
        // The list is refreshed so it holds the new style before setStyle selects it.
        if (styleViewer instanceof AdvancedStylesViewer2)
            ((AdvancedStylesViewer2) styleViewer).refreshStyles();
        // Loads the new style without asking, since the changes were just written into it.
        setStyle(newStyle);
    }

    @Override
    protected void okPressed() {
        // A read-only model closes without saving.
        if (!model.isReadOnly())
            save();
        super.okPressed();
    }

    @Override
    protected void cancelPressed() {
        // When the user cancels the question, the dialog stays open.
        if (confirmLeave())
            super.cancelPressed();
    }

    /**
     * Asks whether to save the changes, if there are any.
     * 
     * @return <code>false</code> when the user cancels
     */
    protected boolean confirmLeave() {
        if (!isDirty())
            return true;
        // The buttons return 0 for Yes, 1 for No and 2 for Cancel, and Yes is the default. Closing
        // the question without a button returns none of 0 and 1, so it counts as Cancel.
        int answer = new MessageDialog(getShell(), getSaveQuestion()[0], null,
                getSaveQuestion()[1], MessageDialog.QUESTION, 0, IDialogConstants.YES_LABEL,
                IDialogConstants.NO_LABEL, IDialogConstants.CANCEL_LABEL).open();
        if (answer == 0) {
            // A read-only model, such as one loaded from a system style, cannot be written back,
            // so its changes go into a new user style.
            if (model.isReadOnly())
                saveAs();
            else
                save();
        }
        return answer == 0 || answer == 1;
    }

    /**
     * @return the title and the text of the question whether to save the changes
     */
    protected String[] getSaveQuestion() {
        return new String[] { getShell().getText(),
                StyleEditorMessages.StyleEditorDialog_SaveModifiedStyleBeforeClose_warningMessage };
    }

    @Override
    protected void handleShellCloseEvent() {
        // Closing the window frame asks the same question as Close.
        if (confirmLeave())
            super.handleShellCloseEvent();
    }

    @Override
    public boolean close() {
        IHandlerService handlers = window.getService(IHandlerService.class);
        // Handlers are withdrawn first, so none acts on a model that is being unloaded.
        handlers.deactivateHandlers(activations);
        activations.clear();
        // The model is null when the dialog area was never created.
        if (model != null) {
            unloadModels();
            model = null;
        }
        return super.close();
    }

}
