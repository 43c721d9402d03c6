// Host stand-in: the viewer of the host's themes view; a list of styles or themes by name.
package org.fenbevo.ui.internal.views;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TableViewerEditor;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.fenbevo.core.style.IStyle;
import org.fenbevo.core.style.IStyleSheet;
import org.fenbevo.ui.mindmap.IResourceManager;
import org.fenbevo.ui.mindmap.MindMapUI;

/**
 * Shows its input, a collection of styles, by name. The name of a user style or theme can be
 * edited in place, started by {@link #startEditing(IStyle)}; the new name is saved with its user
 * sheet.
 */
public class ThemesViewer extends TableViewer {

    public ThemesViewer(Composite parent) {
        super(parent, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER);
        setContentProvider(ArrayContentProvider.getInstance());
        TableViewerColumn column = new TableViewerColumn(this, SWT.NONE);
        column.getColumn().setWidth(260);
        column.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                return ((IStyle) element).getName();
            }
        });
        column.setEditingSupport(new EditingSupport(this) {
            protected boolean canEdit(Object element) {
                IStyleSheet sheet = ((IStyle) element).getOwnedStyleSheet();
                IResourceManager resources = MindMapUI.getResourceManager();
                return sheet == resources.getUserStyleSheet()
                        || sheet == resources.getUserThemeSheet();
            }

            protected CellEditor getCellEditor(Object element) {
                return new TextCellEditor(getTable());
            }

            protected Object getValue(Object element) {
                return ((IStyle) element).getName();
            }

            protected void setValue(Object element, Object value) {
                IStyle style = (IStyle) element;
                style.setName((String) value);
                IResourceManager resources = MindMapUI.getResourceManager();
                if (style.getOwnedStyleSheet() == resources.getUserThemeSheet())
                    resources.saveUserThemeSheet();
                else
                    resources.saveUserStyleSheet();
                update(element, null);
            }
        });
        TableViewerEditor.create(this, new ColumnViewerEditorActivationStrategy(this) {
            @Override
            protected boolean isEditorActivationEvent(ColumnViewerEditorActivationEvent event) {
                return event.eventType == ColumnViewerEditorActivationEvent.PROGRAMMATIC;
            }
        }, ColumnViewerEditor.DEFAULT);
    }

    /**
     * Starts editing the name of the style in place.
     */
    public void startEditing(IStyle style) {
        editElement(style, 0);
    }

}
